// Stand-in for FFmpegKit's media information: the duration in seconds, as ffprobe prints it.
package com.arthenica.ffmpegkit;

public final class MediaInformation {
    private final String duration;

    MediaInformation(String duration) {
        this.duration = duration;
    }

    public String getDuration() {
        return duration;
    }
}
