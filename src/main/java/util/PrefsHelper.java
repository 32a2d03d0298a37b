/*
 * Stores the shared link under a single preferences key.
 */
package util;

import core.AppStorage;

/**
 * The link shared to the app, kept until LinkChecker reads it once.
 */
public class PrefsHelper {

    private static final String SAVED_LINK = "saved_link";

    /**
     * A null link is stored as the text null by Preferences.put.
     */
    public static void saveLink(String link) {
        AppStorage.getInstance().getPreferences().put(SAVED_LINK, link);
    }

    public static String getSavedLink() {
        return AppStorage.getInstance().getPreferences().get(SAVED_LINK, "");
    }

    public static void clearSavedLink() {
        // Writes the same value that getSavedLink returns for a missing key, so a cleared link
        // reads like one that was never saved.
        AppStorage.getInstance().getPreferences().put(SAVED_LINK, "");
    }
}
