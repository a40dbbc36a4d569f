// Stand-in for FFmpegKit's callback of the same name. Receives each line ffmpeg prints.
package com.arthenica.ffmpegkit;

public interface LogCallback {
    /**
     * FFmpegKit's own LogCallback receives a Log object, not a String.
     */
    void apply(String line);
}
