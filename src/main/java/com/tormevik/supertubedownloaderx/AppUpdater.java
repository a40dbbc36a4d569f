/*
 * Checks a JSON manifest for a newer Android build, offers it in a dialog, then downloads and
 * verifies the APK and hands it to the system installer. check runs on a background thread and
 * posts a Release to showUpdate on the UI thread. Accepting the update calls download, whose
 * worker thread streams the file, checks its length, SHA-256, package name and version code, and
 * on success stores it in pendingApk. openInstallerOrAskPermission, and onActivityResult after the
 * settings screen returns, read pendingApk and call install, which clears it once the installer
 * starts. Most entry points return early while DownloadService.running is set.
 */
package com.tormevik.supertubedownloaderx;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

final class AppUpdater {
    private static final String MANIFEST_URL =
            "https://downloads-host.example/supertubedownloaderx/downloads/update-manifest.json";
    private static final String APK_PATH =
            "/supertubedownloaderx/downloads/SUPER_TUBE_DOWNLOADER_X_Android.apk";
    private static final String APK_NAME = "SUPER_TUBE_DOWNLOADER_X_Android.apk";
    /**
     * 250 MiB, or 262,144,000 bytes. It is enforced against the declared Content-Length and again
     * against the bytes actually read.
     */
    private static final long MAXIMUM_APK_BYTES = 250L * 1024L * 1024L;
    /**
     * Request code passed to startActivityForResult for the unknown-sources settings screen, so
     * onActivityResult can recognise the reply.
     */
    private static final int INSTALL_SOURCES_REQUEST = 73;

    /**
     * Holds the verified APK waiting to be installed. It is set by the download thread only after
     * every check passes, and cleared when the installer starts or the user declines the
     * permission.
     */
    private File pendingApk;

    /**
     * Runs off the UI thread because it does network I/O. Any failure, such as a malformed
     * manifest, ends silently without a dialog, and so does a version that is not newer.
     */
    void check(Activity activity) {
        if (DownloadService.running) return;
        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(MANIFEST_URL).openConnection();
                // Redirects are not followed, so a 3xx response fails the 200 test below and the
                // manifest must come from this exact address.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(8000);
                connection.setReadTimeout(8000);
                connection.setRequestProperty("Cache-Control", "no-cache");
                JSONObject root;
                try {
                    // getContentLengthLong returns -1 when the header is absent, which passes this
                    // test; the loop below still caps the body at 32768 bytes.
                    if (connection.getResponseCode() != 200 || connection.getContentLengthLong() > 32768) {
                        throw new IllegalStateException("Manifiesto no disponible.");
                    }
                    try (InputStream input = connection.getInputStream()) {
                        ByteArrayOutputStream output = new ByteArrayOutputStream();
                        byte[] buffer = new byte[4096];
                        int read;
                        while ((read = input.read(buffer)) != -1) {
                            // The size is checked before writing, so the buffer never grows past
                            // 32 KiB even when the server sends no length or a wrong one.
                            if (output.size() + read > 32768) {
                                throw new IllegalStateException("Manifiesto demasiado grande.");
                            }
                            output.write(buffer, 0, read);
                        }
                        root = new JSONObject(output.toString(StandardCharsets.UTF_8.name()));
                    }
                } finally {
                    connection.disconnect();
                }

                // Only schema 1 is understood. A missing field gives 0 from optInt and stops the
                // check quietly.
                if (root.optInt("schemaVersion") != 1) return;
                JSONObject android = root.getJSONObject("android");
                int versionCode = android.getInt("versionCode");
                PackageInfo installed = activity.getPackageManager()
                        .getPackageInfo(activity.getPackageName(), 0);
                // getLongVersionCode exists from API 28; older releases expose only the int
                // versionCode field.
                long installedCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                        ? installed.getLongVersionCode() : installed.versionCode;
                // Equal or older builds are ignored. For example, a manifest code of 42 against an
                // installed 42 returns here.
                if (versionCode <= installedCode) return;

                String apkUrl = android.getString("url");
                String sha256 = android.getString("sha256").toLowerCase(Locale.ROOT);
                // The URL must match one fixed host and path. The hash must be 64 hex digits after
                // the toLowerCase above, so an uppercase hash in the manifest still passes.
                if (!isAllowedUrl(apkUrl) || !sha256.matches("[0-9a-f]{64}")) {
                    throw new IllegalStateException("Manifiesto de Android no válido.");
                }
                Release release = new Release(versionCode, android.getString("versionName"),
                        apkUrl, sha256, android.optString("notes", ""));
                // Dialogs must be built on the UI thread. showUpdate checks the activity state
                // again because the activity may have closed during the request.
                activity.runOnUiThread(() -> showUpdate(activity, release));
            } catch (Exception ignored) {
                // Los fallos de la comprobación se ignoran en silencio.
            }
        }, "super-tube-update-check").start();
    }

    private void showUpdate(Activity activity, Release release) {
        if (activity.isFinishing() || activity.isDestroyed() || DownloadService.running) return;
        // Notes are trimmed and cut to 500 characters to keep the dialog short.
        String notes = release.notes.trim();
        if (notes.length() > 500) notes = notes.substring(0, 500);
        String message = "Hay una actualización de SUPER TUBE DOWNLOADER X ("
                + release.versionName + ").\n\n"
                + "Se descargará desde downloads-host.example y se comprobará antes de abrir el instalador de Android."
                + (notes.isEmpty() ? "" : "\n\n" + notes)
                + "\n\nAndroid pedirá confirmar la instalación.";
        new AlertDialog.Builder(activity)
                .setTitle("Actualización disponible")
                .setMessage(message)
                .setPositiveButton("Actualizar", (dialog, which) -> download(activity, release))
                .setNegativeButton("Más tarde", null)
                .show();
    }

    /**
     * Called from the dialog's positive button on the UI thread. It prepares a cache subfolder and
     * a progress dialog, then does the network work on its own thread.
     */
    private void download(Activity activity, Release release) {
        if (DownloadService.running) return;
        File updateDir = new File(activity.getCacheDir(), "updates");
        if (!updateDir.isDirectory() && !updateDir.mkdirs()) {
            showError(activity, "No se pudo preparar el espacio temporal para la actualización.");
            return;
        }
        // The download goes to a .part file and is renamed to the final name only after all checks
        // pass, so a file under the final name has been verified.
        File partial = new File(updateDir, APK_NAME + ".part");
        File finalFile = new File(updateDir, APK_NAME);

        LinearLayout progressLayout = new LinearLayout(activity);
        progressLayout.setOrientation(LinearLayout.VERTICAL);
        progressLayout.setPadding(48, 24, 48, 8);
        TextView status = new TextView(activity);
        status.setText("Descargando actualización…");
        progressLayout.addView(status);
        ProgressBar progressBar = new ProgressBar(activity, null,
                android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        LinearLayout.LayoutParams barLayout = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        barLayout.topMargin = 20;
        progressLayout.addView(progressBar, barLayout);
        // The dialog is not cancelable, so the user cannot dismiss it while the worker runs. It is
        // closed only from the worker's final UI-thread callback.
        AlertDialog progress = new AlertDialog.Builder(activity)
                .setTitle("Actualizando SUPER TUBE")
                .setView(progressLayout)
                .setCancelable(false)
                .create();
        progress.show();
        new Thread(() -> {
            String failure = null;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(release.url).openConnection();
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(12000);
                connection.setReadTimeout(20000);
                connection.setRequestProperty("Cache-Control", "no-cache");
                // The hash is computed while streaming, so the file does not need to be read again
                // after it is written.
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                long total = 0;
                long expected;
                try {
                    if (connection.getResponseCode() != 200
                            || connection.getContentLengthLong() > MAXIMUM_APK_BYTES) {
                        throw new IllegalStateException("El servidor no entregó un APK válido.");
                    }
                    // This is -1 when the server sends no Content-Length. In that case the
                    // progress bar is never updated and the completeness check below is skipped.
                    expected = connection.getContentLengthLong();
                    try (InputStream input = connection.getInputStream();
                         FileOutputStream output = new FileOutputStream(partial)) {
                        byte[] buffer = new byte[128 * 1024];
                        int read;
                        while ((read = input.read(buffer)) != -1) {
                            total += read;
                            if (total > MAXIMUM_APK_BYTES) {
                                throw new IllegalStateException("El APK supera el tamaño permitido.");
                            }
                            digest.update(buffer, 0, read);
                            output.write(buffer, 0, read);
                            if (expected > 0) {
                                // The percent comes from the bytes read so far. For example,
                                // 52,428,800 of 104,857,600 bytes gives 50. Math.min holds it at
                                // 100 if more bytes arrive than were declared.
                                int percent = (int) Math.min(100, total * 100 / expected);
                                activity.runOnUiThread(() -> progressBar.setProgress(percent));
                            }
                        }
                        // Forces the bytes to storage before the file is inspected and renamed.
                        output.getFD().sync();
                    }
                } finally {
                    connection.disconnect();
                }
                // A read that ended cleanly but short is rejected here even though no exception
                // was thrown. For example, 90 of 100 declared bytes fails.
                if (expected > 0 && total != expected) {
                    throw new IllegalStateException("La descarga quedó incompleta.");
                }
                // toHex produces lowercase, which matches the lowercased manifest hash.
                if (!toHex(digest.digest()).equals(release.sha256)) {
                    throw new IllegalStateException("La suma SHA-256 no coincide.");
                }
                // Parses the downloaded file as an APK to confirm it is this app's package with
                // exactly the advertised version code. A file that is not a readable APK gives
                // null and fails.
                PackageInfo archive = activity.getPackageManager()
                        .getPackageArchiveInfo(partial.getAbsolutePath(), 0);
                long archiveCode = archive == null ? -1
                        : Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                                ? archive.getLongVersionCode()
                                : archive.versionCode;
                if (archive == null || !activity.getPackageName().equals(archive.packageName)
                        || archiveCode != release.versionCode) {
                    throw new IllegalStateException("El paquete descargado no coincide con SUPER TUBE.");
                }
                // Removes a previously verified APK so the rename below does not collide with it.
                if (finalFile.exists() && !finalFile.delete()) {
                    throw new IllegalStateException("No se pudo reemplazar el APK temporal anterior.");
                }
                if (!partial.renameTo(finalFile)) {
                    throw new IllegalStateException("No se pudo preparar el instalador descargado.");
                }
                // Set only on full success. The UI callback below reads it through
                // openInstallerOrAskPermission.
                pendingApk = finalFile;
            } catch (Exception exception) {
                // Any failed check shows its message to the user. The partial file is removed so
                // the next attempt starts fresh.
                failure = exception.getMessage() == null
                        ? "Error al descargar la actualización." : exception.getMessage();
                if (partial.exists()) partial.delete();
            }
            // Copied into an effectively final local so the lambda can capture it.
            String result = failure;
            activity.runOnUiThread(() -> {
                if (activity.isFinishing() || activity.isDestroyed()) return;
                progress.dismiss();
                if (result != null) {
                    showError(activity, "No se pudo completar la actualización. La versión actual sigue instalada.\n\n" + result);
                } else {
                    openInstallerOrAskPermission(activity);
                }
            });
        }, "super-tube-update-download").start();
    }

    /**
     * On Android 8.0 and later the app needs the per-app permission to install unknown apps.
     * Without it the user is sent to that settings page and the flow resumes in onActivityResult.
     * Older versions go straight to install.
     */
    private void openInstallerOrAskPermission(Activity activity) {
        if (pendingApk == null || DownloadService.running) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !activity.getPackageManager().canRequestPackageInstalls()) {
            new AlertDialog.Builder(activity)
                    .setTitle("Permitir actualización")
                    .setMessage("Android necesita permiso para instalar la actualización que acabas de solicitar. Se habilita solo para SUPER TUBE DOWNLOADER X.")
                    .setPositiveButton("Abrir ajustes", (dialog, which) -> {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:" + activity.getPackageName()));
                        try {
                            activity.startActivityForResult(intent, INSTALL_SOURCES_REQUEST);
                        } catch (ActivityNotFoundException exception) {
                            showError(activity, "Android no abrió los ajustes de instalación. El APK verificado sigue disponible en la memoria temporal.");
                        }
                    })
                    .setNegativeButton("Ahora no", (dialog, which) -> pendingApk = null)
                    .show();
            return;
        }
        install(activity);
    }

    /**
     * The host activity must forward its onActivityResult here. It returns true whenever the
     * request code is this class's, even when nothing is pending, so the caller knows the result
     * was handled.
     */
    boolean onActivityResult(int requestCode, Activity activity) {
        if (requestCode != INSTALL_SOURCES_REQUEST) return false;
        if (pendingApk == null) return true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && activity.getPackageManager().canRequestPackageInstalls()) {
            install(activity);
        } else {
            pendingApk = null;
            Toast.makeText(activity, "No se habilitó el permiso. Puedes actualizar más tarde.",
                    Toast.LENGTH_LONG).show();
        }
        return true;
    }

    /**
     * Exposes the cached APK through the FileProvider authority packageName plus ".files" and
     * grants the installer read access. pendingApk is cleared only after startActivity succeeds,
     * so it is kept if the installer fails to open.
     */
    private void install(Activity activity) {
        if (pendingApk == null || DownloadService.running) return;
        try {
            Uri uri = FileProvider.getUriForFile(activity,
                    activity.getPackageName() + ".files", pendingApk);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(intent);
            pendingApk = null;
        } catch (Exception exception) {
            showError(activity, "Android no pudo abrir el instalador de paquetes.\n\n" + exception.getMessage());
        }
    }

    /**
     * Does nothing when the activity is finishing or destroyed, so no dialog is attached to a
     * window that is going away.
     */
    private static void showError(Activity activity, String message) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        new AlertDialog.Builder(activity)
                .setTitle("Actualización")
                .setMessage(message)
                .setPositiveButton("Aceptar", null)
                .show();
    }

    /**
     * Accepts only https to the one download host on the default port, with no user info, query or
     * fragment, and with the exact APK path. For example, the same URL with "?x=1" appended is
     * rejected. URI.create throws IllegalArgumentException on bad syntax, which counts as not
     * allowed.
     */
    private static boolean isAllowedUrl(String value) {
        try {
            URI uri = URI.create(value);
            return "https".equals(uri.getScheme())
                    && "downloads-host.example".equalsIgnoreCase(uri.getHost())
                    && (uri.getPort() == -1 || uri.getPort() == 443)
                    && uri.getUserInfo() == null
                    && uri.getQuery() == null
                    && uri.getFragment() == null
                    && APK_PATH.equals(uri.getPath());
        } catch (IllegalArgumentException invalid) {
            return false;
        }
    }

    /**
     * Each byte is masked with 0xff so negative bytes print as two digits; for example, -1 becomes
     * "ff" instead of a sign-extended value.
     */
    private static String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            builder.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        return builder.toString();
    }

    /**
     * Values read from the manifest's android object, carried from the check thread to the dialog
     * and then to the download.
     */
    private static final class Release {
        final int versionCode;
        final String versionName;
        final String url;
        final String sha256;
        final String notes;

        Release(int versionCode, String versionName, String url, String sha256, String notes) {
            this.versionCode = versionCode;
            this.versionName = versionName;
            this.url = url;
            this.sha256 = sha256;
            this.notes = notes;
        }
    }
}
