// Stand-in for the yt-dlp Android library, which no registry here serves, and for YouTube, which
// can't be reached: only the members this app calls. The folder that the system property
// ytdlp.youtube.dir names plays YouTube. Its files "<video id>.<anything>.<ext>" are that video's
// formats (kind and height read with the machine's ffprobe, the title from the media's title tag),
// "<video id>.session" marks a video that needs a signed-in session, and "<list id>.txt" holds a
// playlist's video ids, one a line.
package dev.ffmpegkit_maintained.ytdlp;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class YtDlp {
    public static final String FOLDER_PROPERTY = "ytdlp.youtube.dir";
    // YouTube's session cookies: a cookie file with one of them counts as signed in.
    private static final Set<String> SESSION_COOKIES = Set.of("SID", "HSID", "SSID", "SAPISID",
            "__Secure-1PSID", "__Secure-3PSID");
    /**
     * Only these three words with bracket filters are understood. An alternative such as
     * bestvideo+bestaudio, which yt-dlp downloads and merges, matches nothing here and is passed
     * over in select, as is worst.
     */
    private static final Pattern SELECTOR = Pattern.compile("(bestvideo|bestaudio|best)((?:\\[[^\\]]+\\])*)");
    private static final Pattern FILTER = Pattern.compile("\\[(\\w+)(<=|>=|\\^=|!=|=|<|>)([^\\]]+)\\]");

    private static volatile File folder;

    private YtDlp() {}

    public static void init(Context context) throws YtDlpException {
        String path = System.getProperty(FOLDER_PROPERTY);
        folder = path == null || !new File(path).isDirectory() ? null : new File(path);
        if (folder == null) {
            throw new YtDlpException("No se encontró la carpeta que hace de YouTube (" + FOLDER_PROPERTY + ").");
        }
    }

    /** A watch link gives {"id","title"}; with playlist and a list id, {"entries":[...]}. */
    public static String extractInfoJson(String url, boolean playlist, String cookiesPath,
            String extraArguments, String jsRuntimePath) throws YtDlpException {
        Uri link = Uri.parse(url);
        String list = link.getQueryParameter("list");
        try {
            if (playlist && list != null) {
                File listFile = new File(folder, list + ".txt");
                if (!listFile.isFile()) {
                    throw new YtDlpException("ERROR: [youtube:tab] " + list + ": The playlist does not exist");
                }
                JSONArray entries = new JSONArray();
                for (String line : Files.readAllLines(listFile.toPath(), StandardCharsets.UTF_8)) {
                    String id = line.trim();
                    if (id.isEmpty()) continue;
                    List<Format> formats = formats(id);
                    entries.put(new JSONObject().put("id", id)
                            .put("title", formats.isEmpty() ? id : formats.get(0).title));
                }
                return new JSONObject().put("entries", entries).toString();
            }
            String id = link.getQueryParameter("v");
            List<Format> formats = available(id, cookiesPath);
            return new JSONObject().put("id", id).put("title", formats.get(0).title).toString();
        } catch (YtDlpException failure) {
            throw failure;
        } catch (Exception failure) {
            throw new YtDlpException("ERROR: " + failure.getMessage());
        }
    }

    /** Copies the format that "-f" chooses to the output template's path, on a thread of its own. */
    public static Future<YtDlpResponse> executeDebug(YtDlpRequest request, LogCallback logCallback,
            DownloadProgressCallback progressCallback) {
        FutureTask<YtDlpResponse> task = new FutureTask<>(() -> {
            StringBuilder output = new StringBuilder();
            try {
                String id = Uri.parse(request.url).getQueryParameter("v");
                List<Format> formats = available(id, request.option("--cookies"));
                String selector = request.option("-f") == null ? "best" : request.option("-f");
                Format chosen = select(formats, selector);
                if (chosen == null) {
                    throw new YtDlpException("ERROR: [youtube] " + id + ": Requested format is not available");
                }
                // Only %(ext)s is filled in. yt-dlp also fills other template fields such as
                // %(title)s, which stay literal here.
                File target = new File(request.outputTemplate.replace("%(ext)s", chosen.ext));
                output.append("[info] ").append(id).append(": Downloading 1 format(s): ")
                        .append(chosen.file.getName()).append("\n[download] Destination: ")
                        .append(target).append('\n');
                copy(chosen.file, target, progressCallback);
                output.append("[download] 100% of ").append(chosen.file.length()).append(" bytes\n");
                return new YtDlpResponse(true, output.toString(), "");
            } catch (Exception failure) {
                String message = failure.getMessage();
                if (logCallback != null) logCallback.onLog("ERROR", message);
                return new YtDlpResponse(false, output.toString(), message);
            }
        });
        new Thread(task, "yt-dlp").start();
        return task;
    }

    /** The video's formats, failing as YouTube does for an unknown video or a missing session. */
    private static List<Format> available(String id, String cookiesPath) throws Exception {
        List<Format> formats = id == null ? List.of() : formats(id);
        if (formats.isEmpty()) throw new YtDlpException("ERROR: [youtube] " + id + ": Video unavailable");
        if (new File(folder, id + ".session").exists() && !hasSession(cookiesPath)) {
            throw new YtDlpException("ERROR: [youtube] " + id + ": Sign in to confirm you're not a bot");
        }
        return formats;
    }

    private static List<Format> formats(String id) throws Exception {
        List<Format> formats = new ArrayList<>();
        File[] files = folder.listFiles(file -> file.isFile() && file.getName().startsWith(id + ".")
                && !file.getName().endsWith(".session") && !file.getName().endsWith(".txt"));
        if (files == null) return formats;
        for (File file : files) {
            Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries",
                    "stream=codec_type,height:format_tags=title", "-of", "json", file.getPath()).start();
            String json;
            try (InputStream input = probe.getInputStream()) {
                json = new String(input.readAllBytes(), StandardCharsets.UTF_8);
            }
            // A file ffprobe can't read is no format.
            if (probe.waitFor() != 0) continue;
            JSONObject root = new JSONObject(json);
            Format format = new Format(file, id);
            JSONArray streams = root.optJSONArray("streams");
            for (int i = 0; streams != null && i < streams.length(); i++) {
                JSONObject stream = streams.getJSONObject(i);
                if ("video".equals(stream.optString("codec_type"))) {
                    format.video = true;
                    format.height = Math.max(format.height, stream.optInt("height"));
                }
                if ("audio".equals(stream.optString("codec_type"))) format.audio = true;
            }
            JSONObject tags = root.optJSONObject("format") == null ? null
                    : root.getJSONObject("format").optJSONObject("tags");
            if (tags != null && !tags.optString("title").isEmpty()) format.title = tags.optString("title");
            if (format.video || format.audio) formats.add(format);
        }
        return formats;
    }

    /** Takes the first alternative ("/") that some format meets, and the highest, largest of those. */
    private static Format select(List<Format> formats, String selector) {
        for (String alternative : selector.split("/")) {
            Matcher matcher = SELECTOR.matcher(alternative.trim());
            if (!matcher.matches()) continue;
            String kind = matcher.group(1);
            Format best = null;
            for (Format format : formats) {
                boolean kindMatches = kind.equals("best") ? format.video && format.audio
                        : kind.equals("bestvideo") ? format.video && !format.audio
                        : format.audio && !format.video;
                if (!kindMatches || !meetsFilters(format, matcher.group(2))) continue;
                // yt-dlp orders formats by many more fields, such as codec, frame rate and
                // bitrate. Here only height, then file size, decide.
                if (best == null || RANK.compare(format, best) > 0) best = format;
            }
            if (best != null) return best;
        }
        return null;
    }

    private static final Comparator<Format> RANK = Comparator.<Format>comparingInt(format -> format.height)
            .thenComparingLong(format -> format.file.length());

    private static boolean meetsFilters(Format format, String filters) {
        Matcher filter = FILTER.matcher(filters);
        while (filter.find()) {
            String key = filter.group(1);
            String operator = filter.group(2);
            String wanted = filter.group(3);
            // Every local file is a plain download, never an HLS stream.
            String actual = key.equals("ext") ? format.ext : key.equals("protocol") ? "https"
                    : key.equals("height") && format.height > 0 ? String.valueOf(format.height) : null;
            // Keys other than ext, protocol and height fail for every format here, whereas yt-dlp
            // compares them against its own format fields.
            if (actual == null) return false;
            boolean met;
            switch (operator) {
                case "=": met = actual.equals(wanted); break;
                case "!=": met = !actual.equals(wanted); break;
                case "^=": met = actual.startsWith(wanted); break;
                default:
                    try {
                        // yt-dlp's ? form, as in [height<=?720], lets formats without the field
                        // pass. Here "?720" is not a number, so the filter fails even for a 720
                        // format.
                        int compared = Integer.compare(Integer.parseInt(actual), Integer.parseInt(wanted));
                        met = operator.equals("<=") ? compared <= 0 : operator.equals(">=") ? compared >= 0
                                : operator.equals("<") ? compared < 0 : compared > 0;
                    } catch (NumberFormatException notNumeric) {
                        met = false;
                    }
            }
            if (!met) return false;
        }
        return true;
    }

    private static boolean hasSession(String cookiesPath) throws Exception {
        if (cookiesPath == null || !new File(cookiesPath).isFile()) return false;
        // Netscape rows: domain, subdomains, path, secure, expiry, name, value.
        for (String row : Files.readAllLines(new File(cookiesPath).toPath(), StandardCharsets.UTF_8)) {
            String[] fields = row.split("\t");
            if (!row.startsWith("#") && fields.length >= 7 && fields[0].endsWith("youtube.com")
                    && SESSION_COOKIES.contains(fields[5]) && !fields[6].isEmpty()) {
                return true;
            }
        }
        return false;
    }

    private static void copy(File source, File target, DownloadProgressCallback callback) throws Exception {
        long total = Math.max(1, source.length());
        long copied = 0;
        long started = System.nanoTime();
        byte[] buffer = new byte[64 * 1024];
        try (InputStream input = new FileInputStream(source); OutputStream output = new FileOutputStream(target)) {
            for (int read = input.read(buffer); read != -1; read = input.read(buffer)) {
                output.write(buffer, 0, read);
                copied += read;
                float percent = copied * 100f / total;
                long eta = (System.nanoTime() - started) * (total - copied) / copied / 1_000_000_000L;
                if (callback != null) {
                    callback.onProgressUpdate(percent, eta, String.format(Locale.ROOT,
                            "[download] %5.1f%% of %d bytes", percent, total));
                }
            }
        }
    }

    private static final class Format {
        final File file;
        final String ext;
        String title;
        boolean video;
        boolean audio;
        int height;

        Format(File file, String id) {
            this.file = file;
            String name = file.getName();
            this.ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
            this.title = id;
        }
    }
}
