/*
 * Turns on JavaScript and DOM storage in the given WebSettings and changes nothing else.
 */
package web;

import android.webkit.WebSettings;

/**
 * The page hands its HTML to the java_obj bridge through JavaScript, so scripts and DOM storage
 * are on.
 */
public class WebSettingsHelper {

    public static void apply(WebSettings settings) {
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
    }
}
