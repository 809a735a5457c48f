/*
 * Builds SSDP M-SEARCH requests for the listed search targets and classifies the replies. label()
 * returns null unless a reply is an HTTP/1.1 200 whose ST header matches one of TYPES. It then
 * picks a display label from the SERVER header, with an empty string for a matching device whose
 * server is not recognised.
 */
package com.jalvirex.tvcheck;

import java.util.Locale;

final class TVSearch {
    static final String[] TYPES = {
            "urn:schemas-upnp-org:device:MediaRenderer:1",
            "urn:dial-multiscreen-org:service:dial:1",
            "urn:schemas-upnp-org:service:AVTransport:1",
            "urn:schemas-upnp-org:service:RenderingControl:1",
            "urn:schemas-upnp-org:device:MediaRenderer:2",
            "urn:schemas-upnp-org:device:MediaRenderer:3"
    };

    static String request(String type) {
        // MX 1 asks responders to answer within one second.
        return "M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\n"
                + "MAN: \"ssdp:discover\"\r\nMX: 1\r\nST: " + type + "\r\n\r\n";
    }

    static String label(String response) {
        String[] lines = response.split("\\r?\\n");
        if (lines.length < 2 || !lines[0].toLowerCase(Locale.ROOT).matches("http/1[.]1 200( .*)?"))
            return null;
        boolean device = false;
        String server = "";
        // Header parsing stops at the first blank line; lines with no colon, or starting with one,
        // are skipped.
        for (int index = 1; index < lines.length && !lines[index].isEmpty(); index++) {
            int colon = lines[index].indexOf(':');
            if (colon < 1) continue;
            String name = lines[index].substring(0, colon).trim();
            String value = lines[index].substring(colon + 1).trim();
            if ("ST".equalsIgnoreCase(name)) {
                for (String type : TYPES) if (type.equalsIgnoreCase(value)) device = true;
            }
            if ("SERVER".equalsIgnoreCase(name)) server = value.toLowerCase(Locale.ROOT);
        }
        if (!device) return null;
        // Word boundaries keep this check from matching inside a longer token.
        if (server.matches(".*\\btcl\\b.*")) return "TCL · 投屏设备";
        if (server.contains("xiaomi") || server.contains("mitv")) return "小米 · 投屏设备";
        if (server.contains("hisense")) return "海信 · 投屏设备";
        return "";
    }
}
