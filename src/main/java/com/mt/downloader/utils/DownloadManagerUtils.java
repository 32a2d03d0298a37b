/*
 * Declares the listener that DownloadExecutor reports to, and resolves the app's download root
 * under its external files folder.
 */
package com.mt.downloader.utils;

import android.os.Environment;

import com.mt.downloader.InsApplication;

import java.io.File;

public class DownloadManagerUtils {

    public interface ProgressListener {
        /**
         * As called by DownloadExecutor, the percent values only rise.
         */
        void onDownloadProgress(int percent);

        /**
         * result is the local file path on success; e carries the failure otherwise.
         */
        void onDownloadStatus(boolean success, String result, Exception e);

        /**
         * The server gives no length, so no real percent can be reported.
         */
        void onFakeDownload();
    }

    /**
     * The app's one download folder.
     */
    public static File getDownloadDir() {
        File dir = new File(InsApplication.getInsApplication().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "KwTake");
        // Runs on every lookup; a folder that already exists is left as it is.
        dir.mkdirs();
        return dir;
    }
}
