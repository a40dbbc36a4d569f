// Stand-in for the yt-dlp library's log callback: the level as text ("INFO", "ERROR") and the line.
package dev.ffmpegkit_maintained.ytdlp;

public interface LogCallback {
    void onLog(String level, String line);
}
