// Stand-in for FFmpegKit's callback of the same name. Called once ffmpeg has ended.
package com.arthenica.ffmpegkit;

public interface FFmpegSessionCompleteCallback {
    void apply(FFmpegSession session);
}
