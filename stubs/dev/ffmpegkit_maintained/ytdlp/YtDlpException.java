// Stand-in for the yt-dlp library's checked exception: carries yt-dlp's message.
package dev.ffmpegkit_maintained.ytdlp;

public class YtDlpException extends Exception {
    public YtDlpException(String message) {
        super(message);
    }
}
