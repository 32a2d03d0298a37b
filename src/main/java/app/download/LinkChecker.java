/*
 * Decides whether a shared link is handled here or passed on. It resolves the link's platform and
 * then either sends KUAISHOU links to an app detail page, forwards SNACKVIDEO and KWAI links to
 * executeNext, or finishes with afterCheck. The boolean result tells the caller whether it should
 * keep handling the link itself.
 */
package app.download;

import android.app.Activity;
import android.text.TextUtils;

import com.mt.downloader.InsApplication;

import app.platform.Platform;
import util.PrefsHelper;
import util.UrlParser;

public class LinkChecker {

    public interface CheckCallback {
        /**
         * 检查前准备，比如显示 Loading
         */
        void beforeCheck();

        /**
         * 检查结束后调用
         */
        void afterCheck();

        /**
         * 隐藏 Loading
         */
        void dismissLoading();

        /**
         * 进入下一步的逻辑，传入解析出的链接
         */
        void executeNext(String url);

        Activity getActivity();
    }

    /**
     * 检查此链接是否为支持的链接，如果 UrlParser 可以直接解析就可以直接得出资源链接
     *
     * @return 如果已交给后续逻辑处理，返回 false，其余为 true
     */
    public boolean checkLink(String url, CheckCallback callback) {
        // An empty argument falls back to the saved link, which is cleared once read so it is used
        // only once.
        if (TextUtils.isEmpty(url)) {//如果为空，直接从记录中寻找
            url = PrefsHelper.getSavedLink();
            if (!TextUtils.isEmpty(url)) {
                PrefsHelper.clearSavedLink();
            }
        }

        if (!TextUtils.isEmpty(url)) {
            if (callback != null)
                callback.beforeCheck();

            // When a callback is given, beforeCheck is followed by exactly one of dismissLoading,
            // executeNext or afterCheck.
            String resolvedUrl = UrlParser.extractUrl(url);
            if (!TextUtils.isEmpty(resolvedUrl)) {
                Platform platform = Platform.fromLink(resolvedUrl);

                // KUAISHOU links stop here and open an app detail page for a fixed package name
                // instead of downloading.
                if (platform == Platform.KUAISHOU) {
                    if (callback != null) {
                        callback.dismissLoading();
                        InsApplication.getInsApplication().goAppDetail(callback.getActivity(), "com.kstake.downloader");
                    }
                    return false;
                }
                if (isWebParsed(platform)) {//表示这个是网页解析链接，应该交给自动方法
                    if (callback != null)
                        callback.executeNext(resolvedUrl);
                    return false;
                }
            }
            if (callback != null)
                callback.afterCheck();
        }
        // Also true when no link was given or saved, in which case no callback method is called.
        return true;
    }

    public final boolean isWebParsed(Platform platform) {
        return (platform != null) &&
                (platform == Platform.SNACKVIDEO ||
                        platform == Platform.KWAI);
    }

    public boolean canUseWebParse(Platform platform) {
        return isWebParsed(platform);
    }
}
