/*
 * Runs whole download jobs through MainActivity and DownloadService, with yt-dlp pointed at Host's
 * folder of generated media. It checks the status text, progress, MIME type, the names published
 * to Downloads and, through ffprobe, the streams of the published files. Host.ask fills the form
 * and presses Descargar; Host.runServices hands the queued start intents to the service and waits
 * until it stops. DownloadService's static fields carry the results between the two. The cancel
 * test also uses startServices to cancel while a job runs, and the failure test restarts the
 * application to set and then clear its init error.
 */
package com.tormevik.supertubedownloaderx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.CookieManager;
import android.widget.TextView;

import dev.ffmpegkit_maintained.ytdlp.YtDlp;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** DownloadService driven as the host drives it, against a folder that plays YouTube. */
@RunWith(RobolectricTestRunner.class)
public class DownloadJobsTest {
    private static final String SEPARATE = "https://www.youtube.com/watch?v=vidSeparate";
    private static final String COMBINED = "https://youtu.be/vidCombined";

    @BeforeClass
    public static void youtube() throws Exception {
        // Set once per class, because the folder is built with ffmpeg and every test reuses it.
        System.setProperty(YtDlp.FOLDER_PROPERTY, Host.youtubeFolder().getPath());
    }

    @Before
    public void downloadsCollection() {
        // Registered under the media authority before each test, so every MediaStore insert lands
        // in Host.Downloads and the shadow resolver records it.
        Robolectric.setupContentProvider(Host.Downloads.class, "media");
    }

    @Test
    public void videoInMkvFromSeparateTracksOpensFromTheScreen() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Host.ask(activity, SEPARATE, false, "mkv", false);
        Host.runServices();

        // The status is passed as the assertion message, so a failure shows what the service
        // reported.
        assertTrue(DownloadService.status, DownloadService.status.startsWith("Descarga terminada"));
        assertEquals(100, DownloadService.progress);
        assertEquals("video/x-matroska", DownloadService.lastMime);
        assertEquals(List.of("Prueba separada [vidSeparate].mkv"), published());
        // Both a video and an audio stream are present, in that order, so the separate tracks were
        // merged into one mkv.
        assertEquals("video\naudio", Host.probe(Uri.parse(DownloadService.lastFileUri), "stream=codec_type"));

        // Pressing the screen's button must send the same URI and type the service reported.
        Host.find(activity, TextView.class, "Abrir archivo").performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(DownloadService.lastFileUri, view.getData().toString());
        assertEquals("video/x-matroska", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void audioToMp3() throws Exception {
        Host.ask(Robolectric.setupActivity(MainActivity.class), SEPARATE, true, "mp3", false);
        Host.runServices();
        assertEquals("audio/mpeg", DownloadService.lastMime);
        assertEquals("mp3", Host.probe(Uri.parse(DownloadService.lastFileUri), "format=format_name"));
    }

    @Test
    public void audioOfAVideoWithOnlyACombinedMp4() throws Exception {
        // vidCombined has only one mp4 holding both streams, so the audio has to come from it;
        // Host gives it no title metadata, so the published name repeats its id.
        Host.ask(Robolectric.setupActivity(MainActivity.class), COMBINED, true, "m4a", false);
        Host.runServices();
        assertTrue(DownloadService.status, DownloadService.status.startsWith("Descarga terminada"));
        assertEquals(List.of("vidCombined [vidCombined].m4a"), published());
        assertEquals("audio", Host.probe(Uri.parse(DownloadService.lastFileUri), "stream=codec_type"));
    }

    @Test
    public void playlistOfTwo() throws Exception {
        // Host's PLtwoVideos.txt lists the two ids, and they publish in that order.
        Host.ask(Robolectric.setupActivity(MainActivity.class),
                "https://www.youtube.com/playlist?list=PLtwoVideos", true, "mp3", true);
        Host.runServices();
        assertTrue(DownloadService.status, DownloadService.status.startsWith("Playlist descargada"));
        assertEquals(List.of("Prueba separada [vidSeparate].mp3", "vidCombined [vidCombined].mp3"), published());
    }

    @Test
    public void queuedJobsRunInTurnAndCancelDropsTheQueue() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // "original" keeps the source audio, which for vidSeparate is an m4a track, so the name
        // ends in .m4a.
        Host.ask(activity, SEPARATE, true, "original", false);
        Host.ask(activity, SEPARATE, true, "mp3", false);
        Host.runServices();
        assertEquals(List.of("Prueba separada [vidSeparate].m4a", "Prueba separada [vidSeparate].mp3"),
                published());

        Host.ask(activity, SEPARATE, true, "wav", false);
        Host.ask(activity, COMBINED, true, "flac", false);
        // The cancel arrives while two jobs wait, so the queue is dropped and the flac is never
        // published.
        Host.find(activity, TextView.class, "Cancelar").performClick();
        Host.runServices();
        assertEquals(0, DownloadService.queued);
        assertFalse(published().toString(), published().contains("vidCombined [vidCombined].flac"));

        // A link queued after the cancel runs, and the cancelled playlist still stops.
        Host.ask(activity, "https://www.youtube.com/playlist?list=PLtwoVideos", true, "mp3", true);
        // startServices doesn't wait, so the loop below watches the status until the playlist's
        // audio step begins.
        Host.startServices();
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end
                && !DownloadService.status.startsWith("Descargando audio"); ) Thread.sleep(5);
        Host.find(activity, TextView.class, "Cancelar").performClick();
        // Queued after the cancel, so it still runs and is expected to publish last.
        Host.ask(activity, COMBINED, true, "flac", false);
        Host.runServices();
        List<String> names = published();
        // The playlist's second item is missing because the cancel stopped the playlist.
        assertFalse(names.toString(), names.contains("vidCombined [vidCombined].mp3"));
        assertEquals("vidCombined [vidCombined].flac", names.get(names.size() - 1));
    }

    @Test
    public void failuresEndInAReadableStatus() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Clearing the folder and running onCreate again makes SuperTubeApplication record an init
        // error, which the job then reports.
        String folder = System.clearProperty(YtDlp.FOLDER_PROPERTY);
        try {
            RuntimeEnvironment.getApplication().onCreate();
            Host.ask(activity, SEPARATE, false, "mkv", false);
            Host.runServices();
            assertEquals("No se pudo completar la descarga: " + SuperTubeApplication.initError,
                    DownloadService.status);
        } finally {
            // The folder and a second onCreate are restored, so the later steps and tests start
            // without the init error.
            System.setProperty(YtDlp.FOLDER_PROPERTY, folder);
            RuntimeEnvironment.getApplication().onCreate();
        }

        // A watch link with the playlist box checked has no list to expand.
        Host.ask(activity, SEPARATE, false, "mkv", true);
        Host.runServices();
        assertEquals("No se pudo completar la descarga: El enlace no contiene una playlist válida.",
                DownloadService.status);

        // The folder has no webm video for vidSeparate, so yt-dlp's own error text is passed
        // through.
        Host.ask(activity, SEPARATE, false, "webm", false);
        Host.runServices();
        assertEquals("No se pudo completar la descarga: ERROR: [youtube] vidSeparate: Requested format is not available",
                DownloadService.status);
        // published covers every insert in this test, so none of the three failures published
        // anything.
        assertTrue(published().isEmpty());
    }

    @Test
    public void signInLetsABotCheckedVideoThrough() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // find throws unless the label is shown, so this asserts there is no session at the start.
        Host.find(activity, TextView.class, "Sin sesión de YouTube.");
        // Host writes a .session file for vidSession1, and without cookies the job ends in the
        // verification message.
        Host.ask(activity, "https://www.youtube.com/watch?v=vidSession1", true, "original", false);
        Host.runServices();
        assertTrue(DownloadService.status, DownloadService.status.startsWith(
                "No se pudo completar la descarga: YouTube pidió verificar el acceso"));

        // As Google's sign-in would leave them.
        CookieManager.getInstance().setCookie("https://www.youtube.com", "SID=sesion");
        CookieManager.getInstance().setCookie("https://www.youtube.com", "HSID=segura");
        // Opening and closing the dialog runs its dismiss listener, which flushes the cookies and
        // refreshes the label.
        Host.find(activity, TextView.class, "Sesión YouTube").performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Host.find(activity, TextView.class, "Sesión de YouTube activa.");

        Host.ask(activity, "https://www.youtube.com/watch?v=vidSession1", true, "original", false);
        Host.runServices();
        assertTrue(DownloadService.status, DownloadService.status.startsWith("Descarga terminada"));
        // The cookie file written for the job is gone once the job ends.
        assertFalse(new File(activity.getFilesDir(), "yt-session-temporary.txt").exists());
    }

    /** The names published to Downloads, in order. */
    private static List<String> published() {
        // Insert statements are kept in call order, so the list reflects publishing order.
        ShadowContentResolver resolver = shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
        List<String> names = new ArrayList<>();
        for (ShadowContentResolver.InsertStatement insert : resolver.getInsertStatements()) {
            names.add(insert.getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        }
        return names;
    }
}
