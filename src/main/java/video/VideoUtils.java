/*
 * Opens a video with MediaPlayer to read its duration and frame size, then releases the player
 * before using the values. appendVideoInfo formats them as text. processVideo builds an
 * FfmpegCommand argument array and an output file in the download directory, then passes file,
 * arguments and duration to a VideoCallback, or calls onUnavailable if the media cannot be opened.
 */
package video;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import com.kwtake.downloader.R;
import com.mt.downloader.utils.DownloadManagerUtils;

import app.model.DownloadItem;
import app.platform.Platform;

import java.io.File;

import util.StringHasher;

import core.AppStorage;

import ui.UiUtils;

public class VideoUtils {

    public static void appendVideoInfo(Context context, StringBuilder mediaInfo, String url) {
        // A null player appends nothing; otherwise the player is released as soon as the three
        // values are read.
        MediaPlayer mediaPlayer = createPlayer(context, url);
        if (mediaPlayer != null) {
            long duration = mediaPlayer.getDuration();
            int height = mediaPlayer.getVideoHeight();
            int width = mediaPlayer.getVideoWidth();
            mediaPlayer.release();
            // The duration is turned from ms into whole seconds before formatting, and height
            // comes before width in the format arguments.
            mediaInfo.append(UiUtils.getString(context, R.string.text_format_file_video, height, width, formatDuration(duration / 1000)));
        }
    }

    /**
     * Exceptions during creation are printed and yield null, the same result MediaPlayer.create
     * gives when it fails.
     */
    public static MediaPlayer createPlayer(Context context, String url) {
        try {
            return MediaPlayer.create(context, Uri.parse(url));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void processVideo(Context context, DownloadItem item, VideoCallback videoCallback) {
        String url = item.getMediaLink();
        MediaPlayer mediaPlayer = createPlayer(context, url);
        if (mediaPlayer != null) {
            long duration = mediaPlayer.getDuration();
            int height = mediaPlayer.getVideoHeight();
            int width = mediaPlayer.getVideoWidth();
            mediaPlayer.release();
            // The name comes from a hash of the URL, so the same URL always maps to the same
            // output path.
            File newFileLocation = new File(DownloadManagerUtils.getDownloadDir(), "Video_" + StringHasher.hash(url) + ".mp4");
            // Chosen by height: for 720, the first matching bound is 1024, giving 128. Heights
            // from 577 to 719 give 103, and heights above 1280 keep the default of 128.
            int blindHeight = 128;
            if (height <= 480) {
                blindHeight = 83;
            } else if (height <= 540) {
                blindHeight = 95;
            } else if (height <= 576) {
                blindHeight = 117;
            } else if (height < 720) {
                blindHeight = 103;
            } else if (height <= 1024) {
                blindHeight = 128;
            } else if (height <= 1280) {
                blindHeight = 152;
            }
            // The only_tail preference sets the amount to zero, so the full height is kept.
            if (AppStorage.getInstance().getPreferences().get("only_tail", false)) {
                blindHeight = 0;
            }

            // The amount is subtracted twice, for example 720 - 128 - 128 = 464.
            String newHeight = String.valueOf(height - blindHeight - blindHeight);
            long videoEndTime = duration / 1000;
            String videoEndTimeStr = String.valueOf(videoEndTime);
            // For two platform ids the end time is shortened and becomes a decimal string, for
            // example 30 - 3.0 gives "27.0"; other platforms keep an integer string such as "30".
            if (item.getPlatform() == Platform.SNACKVIDEO.getId()) {
                videoEndTimeStr = String.valueOf(videoEndTime - 5.8);
            } else if (item.getPlatform() == Platform.KWAI.getId()) {
                videoEndTimeStr = String.valueOf(videoEndTime - 3.0);
            }
            String[] ffmpegCommand = FfmpegCommand.build(url, "0", videoEndTimeStr, String.valueOf(width), newHeight, "0", String.valueOf(blindHeight), newFileLocation.getAbsolutePath());
            videoCallback.onReady(newFileLocation, ffmpegCommand, duration);
        } else {
            videoCallback.onUnavailable();
        }
    }

    /**
     * Takes whole seconds: 3725 gives 1 h, 2 m and 5 s, so "1h2m5s". Zero parts are left out, so
     * 3600 gives "1h" and 0 gives an empty string.
     */
    public static String formatDuration(long duration) {
        long iHour = duration / 3600;
        long iMin = (duration - iHour * 3600) / 60;
        long iSec = (duration - iHour * 3600) - iMin * 60;
        StringBuffer text = new StringBuffer();
        if (iHour > 0) text.append(iHour + "h");
        if (iMin > 0) text.append(iMin + "m");
        if (iSec > 0) text.append(iSec + "s");
        return text.toString();
    }

    public interface VideoCallback {
        void onUnavailable();

        /**
         * Receives the output file, the command arguments and the duration in ms.
         */
        void onReady(File file, String[] strings, long duration);
    }
}
