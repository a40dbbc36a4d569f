/*
 * Checks how YoutubeSession reads the WebView cookie store. It counts as signed in only once a
 * session cookie is present, and its export keeps only the rows a Netscape cookie file can carry.
 */
package com.tormevik.supertubedownloaderx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.webkit.CookieManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class YoutubeSessionTest {
    @Test
    public void sessionCookiesCountAndExportKeepsOnlyWhatAFileCanCarry() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CookieManager cookies = CookieManager.getInstance();
        // The store starts empty, so there is no session, and the export gives null rather than an
        // empty file.
        assertFalse(YoutubeSession.isSignedIn());
        assertNull(YoutubeSession.exportCookies(context));

        cookies.setCookie("https://www.youtube.com", "PREF=f1");
        assertFalse(YoutubeSession.isSignedIn());
        cookies.setCookie("https://www.youtube.com", "__Secure-3PSID=abc");
        assertTrue(YoutubeSession.isSignedIn());

        cookies.setCookie("https://www.youtube.com", "EMPTY=");
        cookies.setCookie("https://www.youtube.com", "TABBED=a\tb");
        cookies.setCookie("https://youtube.com", "PREF=f1");
        cookies.setCookie("https://accounts.google.com", "LSID=g");
        File exported = YoutubeSession.exportCookies(context);
        // EMPTY (empty value) and TABBED (tab in the value) are dropped, and the PREF set again on
        // youtube.com adds no row. Each host becomes a dot domain with subdomains, path /, secure
        // and expiry 0.
        assertEquals(List.of("# Netscape HTTP Cookie File",
                ".youtube.com\tTRUE\t/\tTRUE\t0\tPREF\tf1",
                ".youtube.com\tTRUE\t/\tTRUE\t0\t__Secure-3PSID\tabc",
                ".google.com\tTRUE\t/\tTRUE\t0\tLSID\tg"), Files.readAllLines(exported.toPath()));
    }
}
