// Stand-in for the TIM API, which no registry serves: only what WorldlineTimModule uses.
package com.six.timapi;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The stubs' own line protocol between Terminal and the stand-in terminal: one message a line,
 * a head word (a request's name, or OK / ERROR for an answer), then URL-encoded key=value pairs.
 */
public final class Wire {
    private Wire() {}

    /** keyValues alternate keys and values; pairs with a null value are left out. */
    public static String line(String head, String... keyValues) {
        StringBuilder line = new StringBuilder(head).append(' ');
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            if (keyValues[i + 1] == null) continue;
            line.append(URLEncoder.encode(keyValues[i], StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(keyValues[i + 1], StandardCharsets.UTF_8)).append('&');
        }
        return line.toString();
    }

    public static String head(String line) {
        int space = line.indexOf(' ');
        return space < 0 ? line : line.substring(0, space);
    }

    public static Map<String, String> fields(String line) {
        Map<String, String> fields = new LinkedHashMap<>();
        int space = line.indexOf(' ');
        if (space < 0) return fields;
        for (String pair : line.substring(space + 1).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }
}
