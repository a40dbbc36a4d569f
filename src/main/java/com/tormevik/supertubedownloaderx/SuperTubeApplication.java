/*
 * Initialises the YtDlp engine when the application process starts. It records any failure message
 * in initError, which stays empty on success, so other code can read the result without catching
 * the exception.
 */
package com.tormevik.supertubedownloaderx;

import android.app.Application;

import dev.ffmpegkit_maintained.ytdlp.YtDlp;
import dev.ffmpegkit_maintained.ytdlp.YtDlpException;

public final class SuperTubeApplication extends Application {
    static volatile String initError = "";

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            YtDlp.init(this);
            initError = "";
        } catch (YtDlpException | RuntimeException exception) {
            initError = exception.getMessage() == null
                    ? "No se pudo preparar el motor de descarga." : exception.getMessage();
        }
    }
}
