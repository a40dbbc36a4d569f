/*
 * Downloads YouTube videos, playlists or audio inside an Android foreground service and saves the
 * results to the shared Downloads folder. onStartCommand turns each start Intent into a Job on a
 * queue, or handles a "cancel" action, and hands the queue to a single worker thread running
 * processQueue. For each job, process asks yt-dlp for the item list, downloads the streams into a
 * private staging directory, converts or merges them with FFmpegKit and publishes the result. The
 * static volatile fields carry status, progress, error and the last saved file, and updateState
 * rewrites them and the notification. When the queue empties, finishOrRestart runs on the main
 * thread and either starts another worker or stops the service.
 */
package com.tormevik.supertubedownloaderx;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.annotation.Nullable;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.FFprobeKit;
import com.arthenica.ffmpegkit.MediaInformationSession;
import com.arthenica.ffmpegkit.ReturnCode;

import dev.ffmpegkit_maintained.ytdlp.DownloadProgressCallback;
import dev.ffmpegkit_maintained.ytdlp.LogCallback;
import dev.ffmpegkit_maintained.ytdlp.YtDlp;
import dev.ffmpegkit_maintained.ytdlp.YtDlpRequest;
import dev.ffmpegkit_maintained.ytdlp.YtDlpResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DownloadService extends Service {
    private static final int NOTIFICATION_ID = 7291;
    private static final String CHANNEL = "super_tube_downloads";

    /**
     * Static and volatile because the worker thread writes them while the main thread reads them;
     * onBind returns null, so these fields are the only way to see progress from outside the
     * service.
     */
    static volatile boolean running;
    static volatile int progress;
    static volatile int queued;
    static volatile String status = "Listo para descargar.";
    static volatile String error = "";
    static volatile String lastFileUri = "";
    static volatile String lastMime = "";

    /**
     * Set in onCreate, and cleared in onDestroy only if it still points at this object.
     */
    private static volatile DownloadService instance;

    /**
     * Guarded by synchronizing on the deque itself; that same lock also covers the hand-off of
     * processing between processQueue's finally block and finishOrRestart.
     */
    private final ArrayDeque<Job> jobs = new ArrayDeque<>();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Matches backslash, slash, colon, asterisk, question mark, double quote, angle brackets, pipe
     * and control characters; safeTitle replaces each match with an underscore.
     */
    private final Pattern invalidFilename = Pattern.compile("[\\\\/:*?\"<>|\\p{Cntrl}]");
    /**
     * Checked only between jobs, between items and after each item, so a yt-dlp or FFmpeg run that
     * has already started finishes first.
     */
    private volatile boolean cancelRequested;
    /**
     * True from the moment a worker is queued on the executor until its loop ends; onStartCommand
     * and finishOrRestart use it so that no more than one worker is ever launched.
     */
    private volatile boolean processing;
    /**
     * Passed to stopSelfResult, so the service does not stop if a newer start command arrived
     * after this one.
     */
    private volatile int lastStartId;
    /**
     * Throttle timestamp for updateNotification; it is read and written by whichever thread calls
     * updateState.
     */
    private long lastNotificationAt;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // On Android O and later, the channel must exist before startAsForeground posts a
        // notification on it.
        createNotificationChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        // A cancel request empties the waiting queue but leaves any active job running until it
        // reaches its next cancel check.
        if (intent != null && "cancel".equals(intent.getAction())) {
            cancelRequested = true;
            synchronized (jobs) { jobs.clear(); queued = 0; }
            // With no worker active there is nothing to stop, so this start id ends here.
            if (!processing) { stopSelf(startId); return START_NOT_STICKY; }
            // Keeps the current progress value and only changes the status text while the active
            // step finishes.
            updateState("Cancelación solicitada; se detendrá al terminar el paso activo.", progress, "");
            return START_NOT_STICKY;
        }
        // A start without a "url" extra adds no job; stopSelf(startId) only takes effect if no
        // later start id has arrived.
        if (intent == null || intent.getStringExtra("url") == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        Job job = new Job(intent);
        // queued is updated under the same lock as the deque so that it matches the deque's size.
        synchronized (jobs) { jobs.addLast(job); queued = jobs.size(); }
        // With no worker active, a new job clears any earlier cancel request; otherwise that request
        // would skip this job. An active job keeps the request, which is meant for it.
        if (!processing) cancelRequested = false;
        running = true;
        error = "";
        // Only the first job of a run enters the foreground; while a worker is active, its
        // notification already holds the foreground state.
        if (!processing) startAsForeground("Preparando descarga…", 0);
        // onStartCommand runs on the main thread. If the worker clears processing right after this
        // check, the new job is still picked up, because finishOrRestart re-checks the queue.
        if (!processing) {
            processing = true;
            executor.execute(this::processQueue);
        }
        return START_NOT_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) { return null; }

    /**
     * Drains the queue one job at a time. A failure is reported through updateState, and the loop
     * then moves on to the next job instead of stopping the queue.
     */
    private void processQueue() {
        try {
            while (true) {
                Job job;
                synchronized (jobs) {
                    job = jobs.pollFirst();
                    queued = jobs.size();
                }
                // An empty queue ends the loop, and the finally block hands control back to the
                // main thread.
                if (job == null) return;
                // A request still set at this point was not used up by the job that just finished.
                // It drops this job once and is then cleared, so later jobs run.
                if (cancelRequested) { cancelRequested = false; continue; }
                try {
                    process(job);
                } catch (Exception e) {
                    String message = usefulError(e);
                    // Progress resets to 0 and the shortened message goes into both status and
                    // error.
                    updateState("No se pudo completar la descarga: " + message, 0, message);
                }
            }
        } finally {
            // Cleared under the queue lock, so finishOrRestart sees either the queue still holding
            // a job or this flag already false, never a state in between.
            synchronized (jobs) { processing = false; }
            // Posted to the main thread, where onStartCommand also runs, so the decision to stop
            // cannot interleave with a new start.
            mainHandler.post(this::finishOrRestart);
        }
    }

    /**
     * Covers a job that arrived after the worker's last poll but before processing was cleared:
     * onStartCommand saw processing as true and did not launch a worker, so one is launched here.
     */
    private void finishOrRestart() {
        synchronized (jobs) {
            if (!jobs.isEmpty()) {
                if (!processing) {
                    processing = true;
                    running = true;
                    executor.execute(this::processQueue);
                }
                return;
            }
            // True here means onStartCommand has already started a fresh worker after this stop
            // was posted.
            if (processing) return;
            running = false;
            queued = 0;
        }
        stopForeground(STOP_FOREGROUND_REMOVE);
        // Returns false and keeps the service alive if a newer start id has arrived since
        // lastStartId was recorded.
        stopSelfResult(lastStartId);
    }

    private void process(Job job) throws Exception {
        // A non-empty initError from application startup fails every job before any network work
        // is done.
        if (!SuperTubeApplication.initError.isEmpty()) {
            throw new IllegalStateException(SuperTubeApplication.initError);
        }
        YoutubeUrl.Parsed link = YoutubeUrl.parse(job.url);
        if (link == null) throw new IllegalArgumentException("El enlace ya no es válido. Copia una URL de video o playlist de YouTube.");
        // A job flagged as a playlist needs a link that the parser recognized as a playlist.
        if (job.playlist && !link.hasPlaylist()) {
            throw new IllegalArgumentException("El enlace no contiene una playlist válida.");
        }

        // Staging uses the app-specific external directory, which needs no storage permission;
        // only publish writes to shared storage.
        File appDownloads = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (appDownloads == null) throw new IllegalStateException("Android no pudo abrir el almacenamiento local de la app.");
        // A random UUID gives each job its own staging directory, so concurrent or leftover files
        // from other jobs never match this job's file prefixes.
        File stage = new File(new File(appDownloads, "super-tube-staging"), UUID.randomUUID().toString());
        if (!stage.mkdirs()) throw new IllegalStateException("Android no pudo preparar el espacio temporal de descarga.");
        File cookies = null;
        // Session cookies are optional; if exporting them fails, every request simply runs without
        // --cookies.
        try { cookies = YoutubeSession.exportCookies(this); } catch (Exception ignored) { /* continue without session cookies */ }
        try {
            updateState("Consultando el enlace en este dispositivo…", 0, "");
            List<VideoItem> items = resolveItems(link, job.playlist, cookies);
            if (items.isEmpty()) throw new IllegalStateException("No se encontró ningún video disponible en ese enlace.");
            // The cancel flag is checked before each item, so a request stops the playlist at the
            // next item boundary.
            for (int i = 0; i < items.size() && !cancelRequested; i++) {
                VideoItem item = items.get(i);
                // A zero-padded position plus the video id gives names such as "0003-" followed by
                // the id for the third item. This stem is the prefix that downloadStreamAttempt
                // and deletePartialDownloads match on.
                String fileStem = String.format(Locale.ROOT, "%04d-%s", i + 1, item.id);
                String title = safeTitle(item.title, item.id);
                String label = items.size() > 1 ? "Video " + (i + 1) + " de " + items.size() + " · " + title : title;
                if (job.audio) downloadAudio(job, item, fileStem, title, label, i, items.size(), cookies, stage);
                else downloadVideo(job, item, fileStem, title, label, i, items.size(), cookies, stage);
                if (cancelRequested) break;
            }
            // The flag is cleared here, so a cancel handled by this job does not also drop the
            // next queued job in processQueue.
            if (cancelRequested) {
                cancelRequested = false;
                updateState("Descarga detenida.", 0, "");
            } else {
                updateState(items.size() > 1
                        ? "Playlist descargada. Los archivos están en Descargas/SUPER TUBE DOWNLOADER X."
                        : "Descarga terminada. El archivo está en Descargas/SUPER TUBE DOWNLOADER X.", 100, "");
            }
        } finally {
            // Runs on success, failure and cancel alike, so the cookie file and every staged file
            // are removed once the job ends.
            if (cookies != null) cookies.delete();
            deleteTree(stage);
        }
    }

    /**
     * Reads yt-dlp's info JSON. A playlist result has an "entries" array; a single video has its
     * fields at the top level.
     */
    private List<VideoItem> resolveItems(YoutubeUrl.Parsed link, boolean playlist, @Nullable File cookies) throws Exception {
        String json = YtDlp.extractInfoJson(
                link.url,
                playlist,
                cookies == null ? null : cookies.getAbsolutePath(),
                null,
                quickJsRuntimePath());
        JSONObject root = new JSONObject(json);
        ArrayList<VideoItem> result = new ArrayList<>();
        JSONArray entries = root.optJSONArray("entries");
        if (entries != null) {
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.optJSONObject(i);
                if (entry == null) continue;
                String id = entry.optString("id", "");
                // Only ids of exactly 11 characters from letters, digits, underscore and hyphen
                // are kept; other entries are skipped silently.
                if (!id.matches("[A-Za-z0-9_-]{11}")) continue;
                result.add(new VideoItem(id,
                        entry.optString("title", id),
                        "https://www.youtube.com/watch?v=" + id));
            }
        } else {
            // Falls back to the id parsed from the link when the JSON has none. A failed id check
            // leaves the list empty, and process then reports that nothing was found.
            String id = root.optString("id", link.videoId);
            if (id.matches("[A-Za-z0-9_-]{11}")) {
                result.add(new VideoItem(id, root.optString("title", id), link.url));
            }
        }
        return result;
    }

    /**
     * Scales the download to 0–88 of this item's share and the conversion to 88–100. For example,
     * item index 1 of 4 with yt-dlp at 50 gives min(88, 44) = 44, and percent(1, 4, 44) = (1 +
     * 0.44) / 4 × 100 = 36.
     */
    private void downloadAudio(Job job, VideoItem item, String fileStem, String title, String label,
                               int index, int total, @Nullable File cookies, File stage) throws Exception {
        updateState("Descargando audio · " + label, percent(index, total, 2), "");
        DownloadProgressCallback progressCallback = (value, etaSeconds, line) -> {
            int overall = percent(index, total, Math.min(88, Math.round(value * 0.88f)));
            updateState("Descargando audio · " + label + etaText(etaSeconds), overall, "");
        };
        File source;
        String selectedFormat = job.format.toLowerCase(Locale.ROOT);
        try {
            source = downloadStream(item.url, fileStem + ".audio", "bestaudio", cookies, stage, progressCallback);
        } catch (Exception audioFailure) {
            // Falls back only on HTTP 403 or an unavailable format, and not for "original". The
            // fallback fetches a combined MP4 and then extracts its sound with FFmpeg.
            if ((!isHttp403(audioFailure) && !isFormatUnavailable(audioFailure))
                    || selectedFormat.equals("original")) throw audioFailure;
            updateState("YouTube no ofreció una pista de audio separada. Descargando MP4 para extraer el sonido…",
                    percent(index, total, 2), "");
            source = downloadStream(item.url, fileStem + ".audio-source", "best[ext=mp4]", cookies, stage, progressCallback);
        }
        // "original" keeps whatever extension yt-dlp produced; any other choice names the target
        // codec for audioCommand.
        String targetExtension = selectedFormat.equals("original") ? extension(source) : selectedFormat;
        File output = new File(stage, safeTitle(title, item.id) + " [" + item.id + "]." + targetExtension);
        if (selectedFormat.equals("original")) {
            // "original" only copies the staged file to its final name, with no re-encoding.
            copy(source, output);
        } else {
            updateState("Preparando " + targetExtension.toUpperCase(Locale.ROOT) + " · " + label,
                    percent(index, total, 88), "");
            runFfmpeg(audioCommand(source, output, targetExtension), "Convirtiendo a "
                    + targetExtension.toUpperCase(Locale.ROOT) + " · " + label, source, index, total, 88, 12);
        }
        // publish copies the file to shared storage. If it throws, the staged files stay behind
        // until process deletes the whole staging tree.
        Uri saved = publish(output, mimeFor(targetExtension, true));
        lastFileUri = saved.toString();
        lastMime = mimeFor(targetExtension, true);
        updateState("Guardado: " + output.getName(), percent(index, total, 100), "");
        delete(source);
        delete(output);
    }

    private void downloadVideo(Job job, VideoItem item, String fileStem, String title, String label,
                               int index, int total, @Nullable File cookies, File stage) throws Exception {
        String requestedFormat = job.format.toLowerCase(Locale.ROOT);
        // For example, a height of 1080 with "mp4" gives "bestvideo[height<=1080][ext=mp4]", and
        // "mkv" or "original" give "bestvideo[height<=1080]".
        String videoFormat = videoSelector(job.maxHeight, requestedFormat);
        String audioFormat = audioSelector(requestedFormat);
        File separateVideo = null;
        File separateAudio = null;
        try {
            // Progress weights within one item: the video download covers 0–44, the audio download
            // 44–78, and the FFmpeg merge 78–100.
            separateVideo = downloadStream(item.url, fileStem + ".video", videoFormat, cookies, stage,
                    (value, etaSeconds, line) -> updateState("Descargando imagen · " + label + etaText(etaSeconds),
                            percent(index, total, Math.min(44, Math.round(value * 0.44f))), ""));
            separateAudio = downloadStream(item.url, fileStem + ".audio", audioFormat, cookies, stage,
                    (value, etaSeconds, line) -> updateState("Descargando sonido · " + label + etaText(etaSeconds),
                            percent(index, total, 44 + Math.min(34, Math.round(value * 0.34f))), ""));
        } catch (Exception separateFailure) {
            // Both partial results are discarded, since the combined fallback replaces the pair.
            delete(separateVideo);
            delete(separateAudio);
            // Only HTTP 403 reaches the combined fallback. Other errors, including an unavailable
            // format, are rethrown because downloadStream has already retried them.
            if (!isHttp403(separateFailure)) throw separateFailure;
            updateState("YouTube rechazó una pista separada. Probando una versión compatible; puede tener menor resolución…",
                    percent(index, total, 2), "");
            File combined = downloadStream(item.url, fileStem + ".combined",
                    combinedVideoSelector(job.maxHeight, requestedFormat), cookies, stage,
                    (value, etaSeconds, line) -> updateState("Descargando versión compatible · " + label + etaText(etaSeconds),
                            percent(index, total, Math.min(88, Math.round(value * 0.88f))), ""));
            String sourceExtension = extension(combined);
            String targetExtension = requestedFormat.equals("original") ? sourceExtension : requestedFormat;
            // With a combined .mp4, a request for "webm" fails here, "mkv" is remuxed below, and
            // "mp4" or "original" are just copied.
            if (!targetExtension.equals(sourceExtension) && !targetExtension.equals("mkv")) {
                throw new IllegalStateException("YouTube solo ofreció otra extensión para la versión compatible. Selecciona ese formato o intenta otra calidad.");
            }
            File file = new File(stage, safeTitle(title, item.id) + " [" + item.id + "]." + targetExtension);
            if (targetExtension.equals(sourceExtension)) copy(combined, file);
            else runFfmpeg("-y -i " + quote(combined.getAbsolutePath()) + " -map 0:v:0 -map 0:a? -c copy "
                            + quote(file.getAbsolutePath()), "Preparando MKV compatible · " + label,
                    combined, index, total, 88, 12);
            Uri saved = publish(file, mimeFor(targetExtension, false));
            lastFileUri = saved.toString();
            lastMime = mimeFor(targetExtension, false);
            updateState("Guardado (versión compatible; la resolución puede ser menor): " + file.getName(),
                    percent(index, total, 100), "");
            delete(combined);
            delete(file);
            return;
        }
        // "original" maps to MKV here, because the two separately chosen streams may come in
        // different containers.
        String targetExtension = requestedFormat.equals("original") ? "mkv" : requestedFormat;
        File file = new File(stage, safeTitle(title, item.id) + " [" + item.id + "]." + targetExtension);
        updateState((job.maxHeight >= 2160
                ? "Uniendo pistas 4K/8K; puede tardar más… · " : "Uniendo pistas (si elegiste 4K/8K puede tardar más)… · ") + label,
                percent(index, total, 78), "");
        // Takes the first video stream of input 0 and the first audio stream of input 1 and copies
        // both without re-encoding. The quoted paths survive spaces in titles.
        String command = "-y -i " + quote(separateVideo.getAbsolutePath()) + " -i " + quote(separateAudio.getAbsolutePath())
                + " -map 0:v:0 -map 1:a:0 -c copy " + quote(file.getAbsolutePath());
        // The video file is the one probed for duration, so the merge percentage follows its
        // length.
        runFfmpeg(command, "Uniendo pistas · " + label, separateVideo, index, total, 78, 22);
        Uri saved = publish(file, mimeFor(targetExtension, false));
        lastFileUri = saved.toString();
        lastMime = mimeFor(targetExtension, false);
        updateState("Guardado: " + file.getName(), percent(index, total, 100), "");
        delete(separateVideo);
        delete(separateAudio);
        delete(file);
    }

    /**
     * For example, a height of 720 with "mp4" gives "best[ext=mp4][height<=720]", any other format
     * gives "best[height<=720]", and a height of 0 drops the limit.
     */
    private String combinedVideoSelector(int height, String outputFormat) {
        String heightLimit = height > 0 ? "[height<=" + height + "]" : "";
        if (outputFormat.equals("mp4") || outputFormat.equals("webm")) {
            return "best[ext=" + outputFormat + "]" + heightLimit;
        }
        return "best" + heightLimit;
    }

    // Tries the default client first, then other player clients, HLS segments and finally no session on HTTP 403.
    private File downloadStream(String url, String stem, String format, @Nullable File cookies, File stage,
                                DownloadProgressCallback callback) throws Exception {
        // The first attempt uses yt-dlp's default client. Only HTTP 403 moves on to the next
        // attempt; later steps also retry when the requested format is unavailable.
        try {
            return downloadStreamAttempt(url, stem, format, cookies, stage, callback, null);
        } catch (Exception defaultFailure) {
            if (!isHttp403(defaultFailure)) throw defaultFailure;
            updateState("YouTube rechazó esta pista. Probando el perfil TV compatible…", progress, "");
            // Clears leftover files with this stem before each retry, so the prefix search in
            // downloadStreamAttempt cannot return a partial file from a failed attempt.
            deletePartialDownloads(stage, stem);
            try {
                return downloadStreamAttempt(url, stem, format, cookies, stage, callback, "tv");
            } catch (Exception tvFailure) {
                if (!isHttp403(tvFailure) && !isFormatUnavailable(tvFailure)) throw tvFailure;
                updateState("YouTube rechazó esta pista. Probando el perfil Android…", progress, "");
                deletePartialDownloads(stage, stem);
                try {
                    return downloadStreamAttempt(url, stem, format, cookies, stage, callback, "android");
                } catch (Exception androidFailure) {
                    if (!isHttp403(androidFailure) && !isFormatUnavailable(androidFailure)) throw androidFailure;
                    updateState("YouTube rechazó esta pista. Probando clientes compatibles sin web_embedded…",
                            progress, "");
                    deletePartialDownloads(stage, stem);
                    try {
                        return downloadStreamAttempt(url, stem, format, cookies, stage, callback,
                                "default,-web_embedded");
                    } catch (Exception noEmbeddedFailure) {
                        if (!isHttp403(noEmbeddedFailure) && !isFormatUnavailable(noEmbeddedFailure)) throw noEmbeddedFailure;
                    }
                    // HLS segments through the web_safari client, still with the session
                    if (supportsHlsFallback(format)) {
                        updateState("Probando segmentos HLS compatibles de YouTube…", progress, "");
                        deletePartialDownloads(stage, stem);
                        try {
                            return downloadStreamAttempt(url, stem, hlsSelector(format), cookies, stage,
                                    callback, "web_safari");
                        } catch (Exception hlsFailure) {
                            if (!isHttp403(hlsFailure) && !isFormatUnavailable(hlsFailure)) throw hlsFailure;
                        }
                    }
                    // Without a cookie file, the remaining session-free attempts would repeat
                    // requests that have already failed. The first failure stays attached as the
                    // cause, so isHttp403 still finds "403" in the chain.
                    if (cookies == null) {
                        throw new IllegalStateException(
                                "YouTube rechazó la pista (HTTP 403) incluso sin web_embedded.",
                                defaultFailure);
                    }
                    if (supportsHlsFallback(format)) {
                        updateState("Reintentando los segmentos HLS sin la sesión de YouTube…", progress, "");
                        deletePartialDownloads(stage, stem);
                        try {
                            return downloadStreamAttempt(url, stem, hlsSelector(format), null, stage,
                                    callback, "web_safari");
                        } catch (Exception publicHlsFailure) {
                            if (!isHttp403(publicHlsFailure) && !isFormatUnavailable(publicHlsFailure)) {
                                throw publicHlsFailure;
                            }
                        }
                    }
                    // Last attempt without the session cookies
                    updateState("Probando el video público sin la sesión de YouTube…", progress, "");
                    deletePartialDownloads(stage, stem);
                    try {
                        return downloadStreamAttempt(url, stem, format, null, stage, callback,
                                "default,-web_embedded");
                    } catch (Exception guestFailure) {
                        if (!isHttp403(guestFailure) && !isFormatUnavailable(guestFailure)) throw guestFailure;
                        // The message contains "403", and the first failure is kept as the cause,
                        // so usefulError maps this to its HTTP 403 advice.
                        throw new IllegalStateException(
                                "YouTube rechazó la pista (HTTP 403), incluso sin web_embedded ni sesión.",
                                defaultFailure);
                    }
                }
            }
        }
    }

    /**
     * WebM selectors get no HLS step, and a selector has to contain "best" for hlsSelector to
     * rewrite it.
     */
    private boolean supportsHlsFallback(String format) {
        return !format.contains("[ext=webm]") && format.contains("best");
    }

    /**
     * For example, "bestvideo[height<=1080]" becomes
     * "bestvideo[protocol^=m3u8_native][height<=1080]". A selector without bestvideo or bestaudio,
     * such as "best[ext=mp4]", has every "best" rewritten, giving
     * "best[protocol^=m3u8_native][ext=mp4]".
     */
    private String hlsSelector(String format) {
        String selector = format.replace("bestvideo", "bestvideo[protocol^=m3u8_native]")
                .replace("bestaudio", "bestaudio[protocol^=m3u8_native]");
        return selector.equals(format) ? format.replace("best", "best[protocol^=m3u8_native]") : selector;
    }

    private void deletePartialDownloads(File stage, String stem) {
        // The trailing dot keeps stems apart: the prefix for the stem ending ".audio" does not
        // match a file from the ".audio-source" stem.
        File[] partialFiles = stage.listFiles(candidate -> candidate.isFile()
                && candidate.getName().startsWith(stem + "."));
        if (partialFiles == null) return;
        for (File file : partialFiles) delete(file);
    }

    private File downloadStreamAttempt(String url, String stem, String format, @Nullable File cookies,
                                       File stage, DownloadProgressCallback callback,
                                       @Nullable String playerClient) throws Exception {
        // yt-dlp replaces %(ext)s with the real extension, so the caller finds the file by its
        // stem prefix afterwards.
        File outputTemplate = new File(stage, stem + ".%(ext)s");
        // --no-playlist keeps playlist links to a single video, and --ignore-config stops user
        // config files from changing the options. Three retries apply to whole requests and to
        // fragments, and up to four fragments download at once.
        YtDlpRequest request = new YtDlpRequest(url)
                .setOutputTemplate(outputTemplate.getAbsolutePath())
                .addOption("-f", format)
                .addOption("--no-playlist")
                .addOption("--ignore-config")
                .addOption("--add-header", "Referer:" + url)
                .addOption("--no-warnings")
                .addOption("--retries", "3")
                .addOption("--fragment-retries", "3")
                .addOption("--concurrent-fragments", "4");
        if (playerClient != null) {
            // Selects which YouTube player clients yt-dlp uses for this attempt; null leaves its
            // default choice in place.
            request.addOption("--extractor-args", "youtube:player_client=" + playerClient);
        }
        addJsRuntime(request);
        addCookies(request, cookies);
        AtomicReference<String> rawError = new AtomicReference<>("");
        // Keeps only the latest ERROR-level log line; earlier errors in the same run are
        // overwritten.
        LogCallback logCallback = (level, line) -> {
            if ("ERROR".equals(level)) rawError.set(line);
        };
        // get() waits for the run to finish, which blocks the worker thread for the whole
        // download.
        YtDlpResponse response = YtDlp.executeDebug(request, logCallback, callback).get();
        if (!response.isSuccess()) {
            // Prefers the captured ERROR line, then stderr, then stdout, and finally a fixed
            // message.
            throw new IllegalStateException(lastLine(rawError.get(), response.getErrorOutput(),
                    response.getOutput(), "No se pudo descargar el flujo multimedia."));
        }
        // Unfinished ".part" files are excluded. If more than one file matches, listFiles gives no
        // fixed order for which one is returned.
        File[] produced = stage.listFiles(candidate -> candidate.isFile()
                && candidate.getName().startsWith(stem + ".")
                && !candidate.getName().endsWith(".part"));
        if (produced == null || produced.length == 0) {
            throw new IllegalStateException("La descarga terminó sin producir un archivo.");
        }
        return produced[0];
    }

    private String videoSelector(int maxHeight, String extension) {
        String height = maxHeight > 0 ? "[height<=" + maxHeight + "]" : "";
        if (extension.equals("mp4")) return "bestvideo" + height + "[ext=mp4]";
        if (extension.equals("webm")) return "bestvideo" + height + "[ext=webm]";
        return "bestvideo" + height;
    }

    private String audioSelector(String extension) {
        // The "/" gives yt-dlp a second choice: m4a audio if available, otherwise the best audio
        // of any type.
        if (extension.equals("mp4")) return "bestaudio[ext=m4a]/bestaudio";
        if (extension.equals("webm")) return "bestaudio[ext=webm]/bestaudio";
        return "bestaudio";
    }

    /**
     * -vn drops any video stream, which matters when the source is the MP4 fallback. MP3 uses VBR
     * quality 2, M4A and Opus use fixed bitrates, and WAV and FLAC are lossless with no setting.
     */
    private String audioCommand(File input, File output, String format) {
        String codec;
        String quality = "";
        switch (format) {
            case "mp3": codec = "libmp3lame"; quality = " -q:a 2"; break;
            case "m4a": codec = "aac"; quality = " -b:a 192k"; break;
            case "opus": codec = "libopus"; quality = " -b:a 160k"; break;
            case "wav": codec = "pcm_s16le"; break;
            case "flac": codec = "flac"; break;
            // An unknown format fails the whole item, and processQueue reports it as that job's
            // error.
            default: throw new IllegalArgumentException("El formato de audio seleccionado no está disponible.");
        }
        return "-y -i " + quote(input.getAbsolutePath()) + " -vn -c:a " + codec + quality + " "
                + quote(output.getAbsolutePath());
    }

    private void addCookies(YtDlpRequest request, @Nullable File cookies) {
        // A cookie file that is missing or not a regular file is skipped rather than passed to
        // yt-dlp.
        if (cookies == null || !cookies.isFile()) return;
        request.addOption("--cookies", cookies.getAbsolutePath());
    }

    private void addJsRuntime(YtDlpRequest request) {
        // Points yt-dlp at the QuickJS binary bundled in the app's native library directory and
        // enables its remote "ejs" components.
        request.addOption("--js-runtimes", "quickjs:" + quickJsRuntimePath())
                .addOption("--remote-components", "ejs:github");
    }

    private String quickJsRuntimePath() {
        return new File(getApplicationInfo().nativeLibraryDir, "libqjs.so").getAbsolutePath();
    }

    /**
     * On Android Q and later, the file is inserted through MediaStore with IS_PENDING set to 1, so
     * it stays hidden until fully written. Older versions write directly to the public Downloads
     * folder and then run a media scan.
     */
    private Uri publish(File source, String mime) throws Exception {
        String name = source.getName();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH,
                    Environment.DIRECTORY_DOWNLOADS + "/SUPER TUBE DOWNLOADER X/");
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            Uri collection = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    ? MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                    : MediaStore.Downloads.EXTERNAL_CONTENT_URI;
            Uri target = getContentResolver().insert(collection, values);
            if (target == null) throw new IllegalStateException("Android no pudo crear el archivo en Descargas.");
            try (InputStream input = new FileInputStream(source);
                 OutputStream output = getContentResolver().openOutputStream(target, "w")) {
                if (output == null) throw new IllegalStateException("Android no pudo abrir el archivo de destino.");
                transfer(input, output);
            } catch (Exception error) {
                // A failed copy removes the pending MediaStore row, so no empty or partial entry
                // stays in Downloads.
                getContentResolver().delete(target, null, null);
                throw error;
            }
            ContentValues complete = new ContentValues();
            complete.put(MediaStore.MediaColumns.IS_PENDING, 0);
            // Clearing IS_PENDING makes the finished file visible to other apps.
            getContentResolver().update(target, complete, null, null);
            return target;
        }
        File directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "SUPER TUBE DOWNLOADER X");
        if (!directory.exists() && !directory.mkdirs()) {
            throw new IllegalStateException("No se pudo preparar la carpeta de Descargas.");
        }
        // On versions before Q, a file with the same name in the folder is overwritten by the
        // FileOutputStream.
        File destination = new File(directory, name);
        try (InputStream input = new FileInputStream(source); OutputStream output = new FileOutputStream(destination)) {
            transfer(input, output);
        }
        MediaScannerConnection.scanFile(this, new String[]{destination.getAbsolutePath()},
                new String[]{mime}, null);
        return Uri.fromFile(destination);
    }

    private void transfer(InputStream input, OutputStream output) throws Exception {
        // Copies in 256 KiB chunks until read returns -1.
        byte[] buffer = new byte[256 * 1024];
        int bytes;
        while ((bytes = input.read(buffer)) != -1) output.write(buffer, 0, bytes);
        output.flush();
    }

    /**
     * Blocks the worker until FFmpeg finishes, mapping FFmpeg's elapsed time onto the span that
     * starts at startProgress. For example, with 200 s total and 50,000 ms processed, internal is
     * 25, giving 88 + 12 × 25 / 100 = 91 by integer division.
     */
    private void runFfmpeg(String command, String label, File probeFile, int itemIndex, int itemTotal,
                           int startProgress, int spanProgress) throws Exception {
        double totalSeconds = durationSeconds(probeFile);
        CountDownLatch finished = new CountDownLatch(1);
        AtomicReference<FFmpegSession> session = new AtomicReference<>();
        // The completion callback stores the session and releases the latch; the statistics
        // callback only updates the status while FFmpeg is running.
        FFmpegKit.executeAsync(command, completedSession -> {
            session.set(completedSession);
            finished.countDown();
        }, null, statistics -> {
            int internal = 0;
            if (totalSeconds > 0) {
                // getTime is in milliseconds, hence the factor of 1,000 on the duration in
                // seconds; the result is clamped to 0–100.
                internal = (int) Math.max(0, Math.min(100, statistics.getTime() * 100.0 / (totalSeconds * 1_000)));
            }
            // With no known duration, the label shows an ellipsis and the bar stays at
            // startProgress.
            String detail = totalSeconds > 0 ? " · " + internal + "%" : "…";
            updateState(label + detail, percent(itemIndex, itemTotal, startProgress + (spanProgress * internal / 100)), "");
        });
        finished.await();
        FFmpegSession completed = session.get();
        if (completed == null) throw new IllegalStateException("FFmpeg no devolvió el resultado del procesamiento.");
        if (!ReturnCode.isSuccess(completed.getReturnCode())) {
            String output = completed.getOutput();
            if (output == null || output.isBlank()) output = "FFmpeg no pudo unir o convertir las pistas.";
            // lastLine returns the last non-warning line of FFmpeg's log, which usually holds the
            // reason for the failure.
            throw new IllegalStateException(lastLine(output, "FFmpeg no pudo completar el archivo."));
        }
    }

    /**
     * Any probe failure or unparsable duration returns 0, which turns off the percentage in
     * runFfmpeg.
     */
    private double durationSeconds(File file) {
        try {
            MediaInformationSession information = FFprobeKit.getMediaInformation(file.getAbsolutePath());
            if (information == null || information.getMediaInformation() == null) return 0;
            return Double.parseDouble(information.getMediaInformation().getDuration());
        } catch (Exception ignored) {
            return 0;
        }
    }

    private String quote(String path) {
        // Wraps the path in single quotes and replaces each embedded quote with '\'' so the path
        // reaches FFmpegKit as one argument; for example, it's becomes 'it'\''s'.
        return "'" + path.replace("'", "'\\''") + "'";
    }

    // Overall percentage: completed items plus the share of the current one.
    private int percent(int currentItem, int totalItems, int currentProgress) {
        // For example, percent(2, 5, 50) = (2 + 0.5) / 5 × 100 = 50. A total of 0 is treated as 1,
        // and the result is clamped to 0–100.
        return Math.max(0, Math.min(100,
                (int) ((currentItem + currentProgress / 100.0) / Math.max(1, totalItems) * 100.0)));
    }

    private String etaText(long seconds) {
        return seconds > 0 ? " · quedan " + seconds + " s" : "";
    }

    private String extension(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // A name without a dot is treated as m4a. Otherwise the text after the last dot is
        // returned in lower case.
        return dot < 0 ? "m4a" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    private void copy(File source, File destination) throws Exception {
        try (InputStream input = new FileInputStream(source); OutputStream output = new FileOutputStream(destination)) {
            transfer(input, output);
        }
    }

    private void delete(@Nullable File file) {
        // The delete result is ignored; anything left behind is removed later by deleteTree on the
        // staging directory.
        if (file != null && file.exists()) file.delete();
    }

    /**
     * Depth-first, so each directory is already empty by the time it is deleted.
     */
    private void deleteTree(@Nullable File directory) {
        if (directory == null || !directory.exists()) return;
        File[] children = directory.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) deleteTree(child);
                else child.delete();
            }
        }
        directory.delete();
    }

    private String safeTitle(@Nullable String title, String fallback) {
        // For example, "A/B: C. " becomes "A_B_ C. ", then "A_B_ C." after trim, then "A_B_ C"
        // once trailing dots and spaces are stripped.
        String stripped = invalidFilename.matcher(title == null ? "" : title).replaceAll("_").trim()
                .replaceAll("[. ]+$", "");
        if (stripped.isEmpty()) stripped = fallback;
        // Null or fully stripped titles fall back to the video id. Longer names are cut to 120
        // characters and trimmed again.
        return stripped.length() > 120 ? stripped.substring(0, 120).trim() : stripped;
    }

    private String mimeFor(String extension, boolean audio) {
        // The extension is lower-cased before the switch. The audio flag only changes the result
        // for mp4, webm and unknown extensions.
        switch (extension.toLowerCase(Locale.ROOT)) {
            case "mp4": return audio || extension.equalsIgnoreCase("m4a") ? "audio/mp4" : "video/mp4";
            case "mkv": return "video/x-matroska";
            case "webm": return audio ? "audio/webm" : "video/webm";
            case "mp3": return "audio/mpeg";
            case "m4a": return "audio/mp4";
            case "opus": return "audio/ogg";
            case "wav": return "audio/wav";
            case "flac": return "audio/flac";
            default: return audio ? "audio/*" : "video/*";
        }
    }

    /**
     * Checks the candidates in order and returns the last non-empty line of the first one that has
     * a line not starting with "WARNING:". For example, "ERROR: x\nWARNING: y" gives "ERROR: x".
     */
    private String lastLine(String... candidates) {
        for (String candidate : candidates) {
            if (candidate == null || candidate.isBlank()) continue;
            String[] lines = candidate.trim().split("\\R");
            for (int i = lines.length - 1; i >= 0; i--) {
                String line = lines[i].trim();
                if (!line.isEmpty() && !line.startsWith("WARNING:")) return line;
            }
        }
        return "YouTube no permitió completar la solicitud.";
    }

    private String usefulError(Exception error) {
        String message = error.getMessage();
        if (message == null || message.isBlank()) return "Revisa el enlace, la sesión y el espacio libre del dispositivo.";
        String lower = message.toLowerCase(Locale.ROOT);
        // Sign-in, bot-check and 429 hints are tested before 403, so a message containing both
        // returns the verification advice.
        if (lower.contains("sign in") || lower.contains("not a bot") || message.contains("429")) {
            return "YouTube pidió verificar el acceso. Abre la sesión integrada, complétala personalmente y vuelve a intentar. No se puede garantizar que la verificación desaparezca.";
        }
        if (isHttp403(error)) {
            boolean signedIn;
            // A failing session check counts as signed out, so the user is told to sign in.
            try { signedIn = YoutubeSession.isSignedIn(); } catch (RuntimeException ignored) { signedIn = false; }
            if (!signedIn) {
                return "YouTube rechazó la transferencia con HTTP 403. Abre «Sesión YouTube» en esta app, inicia sesión y vuelve a intentar; algunas versiones solo aparecen para sesiones de confianza. Si sigue fallando, prueba otra red o calidad.";
            }
            return "YouTube rechazó la transferencia con HTTP 403 incluso con la sesión local. Prueba otra red o calidad, o espera antes de intentarlo de nuevo.";
        }
        return message;
    }

    /**
     * A plain substring test over the message of every cause in the chain, so any message
     * containing "403" counts.
     */
    private boolean isHttp403(Throwable error) {
        for (Throwable current = error; current != null; current = current.getCause()) {
            String text = current.getMessage();
            if (text != null && text.toLowerCase(Locale.ROOT).contains("403")) return true;
        }
        return false;
    }

    /**
     * Matches yt-dlp's "requested format is not available" wording anywhere in the cause chain,
     * ignoring case.
     */
    private boolean isFormatUnavailable(Throwable error) {
        for (Throwable current = error; current != null; current = current.getCause()) {
            String text = current.getMessage();
            if (text != null && text.toLowerCase(Locale.ROOT).contains("requested format is not available")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Every call also replaces error, so a later progress update clears an error shown earlier. It
     * is called from both the worker thread and the main thread.
     */
    private void updateState(String message, int currentProgress, String currentError) {
        status = message;
        progress = Math.max(0, Math.min(100, currentProgress));
        error = currentError == null ? "" : currentError;
        // Passes the already clamped value, so the notification and the progress field always
        // agree.
        updateNotification(message, progress);
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL,
                    "Descargas de SUPER TUBE", NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("Avance de descargas y procesamiento local");
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }

    private Notification buildNotification(String message, int currentProgress) {
        Intent open = new Intent(this, MainActivity.class);
        // Tapping the notification opens MainActivity. FLAG_IMMUTABLE is required for
        // PendingIntents on newer Android versions.
        PendingIntent openPending = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL)
                : new Notification.Builder(this);
        return builder.setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle("SUPER TUBE DOWNLOADER X")
                .setContentText(message)
                .setContentIntent(openPending)
                .setOnlyAlertOnce(true)
                .setOngoing(running)
                .setProgress(100, Math.max(0, Math.min(100, currentProgress)), currentProgress == 0)
                .build();
    }

    private void startAsForeground(String message, int currentProgress) {
        Notification notification = buildNotification(message, currentProgress);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Android Q and later require a foreground service type here, and dataSync is the one
            // used.
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
        // The notification posted here has already started the throttle window, so the notify
        // inside updateState may be skipped as too soon.
        updateState(message, currentProgress, "");
    }

    private void updateNotification(String message, int currentProgress) {
        long now = System.currentTimeMillis();
        // Skips updates that come within 700 ms of the last one, except at 100. For example, a 95%
        // update 300 ms after the last notify is dropped, but 100% is always shown.
        if (now - lastNotificationAt < 700 && currentProgress < 100) return;
        lastNotificationAt = now;
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.notify(NOTIFICATION_ID, buildNotification(message, currentProgress));
    }

    static void requestCancel(Context context) {
        Intent intent = new Intent(context, DownloadService.class).setAction("cancel");
        // Delivered to onStartCommand as a "cancel" action; if the service is not running, Android
        // creates it first and it stops again right away.
        context.startService(intent);
    }

    @Override
    public void onDestroy() {
        if (instance == this) instance = null;
        super.onDestroy();
        // Lets a running worker finish its current task, but accepts no new ones.
        executor.shutdown();
    }

    /**
     * Built from the start Intent's extras. A missing "format" defaults to mp3 for audio and mkv
     * for video, and a "height" of 0 means no height limit in the selectors.
     */
    private static final class Job {
        final String url;
        final boolean playlist;
        final boolean audio;
        final String format;
        final int maxHeight;

        Job(Intent intent) {
            url = intent.getStringExtra("url");
            playlist = intent.getBooleanExtra("playlist", false);
            audio = intent.getBooleanExtra("audio", false);
            format = intent.getStringExtra("format") == null
                    ? (audio ? "mp3" : "mkv") : intent.getStringExtra("format");
            maxHeight = intent.getIntExtra("height", 0);
        }
    }

    /**
     * One resolved video: an 11-character id, the title used for the file name, and the URL handed
     * to yt-dlp.
     */
    private static final class VideoItem {
        final String id;
        final String title;
        final String url;

        VideoItem(String id, String title, String url) {
            this.id = id;
            this.title = title;
            this.url = url;
        }
    }
}
