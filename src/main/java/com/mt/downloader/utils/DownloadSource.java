/*
 * Picks the subfolder and file suffix for a download: video status or an .mp4 url goes to Video
 * with .mp4, and everything else goes to Picture with .jpg.
 */
package com.mt.downloader.utils;

import java.io.File;

public class DownloadSource {

    public static class SourceInfo {

        private final String folder;
        private final String suffix;

        private SourceInfo(String folderName, String suffix) {
            // Resolved against the download root at construction, which also creates that root.
            // The subfolder itself is created by DownloadExecutor.download.
            this.folder = new File(DownloadManagerUtils.getDownloadDir(), folderName).getAbsolutePath();
            this.suffix = suffix;
        }

        /**
         * Status 2 items are videos; otherwise the url decides.
         */
        public static SourceInfo fromStatus(int status, String url) {
            return status == 2 ? new SourceInfo("Video", ".mp4") : fromUrl(url);
        }

        public static SourceInfo fromUrl(String url) {
            // Matches .mp4 anywhere in the string, so a url containing a.mp4?x=1 counts as video.
            return url.contains(".mp4") ? new SourceInfo("Video", ".mp4") : new SourceInfo("Picture", ".jpg");
        }

        public String getFolder() {
            return folder;
        }

        public String getSuffix() {
            return suffix;
        }
    }
}
