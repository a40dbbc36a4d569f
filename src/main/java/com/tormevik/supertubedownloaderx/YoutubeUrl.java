package com.tormevik.supertubedownloaderx;

import android.net.Uri;
import android.util.Patterns;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class YoutubeUrl {
    /**
     * Video ids are exactly 11 characters from letters, digits, '_' and '-'. List ids are 10 to
     * 200 characters from the same set.
     */
    private static final Pattern VIDEO_ID = Pattern.compile("^[A-Za-z0-9_-]{11}$");
    private static final Pattern LIST_ID = Pattern.compile("^[A-Za-z0-9_-]{10,200}$");

    private YoutubeUrl() {}

    static final class Parsed {
        final String url;
        final String videoId;
        final String listId;

        Parsed(String url, String videoId, String listId) {
            this.url = url;
            this.videoId = videoId;
            this.listId = listId;
        }

        /**
         * listId is never null, because parse stores an empty string when no valid list is
         * present.
         */
        boolean hasPlaylist() {
            return !listId.isEmpty();
        }
    }

    static String findInText(String text) {
        if (text == null) return "";
        Matcher matcher = Patterns.WEB_URL.matcher(text);
        while (matcher.find()) {
            String candidate = matcher.group();
            // Returns the raw matched text, not the normalized URL.
            if (parse(candidate) != null) return candidate;
        }
        return "";
    }

    static Parsed parse(String value) {
        // Null or over-long input, with a trimmed length above 4096, is rejected before parsing.
        if (value == null || value.trim().length() > 4096) return null;
        Uri uri;
        try {
            uri = Uri.parse(value.trim());
        } catch (RuntimeException invalid) {
            return null;
        }
        // Any explicit port is refused, even 443.
        if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getPort() != -1
                || uri.getUserInfo() != null) {
            return null;
        }
        String host = uri.getHost();
        if (host == null) return null;
        host = host.toLowerCase(Locale.ROOT);
        if (!host.equals("youtube.com") && !host.equals("www.youtube.com")
                && !host.equals("m.youtube.com") && !host.equals("music.youtube.com")
                && !host.equals("youtu.be") && !host.equals("youtube-nocookie.com")
                && !host.equals("www.youtube-nocookie.com")) {
            return null;
        }

        String path = uri.getPath() == null ? "" : uri.getPath();
        String videoId = "";
        if (host.equals("youtu.be")) {
            // For youtu.be the whole path is the id; for example, "/abcdefghijk/" gives
            // "abcdefghijk".
            videoId = trimSlashes(path);
        } else if (path.equals("/watch")) {
            // getQueryParameter can return null here, and validVideo then treats the link as
            // having no video.
            videoId = uri.getQueryParameter("v");
        } else {
            // For "/shorts/ID" the split gives "", "shorts" and "ID", so exactly three parts rules
            // out any further path segments.
            String[] parts = path.split("/");
            if (parts.length == 3 && (parts[1].equals("shorts")
                    || parts[1].equals("live") || parts[1].equals("embed"))) {
                videoId = parts[2];
            }
        }
        boolean validVideo = videoId != null && VIDEO_ID.matcher(videoId).matches();
        // A link without a video is accepted only at /playlist and only with a valid list
        // parameter.
        boolean playlistPage = path.equals("/playlist") && validList(uri.getQueryParameter("list"));
        if (!validVideo && !playlistPage) return null;

        String listId = uri.getQueryParameter("list");
        if (!validList(listId)) listId = "";
        String normalized;
        if (validVideo) {
            normalized = "https://www.youtube.com/watch?v=" + videoId
                    + (listId.isEmpty() ? "" : "&list=" + Uri.encode(listId));
        } else {
            normalized = "https://www.youtube.com/playlist?list=" + Uri.encode(listId);
        }
        return new Parsed(normalized, videoId == null ? "" : videoId, listId);
    }

    private static String trimSlashes(String path) {
        // Strips only leading and trailing slashes, so an inner slash stays and then fails the
        // 11-character id pattern.
        return path == null ? "" : path.replaceAll("^/+|/+$", "");
    }

    private static boolean validList(String listId) {
        return listId != null && LIST_ID.matcher(listId).matches();
    }
}
