/*
 * Supplies what the tests need around the app: a folder of short media made by ffmpeg that plays
 * YouTube's part, a replacement Downloads provider, a way to hand started service intents to one
 * DownloadService, and view lookup that drives MainActivity's controls as a user would. The
 * service controller and start id are static, so one service lives across calls until runServices
 * sees it stopped and destroys it. ffmpeg and ffprobe must be on the PATH of the test JVM.
 */
package com.tormevik.supertubedownloaderx;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Plays the phone's part for the tests and the start command: a folder that plays YouTube, the
 * services the screen starts, and the screen's controls.
 */
final class Host {
    /**
     * Created on the first start intent and kept until the service stops, so later intents reach
     * the same instance, as they would on a device.
     */
    private static ServiceController<DownloadService> service;
    /**
     * Never reset, so each startCommand gets a new id, as the platform gives them.
     */
    private static int startId;

    private Host() {}

    /** Makes a YouTube folder from ffmpeg's test sources: see the README for its layout. */
    static File youtubeFolder() throws Exception {
        File folder = Files.createTempDirectory("youtube").toFile();
        // A one-second lavfi test pattern and a 440 Hz tone keep each file small and quick to
        // make.
        String video = "testsrc=size=320x240:rate=10:duration=1";
        String sound = "sine=frequency=440:duration=1";
        ffmpeg(folder, "vidSeparate.video.mp4", "-f", "lavfi", "-i", video, "-c:v", "libx264",
                "-pix_fmt", "yuv420p", "-metadata", "title=Prueba separada");
        ffmpeg(folder, "vidSeparate.audio.m4a", "-f", "lavfi", "-i", sound, "-c:a", "aac");
        ffmpeg(folder, "vidCombined.mp4", "-f", "lavfi", "-i", video, "-f", "lavfi", "-i", sound,
                "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac");
        ffmpeg(folder, "vidSession1.audio.m4a", "-f", "lavfi", "-i", sound, "-c:a", "aac");
        // The .session file and the playlist's id list are plain text written directly, with no
        // ffmpeg involved.
        Files.writeString(new File(folder, "vidSession1.session").toPath(), "");
        Files.writeString(new File(folder, "PLtwoVideos.txt").toPath(), "vidSeparate\nvidCombined\n");
        return folder;
    }

    private static void ffmpeg(File folder, String name, String... arguments) throws Exception {
        // "-v error" keeps ffmpeg quiet except on failure, and "-y" overwrites; the output path
        // goes last.
        List<String> command = new ArrayList<>(List.of("ffmpeg", "-v", "error", "-y"));
        command.addAll(List.of(arguments));
        command.add(new File(folder, name).getPath());
        // inheritIO puts ffmpeg's errors in the test log, and a nonzero exit stops the setup.
        if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0) {
            throw new IllegalStateException("ffmpeg could not make " + name);
        }
    }

    /** Fills the screen as a person would and presses Descargar. */
    static void ask(MainActivity activity, String link, boolean audio, String format, boolean playlist) {
        // The link field is the only EditText, and the first Spinner is the format one because the
        // height spinner comes after it.
        find(activity, EditText.class, null).setText(link);
        // Clicking Video or Audio runs MainActivity's mode listener, which swaps in the matching
        // format adapter before the selection below.
        find(activity, TextView.class, audio ? "Audio" : "Video").performClick();
        Spinner formats = find(activity, Spinner.class, null);
        @SuppressWarnings("unchecked")
        ArrayAdapter<String> choices = (ArrayAdapter<String>) formats.getAdapter();
        // getPosition looks up the entry in whichever adapter is now in place.
        formats.setSelection(choices.getPosition(format));
        CheckBox box = find(activity, CheckBox.class, "Playlist completa");
        // Clicks only when the state differs, since each click toggles the box.
        if (box.isChecked() != playlist) box.performClick();
        find(activity, TextView.class, "Descargar").performClick();
    }

    /** Starts what the app asked Android to start, and runs the main looper until the service stops. */
    static void runServices() throws Exception {
        startServices();
        long deadline = System.currentTimeMillis() + 120_000;
        // Polls for up to 120 s, idling the main looper so that work the service posts there can
        // run.
        while (DownloadService.running && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One last idle runs whatever the service posted while it stopped.
        shadowOf(Looper.getMainLooper()).idle();
        // The controller is destroyed only once the service has stopped; if the deadline passes
        // while it still runs, it is kept.
        if (service != null && !DownloadService.running) {
            service.destroy();
            service = null;
        }
    }

    /** Hands the service what the app asked Android to start, without waiting for it. */
    static void startServices() {
        Application application = RuntimeEnvironment.getApplication();
        // Drains the shadow's queue of started services in the order the app started them.
        for (Intent intent; (intent = shadowOf(application).getNextStartedService()) != null; ) {
            if (service == null) service = Robolectric.buildService(DownloadService.class, intent).create();
            service.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** The first view of the type whose text equals text; a null text takes the first of the type. */
    static <T extends View> T find(MainActivity activity, Class<T> type, String text) {
        T found = find(activity.getWindow().getDecorView(), type, text);
        if (found == null) throw new AssertionError("No " + type.getSimpleName() + " \"" + text + "\"");
        return found;
    }

    private static <T extends View> T find(View view, Class<T> type, String text) {
        // Searches depth first, testing each view before its children, so the first match in
        // layout order wins.
        if (type.isInstance(view) && (text == null
                || view instanceof TextView && text.contentEquals(((TextView) view).getText()))) {
            return type.cast(view);
        }
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, text);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Robolectric's fake MediaStore keeps every video MIME type out of Download/, which a phone's
     * Downloads collection accepts; this one keeps each row's bytes in a file of its own.
     */
    static final class Downloads extends ContentProvider {
        private final AtomicInteger rows = new AtomicInteger();

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Row ids count up from 1 per provider instance; each id becomes the URI's last
            // segment, which openFile maps to a file.
            return Uri.withAppendedPath(uri, String.valueOf(rows.incrementAndGet()));
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Each row's bytes live in the cache as "download-" plus the row id, and MODE_CREATE
            // lets the first write create the file.
            File file = new File(getContext().getCacheDir(), "download-" + uri.getLastPathSegment());
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode)
                    | ParcelFileDescriptor.MODE_CREATE);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] arguments) {
            // update and delete report one row without storing anything, since the tests read
            // names only from the insert statements.
            return 1;
        }

        @Override
        public int delete(Uri uri, String selection, String[] arguments) {
            return 1;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) {
            // Returns null because no test reads rows back.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public boolean onCreate() {
            return true;
        }
    }

    /** What ffprobe says of a published file: the entries asked for, one a line. */
    static String probe(Uri uri, String entries) throws Exception {
        // The file is copied to a temporary file because ffprobe reads a path, not a content URI.
        File copy = File.createTempFile("published", ".media");
        try (InputStream input = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            Files.copy(input, copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // "csv=p=0" prints only the values, one entry per line, for example "video\naudio" for a
        // merged mkv.
        Process process = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", entries,
                "-of", "csv=p=0", copy.getPath()).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        process.waitFor();
        copy.delete();
        // trim drops the trailing newline, so a single value compares directly.
        return output.trim();
    }
}
