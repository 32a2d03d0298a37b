/*
 * Posts a short Toast to the main looper from any calling thread.
 */
package com.mt.framework.view.widget;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.mt.downloader.InsApplication;

/**
 * Stand-in for the maker's UI framework toast helper (not served by any registry): shows a
 * short Android Toast on the UI thread, from whichever thread calls it.
 */
public class ToastHelper {

    private static final ToastHelper INSTANCE = new ToastHelper();

    public static ToastHelper getInstance() {
        return INSTANCE;
    }

    public void show(int resId) {
        show(InsApplication.getInsApplication().getString(resId));
    }

    public void show(String text) {
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(InsApplication.getInsApplication(), text, Toast.LENGTH_SHORT).show());
    }
}
