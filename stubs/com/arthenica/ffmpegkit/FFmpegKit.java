// Stand-in for FFmpegKit, which no registry here serves: only the members this app calls. It
// hands each command on to the machine's ffmpeg on a background thread.
package com.arthenica.ffmpegkit;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs the machine's ffmpeg as a separate process, on a new thread for each call, whereas
 * FFmpegKit runs ffmpeg inside the app on threads from its own pool.
 */
public final class FFmpegKit {
    // What ffmpeg prints as it goes, for example "time=00:01:02.50".
    private static final Pattern TIME = Pattern.compile("time=(\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");

    private FFmpegKit() {}

    public static FFmpegSession executeAsync(String command,
            FFmpegSessionCompleteCallback completeCallback, LogCallback logCallback,
            StatisticsCallback statisticsCallback) {
        FFmpegSession session = new FFmpegSession();
        new Thread(() -> {
            StringBuilder output = new StringBuilder();
            int exitCode;
            try {
                List<String> arguments = new ArrayList<>(List.of("ffmpeg", "-hide_banner", "-nostdin"));
                arguments.addAll(splitArguments(command));
                Process process = new ProcessBuilder(arguments).redirectErrorStream(true).start();
                // ffmpeg ends its progress lines with '\r', so both '\r' and '\n' close a line.
                StringBuilder line = new StringBuilder();
                try (Reader reader = new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)) {
                    for (int c = reader.read(); c != -1; c = reader.read()) {
                        output.append((char) c);
                        if (c != '\r' && c != '\n') { line.append((char) c); continue; }
                        report(line.toString(), logCallback, statisticsCallback);
                        line.setLength(0);
                    }
                }
                report(line.toString(), logCallback, statisticsCallback);
                exitCode = process.waitFor();
            } catch (Exception exception) {
                output.append(exception.getMessage());
                exitCode = -1;
            }
            session.complete(new ReturnCode(exitCode), output.toString());
            if (completeCallback != null) completeCallback.apply(session);
        }, "ffmpeg-session").start();
        return session;
    }

    private static void report(String line, LogCallback logCallback, StatisticsCallback statisticsCallback) {
        if (line.isEmpty()) return;
        if (logCallback != null) logCallback.apply(line);
        Matcher time = TIME.matcher(line);
        if (time.find() && statisticsCallback != null) {
            double seconds = Integer.parseInt(time.group(1)) * 3600 + Integer.parseInt(time.group(2)) * 60
                    + Double.parseDouble(time.group(3));
            statisticsCallback.apply(new Statistics(seconds * 1000));
        }
    }

    /** Splits like a shell: single quotes keep spaces, and '\'' inside them is a literal quote. */
    static List<String> splitArguments(String command) {
        // Double quotes stay as plain characters in this stub, whereas FFmpegKit's own argument
        // parser treats them as quotes just as it does single quotes.
        List<String> arguments = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean quoted = false;
        boolean inArgument = false;
        for (int i = 0; i < command.length(); i++) {
            char c = command.charAt(i);
            if (c == '\'') {
                quoted = !quoted;
                inArgument = true;
            } else if (c == '\\' && !quoted && i + 1 < command.length()) {
                current.append(command.charAt(++i));
                inArgument = true;
            } else if (Character.isWhitespace(c) && !quoted) {
                if (inArgument) arguments.add(current.toString());
                current.setLength(0);
                inArgument = false;
            } else {
                current.append(c);
                inArgument = true;
            }
        }
        if (inArgument) arguments.add(current.toString());
        return arguments;
    }
}
