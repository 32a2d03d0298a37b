/*
 * Boolean settings stored through AppStorage. Each getter's default applies while its key is
 * absent: true for the two watermark keys and false for the rest.
 */
package util;

import core.AppStorage;

/**
 * Download settings, kept in AppStorage's preferences.
 */
public class SettingsHelper {

    private static final String NO_WATERMARK_PROMPT = "no_watermark_prompt";
    private static final String WATERMARK_REMOVABLE = "watermark_removable";

    /**
     * The no-watermark prompt is on until a rewarded confirm turns it off.
     */
    public static void setHighQualityPrompt(boolean enabled) {
        AppStorage.getInstance().getPreferences().put(NO_WATERMARK_PROMPT, enabled);
    }

    public static boolean isNoWatermarkEnabled() {
        // Reads the key that setHighQualityPrompt writes.
        return AppStorage.getInstance().getPreferences().get(NO_WATERMARK_PROMPT, true);
    }

    /**
     * Watermark removal is on until one removal fails.
     */
    public static void setWaterMarkRemovable(boolean removable) {
        AppStorage.getInstance().getPreferences().put(WATERMARK_REMOVABLE, removable);
    }

    public static boolean isHdDownloadEnabled() {
        // Reads the key that setWaterMarkRemovable writes. Once a removal failure in
        // BaseDownloadTask sets it false, it stays false until something writes true.
        return AppStorage.getInstance().getPreferences().get(WATERMARK_REMOVABLE, true);
    }

    public static boolean isHighQualityUnlocked() {
        // This class has no setter for this key or the two below, so they read false until
        // something stores true under them.
        return AppStorage.getInstance().getPreferences().get("high_quality", false);
    }

    public static boolean isAutoHighQuality() {
        return AppStorage.getInstance().getPreferences().get("auto_high_quality", false);
    }

    public static boolean isSlowCountDown() {
        return AppStorage.getInstance().getPreferences().get("slow_count_down", false);
    }
}
