/*
 * Runs the in-app update end to end against UpdateHost, a local server whose manifest each test
 * sets before MainActivity starts its check. The first test follows a newer, matching APK through
 * the offer, the unknown-sources permission round trip and the installer intent, then reads the
 * file back through its content URI to compare bytes. The second shows that a digest mismatch ends
 * in an error dialog and an empty updates folder, and that older, oversized or off-path manifests
 * raise no dialog at all. Because the check posts its dialogs from the background, awaitDialog
 * idles the main looper until one shows.
 */
package com.tormevik.supertubedownloaderx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

/** The in-app update against the local update host, from MainActivity's start to the installer. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdaterTest {
    @Test
    public void newerVersionIsDownloadedVerifiedAndHandedToTheInstaller() throws Exception {
        try (UpdateHost host = new UpdateHost()) {
            // Version 2 is newer than the app under test and the digest is the served APK's, so an
            // offer is expected.
            host.manifest = UpdateHost.manifest(2, UpdateHost.APK_URL, UpdateHost.sha256(), "Mejoras de descarga.");
            MainActivity activity = Robolectric.setupActivity(MainActivity.class);
            AlertDialog offer = awaitDialog("Actualización disponible", null);
            String message = shadowOf(offer).getMessage().toString();
            assertTrue(message, message.contains("(2.0)") && message.contains("Mejoras de descarga."));
            offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

            // Accepting the offer first leads to a dialog asking for leave to install, because the
            // shadow package manager starts without install permission.
            awaitDialog("Permitir actualización", offer).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());
            assertEquals("package:com.tormevik.supertubedownloaderx", settings.intent.getDataString());
            // 73 is the request code the updater later recognises through
            // MainActivity.onActivityResult.
            assertEquals(73, settings.requestCode);

            // Granting the permission and then returning from settings resumes the update, which
            // now ends in the installer intent.
            shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
            shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
            Intent installer = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, installer.getAction());
            assertEquals("application/vnd.android.package-archive", installer.getType());
            assertEquals("content://com.tormevik.supertubedownloaderx.files/updates/SUPER_TUBE_DOWNLOADER_X_Android.apk",
                    installer.getDataString());
            assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            // Reads through the provider to prove that the URI serves the very bytes the host
            // sent.
            try (InputStream apk = activity.getContentResolver().openInputStream(installer.getData())) {
                assertArrayEquals(Files.readAllBytes(UpdateHost.APK.toPath()), apk.readAllBytes());
            }
        }
    }

    @Test
    public void badOrUnneededUpdatesAreRefusedOrIgnored() throws Exception {
        try (UpdateHost host = new UpdateHost()) {
            // A digest that differs from the APK's must make the check fail after the download.
            host.manifest = UpdateHost.manifest(2, UpdateHost.APK_URL, "0".repeat(64), "");
            MainActivity activity = Robolectric.setupActivity(MainActivity.class);
            AlertDialog offer = awaitDialog("Actualización disponible", null);
            offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AlertDialog error = awaitDialog("Actualización", offer);
            assertTrue(shadowOf(error).getMessage().toString().endsWith("La suma SHA-256 no coincide."));
            // The rejected download leaves no file behind in the updates folder.
            assertEquals(0, new File(activity.getCacheDir(), "updates").list().length);

            // Each of these should end the check without a dialog: a version that isn't newer,
            // release notes of 33 × 1024 = 33792 characters, and an APK URL outside the expected
            // path.
            String[] ignored = {
                UpdateHost.manifest(1, UpdateHost.APK_URL, UpdateHost.sha256(), ""),
                UpdateHost.manifest(2, UpdateHost.APK_URL, UpdateHost.sha256(), "x".repeat(33 * 1024)),
                UpdateHost.manifest(2, "https://downloads-host.example/otra/ruta.apk", UpdateHost.sha256(), ""),
            };
            for (String manifest : ignored) {
                host.manifest = manifest;
                // Counts the manifests served, so the loop below knows when the new activity's
                // check has fetched its own.
                int served = host.manifestsServed.get();
                Robolectric.setupActivity(MainActivity.class);
                long deadline = System.currentTimeMillis() + 20_000;
                while (host.manifestsServed.get() == served && System.currentTimeMillis() < deadline) Thread.sleep(20);
                // The check ends right after reading the manifest; what it would offer is posted by then.
                Thread.sleep(500);
                shadowOf(Looper.getMainLooper()).idle();
                // The latest dialog is still the earlier error, so nothing was offered for this
                // manifest.
                assertSame(manifest, error, ShadowAlertDialog.getLatestAlertDialog());
            }
        }
    }

    /** Runs the main looper until a dialog other than previous shows with the given title. */
    private static AlertDialog awaitDialog(String title, AlertDialog previous) throws Exception {
        // Polls every 20 ms for up to 20 s before giving up.
        long deadline = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            // previous is excluded because getLatestAlertDialog keeps returning a dialog that was
            // already matched.
            if (latest != null && latest != previous && latest.isShowing()
                    && title.equals(shadowOf(latest).getTitle().toString())) {
                return latest;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("No dialog \"" + title + "\"");
    }
}
