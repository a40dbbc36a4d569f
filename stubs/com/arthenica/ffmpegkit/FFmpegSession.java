// Stand-in for FFmpegKit's session: the return code and what ffmpeg printed.
package com.arthenica.ffmpegkit;

public final class FFmpegSession {
    private volatile ReturnCode returnCode;
    private volatile String output = "";

    void complete(ReturnCode returnCode, String output) {
        this.output = output;
        this.returnCode = returnCode;
    }

    public ReturnCode getReturnCode() {
        return returnCode;
    }

    public String getOutput() {
        return output;
    }
}
