/*
 * Hosts a WebView dialog that loads a shared-video page, waits for it to render, pulls the page's
 * HTML back through a JavaScript bridge, and hands that HTML to a listener once the markup looks
 * usable. initView configures the WebView and loads the argument URL, and onPageFinished triggers
 * getWholeHtml once the finished URL matches the requested one. Bridge.getSource then checks for a
 * video or list items and either delivers the HTML or re-polls through getWholeHtml. Polling is
 * capped by the static retry counter, which forces a page reload. Back presses and touches outside
 * the window go through a confirm dialog before the fragment is dismissed.
 */
package com.mt.downloader.ui.main;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.kwtake.downloader.R;
import com.mt.downloader.InsApplication;
import com.mt.downloader.widget.BaseDialogFragment;
import com.mt.framework.view.widget.ToastHelper;

import java.util.Map;

import web.WebSettingsHelper;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

import logging.Logger;

import app.platform.Platform;

public class WebDialogFragment extends BaseDialogFragment {
    private static final String WEB_DIALOG = "web_dialog";
    private static final String KEY_INTENT_URL = "key_intent_url";
    /**
     * Delay in milliseconds between a page finishing and its HTML being read, giving scripts time
     * to build the markup; it is public and static, so changing it affects every instance.
     */
    public static long mIntervalTime = 500;

    private String mWebUrl;
    private IHtmlListener mHtmlListener;
    private WebView mWebView;
    private ProgressBar mProgressBar;
    private ViewGroup mLoadingLayout;
    /**
     * Static, so the count is shared by all instances; initView resets it to 0 so each dialog
     * starts with a fresh polling budget.
     */
    private static int mRetryCount = 0;
    /**
     * Set after the first load error and never cleared, so each dialog retries a failed load at
     * most once.
     */
    private boolean mRetryToast = false;

    /**
     * The URL travels in the arguments bundle that initView reads, while the listener is set
     * directly on the new instance.
     */
    public static WebDialogFragment show(Context context, String url, IHtmlListener listener) {
        WebDialogFragment fragment = new WebDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString(KEY_INTENT_URL, url);
        fragment.setArguments(bundle);
        fragment.setHtmlListener(listener);
        dialogShow(context, fragment, WEB_DIALOG);
        return fragment;
    }

    @Override
    public int getInflateResource() {
        return R.layout.web_fragment;
    }

    @Override
    public void initView() {
        mRetryCount = 0;
        mProgressBar = findView(R.id.pb_progress);
        mWebView = findView(R.id.web_view);
        mWebView.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mLoadingLayout = findView(R.id.fl_loading);
        WebSettingsHelper.apply(mWebView.getSettings());
        // The name "java_obj" must match the window.java_obj calls in getWholeHtml, or the page
        // cannot reach Bridge.getSource.
        mWebView.addJavascriptInterface(new Bridge(), "java_obj");

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                mProgressBar.setProgress(newProgress);
            }
        });
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                StringBuilder sb = new StringBuilder();
                sb.append("WebDialogFragment shouldOverrideUrlLoading:");
                // The request getters are used only from Lollipop on; older devices log just the
                // prefix.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    sb.append(request.getUrl()).append("\n");
                    sb.append(request.getMethod()).append("\n");
                    appendHeaders(sb, request.getRequestHeaders());
                }
                Logger.tag("MtDownload").d(sb.toString());
                // With no hit-test result the current page is reloaded and the navigation
                // consumed; otherwise the default lets the WebView follow the link itself.
                if (view.getHitTestResult() == null) {
                    view.reload();
                    Logger.tag("MtDownload").d("WebDialogFragment shouldOverrideUrlLoading:reload");
                    return true;
                } else {
                    return super.shouldOverrideUrlLoading(view, request);
                }
            }

            @Override
            public void onPageStarted(WebView view, String s, Bitmap bitmap) {
                super.onPageStarted(view, s, bitmap);
                Logger.tag("MtDownload").d("WebDialogFragment onPageStarted:" + s);
                mLoadingLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Platform platform = Platform.fromLink(url);
                // HTML is read when the URL equals the requested one, when it belongs to one of
                // the three listed platforms, or when both URLs share the suffix after their last
                // dot, for example both ending in ".html" even if the paths differ.
                if (url.equals(mWebUrl) || Platform.KUAISHOU == platform
                        || Platform.SNACKVIDEO == platform || Platform.KWAI == platform
                        || !TextUtils.isEmpty(url) && !TextUtils.isEmpty(mWebUrl)
                            && url.contains(".") && mWebUrl.contains(".")
                            && url.substring(url.lastIndexOf(".")).equals(
                                    mWebUrl.substring(mWebUrl.lastIndexOf(".")))) {
                    getWholeHtml();
                }
                Logger.tag("MtDownload").d("WebDialogFragment onPageFinished:" + url);
                // If the page ends up on one of these home or login redirect URLs, the requested
                // URL is loaded again so the video page itself is reached.
                if (!TextUtils.isEmpty(mWebUrl) && (url.equals("https://www.instagram.com/")
                        || url.contains("accounts/onetap/?next=")
                        || url.contains("facebook.com/home.php")
                        || url.contains("m.facebook.com/?_rdr")
                        || url.contains("login.php&_rdr"))) {
                    mWebView.loadUrl(mWebUrl);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                Logger.tag("MtDownload").d("onReceivedError errorCode"
                        + errorCode + " description:" + description
                        + " failingUrl:" + failingUrl);
                // The page is loaded again once, with a toast; a second failure is left on screen.
                if (errorCode < -1 && !mRetryToast) {
                    view.loadUrl(mWebUrl);
                    mRetryToast = true;
                    ToastHelper.getInstance().show(R.string.tip_query_fail);
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // The default implementation cancels the load
                super.onReceivedSslError(view, handler, error);
                Logger.tag("MtDownload").d("onReceivedSslError errorCode" + error.getPrimaryError() + error.getUrl());
            }
        });
        mWebUrl = getArguments().getString(KEY_INTENT_URL);
        Platform platform = Platform.fromLink(mWebUrl);
        // For KUAISHOU links, every occurrence of "https" in the URL is replaced by "http" before
        // loading.
        if (platform != null && platform == Platform.KUAISHOU) {
            mWebUrl = mWebUrl.replace("https", "http");
        }
        mWebView.loadUrl(mWebUrl);
        Logger.tag("MtDownload").d("mWebUrl:" + mWebUrl);
        initDialog();
    }

    /**
     * Reads the HTML after mIntervalTime has passed, so every retry from Bridge.getSource also
     * waits that long before reading again.
     */
    private void getWholeHtml() {
        mLoadingLayout.postDelayed(() -> {
            // evaluateJavascript exists from KitKat on; older versions run the same script as a
            // javascript: URL.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                mWebView.evaluateJavascript(
                        "javascript:window.java_obj.getSource('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');",
                        null);
            } else {
                mWebView.loadUrl(
                        "javascript:window.java_obj.getSource('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
            }
        }, mIntervalTime);
        // For KWAI links the first play-btn element is clicked right away, which is before the
        // delayed read runs, so the snapshot can include what the click loads.
        if (Platform.KWAI == Platform.fromLink(mWebUrl)) {
            mWebView.post(() -> mWebView.loadUrl("javascript:(function() {document.getElementsByClassName('play-btn')[0].click();})()"));
        }
    }

    private void initDialog() {
        getDialog().setCancelable(false);//用户无法用back取消
        getDialog().setCanceledOnTouchOutside(false);//点击外部灰色区域不消失
        // Back is acted on only at ACTION_UP: while loading it asks before exiting, otherwise it
        // steps back in history, and with no history it returns false so the default handling
        // applies.
        getDialog().setOnKeyListener((dialog, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {//监听返回键
                if (mLoadingLayout.getVisibility() == View.VISIBLE) {//正在加载 提示退出
                    showExit();
                    return true;
                } else if (mWebView.canGoBack()) {
                    mWebView.goBack();//返回上一页面
                    return true;//已处理
                }
            }
            return false;
        });
        getDialog().getWindow().getDecorView().setOnTouchListener((v, event) -> {
            // 点击非窗口区域，退出
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // The tolerance of 10 pixels, or 20 below the view, keeps taps near the dialog's
                // edge from counting as outside.
                if(event.getX() < -10 || event.getY() < -10
                        || event.getX() >= mRootView.getWidth()+10
                        || event.getY() >= mRootView.getHeight()+20) {
                    showExit();
                }
            }
            // Returning true consumes every touch on the decor view, not only those outside it.
            return true;
        });
    }

    private void showExit() {
        InsApplication.getInsApplication().showConfirmDialog(getActivity(),
                R.string.text_confirm_stop_download,
                new ConfirmListener() {

                    @Override
                    public void onConfirm(Object obj) {
                        // The listener is told before the dismiss; after a delivery in getSource
                        // it is null, so a finished download is never reported as stopped.
                        if (mHtmlListener != null) {
                            mHtmlListener.dismiss();
                        }
                        dismissAllowingStateLoss();
                    }

                    @Override
                    public void onCancel() {
                    }
                });
    }

    /**
     * Writes one "key：value" line per header and nothing when the map is null.
     */
    private void appendHeaders(StringBuilder sb, Map<String, String> headers) {
        if (headers != null) {
            for (String key : headers.keySet()) {
                sb.append(key + "：" + headers.get(key) + "\n");
            }
        }
    }

    public void setHtmlListener(IHtmlListener listener) {
        mHtmlListener = listener;
    }

    private static int getRetryCount() {
        return mRetryCount;
    }

    private static void setRetryCount(int retryCount) {
        mRetryCount = retryCount;
    }

    public interface IHtmlListener {
        void receiveData(String html);

        void dismiss();
    }

    /**
     * Its method is called from page JavaScript on a WebView background thread, which is why
     * WebView calls inside it are posted.
     */
    public final class Bridge {
        @JavascriptInterface
        public void getSource(String html) {//js的代码块将html代码传递过来
            Element body = Jsoup.parse(html).body();
            // Only pages whose requested URL lacks this marker are checked for content; marker
            // pages go straight to delivery.
            if (!mWebUrl.contains("linkservice.example")) {
                Element video = body.selectFirst("video");
                // A page counts as ready if it has a video with a non-empty src or, failing that,
                // a collect-list div holding at least one item div.
                boolean found = video != null && !TextUtils.isEmpty(video.attr("src"));
                if (!found) {
                    Element collectList = body.selectFirst("div[class=collect-list]");
                    if (collectList != null) {
                        found = collectList.select("div[class=item]").size() > 0;
                    }
                }
                if (!found) {
                    // The count read here is the value before it is raised: 0, 1 and 2 give three
                    // more reads, and at 3 the counter resets and the page reloads, so four failed
                    // reads trigger a reload.
                    int count = getRetryCount();
                    setRetryCount(count+1);
                    if (count < 3) {
                        getWholeHtml();
                    } else {// 3 次失败, 刷新
                        setRetryCount(0);
                        // The reload is posted because WebView methods must run on the UI thread,
                        // not the bridge thread.
                        mWebView.post(() -> mWebView.reload());
                    }
                    return;
                }
            }
            if (mHtmlListener != null) {
                mHtmlListener.receiveData(html);
                // Clearing the listener makes delivery happen once and keeps showExit from
                // reporting a dismiss afterwards.
                mHtmlListener = null;
                dismissAllowingStateLoss();
            }
        }
    }
}
