/*
 * Classifies command output that lists IPv6 addresses, one entry per line, into "global", "temp",
 * "none" or "unknown", and maps those codes to display text.
 */
package com.jalvirex.tvcheck;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class V6 {
    private static final Pattern ADDRESS = Pattern.compile(
            "\\binet6\\s+([0-9a-f:]+)/(\\d{1,3})(?=\\s|$)");

    static String classify(String output) {
        boolean hasAddress = false;
        boolean temporaryOnly = false;
        boolean uncertain = false;
        String[] lines = output.toLowerCase(Locale.ROOT).split("\n");
        for (String rawLine : lines) {
            // Padding with spaces lets flags such as " temporary " match as whole words even at
            // the start or end of a line.
            String line = " " + rawLine.trim() + " ";
            if (line.contains("permission denied") || line.contains("not permitted")
                    || line.contains("not found")) return "unknown";
            if (!line.contains("inet6 ")) continue;

            Matcher m = ADDRESS.matcher(line);
            // The character class also accepts hex digits alone, so an address without a colon is
            // rejected here.
            if (!m.find() || !m.group(1).contains(":")) {
                uncertain = true;
                continue;
            }
            // The prefix has at most three digits, so parsing cannot overflow, but values up to
            // 999 must still be rejected.
            int prefix = Integer.parseInt(m.group(2));
            if (prefix > 128) {
                uncertain = true;
                continue;
            }

            try {
                InetAddress inet = InetAddress.getByName(m.group(1));
                // IPv4-mapped literals such as ::ffff:a.b.c.d parse to an Inet4Address.
                if (!(inet instanceof Inet6Address)) {
                    uncertain = true;
                    continue;
                }
                // Any valid IPv6 address, link-local included, counts, so a host with only
                // link-local addresses ends as "none".
                hasAddress = true;
                byte[] b = inet.getAddress();
                // Only the global unicast range 2000::/3 is considered.
                if ((b[0] & 0xe0) != 0x20) continue;

                int first = ((b[0] & 0xff) << 8) | (b[1] & 0xff);
                int second = ((b[2] & 0xff) << 8) | (b[3] & 0xff);
                // Reserved, documentation and transition ranges are not usable global addresses.
                boolean nonGlobal =
                        (first == 0x2001 && (second == 0x0db8 || second < 0x0200))
                                || first == 0x2002
                                || (first == 0x3fff && second < 0x1000)
                                || first == 0x3ffe;
                if (nonGlobal) continue;

                if (line.contains(" tentative ") || line.contains(" dadfailed ")
                        || line.contains(" deprecated ")) {
                    uncertain = true;
                    continue;
                }
                // Scanning continues because a stable global address on a later line still wins.
                if (line.contains(" temporary ") || line.contains(" secondary ")) {
                    hasAddress = true;
                    temporaryOnly = true;
                    continue;
                }
                // The first stable global address returns at once, ignoring earlier uncertainty.
                return "global";
            } catch (Exception ignored) {
                uncertain = true;
            }
        }

        // Any uncertainty outranks "temp" and "none".
        if (uncertain || !hasAddress) return "unknown";
        return temporaryOnly ? "temp" : "none";
    }

    static String label(String status) {
        switch (status) {
            case "global": return "已找到地址，外出连接还需验证";
            case "temp": return "目前只有临时地址";
            case "none": return "暂未发现可用地址";
            case "unknown": return "无法判断";
            // Any status other than the four codes gets this fallback text.
            default: return "未检测";
        }
    }
}
