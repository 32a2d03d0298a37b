/*
 * Base for bottom-anchored dialog fragments. Subclasses supply a layout id and an initView hook;
 * onCreateView applies the window style, inflates that layout into mRootView and only then calls
 * initView, so findView works from initView onward. onResume stretches the root view to the full
 * screen width, dialogShow adds a fragment through a transaction that tolerates saved state, and
 * callers get results through ConfirmListener.
 */
package com.mt.downloader.widget;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.kwtake.downloader.R;

/**
 * 项目名称：InsDownload
 * 类描述：自定义的Base类
 */
public abstract class BaseDialogFragment extends DialogFragment {

    public static final String KEY_POSITION = "key_position";

    public View mRootView;

    public ConfirmListener mConfirmListener;

    public abstract int getInflateResource();

    public abstract void initView();

    /**
     * The context is cast to Activity, so it must be one; a null context, a null fragment or a
     * finishing activity makes this do nothing.
     */
    public static void dialogShow(Context context, DialogFragment fragment, String tag) {
        if (context != null
                && !((Activity) context).isFinishing() && fragment != null) {
            FragmentTransaction transaction =
                    ((Activity) context).getFragmentManager().beginTransaction();
            transaction.add(fragment, tag);
            transaction.commitAllowingStateLoss();
        }
    }

    public <T extends View> T findView(int viewId) {
        return mRootView.findViewById(viewId);
    }

    public void initDialogStyle() {
        getDialog().setCanceledOnTouchOutside(true);
        getDialog().getWindow().setGravity(Gravity.BOTTOM);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DimDialogFragmentStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        initDialogStyle();
        // No parent is passed when inflating; the width is set afterwards on the view's layout
        // params in onResume.
        mRootView = inflater.inflate(getInflateResource(), null);
        initView();
        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        ViewGroup.LayoutParams params = mRootView.getLayoutParams();
        params.width = getResources().getDisplayMetrics().widthPixels;
        mRootView.setLayoutParams(params);
    }

    public void setConfirmListener(ConfirmListener confirmListener) {
        mConfirmListener = confirmListener;
    }

    public interface ConfirmListener {

        void onConfirm(Object data);

        void onCancel();
    }
}
