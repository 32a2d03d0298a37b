/*
 * buildFilePath names a file after the url's hash. download queues a job that creates the folder,
 * streams the response into that file and then reports once through ProgressListener. Every
 * listener call, progress included, runs on the worker thread, not the UI thread.
 */
package com.mt.downloader.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import util.StringHasher;

/**
 * Fetches media over HTTP on one worker thread, so a task's results arrive one at a time.
 */
public class DownloadExecutor {

    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();

    public static String buildFilePath(String url, String folder, String suffix) {
        // The same url and suffix always give the same name, so downloading a url again overwrites
        // its earlier file; with .mp4 the name is 32 hex digits followed by .mp4.
        return new File(folder, StringHasher.hash(url) + suffix).getAbsolutePath();
    }

    public static void download(String folder, String url, String filePath, DownloadManagerUtils.ProgressListener listener) {
        WORKER.execute(() -> {
            File file = new File(filePath);
            try {
                new File(folder).mkdirs();
                fetch(url, file, listener);
            } catch (Exception e) {
                // A failed or partial file is removed before the failure is reported with a null
                // path.
                file.delete();
                listener.onDownloadStatus(false, null, e);
                return;
            }
            listener.onDownloadStatus(true, filePath, null);
        });
    }

    private static void fetch(String url, File file, DownloadManagerUtils.ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        try {
            int code = connection.getResponseCode();
            // Error statuses become an IOException, which download turns into a failure report.
            if (code >= 400) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            long length = connection.getContentLengthLong();
            // getContentLengthLong returns -1 when the header is missing, and the fake-download
            // notice is sent before any bytes are read.
            if (length <= 0) {
                listener.onFakeDownload();
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long done = 0;
                int last = -1;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    done += read;
                    // With a known length, 50000 of 200000 bytes gives 25. With no length, percent
                    // stays -1, which never exceeds last, so no progress is ever sent.
                    int percent = length > 0 ? (int) (done * 100 / length) : -1;
                    if (percent > last) {
                        last = percent;
                        listener.onDownloadProgress(percent);
                    }
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
