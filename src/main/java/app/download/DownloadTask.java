/*
 * Drives one download from a shared link to a stored record. run fetches the page in a web dialog,
 * parses it per platform on a background thread, and hands the item to dispatchDownload.
 * dispatchDownload picks a path from the item's status, media link and settings, sometimes through
 * a watermark dialog. prepareDownload and downloadSegments then start one download per
 * BreakChar-separated URL. Each finished segment lands in a shared position-keyed map through
 * onSegmentResult, which also retries, and mergeSegments rejoins the results in order before
 * onTaskReady inserts the item into the DAO. UI effects go through the callback, and the watermark
 * branch and dialogs call callback.getActivity() directly, so those paths need a callback.
 */
package app.download;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

import com.kwtake.downloader.R;
import com.mt.downloader.InsApplication;
import com.mt.downloader.bean.InsBeanDao;
import com.mt.downloader.ui.main.WebDialogFragment;
import com.mt.downloader.utils.DownloadExecutor;
import com.mt.downloader.utils.DownloadManagerUtils;
import com.mt.downloader.utils.DownloadSource;
import com.mt.downloader.utils.ShareParser;
import com.mt.downloader.widget.BaseDialogFragment;
import com.mt.framework.view.widget.ToastHelper;

import app.model.DownloadItem;
import app.platform.Platform;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import util.ActivityUtils;
import util.SettingsHelper;

import core.AppStorage;
import core.ErrorReporter;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

import executor.BackgroundExecutor;
import logging.Logger;

/**
 * Worker 类，用于处理下载逻辑
 */
public class DownloadTask extends BaseDownloadTask implements Runnable {

    /**
     * Receives UI and result events; getActivity must return the hosting Activity because dialogs
     * and runOnUiThread use it, and isDownloadingStatus decides whether segment results are kept.
     */
    public interface DownloadCallback {
        void showProgressBar(DownloadItem item);

        void changeCountDownIntervalTime(boolean isChange);

        void startCountDownTimer(DownloadItem item);

        void hideProgressBar();

        void cancelCountDownTimer(DownloadItem item);

        void resetProgressBar(DownloadItem item);

        void dismissLoading();

        void downloadFail (Exception e, DownloadItem item);

        void showMedia(DownloadItem item);

        void onDownloaded (DownloadItem item);

        void onDownloadProgressChanged(int progress, DownloadItem item);

        void showLoading();

        boolean isDownloadingStatus();

        Activity getActivity();
    }

    /**
     * Shared link that the web dialog loads and that failure reports carry through
     * DownloadItem.withUrl.
     */
    public String sourceUrl;
    /**
     * Selects which ShareParser method is used on the fetched HTML and whether the extra KWAI
     * lookup runs.
     */
    public Platform platform;
    public InsBeanDao dao;
    /**
     * When true, the watermark dialog is skipped and treated as confirmed, the quality flag is
     * forced true, and segment results are kept even if the callback reports it is not
     * downloading.
     */
    public boolean skipDialog;

    public DownloadTask(String sourceUrl, Platform platform, InsBeanDao dao, boolean skipDialog, DownloadCallback callback) {
        this.sourceUrl = sourceUrl;
        this.platform = platform;
        this.dao = dao;
        this.callback = callback;
        this.skipDialog = skipDialog;
    }

    /**
     * 显示是否无水印提示
     */
    private void showWatermarkDialog(DownloadItem item, InsBeanDao dao) {
        // Confirming runs the reward-ad flow, whose boolean result becomes the download's quality
        // flag with the progress flag on; cancelling downloads at once with both flags off.
        InsApplication.getInsApplication().showNormalDialog(callback.getActivity(), R.string.text_no_watermark, R.string.text_no_watermark_video, null, new BaseDialogFragment.ConfirmListener() {
            @Override
            public void onConfirm(Object object) {
                InsApplication.getInsApplication().showAdReward(callback.getActivity(), confirm -> {
                    handleConfirm(item, dao, confirm);
                }, true);
            }

            // A true result stores high_quality in preferences and clears the high-quality prompt
            // setting before the download starts; false downloads without changing them.
            private void handleConfirm(DownloadItem item, InsBeanDao dao, boolean confirm) {
                if (confirm) {
                    AppStorage.getInstance().getPreferences().put("high_quality", Boolean.TRUE);
                    SettingsHelper.setHighQualityPrompt(false);
                }
                prepareDownload(confirm, item, dao, true);
            }

            @Override
            public void onCancel() {
                prepareDownload(false, item, dao, false);
            }
        }, null);
    }

    /**
     * Chooses the download path for a parsed item. Throws NullPointerException when both user id
     * and user name are empty, so callers must catch it; handleHtml and the KWAI lookup dialog do.
     */
    public final void dispatchDownload(InsBeanDao dao, DownloadItem item) {
        if (callback != null) {
            callback.dismissLoading();
        }
        // An empty media link forces status 4, so the status 3 branch below is reached only with a
        // non-empty link, and an empty link always ends in onTaskReady.
        if (TextUtils.isEmpty(item.getMediaLink())) {
            item.setStatus(4);
        }
        if (TextUtils.isEmpty(item.getUserId()) && TextUtils.isEmpty(item.getUserName())) {
            throw new NullPointerException("userId or userName cannot be null");
        }
        // Status 3 downloads the extra file from downloadUrls and appends it instead of splitting
        // the media link.
        if (item.getStatus() == 3) {
            downloadSingle(dao, item);
        } else {
            if (TextUtils.isEmpty(item.getMediaLink())) {
                onTaskReady(dao, item);
            } else {
                // Only short-video items consult the watermark setting; other items download their
                // segments directly with the progress flag off.
                if (isKwaiVideo(item) || isShortVideoPlatform(item)) {
                    boolean noWatermark = SettingsHelper.isNoWatermarkEnabled();
                    // KUAISHOU qualifies only when the link splits into an even number of parts:
                    // two URLs joined by BreakChar give 2 and qualify, while a single URL gives 1
                    // and does not.
                    if (noWatermark && (item.getPlatform() == Platform.SNACKVIDEO.getId() || item.getPlatform() == Platform.KWAI.getId()
                            || (item.getPlatform() == Platform.KUAISHOU.getId() && item.getMediaLink().split("BreakChar").length % 2 == 0))) {
                        if (ActivityUtils.isActive(callback.getActivity())) {
                            // The dialog needs a live activity and the UI thread; skipDialog
                            // bypasses it and downloads as if the user had confirmed.
                            if (skipDialog) {
                                prepareDownload(true, item, dao, true);
                            } else {
                                callback.getActivity().runOnUiThread(() -> showWatermarkDialog(item, dao));
                            }
                        } else {
                            if (callback != null) {
                                callback.downloadFail(new Exception("isActivityRunning false"), item);
                            }
                        }
                    } else {
                        // Outside the no-watermark case, the quality flag comes from the auto or
                        // unlocked setting, or is forced true by skipDialog.
                        prepareDownload(SettingsHelper.isAutoHighQuality() || SettingsHelper.isHighQualityUnlocked() || skipDialog, item, dao, false);
                    }
                } else {
                    downloadSegments (dao, item, false);
                }
            }
        }
    }

    /**
     * isGettingKwaiImage is only passed on to extractBreakText for short-video items. For KWAI
     * status 2, the current media link is kept as resourceUrl before downloadSegments replaces it,
     * because mergeSegments later checks that copy for newWatermark to decide on an HD download.
     */
    public final void prepareDownload(boolean isGettingKwaiImage, DownloadItem item, InsBeanDao dao, boolean showProgress) {
        if (isShortVideoPlatform(item)) {
            extractBreakText(isGettingKwaiImage, item);
        }

        if (item.getPlatform() == Platform.KWAI.getId() && item.getStatus() == 2) {
            item.setResourceUrl(item.getMediaLink());
        }
        // 下载所有片段
        downloadSegments(dao, item, showProgress);
    }

    /**
     * Records the finished item: it stamps first_download_time once (0 means unset), marks the
     * state "2" and inserts the item. Any exception in the try, including one from dao.insert or
     * showMedia, falls to the catch, which calls onDownloaded and shows a different toast instead
     * of showMedia.
     */
    @Override
    public void onTaskReady(InsBeanDao dao, DownloadItem item) {
        try {
            Long firstDownloadTime = AppStorage.getInstance().getPreferences().get("first_download_time", 0L);
            if (firstDownloadTime == 0) {
                AppStorage.getInstance().getPreferences().put("first_download_time", System.currentTimeMillis());
            }
            item.setDownloadState("2");
            dao.insert(item);
            Logger.tag("MtDownload").d("InsBean Id:" + item.getId());
            ToastHelper.getInstance().show(R.string.tip_download_success);
            if (callback != null) {
                callback.showMedia(item);
            }
        } catch (Exception e) {
            Logger.tag("MtDownload").d("downloadSuccess:" + e.getMessage());
            if (callback != null) {
                callback.onDownloaded (item);
            }
            ToastHelper.getInstance().show(R.string.tip_download_yet);
        }
    }

    /**
     * Forwards progress only for status 2 items or links with more than one segment; a single-URL
     * status 1 item reports nothing, which is why downloadSegments starts the countdown timer for
     * that case.
     */
    @Override
    public void onProgress (int progress, DownloadItem item) {
        if (item.getStatus() == 2 ||
                (!TextUtils.isEmpty(item.getMediaLink()) && item.getMediaLink().split("BreakChar").length > 1)) {
            if (callback != null) {
                callback.onDownloadProgressChanged(progress, item);
            }
        }
    }

    private void updateProgressState(boolean showProgress) {
    }

    /**
     * Splits the media link on BreakChar and starts every segment download in one loop. The media
     * link must be non-null here because it is split without a check.
     */
    public final void downloadSegments (InsBeanDao dao, DownloadItem item, boolean showProgress) {
        if (item.getStatus() == 2) {
            ToastHelper.getInstance().show(R.string.tip_is_downloading);
        }

        // State "1" marks the item as in progress; onTaskReady later sets "2".
        item.setDownloadState("1");
        if (callback != null) {
            callback.showProgressBar(item);
            if (ActivityUtils.isActive(callback.getActivity())) {
                callback.getActivity().runOnUiThread(() -> updateProgressState(showProgress));
            }
        }

        List<String> resources = Arrays.asList(item.getMediaLink().split("BreakChar"));
        // A TreeMap keeps keys sorted, so mergeSegments rebuilds the link in original segment
        // order however the downloads finish.
        Map<Integer, String> fileMap = new TreeMap<>();

        // 修改倒计时
        if (resources.size() > 4 || item.getStatus() == 2) {
            // More than four segments, or status 2, pass true for the changed interval; for
            // example, 5 segments pass true while 3 segments at status 1 pass false.
            if (callback != null) {
                callback.changeCountDownIntervalTime (true);
            }
        } else if (callback != null) {
            callback.changeCountDownIntervalTime (false);
        }

        int count = resources.size();
        for (int i = 0; i < count; i++) {
            String url = resources.get(i);
            // A fresh AtomicInteger(1) per segment means retries are counted per URL, not across
            // the whole item.
            downloadSegment(url, i, fileMap, count, dao, new AtomicInteger(1), item);
        }
        // A single-segment status 1 item gets the countdown timer here, since onProgress forwards
        // no progress for it.
        if (item.getStatus() == 1 && resources.size() == 1) {
            if (callback != null) {
                callback.startCountDownTimer(item);
            }
        }
    }

    /**
     * Entry point when the task runs as a Runnable; parsing is handed to BackgroundExecutor from a
     * dialog callback, so run returns before the download ends.
     */
    @Override
    public void run() {
        // 获取资源链接
        fetchMediaInfo();
    }

    /**
     * Downloads one URL into a folder and suffix chosen from the item's status and the URL;
     * position and count travel along so onSegmentResult can place the result and compute
     * progress.
     */
    public final void downloadSegment(String url, Integer position, Map<Integer, String> fileUrlMap, int count, InsBeanDao dao, AtomicInteger retryCount, DownloadItem item) {
        DownloadSource.SourceInfo info = DownloadSource.SourceInfo.fromStatus(item.getStatus(), url);
        DownloadExecutor.download(info.getFolder(), url, DownloadExecutor.buildFilePath(url, info.getFolder(), info.getSuffix()), new DownloadManagerUtils.ProgressListener() {
            @Override
            public void onDownloadProgress(int progress) {
                onProgress (progress, item);
            }

            @Override
            public void onDownloadStatus(boolean success, String result, Exception e) {
                // With no callback the result is dropped. When skipDialog is off and the callback
                // reports it is no longer downloading, only the progress bar is hidden and the
                // segment is neither stored nor retried, so the merge does not run.
                if (callback != null) {
                    if (!skipDialog && !callback.isDownloadingStatus()) {
                        callback.hideProgressBar();
                    } else {
                        onSegmentResult(success, fileUrlMap, position, result, item, count, dao, retryCount, url, e);
                    }
                }
            }

            @Override
            public void onFakeDownload() {
                // 开启倒计时
                if (callback != null) {
                    // This handler only starts the countdown timer and stores nothing in the map.
                    callback.startCountDownTimer (item);
                }
            }
        });
    }

    /**
     * 下载附加资源，成功后追加到媒体链接
     */
    public final void downloadSingle(InsBeanDao dao, DownloadItem item) {
        // With no extra URLs, the item is recorded as it is.
        String downloadUrls = item.getDownloadUrls();

        if (TextUtils.isEmpty(downloadUrls)) {
            onTaskReady(dao, item);
            return;
        }
        // 开启倒计时
        if (callback != null) {
            callback.startCountDownTimer (item);
        }

        // Folder and suffix come from the URL alone here, unlike downloadSegment, which also uses
        // the status.
        DownloadSource.SourceInfo info = DownloadSource.SourceInfo.fromUrl(downloadUrls);
        DownloadExecutor.download(info.getFolder(), downloadUrls, DownloadExecutor.buildFilePath(downloadUrls, info.getFolder(), info.getSuffix()), new DownloadManagerUtils.ProgressListener() {
            @Override
            public void onDownloadProgress(int progress) {
                onProgress (progress, item);
            }

            @Override
            public void onDownloadStatus(boolean success, String result, Exception e) {
                // On success the downloaded result is appended as one more BreakChar segment; on
                // failure the error is reported and the item is still recorded with its old link.
                if (success) {
                    item.setMediaLink(item.getMediaLink() + "BreakChar" + result);
                } else {
                    ErrorReporter.getInstance().report(e);
                }
                // Progress is pushed to 100 before recording, whether or not the download
                // succeeded; onProgress still applies its filter.
                onProgress (100, item);
                onTaskReady(dao, item);
            }

            @Override
            public void onFakeDownload() {

            }
        });
    }

    /**
     * 从 Web 上获取资源链接
     */
    public void fetchMediaInfo() {
        // Needs a callback and a live activity: without a callback nothing happens, and an
        // inactive activity is reported as a failure carrying the source URL.
        try {
            if (callback != null) {
                callback.dismissLoading();
                if (ActivityUtils.isActive(callback.getActivity())) {
                    // The web dialog loads sourceUrl. dismiss reports a cancel, and receiveData
                    // shows loading and moves parsing to BackgroundExecutor.
                    WebDialogFragment.show(callback.getActivity(), sourceUrl, new WebDialogFragment.IHtmlListener() {

                        @Override
                        public void dismiss() {
                            if (callback != null) {
                                callback.downloadFail(new Exception("cancel download"), new DownloadItem().withUrl(sourceUrl));
                            }
                        }

                        @Override
                        public void receiveData(String html) {
                            if (callback != null) {
                                callback.showLoading();
                            }
                            BackgroundExecutor.execute(() -> handleHtml (html));
                        }

                        private void handleHtml(String html) {
                            try {
                                DownloadItem item = null;
                                // Only KUAISHOU, SNACKVIDEO and KWAI have a parser here;
                                // exceptions thrown while parsing or dispatching are caught below
                                // and reported with the source URL.
                                if (platform == Platform.KUAISHOU) {// 解析快手内容
                                    item = ShareParser.parseKuaishou(html);
                                } else if (platform == Platform.SNACKVIDEO) {// 解析小吃视频内容
                                    item = ShareParser.parseSnackVideo(html);
                                } else if (platform == Platform.KWAI) {// 解析快手内容
                                    item = ShareParser.parseKwai(html);
                                }

                                // A parsed item without its own url takes sourceUrl, so the stored
                                // record keeps the link.
                                if (TextUtils.isEmpty(item.getUrl())) {
                                    item.withUrl(sourceUrl);
                                }
                                // KWAI status 2 items need a second page, whose link is prepended
                                // to the media link before dispatch; the return skips the direct
                                // dispatch below.
                                if (platform == Platform.KWAI && item.getStatus() == 2) {
                                    if (callback != null && ActivityUtils.isActive(callback.getActivity())) {
                                        // pending is an effectively final copy that the anonymous
                                        // listener can capture.
                                        DownloadItem pending = item;
                                        WebDialogFragment.show(callback.getActivity(),
                                                "http://linkservice.example/getlinkkwaitest.php?url=" + Uri.encode(item.getUrl()),
                                                new WebDialogFragment.IHtmlListener() {
                                                    @Override
                                                    public void receiveData(String html) {
                                                        // The first anchor's href is taken. Without an
                                                        // anchor, the text after the first contentUrl key is
                                                        // cut at the next quote, and a missing key leaves
                                                        // the link empty.
                                                        Element element = Jsoup.parse(html).selectFirst("a");
                                                        String mediaLink = "";
                                                        if (element != null) {
                                                            mediaLink = element.attr("href");
                                                        } else {
                                                            try {
                                                                String[] datas = html.split("contentUrl\": \"");
                                                                if (datas != null && datas.length > 1) {
                                                                    mediaLink = datas[1].split("\"")[0];
                                                                }
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                        if (!TextUtils.isEmpty(mediaLink)) {
                                                            // A link containing newWatermark is ignored and the
                                                            // media link stays unchanged; otherwise the link
                                                            // becomes segment 0, ahead of the parsed segments.
                                                            if (!mediaLink.contains("newWatermark")) {
                                                                pending.setMediaLink(mediaLink + "BreakChar" + pending.getMediaLink());
                                                            }
                                                        }
                                                        // dismiss performs the dispatch, so receiveData
                                                        // calls it after updating the link.
                                                        dismiss();
                                                    }

                                                    @Override
                                                    public void dismiss() {
                                                        // Exceptions from dispatch, including the
                                                        // missing-user NullPointerException, become
                                                        // downloadFail with the source URL.
                                                        try {
                                                            dispatchDownload(dao, pending);
                                                        } catch (Exception e) {
                                                            if (callback != null) {
                                                                callback.downloadFail(e, new DownloadItem().withUrl(sourceUrl));
                                                            }
                                                        }
                                                    }
                                                });
                                        return;
                                    }
                                    if (callback != null) {
                                        callback.downloadFail(new Exception("activity is not running"), new DownloadItem().withUrl(sourceUrl));
                                    }
                                }
                                dispatchDownload(dao, item);
                            } catch (Exception e) {
                                if (callback != null) {
                                    callback.downloadFail(e, new DownloadItem().withUrl(sourceUrl));
                                }
                            }
                        }
                    });
                } else {
                    if (callback != null) {
                        callback.downloadFail(new Exception("activity is not running"), new DownloadItem().withUrl(sourceUrl));
                    }
                }
            }
        } catch (Exception e) {
            if (callback != null) {
                callback.downloadFail(e, new DownloadItem().withUrl(sourceUrl));
            }
        }
    }

    /**
     * Stores a successful result at its position and reports progress as the stored count times
     * 100 divided by count, so 1 of 3 gives 33 and 2 of 4 gives 50. When every position is filled,
     * mergeSegments runs on the shared map.
     */
    public final void onSegmentResult(boolean success, Map<Integer, String> fileUrlMap, Integer position, String result, DownloadItem item, int count, InsBeanDao dao, AtomicInteger retryCount, String url, Exception e) {
        if (success) {
            fileUrlMap.put(position, result);
            int progress = fileUrlMap.size() * 100 / count;
            onProgress (progress, item);

            if (fileUrlMap.size() == count) {
                mergeSegments(fileUrlMap, dao, item);
            }
            return;
        }
        // The counter starts at 1. The first and second failures raise it to 2 and 3 and retry;
        // the third failure reaches 4 and stops, so each segment gets three attempts.
        if (retryCount.incrementAndGet() > 3) {
            // After giving up, the original URL fills the position and progress still advances
            // before the failure is reported.
            fileUrlMap.put(position, url);
            int progress = fileUrlMap.size() * 100 / count;
            onProgress (progress, item);
            if (callback != null) {
                callback.downloadFail(e, new DownloadItem().withUrl(sourceUrl));
            }
        } else {
            // Before retrying, the countdown timer is cancelled, and the same counter is passed
            // back so attempts accumulate.
            if (callback != null) {
                callback.cancelCountDownTimer(item);
            }
            downloadSegment(url, position, fileUrlMap, count, dao, retryCount, item);
        }
    }

    /**
     * Walks the map in ascending position order and appends each non-empty value followed by
     * BreakChar, then drops the last delimiter; {0:a, 1:b} gives a, BreakChar, b. If no value is
     * non-empty or item is null, a failure is reported instead.
     */
    public final void mergeSegments(Map<Integer, String> fileUrlMap, InsBeanDao dao, DownloadItem item) {
        Iterator<Integer> keyIterator = fileUrlMap.keySet().iterator();
        StringBuilder builder = new StringBuilder();
        while (keyIterator.hasNext()) {
            String value = fileUrlMap.get(keyIterator.next());
            if (!TextUtils.isEmpty(value)) {
                builder.append(value).append("BreakChar");
            }
        }
        String resourceLink = builder.toString();
        if (item != null && !TextUtils.isEmpty(resourceLink)) {
            item.setMediaLink(resourceLink.substring(0, resourceLink.length() - "BreakChar".length()));

            // HD is needed only for KWAI status 2 items whose saved resourceUrl, set in
            // prepareDownload, contains newWatermark.
            boolean needDownloadHD = false;

            if (item.getPlatform() == Platform.KWAI.getId() && item.getStatus() == 2 && !TextUtils.isEmpty(item.getResourceUrl())
                    && item.getResourceUrl().contains("newWatermark")) {
                needDownloadHD = true;
            }

            // An HD download resets the timer and progress bar and starts again through
            // startDownload instead of recording; every other case records the item now.
            if (isKwaiVideo(item) && SettingsHelper.isHdDownloadEnabled()) {
                if (needDownloadHD) {
                    ToastHelper.getInstance().show(R.string.tip_is_downloading);
                    if (callback != null) {
                        callback.cancelCountDownTimer(item);
                        callback.resetProgressBar(item);
                    }
                    startDownload(item, dao);
                } else {
                    onTaskReady(dao, item);
                }
            } else {
                onTaskReady(dao, item);
            }
        } else {
            if (callback != null) {
                callback.downloadFail(new NullPointerException("insertResource result is Empty"), new DownloadItem().withUrl(sourceUrl));
            }
        }
    }

}
