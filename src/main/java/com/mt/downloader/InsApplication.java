/*
 * Application subclass that publishes itself as a static singleton in onCreate and owns the one
 * InsBeanDao. It also builds ConfirmDialog instances, opens a store page and answers reward
 * requests. Android runs Application.onCreate before any activity is created, so getInsApplication
 * and mInsBeanDao are already set when screens use them.
 */
package com.mt.downloader;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.mt.downloader.bean.InsBeanDao;
import com.mt.downloader.widget.BaseDialogFragment;
import com.mt.downloader.widget.ConfirmDialog;

public class InsApplication extends Application {

    /**
     * Null until onCreate runs, then set once on the main thread.
     */
    private static InsApplication sInstance;

    /**
     * The one record store; the download screen hands it to each download.
     */
    public InsBeanDao mInsBeanDao;

    /**
     * Reward-ad stand-in: there is no ad network here, so no reward is earned. Only a test's own
     * call may set it.
     */
    public boolean mAdRewarded = false;

    public static InsApplication getInsApplication() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        mInsBeanDao = new InsBeanDao(this);
    }

    /**
     * Unlike showConfirmDialog, this sets a checkbox text and a checked listener, but no confirm
     * or cancel text.
     */
    public void showNormalDialog(Activity activity, Object title, Object content, Object checkBoxText,
                                 BaseDialogFragment.ConfirmListener listener, ConfirmDialog.CheckedListener checkedListener) {
        new ConfirmDialog.Builder().setContext(activity).setTitle(title).setContent(content)
                .setCheckBoxText(checkBoxText).setConfirmListener(listener).setCheckedListener(checkedListener)
                .build().show();
    }

    public void showConfirmDialog(Activity activity, Object content, BaseDialogFragment.ConfirmListener listener) {
        // Passes null for the title, the confirm text and the cancel text.
        showConfirmDialog(activity, null, content, null, null, listener);
    }

    public void showConfirmDialog(Activity activity, Object title, Object content, Object confirmText, Object cancelText,
                                  BaseDialogFragment.ConfirmListener listener) {
        new ConfirmDialog.Builder().setContext(activity).setTitle(title).setContent(content)
                .setConfirmText(confirmText).setCancelText(cancelText).setConfirmListener(listener)
                .build().show();
    }

    /**
     * Opens the store page of the package.
     */
    public void goAppDetail(Activity activity, String packageName) {
        // startActivity throws ActivityNotFoundException when no installed app handles the market
        // scheme, and nothing here catches it.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
    }

    /**
     * Reward-ad stand-in: no ad is shown; the listener hears whether a reward was earned, which
     * is never unless a test set mAdRewarded.
     */
    public void showAdReward(Activity activity, ConfirmDialog.CheckedListener listener, boolean showLoading) {
        // The listener runs synchronously on the caller's thread, before this method returns.
        listener.onChecked(mAdRewarded);
    }
}
