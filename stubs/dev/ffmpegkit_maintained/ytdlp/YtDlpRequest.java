// Stand-in for the yt-dlp library's request: the link, the output template and yt-dlp's options.
package dev.ffmpegkit_maintained.ytdlp;

import java.util.HashMap;
import java.util.Map;

public final class YtDlpRequest {
    final String url;
    String outputTemplate;
    private final Map<String, String> options = new HashMap<>();

    public YtDlpRequest(String url) {
        this.url = url;
    }

    public YtDlpRequest setOutputTemplate(String outputTemplate) {
        this.outputTemplate = outputTemplate;
        return this;
    }

    public YtDlpRequest addOption(String name) {
        return addOption(name, "");
    }

    public YtDlpRequest addOption(String name, String value) {
        options.put(name, value);
        return this;
    }

    String option(String name) {
        return options.get(name);
    }
}
