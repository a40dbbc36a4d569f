/*
 * Reads the WebView cookie store to tell whether a YouTube account session is present, and writes
 * the session cookies into a Netscape-format cookie file. isSignedIn looks only for known session
 * cookie names. exportCookies collects rows from three origins through addCookies into an
 * insertion-ordered set that drops duplicate rows. It writes them to a file in app storage and
 * returns null when there is nothing to write.
 */
package com.tormevik.supertubedownloaderx;

import android.content.Context;
import android.webkit.CookieManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Set;

final class YoutubeSession {
    private YoutubeSession() {}

    static boolean isSignedIn() {
        String cookies = CookieManager.getInstance().getCookie("https://www.youtube.com");
        if (cookies == null) return false;
        // Each "name=value" pair is split once on '=', so values that contain '=' do not affect
        // the name test.
        for (String pair : cookies.split(";")) {
            String name = pair.trim().split("=", 2)[0];
            if (name.equals("SID") || name.equals("HSID") || name.equals("SSID")
                    || name.equals("SAPISID") || name.equals("__Secure-1PSID")
                    || name.equals("__Secure-3PSID")) {
                return true;
            }
        }
        return false;
    }

    static File exportCookies(Context context) throws IOException {
        CookieManager manager = CookieManager.getInstance();
        manager.flush();
        Set<String> rows = new LinkedHashSet<>();
        addCookies(manager, "https://www.youtube.com", ".youtube.com", "TRUE", rows);
        addCookies(manager, "https://youtube.com", ".youtube.com", "TRUE", rows);
        addCookies(manager, "https://accounts.google.com", ".google.com", "TRUE", rows);
        // Returns null instead of writing an empty file when no origin gave a usable cookie.
        if (rows.isEmpty()) return null;

        File target = new File(context.getFilesDir(), "yt-session-temporary.txt");
        StringBuilder contents = new StringBuilder("# Netscape HTTP Cookie File\n");
        for (String row : rows) contents.append(row).append('\n');
        try (OutputStreamWriter writer = new OutputStreamWriter(
                new FileOutputStream(target), StandardCharsets.UTF_8)) {
            writer.write(contents.toString());
        }
        // Removes read access for everyone, then grants it back to the owner only.
        target.setReadable(false, false);
        target.setReadable(true, true);
        return target;
    }

    private static void addCookies(CookieManager manager, String origin, String domain,
            String includeSubdomains, Set<String> rows) {
        String raw = manager.getCookie(origin);
        if (raw == null) return;
        for (String pair : raw.split(";")) {
            String item = pair.trim();
            int equals = item.indexOf('=');
            // Skips entries with no '=' or with an empty name, where '=' is at index 0.
            if (equals <= 0) continue;
            String name = item.substring(0, equals).trim();
            String value = item.substring(equals + 1).trim();
            // A tab or newline would break the one-line, tab-separated row format, so such cookies
            // are dropped.
            if (name.isEmpty() || value.isEmpty() || name.contains("\t")
                    || value.contains("\t") || value.contains("\n")) {
                continue;
            }
            // The columns are domain, subdomain flag, path, secure flag, expiry 0, name and value.
            // For example, SID=abc becomes ".youtube.com TRUE / TRUE 0 SID abc" with tabs between
            // the fields.
            rows.add(domain + "\t" + includeSubdomains + "\t/\tTRUE\t0\t" + name + "\t" + value);
        }
    }
}
