/*
 * Checks MainActivity's own behaviour without running a download: the extras it sends for a chosen
 * job, that text without a YouTube link starts nothing and shows a toast, and that Cancelar sends
 * the cancel action. It inspects the shadow activity's queue of started services and never runs
 * DownloadService.
 */
package com.tormevik.supertubedownloaderx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsAndSendsTheChosenJob() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertTrue(activity.getApplication() instanceof SuperTubeApplication);
        assertNotNull(activity.getActionBar());
        // The file-paths XML must parse, and its first element must be paths.
        XmlResourceParser paths = activity.getResources().getXml(R.xml.file_paths);
        while (paths.next() != XmlResourceParser.START_TAG) { /* skips the document start */ }
        assertEquals("paths", paths.getName());

        // The height choice follows the format choice; 720p is its sixth entry.
        Spinner formats = Host.find(activity, Spinner.class, null);
        ViewGroup form = (ViewGroup) formats.getParent();
        ((Spinner) form.getChildAt(form.indexOfChild(formats) + 1)).setSelection(5);
        // The link sits among other words, and the extracted URL must keep its list parameter.
        Host.ask(activity, "Mira esto: https://youtu.be/dQw4w9WgXcQ?list=PLabcdefghij gracias",
                false, "mp4", true);

        Intent sent = shadowOf(activity).getNextStartedService();
        assertEquals(DownloadService.class.getName(), sent.getComponent().getClassName());
        assertEquals("https://youtu.be/dQw4w9WgXcQ?list=PLabcdefghij", sent.getStringExtra("url"));
        assertTrue(sent.getBooleanExtra("playlist", false));
        assertFalse(sent.getBooleanExtra("audio", true));
        assertEquals("mp4", sent.getStringExtra("format"));
        // Position 5 maps to HEIGHTS[5] = 720 in video mode.
        assertEquals(720, sent.getIntExtra("height", -1));
    }

    @Test
    public void startsNothingWithoutAYoutubeLink() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // An empty field and a link to another site should both give no start intent and the same
        // toast.
        for (String text : new String[] {"", "https://vimeo.com/12345678"}) {
            // Reset so each pass reads only its own toast.
            ShadowToast.reset();
            Host.ask(activity, text, true, "mp3", false);
            assertNull(shadowOf(activity).getNextStartedService());
            assertEquals("Pega un enlace de video o playlist de YouTube.", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void cancelSendsTheCancelIntent() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Cancelar goes through DownloadService.requestCancel, which should start the service with
        // the cancel action.
        Host.find(activity, TextView.class, "Cancelar").performClick();
        Intent sent = shadowOf(activity).getNextStartedService();
        assertEquals("cancel", sent.getAction());
        assertEquals(DownloadService.class.getName(), sent.getComponent().getClassName());
    }
}
