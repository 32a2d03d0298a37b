/*
 * Tracks which activity class is currently resumed, so other code can ask whether a given screen
 * is in the foreground.
 */
package com.mt.downloader.utils;

public class AppUtils {

    /**
     * volatile, so a reader on any thread sees the latest resume or pause.
     */
    private static volatile String sResumedActivity;

    /**
     * Called by an activity as it resumes (its class name) and pauses (null).
     */
    public static void setResumedActivity(String className) {
        sResumedActivity = className;
    }

    /**
     * True while the activity of that class name is resumed.
     */
    public static boolean isForeground(String className) {
        return className != null && className.equals(sResumedActivity);
    }
}
