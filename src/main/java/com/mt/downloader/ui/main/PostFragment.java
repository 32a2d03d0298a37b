/*
 * Base screen fragment. onCreateView inflates getLayoutId into mRootView and then calls initView,
 * which subclasses extend to find their views with getElementView. The loading indicator is
 * toggled through posts on the root view.
 */
package com.mt.downloader.ui.main;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.kwtake.downloader.R;

/**
 * Base of a screen fragment: inflates its layout into mRootView, then initView finds the views.
 */
public abstract class PostFragment extends Fragment implements View.OnClickListener {

    public View mRootView;
    private View mLoadingView;

    public abstract int getLayoutId();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        mRootView = inflater.inflate(getLayoutId(), container, false);
        // Must come after the inflate, because getElementView reads mRootView.
        initView();
        return mRootView;
    }

    public void initView() {
        mLoadingView = getElementView(R.id.pb_loading);
    }

    public <T extends View> T getElementView(int id) {
        // The return type is inferred at the call site, so a wrong view type fails there with
        // ClassCastException; an id that is not found gives null.
        return mRootView.findViewById(id);
    }

    /**
     * Callable from any thread.
     */
    public void showLoading() {
        // Both toggles post to the same queue, so they take effect in the order they were called.
        mRootView.post(() -> mLoadingView.setVisibility(View.VISIBLE));
    }

    /**
     * Callable from any thread.
     */
    public void dismissLoading() {
        mRootView.post(() -> mLoadingView.setVisibility(View.GONE));
    }
}
