// Stand-in for FFmpegKit's callback of the same name. Receives ffmpeg's progress while it runs.
package com.arthenica.ffmpegkit;

public interface StatisticsCallback {
    void apply(Statistics statistics);
}
