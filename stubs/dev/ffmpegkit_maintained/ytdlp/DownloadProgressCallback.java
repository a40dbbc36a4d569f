// Stand-in for the yt-dlp library's progress callback: percent done, seconds left and the line.
package dev.ffmpegkit_maintained.ytdlp;

public interface DownloadProgressCallback {
    void onProgressUpdate(float progress, long etaInSeconds, String line);
}
