// Stand-in for FFmpegKit's ffprobe session; its media information is null when ffprobe failed.
package com.arthenica.ffmpegkit;

public final class MediaInformationSession {
    private final MediaInformation mediaInformation;

    MediaInformationSession(MediaInformation mediaInformation) {
        this.mediaInformation = mediaInformation;
    }

    public MediaInformation getMediaInformation() {
        return mediaInformation;
    }
}
