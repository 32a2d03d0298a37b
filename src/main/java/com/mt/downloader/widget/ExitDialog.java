/*
 * Exit prompt shown as a bottom dialog fragment. show packs the type into arguments, attaches the
 * listener and adds the fragment under a fixed tag. The back button calls onCancel and the exit
 * button calls onConfirm(null), each then dismissing the dialog. Type 1 shows the back button and
 * switches both labels, their color and the background, while other types keep the layout's
 * defaults; an ad view is filled during setup.
 */
package com.mt.downloader.widget;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.kwtake.downloader.R;

import util.AdUtils;
import util.UrlUtils;

/**
 * 项目名称：InsDownload
 * 类描述：退出对话框
 */
public class ExitDialog extends BaseDialogFragment {

    private static final String EXIT_CONFIRM = "exit_confirm";

    private static final String KEY_TYPE = "key_type";

    private int mType = 0;

    private ViewGroup mRootLayout;
    private TextView mBackTv;
    private TextView mExitTv;

    @Override
    public int getInflateResource() {
        return R.layout.exit_dialog;
    }

    @Override
    public void initView() {
        // Reads the arguments that show sets; the type is 0 when the key is missing.
        mType = getArguments().getInt(KEY_TYPE);
        mRootLayout = findView(R.id.ll_root);
        mBackTv = findView(R.id.tv_back);
        mExitTv = findView(R.id.tv_exit);

        mBackTv.setOnClickListener((v) -> {
            if (mConfirmListener != null) {
                mConfirmListener.onCancel();
            }
            dismissAllowingStateLoss();
        });
        mExitTv.setOnClickListener((v) -> {
            if (mConfirmListener != null) {
                mConfirmListener.onConfirm(null);
            }
            dismissAllowingStateLoss();
        });

        // Returns true for every key, so the dialog's own back handling never runs; back-key
        // events with a repeat count of 0 click the back or exit button depending on the type.
        getDialog().setOnKeyListener((dialog, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                if (mType == 1) {
                    // 返回键：类型1时触发返回按钮，否则触发退出按钮
                    mBackTv.performClick();
                } else {
                    mExitTv.performClick();
                }
            }
            return true;
        });

        if (mType == 1) {
            mBackTv.setVisibility(View.VISIBLE);
            mBackTv.setTextColor(getResources().getColor(android.R.color.white));
            mExitTv.setTextColor(getResources().getColor(android.R.color.white));
            mBackTv.setText(R.string.text_back_page);
            mExitTv.setText(R.string.text_close_page);
            mRootLayout.setBackgroundResource(R.drawable.bg_shape_top_game_window);
        }
        initAd();
    }

    private void initAd() {
        AdUtils.showAd(findView(R.id.ad_view), 270, UrlUtils.getAdOption(), null);
    }

    /**
     * Returns the dialog even when dialogShow skipped adding it because of a null or finishing
     * context.
     */
    public static ExitDialog show(Context context, int type, BaseDialogFragment.ConfirmListener confirmListener) {
        ExitDialog dialog = new ExitDialog();
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_TYPE, type);
        dialog.setArguments(bundle);
        dialog.setConfirmListener(confirmListener);
        BaseDialogFragment.dialogShow(context, dialog, EXIT_CONFIRM);
        return dialog;
    }
}
