package com.mt.downloader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.TextView;

import com.kwtake.downloader.R;
import com.mt.downloader.utils.DownloadManagerUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The start: runs the app in Robolectric, its host, on the link given as -Dlink. Named so that
 * the test run skips it: mvn -B test -Dtest=DownloadExample -Dlink="a share text or link".
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadExample {

    @Test
    public void download() throws Exception {
        ScreenDriver driver = new ScreenDriver();
        driver.paste(System.getProperty("link", ""));
        String handed = null;
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end && driver.text(R.id.tv_result).isEmpty()) {
            ScreenDriver.idle();
            String page = driver.webView() == null ? null : shadowOf(driver.webView()).getLastLoadedUrl();
            if (page != null && !page.equals(handed)) {
                handed = page;
                driver.handHtml(fetch(page));
            }
            Thread.sleep(50);
        }
        System.out.println("url: " + driver.text(R.id.et_url));
        System.out.println("progress: " + driver.text(R.id.tv_percent));
        System.out.println("result: " + driver.text(R.id.tv_result));
        System.out.println("last toast: " + ShadowToast.getTextOfLatestToast());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.tv_title) != null) {
            System.out.println("open dialog: " + ((TextView) dialog.findViewById(R.id.tv_title)).getText()
                    + " - " + ((TextView) dialog.findViewById(R.id.tv_content)).getText());
        }
        printFiles(DownloadManagerUtils.getDownloadDir());
    }

    /**
     * What the WebView would load; an unreachable page comes back empty.
     */
    private static String fetch(String page) {
        try (InputStream in = new URL(page).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            System.out.println("could not fetch " + page + ": " + e);
            return "<html></html>";
        }
    }

    private static void printFiles(File dir) {
        for (File file : dir.listFiles()) {
            if (file.isDirectory()) {
                printFiles(file);
            } else {
                System.out.println("saved file: " + file + " (" + file.length() + " bytes)");
            }
        }
    }
}
