// Stand-in for the yt-dlp library's response: whether the run succeeded and what it printed.
package dev.ffmpegkit_maintained.ytdlp;

public final class YtDlpResponse {
    private final boolean success;
    private final String output;
    private final String errorOutput;

    YtDlpResponse(boolean success, String output, String errorOutput) {
        this.success = success;
        this.output = output;
        this.errorOutput = errorOutput;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getOutput() {
        return output;
    }

    public String getErrorOutput() {
        return errorOutput;
    }
}
