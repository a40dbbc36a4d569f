// Stand-in for FFmpegKit's statistics: how far ffmpeg has got, in milliseconds of media.
package com.arthenica.ffmpegkit;

public final class Statistics {
    private final double time;

    Statistics(double time) {
        this.time = time;
    }

    public double getTime() {
        return time;
    }
}
