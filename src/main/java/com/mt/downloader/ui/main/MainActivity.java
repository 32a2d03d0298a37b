/*
 * Launcher activity. On creation it saves any text shared through ACTION_SEND with PrefsHelper,
 * then adds MainFragment under a fixed tag. It reports its resumed state to AppUtils, forwards
 * permission results to that fragment by tag, and asks ExitDialog for confirmation before
 * finishing on Back.
 */
package com.mt.downloader.ui.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.mt.downloader.utils.AppUtils;
import com.mt.downloader.widget.BaseDialogFragment;
import com.mt.downloader.widget.ExitDialog;

import util.PrefsHelper;

/**
 * The launcher: hosts the download screen and takes links shared to the app as text.
 */
public class MainActivity extends Activity {

    /**
     * The same tag adds the fragment and later finds it again to deliver permission results.
     */
    private static final String DOWNLOAD_FRAGMENT = "download_fragment";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // A shared link is saved; the download screen's LinkChecker reads it once.
        if (Intent.ACTION_SEND.equals(intent.getAction()) && intent.getStringExtra(Intent.EXTRA_TEXT) != null) {
            PrefsHelper.saveLink(intent.getStringExtra(Intent.EXTRA_TEXT));
        }
        // After recreation the FragmentManager restores the fragment itself, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new MainFragment(), DOWNLOAD_FRAGMENT).commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppUtils.setResumedActivity(getClass().getName());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing on pause makes AppUtils.isForeground false for every class until the next
        // resume.
        AppUtils.setResumedActivity(null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        getFragmentManager().findFragmentByTag(DOWNLOAD_FRAGMENT).onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onBackPressed() {
        ExitDialog.show(this, 0, new BaseDialogFragment.ConfirmListener() {
            @Override
            public void onConfirm(Object data) {
                // Confirming finishes the activity; cancelling leaves it open.
                finish();
            }

            @Override
            public void onCancel() {
            }
        });
    }
}
