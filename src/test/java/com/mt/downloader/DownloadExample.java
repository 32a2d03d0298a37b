/*
 * Drives the whole app end to end against a real link. ScreenDriver pastes the link, then a
 * polling loop plays the host: it answers the no-watermark prompt, fetches each page the WebView
 * loads and hands that HTML to the bridge. The loop ends on a result text, a started activity or a
 * 60 s timeout. After that the screen's fields, the last toast, any open dialog and the saved
 * files are printed. MediaPlayer is backed by ffprobe, so video handling sees real sizes and
 * durations.
 */
package com.mt.downloader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.kwtake.downloader.R;
import com.mt.downloader.utils.DownloadManagerUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The start: runs the app in Robolectric, its host, on the link given as -Dlink. Named so that
 * the test run skips it: mvn -B test -Dtest=DownloadExample -Dlink="a share text or link".
 * -Dprompt=confirm or -Dprompt=cancel is the user's tap on the no-watermark prompt.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadExample {

    /**
     * Written by the create listener and read by probe, which sets the video size on the player
     * whose source is being probed.
     */
    private volatile ShadowMediaPlayer player;

    @Test
    public void download() throws Exception {
        // The device's media framework: a file opened with MediaPlayer gets what ffprobe reads of it.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
        // The shadow asks for media info when a data source is set, so the file path is read from
        // its dataSource field and passed to ffprobe.
        ShadowMediaPlayer.setMediaInfoProvider(source -> probe(ReflectionHelpers.getField(source, "dataSource")));
        ScreenDriver driver = new ScreenDriver();
        driver.paste(System.getProperty("link", ""));
        String prompt = System.getProperty("prompt");
        String handed = null;
        Intent started = null;
        long end = System.currentTimeMillis() + 60000;
        // A started activity counts as an outcome because some links leave the app for another
        // screen, such as a store page, instead of ending in a result text.
        while (System.currentTimeMillis() < end && driver.text(R.id.tv_result).isEmpty() && started == null) {
            ScreenDriver.idle();
            started = shadowOf(driver.activity).peekNextStartedActivity();
            Dialog shown = openDialog();
            // Only the dialog titled with text_no_watermark is answered, and other dialogs are
            // left for the printout. Without -Dprompt the prompt stays open until the timeout.
            if (prompt != null && shown != null && driver.activity.getString(R.string.text_no_watermark).equals(ScreenDriver.textOf(shown.findViewById(R.id.tv_title)))) {
                shown.findViewById(prompt.equals("confirm") ? R.id.btn_confirm : R.id.btn_cancel).performClick();
            }
            String page = driver.webView() == null ? null : shadowOf(driver.webView()).getLastLoadedUrl();
            // handed remembers the last page fetched, so each loaded URL is fetched and handed
            // over once rather than on every 50 ms pass.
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
        if (started != null) {
            System.out.println("started activity: " + started.getAction() + " " + started.getDataString());
        }
        // Whatever dialog is still showing is printed with its title and content, which is how an
        // unanswered prompt or an error shows up.
        Dialog dialog = openDialog();
        if (dialog != null) {
            System.out.println("open dialog: " + ((TextView) dialog.findViewById(R.id.tv_title)).getText()
                    + " - " + ((TextView) dialog.findViewById(R.id.tv_content)).getText());
        }
        printFiles(DownloadManagerUtils.getDownloadDir());
    }

    /**
     * The showing dialog that has a title, or null.
     */
    private static Dialog openDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.tv_title) != null ? dialog : null;
    }

    /**
     * What the WebView would load; an unreachable page comes back empty.
     */
    private static String fetch(String page) {
        try (InputStream in = new URL(page).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            System.out.println("could not fetch " + page + ": " + e);
            // An empty document still reaches the bridge, so the app takes its no-media path
            // instead of the loop waiting for a page.
            return "<html></html>";
        }
    }

    /**
     * Duration from ffprobe, and width and height set on the player just created; null, so that
     * the player fails, for a file that ffprobe cannot read.
     */
    private ShadowMediaPlayer.MediaInfo probe(String file) {
        try {
            Process process = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries",
                    "stream=width,height:format=duration", "-of", "csv=p=0", file).start();
            // With csv=p=0 the stream line comes before the format line, e.g. "1280,720\n12.5".
            // Splitting on commas and whitespace turns that into [1280, 720, 12.5], read as width,
            // height and duration.
            String[] info = new String(process.getInputStream().readAllBytes()).trim().split("[,\\s]+");
            if (process.waitFor() != 0 || info.length < 3) {
                return null;
            }
            ReflectionHelpers.setField(player, "videoWidth", Integer.parseInt(info[0]));
            ReflectionHelpers.setField(player, "videoHeight", Integer.parseInt(info[1]));
            // Seconds become milliseconds, so 12.5 gives 12500. The 0 means no preparation delay.
            return new ShadowMediaPlayer.MediaInfo((int) (Double.parseDouble(info[2]) * 1000), 0);
        } catch (Exception e) {
            return null;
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
