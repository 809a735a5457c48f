/*
 * Records a pairing retest as short status words. baseline() stores the first boot count and port,
 * and connected() compares a later connection against them. status() and marker() pull a fixed
 * status token and an id out of text. fragment() emits the values in the order Resume.restore
 * reads them back.
 */
package com.jalvirex.tvcheck;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Retest {
    static final Pattern STATUS = Pattern.compile(
            "JALVIREX1-(waiting|seen|off|blocked|expired)-(skip|none|ok|failed|pending)\\b");

    String action = "skip", cycle = "skip", pairing = "skip", restart = "skip", auth = "skip",
            port = "skip", install = "skip", boot = "skip", post = "skip";
    int firstBoot = -1, firstPort;

    void baseline(int boot, int port) {
        firstBoot = boot;
        firstPort = port;
    }

    void connected(int boot, int port, boolean authorized, boolean paired) {
        // With firstBoot 12, boot 13 gives verified, 12 gives same, and 11 or any negative value
        // gives unknown.
        restart = boot < 0 || firstBoot < 0 ? "unknown" :
                boot > firstBoot ? "verified" : boot == firstBoot ? "same" : "unknown";
        // paired takes precedence over authorized.
        auth = paired ? "paired" : authorized ? "asked" : "direct";
        this.port = port <= 0 || firstPort <= 0 ? "unknown" : port == firstPort ? "same" : "changed";
    }

    static String marker(String text) {
        Matcher matcher =
                Pattern.compile("JALVIREX1-[a-z]+-[a-z]+ ([a-f0-9-]{36})\\b").matcher(text);
        return matcher.find() ? matcher.group(1) : "";
    }

    boolean status(String text) {
        Matcher matcher = STATUS.matcher(text);
        if (!matcher.find()) return false;
        // Finding the token at all counts as the install having opened.
        install = "opened";
        boot = matcher.group(1);
        post = matcher.group(2);
        return true;
    }

    String fragment() {
        return "/" + String.join("/", pairing, restart, auth, port, install, boot, post, action, cycle);
    }
}
