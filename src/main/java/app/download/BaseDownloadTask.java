/*
 * Post-processes a downloaded item before handing it to a subclass. startDownload asks VideoUtils
 * to prepare a re-encode, and removeWaterMark runs the ffmpeg command it gets back; every route
 * ends in the abstract onTaskReady with the same DAO and item. onProgress passes ffmpeg progress
 * to the subclass as a percent. The callback field must be set before startDownload, since it
 * supplies the activity. extractBreakText rewrites a media link that holds several values joined
 * by BreakChar, and the two predicates sort items by status and platform id.
 */
package app.download;

import android.text.TextUtils;

import com.mt.downloader.bean.InsBeanDao;
import com.yyl.ffmpeg.FFmpegCallBack2;
import com.yyl.ffmpeg.FFmpegUtils;

import app.model.DownloadItem;

import video.VideoUtils;

import java.io.File;

import util.ActivityUtils;
import util.SettingsHelper;

import logging.Logger;

import com.mt.framework.view.widget.ToastHelper;

import app.platform.Platform;

public abstract class BaseDownloadTask {

    /**
     * Supplies the host activity; while it is null, startDownload skips video processing.
     */
    public DownloadTask.DownloadCallback callback;

    // Keeps every second "BreakChar" segment (from the first or the second one);
    // if none of them has text, the other half is used instead, and a link of separators alone
    // becomes empty.
    public void extractBreakText(boolean hasDirectLink, DownloadItem item) {
        String[] split = item.getMediaLink().split("BreakChar");
        StringBuilder textBuilder = new StringBuilder();
        // Starts at index 0 or 1 and steps by 2, so only one parity of segments is read.
        // String.split drops trailing empty strings, so a link that ends in BreakChar adds no
        // empty last segment.
        for (int i = hasDirectLink ? 0 : 1; i < split.length; i = i + 2) {
            if (!TextUtils.isEmpty(split[i])) {
                textBuilder.append(split[i]);
                textBuilder.append("BreakChar");
            }
        }
        // Recurses at most once, because any text in the link lies in an even or an odd segment,
        // so the flipped call finds it. Example: "aBreakCharBreakCharb" splits to a, empty, b;
        // starting at 1 finds nothing, so the call repeats from 0 and yields "aBreakCharb".
        if (TextUtils.isEmpty(textBuilder) && !TextUtils.isEmpty(item.getMediaLink().replace("BreakChar", ""))) {
            extractBreakText(!hasDirectLink, item);
        } else {
            // "BreakChar" is 9 characters long, so this drops only the separator added after the
            // last kept segment. For example, "xBreakCharyBreakCharz" with hasDirectLink true
            // keeps "x" and "z" and yields "xBreakCharz".
            item.setMediaLink(textBuilder.substring(0, Math.max(textBuilder.length() - 9, 0)));
        }
    }

    /**
     * Without a live host activity, the file goes straight to onTaskReady and is never probed or
     * re-encoded.
     */
    public void startDownload(DownloadItem item, InsBeanDao insBeanDao) {
        if (callback != null && ActivityUtils.isActive(callback.getActivity()))
            VideoUtils.processVideo(callback.getActivity(), item, new VideoUtils.VideoCallback() {
                @Override
                public void onUnavailable() {
                    onTaskReady(insBeanDao, item);
                }

                @Override
                public void onReady(File newFile, String[] ffmpegCommand, long duration) {
                    // onReady passes the prepared output file, the ffmpeg command and the media
                    // duration in ms on to removeWaterMark.
                    removeWaterMark(insBeanDao, item, newFile, ffmpegCommand, duration);
                }
            });
        else {
            onTaskReady(insBeanDao, item);
        }
    }

    /**
     * Both the failure path and the success path end in onTaskReady, so the item is still
     * delivered when ffmpeg fails.
     */
    public final void removeWaterMark(InsBeanDao insBeanDao, DownloadItem item, File newFile, String[] ffmpegCommand, long duration) {
        FFmpegUtils.getInstance().execffmpeg(ffmpegCommand, new FFmpegCallBack2() {
            // milli_second is elapsed output time and duration is in ms, so 15000 of 30000 reports
            // 50.
            @Override
            public void onProgress(int type, int milli_second) {
                // progress is range 0 - 100
                int progress = (int) (milli_second * 100 / duration);
                Logger.tag("MtDownload").d("ffmpeg onProgress:" + progress + " milli_second:" + milli_second + " duration:" + duration);
                // The qualifier is needed because this anonymous class declares its own
                // onProgress(int, int); an unqualified call would look only there and fail to
                // match (int, DownloadItem).
                BaseDownloadTask.this.onProgress(progress, item);
            }

            @Override
            public void onFailure(int type) {
                Logger.tag("MtDownload").d("removeWaterMark runCmd onFailure:" + type);
                ToastHelper.getInstance().show("fail to remove waterMark ,then increase reward time by 8 minutes");
                // This turns the setting off after one failure, so later downloads see it
                // disabled.
                SettingsHelper.setWaterMarkRemovable(false);
                // The partial output is only scheduled for deletion at VM exit. The original file
                // stays in place and is what onTaskReady receives.
                newFile.deleteOnExit();
                onTaskReady(insBeanDao, item);
            }

            @Override
            public void onSuccess() {
                // Here getMediaLink() is the local file path. The new file is renamed onto it, so
                // the item keeps pointing at the same path; if that fails, it points at the new file.
                File oldFile = new File(item.getMediaLink());
                //after remove water mark success, old video re-direct to new video.
                oldFile.delete();
                if (!newFile.renameTo(oldFile)) {
                    item.setMediaLink(newFile.getAbsolutePath());
                }
                onTaskReady(insBeanDao, item);
            }

            @Override
            public void onStart() {
            }
        });
    }

    public abstract void onProgress(int percent, DownloadItem item);

    public abstract void onTaskReady(InsBeanDao dao, DownloadItem downloadItem);

    /**
     * Only items whose status equals 2 qualify, whatever their platform.
     */
    public boolean isKwaiVideo(DownloadItem item) {
        // Requires both status 2 and the Platform.KWAI id, so a status-2 item from any other
        // platform gives false.
        return item.getStatus() == 2 && item.getPlatform() == Platform.KWAI.getId();
    }

    public boolean isShortVideoPlatform(DownloadItem item) {
        // Uses the same status check but accepts three platform ids, so every item that
        // isKwaiVideo accepts is accepted here too.
        return item.getStatus() == 2 && (item.getPlatform() == Platform.SNACKVIDEO.getId()
                || item.getPlatform() == Platform.KUAISHOU.getId() || item.getPlatform() == Platform.KWAI.getId());
    }
}
