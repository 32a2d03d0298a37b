/*
 * The link-to-download screen, built on DownloadFragment. handleCopyBoard takes the typed text or
 * the clipboard, and LinkChecker checks it through beforeCheck, afterCheck and executeNext.
 * handleDownloadTask then runs a DownloadTask with this fragment as its callback. The download
 * callbacks drive the progress bar, percent text, countdown timer and result text, while the
 * inherited mDownloadingStatus flag holds whether a download is running. Every view change goes
 * through runOnUi, so the callbacks can be called from any thread, and that work is dropped once
 * the activity is gone.
 */
package com.mt.downloader.ui.main;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.kwtake.downloader.R;
import com.mt.downloader.InsApplication;

import app.download.DownloadTask;
import app.download.LinkChecker;
import app.model.DownloadItem;
import app.platform.Platform;
import fragment.DownloadFragment;
import logging.Logger;
import util.ActivityUtils;

/**
 * The download screen: checks a pasted or shared link and runs its download, showing progress
 * and the saved item.
 */
public class MainFragment extends DownloadFragment implements LinkChecker.CheckCallback, DownloadTask.DownloadCallback {

    private ProgressBar mProgressBar;
    private TextView mPercentTv;
    private TextView mResultTv;
    private CountDownTimer mCountDownTimer;
    /**
     * Set by executeNext and read back through getCurrentTaskUrl.
     */
    private String mCurrentTaskUrl;

    @Override
    public int getLayoutId() {
        return R.layout.download_fragment;
    }

    @Override
    public void initView() {
        super.initView();
        mProgressBar = getElementView(R.id.pb_download);
        mPercentTv = getElementView(R.id.tv_percent);
        mResultTv = getElementView(R.id.tv_result);
    }

    @Override
    public void onClick(View view) {
        handlePastClick(view);
    }

    @Override
    public void beforeCheck() {
        showLoading();
    }

    @Override
    public void afterCheck() {
        dismissLoading();
    }

    @Override
    public void executeNext(String url) {
        // Stored before checkPermission is called, so getCurrentTaskUrl already returns this url
        // during that call.
        mCurrentTaskUrl = url;
        checkPermission(url);
    }

    @Override
    public String getCurrentTaskUrl() {
        return mCurrentTaskUrl;
    }

    @Override
    public String getParentClassName() {
        return getActivity().getClass().getName();
    }

    /**
     * Checks the typed text or, when it is empty, the clipboard's text.
     */
    @Override
    public void handleCopyBoard(String text) {
        if (TextUtils.isEmpty(text)) {
            ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = clipboard.getPrimaryClip();
            // An empty clipboard leaves text unchanged, so checkLink still receives the empty or
            // null value.
            if (clip != null && clip.getItemCount() > 0) {
                text = String.valueOf(clip.getItemAt(0).coerceToText(getActivity()));
            }
        }
        mCheckTask.checkLink(text, this);
    }

    @Override
    public void handleDownloadTask(String currentTaskUrl, Platform platform) {
        mDownloadingStatus = true;
        mResultTv.setText("");
        // Every task shares the application's single InsBeanDao.
        new DownloadTask(currentTaskUrl, platform, InsApplication.getInsApplication().mInsBeanDao, false, this).run();
    }

    @Override
    public void cancelCountDownTimerMethod(DownloadItem item) {
        // mCountDownTimer's static type is CountDownTimer, so this call resolves to the inherited
        // CountDownTimer overload and does not loop back into cancelCountDownTimer(DownloadItem).
        cancelCountDownTimer(mCountDownTimer);
    }

    @Override
    public void showProgressBar(DownloadItem item) {
        onDownloadProgressChanged(0, mProgressBar, mPercentTv);
    }

    @Override
    public void startCountDownTimer(DownloadItem item) {
        runOnUi(() -> {
            // Cancelling first keeps at most one timer running when a new download starts the
            // countdown.
            if (mCountDownTimer != null) {
                mCountDownTimer.cancel();
            }
            mCountDownTimer = startCountDownTimer(mProgressBar, mPercentTv, item);
        });
    }

    @Override
    public void hideProgressBar() {
        // Passes -1 where showProgressBar passes 0; the shared helper decides what each value
        // shows.
        onDownloadProgressChanged(-1, mProgressBar, mPercentTv);
    }

    @Override
    public void cancelCountDownTimer(DownloadItem item) {
        cancelCountDownTimerMethod(item);
    }

    @Override
    public void resetProgressBar(DownloadItem item) {
        runOnUi(() -> {
            // Visibility is left as it is; only the value and the text are cleared.
            mProgressBar.setProgress(0);
            mPercentTv.setText("");
        });
    }

    @Override
    public void downloadFail(Exception e, DownloadItem item) {
        Logger.tag("MtDownload").d("downloadFail:" + e);
        runOnUi(() -> {
            endDownload();
            // The exception is only logged, and the user sees the fixed failure text.
            mResultTv.setText(R.string.tip_download_fail);
        });
    }

    /**
     * Shows the saved item's title and its local file(s).
     */
    @Override
    public void showMedia(DownloadItem item) {
        runOnUi(() -> {
            endDownload();
            resetUrlEditText();
            // Shows one path per line, so "a.mp4BreakCharb.mp4" appears as a.mp4 and b.mp4 on two
            // lines; a null or empty link shows nothing.
            String files = TextUtils.isEmpty(item.getMediaLink()) ? "" : item.getMediaLink().replace("BreakChar", "\n");
            mResultTv.setText(getString(R.string.text_saved_item, TextUtils.isEmpty(item.getTitle()) ? "" : item.getTitle(), files));
        });
    }

    @Override
    public void onDownloaded(DownloadItem item) {
        showMedia(item);
    }

    @Override
    public void onDownloadProgressChanged(int progress, DownloadItem item) {
        onDownloadProgressChanged(progress, mProgressBar, mPercentTv);
    }

    @Override
    public boolean isDownloadingStatus() {
        return mDownloadingStatus;
    }

    /**
     * Touches views directly, so callers run it inside runOnUi.
     */
    private void endDownload() {
        mDownloadingStatus = false;
        cancelCountDownTimer(mCountDownTimer);
        mProgressBar.setVisibility(View.GONE);
        dismissLoading();
    }

    private void runOnUi(Runnable runnable) {
        // When the activity is null, finishing or destroyed, the runnable is dropped; a late
        // callback then changes no view and leaves mDownloadingStatus as it was.
        if (ActivityUtils.isActive(getActivity())) {
            getActivity().runOnUiThread(runnable);
        }
    }
}
