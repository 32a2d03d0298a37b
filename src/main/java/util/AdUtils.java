/*
 * Only hides the given view; onAdShown is never run, and the other arguments change nothing.
 */
package util;

import android.view.View;

/**
 * Banner-ad stand-in: there is no ad network here. No ad is loaded and the ad slot stays empty
 * and hidden.
 */
public class AdUtils {

    public static void showAd(View adView, int widthDp, String adOption, Runnable onAdShown) {
        adView.setVisibility(View.GONE);
    }
}
