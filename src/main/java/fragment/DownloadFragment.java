/*
 * Turns a pasted or clipboard link into a download once storage permissions are in place.
 * checkCopyBoard passes text to the subclass's handleCopyBoard. A download request goes through
 * checkPermission, then either straight to executeDownloadTask or through a permission request
 * (onRequestPermissionsResult) or the app settings screen (onActivityResult) before reaching
 * executeDownloadTask and the subclass's handleDownloadTask. Background work posts back to the UI
 * thread only while the activity is active. During a download, startCountDownTimer drives
 * time-based progress into onDownloadProgressChanged.
 */
package fragment;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.kwtake.downloader.R;
import com.mt.downloader.InsApplication;
import com.mt.downloader.ui.main.PostFragment;
import com.mt.downloader.utils.AppUtils;
import com.mt.downloader.widget.BaseDialogFragment;

import app.download.LinkChecker;
import app.model.DownloadItem;
import app.platform.Platform;

import util.ActivityUtils;
import util.SettingsHelper;
import util.UrlParser;

import executor.BackgroundExecutor;

import activity.PermissionRequester;
import content.PermissionChecker;

import ui.UiUtils;

public abstract class DownloadFragment extends PostFragment {

    /**
     * Filled in onCreate, so every permission check relies on onCreate having run first.
     */
    private String[] PERMISSIONS_STORAGE;

    public EditText mUrlEt;
    /**
     * Created on the first checkCopyBoard call and reused; executeDownloadTask asks it whether a
     * platform's link should be resolved before handling.
     */
    public LinkChecker mCheckTask;
    public volatile boolean mDownloadingStatus = false;
    /**
     * True from when the settings rationale dialog is shown until the user presses either button;
     * the other dialog's buttons also clear it.
     */
    public boolean mApplyAppStoragePermission = false;
    /**
     * Tick interval in ms, read only when startCountDownTimer builds a timer, so a change affects
     * only timers started afterwards.
     */
    private long mCountDownIntervalTime = 1200;
    /**
     * With 180000 ms of total time and percent computed from elapsed time, each 1% of progress
     * takes 1.8 s.
     */
    private final long mDownloadingTimeout = 180 * 1000;
    /**
     * onTick stops reporting progress and calls cancelCountDownTimerMethod once the bar's progress
     * exceeds this value.
     */
    private final long mCountDownMaxProgress = 99;
    private TextView mCopyTv;

    /**
     * The cancel is posted to the UI thread and skipped when the activity is no longer active; a
     * null timer is ignored.
     */
    public void cancelCountDownTimer(CountDownTimer countDownTimer) {
        if (ActivityUtils.isActive(getActivity())) {
            getActivity().runOnUiThread(() -> {
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                }
            });
        }
    }

    /**
     * Picks the interval from two flags: isChange true gives 1200 ms normally and 1800 ms with
     * slow countdown; false gives 600 ms and 1200 ms.
     */
    public void changeCountDownIntervalTime(boolean isChange) {
        if (isChange) {
            if (!SettingsHelper.isSlowCountDown()) {
                mCountDownIntervalTime = 1200;
            } else {
                mCountDownIntervalTime = 1800;
            }
        } else {
            if (!SettingsHelper.isSlowCountDown()) {
                mCountDownIntervalTime = 600;
            } else {
                mCountDownIntervalTime = 1200;
            }
        }
    }

    /**
     * Does nothing unless the class named by getParentClassName is in the foreground, so the
     * delayed call from onResume is dropped if the user has already left.
     */
    public void checkCopyBoard(final String text) {
        if (!AppUtils.isForeground(getParentClassName())) {
            return;
        }
        if (mCheckTask == null) {
            mCheckTask = new LinkChecker();
        }
        handleCopyBoard(text);
    }

    /**
     * Every entry in PERMISSIONS_STORAGE must be granted; the first missing one ends the loop and
     * routes to applyPermission instead of downloading.
     */
    public void checkPermission(String currentTaskUrl) {
        boolean isPermissionGranted = true;
        // Check if we have the storage permissions
        for (int i = 0; i < PERMISSIONS_STORAGE.length; i++) {
            if (PermissionChecker.checkPermission(getActivity(), PERMISSIONS_STORAGE[i]) != PackageManager.PERMISSION_GRANTED) {
                isPermissionGranted = false;
                break;
            }
        }
        if (isPermissionGranted) {
            executeDownloadTask(currentTaskUrl);
        } else {
            applyPermission();
        }
    }

    /**
     * Hides loading first, because nothing downloads until the result for request code 1005 comes
     * back to onRequestPermissionsResult. On API 23 and above it requests only if some permission
     * is still missing; below that it requests unconditionally.
     */
    public void applyPermission() {
        dismissLoading();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (int i = 0; i < PERMISSIONS_STORAGE.length; i++) {
                if (PermissionChecker.checkPermission(getActivity(), PERMISSIONS_STORAGE[i]) != PackageManager.PERMISSION_GRANTED) {
                    // We don't have permission so prompt the user
                    PermissionRequester.requestPermissions(getActivity(), PERMISSIONS_STORAGE, 1005);
                    break;
                }
            }
        } else {
            PermissionRequester.requestPermissions(getActivity(), PERMISSIONS_STORAGE, 1005);
        }
    }

    public void executeDownloadTask(String currentTaskUrl) {
        // An unrecognised link fails at once, with an item that carries only the URL.
        Platform platform = Platform.fromLink(currentTaskUrl);
        if (platform == null) {
            downloadFail(new Exception("app is null"), new DownloadItem().withUrl(currentTaskUrl));
        } else {
            // For platforms the checker allows, the link is resolved off the UI thread; an empty
            // result falls back to the original URL, and the result is dropped if the activity is
            // gone.
            if (mCheckTask.canUseWebParse(platform)) {
                showLoading();
                BackgroundExecutor.execute(() -> {
                    String realLink = UrlParser.resolveLink(currentTaskUrl);
                    if (ActivityUtils.isActive(getActivity())) {
                        getActivity().runOnUiThread(() -> handleDownloadTask(TextUtils.isEmpty(realLink) ? currentTaskUrl : realLink, platform));
                    }
                });
            } else {
                handleDownloadTask(currentTaskUrl, platform);
            }
        }
    }

    public void handlePastClick(View view) {
        // The keyboard is hidden before the typed text goes through the same path as clipboard
        // text.
        UiUtils.hideKeyboard(view);
        checkCopyBoard(mUrlEt.getText().toString());
    }

    @Override
    public void initView() {
        super.initView();
        // The cursor appears on tap and is hidden again by resetUrlEditText.
        mUrlEt = getElementView(R.id.et_url);
        mUrlEt.setOnClickListener(view -> mUrlEt.setCursorVisible(true));
        mCopyTv = getElementView(R.id.tv_paste);
        mCopyTv.setOnClickListener(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1004 is the request code used to open the app settings screen; on return the permissions
        // are rechecked for the pending URL, whatever the resultCode.
        if (requestCode == 1004) {
            checkPermission(getCurrentTaskUrl());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With slow countdown off, the starting 1200 ms becomes 600 ms, matching
        // changeCountDownIntervalTime(false).
        if (!SettingsHelper.isSlowCountDown()) {
            mCountDownIntervalTime = mCountDownIntervalTime / 2;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            PERMISSIONS_STORAGE = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        } else {
            PERMISSIONS_STORAGE = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        }
    }

    /**
     * Progress only moves forward: a percent not above the bar's current value leaves both bar and
     * label unchanged. A negative value or 100 and above hides the bar.
     */
    public void onDownloadProgressChanged(int percent, ProgressBar progressBar, TextView info) {
        if (ActivityUtils.isActive(getActivity())) {
            getActivity().runOnUiThread(() -> {
                if (percent >= 0 && percent < 100) {
                    progressBar.setVisibility(View.VISIBLE);
                    if (progressBar.getProgress() < percent) {
                        progressBar.setProgress(percent);
                        if (info != null) {
                            info.setText(percent + "%");
                        }
                    }
                } else {
                    progressBar.setVisibility(View.GONE);
                }
            });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1005) {

            // A null or empty permissions array counts as not granted, and nothing further
            // happens.
            boolean isPermissionsGranted = permissions != null && permissions.length > 0;

            if (isPermissionsGranted) {
                // Check whether every requested permission was granted
                for (int i = 0; i < permissions.length; i++) {
                    // Stops at the first denied permission and shows one dialog for it.
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        isPermissionsGranted = false;
                        // When no rationale may be shown after a denial, the system will not
                        // prompt again, so the only route is the settings screen, opened with code
                        // 1004 so that onActivityResult rechecks.
                        if (!PermissionRequester.shouldShowRationale(getActivity(), permissions[i])) {
                            mApplyAppStoragePermission = true;
                            InsApplication.getInsApplication().showConfirmDialog(getActivity(), R.string.permission_title_permission_rationale, R.string.permission_message_permission_rationale, R.string.permission_resume, R.string.permission_cancel, new BaseDialogFragment.ConfirmListener() {
                                @Override
                                public void onCancel() {
                                    mApplyAppStoragePermission = false;
                                    downloadFail(new Exception("no permission"), null);
                                }

                                @Override
                                public void onConfirm(Object data) {
                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
                                    startActivityForResult(intent, 1004);
                                    mApplyAppStoragePermission = false;
                                }
                            });
                        } else {
                            // A rationale is still allowed, so confirming asks again with code
                            // 1005, which brings the result back into this method.
                            InsApplication.getInsApplication().showConfirmDialog(getActivity(), R.string.tip_grant_permission, new BaseDialogFragment.ConfirmListener() {
                                @Override
                                public void onCancel() {
                                    downloadFail(new Exception("Permission onCancel"), null);
                                    mApplyAppStoragePermission = false;
                                }

                                @Override
                                public void onConfirm(Object data) {
                                    PermissionRequester.requestPermissions(getActivity(), PERMISSIONS_STORAGE, 1005);
                                    mApplyAppStoragePermission = false;
                                }
                            });
                        }
                        break;
                    }
                }

                // The download resumes only if no permission was denied.
                if (isPermissionsGranted) {
                    executeDownloadTask(getCurrentTaskUrl());
                }
            }
        }
    }

    @Override
    public void onResume() {
        // After the base resume, a clipboard check with empty text is posted 200 ms later, and
        // checkCopyBoard still drops it if the parent is not in the foreground.
        super.onResume();
        // Check the clipboard after a short delay
        mRootView.postDelayed(() -> checkCopyBoard(""), 200);
    }

    public void resetUrlEditText() {
        mUrlEt.setText("");
        mUrlEt.setCursorVisible(false);
    }

    /**
     * Returns the started timer so that the caller can stop it through cancelCountDownTimer.
     */
    public CountDownTimer startCountDownTimer(ProgressBar progressBar, TextView info, DownloadItem item) {
        CountDownTimer countDownTimer = new CountDownTimer(mDownloadingTimeout, mCountDownIntervalTime) {

            @Override
            public void onTick(long millisUntilFinished) {
                if (progressBar.getProgress() > mCountDownMaxProgress) {
                    cancelCountDownTimerMethod(item);
                } else {
                    // Multiplying before dividing keeps integer precision: with 90000 ms left,
                    // (180000 - 90000) * 100 / 180000 = 50.
                    int percent = (int) ((mDownloadingTimeout - millisUntilFinished) * 100 / mDownloadingTimeout);
                    onDownloadProgressChanged(percent, progressBar, info);
                }
            }

            @Override
            public void onFinish() {

            }
        };
        countDownTimer.start();
        return countDownTimer;
    }

    /**
     * Called from onTick once progress passes mCountDownMaxProgress.
     */
    public abstract void cancelCountDownTimerMethod(DownloadItem item);

    /**
     * Gets a null item for permission failures and an item holding only the URL for unknown
     * platforms.
     */
    public abstract void downloadFail(Exception e, DownloadItem item);

    /**
     * Read after a permission result or a return from settings to resume the pending download.
     */
    public abstract String getCurrentTaskUrl();

    public abstract String getParentClassName();

    /**
     * Receives the field's text from a paste click, or an empty string from onResume.
     */
    public abstract void handleCopyBoard(String text);

    /**
     * Called on the UI thread with either the resolved link or the original URL.
     */
    public abstract void handleDownloadTask(String currentTaskUrl, Platform platform);
}
