/*
 * Builds an ffmpeg argument array without running it. Values go in as given, so start "1.5" and
 * end "4" keep 1.5 s to 4 s.
 */
package video;

public class FfmpegCommand {

    /**
     * ffmpeg arguments that keep input from start to end seconds, crop it to width x height at
     * (x, y) and write output, overwriting it.
     */
    public static String[] build(String input, String start, String end, String width, String height, String x, String y, String output) {
        return new String[]{"-y", "-i", input, "-ss", start, "-to", end,
                "-vf", "crop=" + width + ":" + height + ":" + x + ":" + y, output};
    }
}
