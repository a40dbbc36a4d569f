// Stand-in for FFmpegKit's ffprobe entry point: reads a file's duration with the machine's ffprobe.
package com.arthenica.ffmpegkit;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Only the duration is read, from an outside ffprobe process, whereas FFprobeKit runs ffprobe
 * inside the app and parses its full JSON report.
 */
public final class FFprobeKit {
    private FFprobeKit() {}

    public static MediaInformationSession getMediaInformation(String path) {
        try {
            Process process = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries",
                    "format=duration", "-of", "default=noprint_wrappers=1:nokey=1", path).start();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream input = process.getInputStream()) {
                input.transferTo(output);
            }
            String duration = output.toString(StandardCharsets.UTF_8).trim();
            if (process.waitFor() != 0 || duration.isEmpty()) return new MediaInformationSession(null);
            return new MediaInformationSession(new MediaInformation(duration));
        } catch (Exception exception) {
            return new MediaInformationSession(null);
        }
    }
}
