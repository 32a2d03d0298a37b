/*
 * Runs the host's ffmpeg with -nostdin put in front of the arguments, on a new thread. Each time=
 * line is turned into milliseconds, with the fraction read as hundredths, so time=00:00:03.50
 * gives 3500.
 */
package com.yyl.ffmpeg;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for an outside ffmpeg wrapper (not served by any registry): runs the machine's ffmpeg
 * program with the given arguments on a thread of its own and reports through the callback.
 */
public class FFmpegUtils {

    private static final FFmpegUtils INSTANCE = new FFmpegUtils();

    private static final Pattern TIME = Pattern.compile("time=(\\d+):(\\d+):(\\d+)\\.(\\d+)");

    public static FFmpegUtils getInstance() {
        return INSTANCE;
    }

    /**
     * onStart, then onProgress as ffmpeg reports its output time, then onSuccess on exit code 0
     * or onFailure(exit code) otherwise (-1 when ffmpeg cannot be run).
     */
    public void execffmpeg(String[] command, FFmpegCallBack2 callback) {
        new Thread(() -> {
            callback.onStart();
            List<String> args = new ArrayList<>();
            args.add("ffmpeg");
            args.add("-nostdin");
            for (String arg : command) {
                args.add(arg);
            }
            int code;
            try {
                Process process = new ProcessBuilder(args).redirectErrorStream(true).start();
                BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String line;
                while ((line = reader.readLine()) != null) {
                    Matcher m = TIME.matcher(line);
                    if (m.find()) {
                        int ms = ((Integer.parseInt(m.group(1)) * 60 + Integer.parseInt(m.group(2))) * 60
                                + Integer.parseInt(m.group(3))) * 1000 + Integer.parseInt(m.group(4)) * 10;
                        callback.onProgress(0, ms);
                    }
                }
                code = process.waitFor();
            } catch (Exception e) {
                code = -1;
            }
            if (code == 0) {
                callback.onSuccess();
            } else {
                callback.onFailure(code);
            }
        }).start();
    }
}
