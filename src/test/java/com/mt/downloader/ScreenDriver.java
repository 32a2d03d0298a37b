/*
 * Wraps a Robolectric MainActivity and its main looper. The constructor launches the screen, paste
 * and handHtml feed input, and text, webDialog and webView read state back. Work posted to the
 * main looper runs only when the test idles it, so every step that waits calls idle or waitFor.
 */
package com.mt.downloader;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.kwtake.downloader.R;
import com.mt.downloader.ui.main.MainActivity;
import com.mt.downloader.ui.main.MainFragment;
import com.mt.downloader.ui.main.WebDialogFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part for the download screen: launches the activity, types and pastes a link,
 * and plays the WebView of each web dialog by handing page HTML to its java_obj bridge.
 */
public class ScreenDriver {

    public final MainActivity activity;

    public ScreenDriver(Intent intent, boolean grantStorage) {
        // Permissions are granted before the activity is built, so the activity's first storage
        // check already passes. StartTest passes false to drive the request flow instead.
        if (grantStorage) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        // setup runs the activity through create, start, resume and visible, and idle then runs
        // what those steps posted.
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
    }

    public ScreenDriver() {
        this(null, true);
    }

    public MainFragment screen() {
        // The screen fragment sits directly in the activity's content view.
        return (MainFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    public void paste(String text) {
        screen().mUrlEt.setText(text);
        // The paste button reads the field, so the text must be set first. An empty field makes
        // the screen fall back to the clipboard.
        activity.findViewById(R.id.tv_paste).performClick();
    }

    public String text(int id) {
        return textOf(activity.findViewById(id));
    }

    public static String textOf(android.view.View view) {
        return ((TextView) view).getText().toString();
    }

    public WebDialogFragment webDialog() {
        return (WebDialogFragment) activity.getFragmentManager().findFragmentByTag("web_dialog");
    }

    public WebView webView() {
        WebDialogFragment dialog = webDialog();
        // Null when no web dialog is open or its view has not been inflated yet.
        return dialog == null || dialog.mRootView == null ? null : dialog.mRootView.findViewById(R.id.web_view);
    }

    /**
     * The URL of the open web dialog's page once it differs from previous, or null on timeout.
     */
    public String awaitPage(String previous) {
        // A one-slot array, because the lambda cannot assign a local. It holds the URL seen on the
        // last check.
        String[] url = new String[1];
        waitFor(() -> webView() != null && (url[0] = shadowOf(webView()).getLastLoadedUrl()) != null
                && !url[0].equals(previous));
        return webView() == null ? null : shadowOf(webView()).getLastLoadedUrl();
    }

    /**
     * What the page's injected JavaScript does: hands the whole HTML to the bridge.
     */
    public void handHtml(String html) {
        ((WebDialogFragment.Bridge) shadowOf(webView()).getJavascriptInterface("java_obj")).getSource(html);
        // Runs what the bridge posted to the main thread before the caller inspects the screen.
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /**
     * Runs the UI thread until the condition holds, for 20 s at most.
     */
    public static boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // Each pass drains the main looper before checking, and the 10 ms sleep gives download
            // threads real time to progress.
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }
}
