/*
 * Robolectric tests of how a link reaches the download screen and what happens around it. They
 * cover launch, pasted, clipboard and shared text, links that leave the app, the storage
 * permission flow, the web dialog's retries and stop, and the confirm and exit dialogs. Each test
 * builds its own ScreenDriver, most with storage granted, while a MediaServer supplies addresses
 * for the web dialog to load. Permission results are delivered by calling
 * onRequestPermissionsResult with request code 1005, and dialogs are read and clicked through the
 * latest ShadowDialog.
 */
package com.mt.downloader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.kwtake.downloader.R;
import com.mt.downloader.ui.main.MainActivity;
import com.mt.downloader.ui.main.MainFragment;
import com.mt.downloader.widget.BaseDialogFragment;
import com.mt.downloader.widget.ConfirmDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.download.LinkChecker;
import util.PrefsHelper;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * The two permissions the app must request, in the order its request lists them.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private MediaServer server;

    @Before
    public void setUp() throws Exception {
        server = new MediaServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void launcherOpensTheDownloadScreen() {
        // Resolving the launch intent checks that the manifest's launcher entry points at
        // MainActivity.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.kwtake.downloader");
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        ScreenDriver driver = new ScreenDriver(launch, true);
        assertTrue(driver.screen() instanceof MainFragment);
        assertNotNull(driver.activity.findViewById(R.id.et_url));
    }

    @Test
    public void pastedKwaiLinkOpensItsPageAndOtherTextStartsNothing() {
        ScreenDriver driver = new ScreenDriver();
        driver.paste("just words, no link");
        // Text with no link must open no web dialog, and 300 ms of looper time gives any posted
        // work the chance to run.
        ScreenDriver.idleFor(Duration.ofMillis(300));
        assertNull(driver.webDialog());

        String link = server.url("/kwai/p1");
        // The link is picked out of the surrounding words, and the space before "!" keeps the
        // punctuation out of it.
        driver.paste("Look at this " + link + " !");
        assertEquals(link, driver.awaitPage(null));
    }

    @Test
    public void emptyFieldChecksTheClipboard() {
        ScreenDriver driver = new ScreenDriver();
        String link = server.url("/snackvideo/c1");
        ClipboardManager clipboard = (ClipboardManager) driver.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("share", "copied " + link));
        // Pasting with an empty field makes the screen take the link from the clipboard text
        // instead.
        driver.paste("");
        assertEquals(link, driver.awaitPage(null));
    }

    @Test
    public void kuaishouLinkOpensTheOtherAppsStorePage() {
        ScreenDriver driver = new ScreenDriver();
        driver.paste("https://v.kuaishou.com/abc");
        // This host's link starts an ACTION_VIEW store intent at once and opens no web dialog, and
        // LinkChecker rejects it as well.
        Intent store = shadowOf(driver.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.kstake.downloader", store.getDataString());
        assertNull(driver.webDialog());
        assertFalse(new LinkChecker().checkLink("https://v.kuaishou.com/abc", null));
    }

    @Test
    public void sharedLinkIsUsedOnce() {
        String link = server.url("/snackvideo/s1");
        // An ACTION_SEND share is the launch intent, as when text is shared into the app.
        Intent share = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "watch " + link).setType("text/plain");
        ScreenDriver driver = new ScreenDriver(share, true);
        // 250 ms of looper time lets the delayed handling of the shared text run.
        ScreenDriver.idleFor(Duration.ofMillis(250));
        assertEquals(link, driver.awaitPage(null));
        // After use the saved link is cleared, so a later launch does not open it again.
        assertEquals("", PrefsHelper.getSavedLink());
    }

    @Test
    public void storagePermissionGrantedGoesOn() {
        // Without storage granted, the paste must first request both permissions.
        ScreenDriver driver = new ScreenDriver(null, false);
        String link = server.url("/kwai/p2");
        driver.paste(link);
        assertArrayEquals(STORAGE, shadowOf(driver.activity).getLastRequestedPermission().requestedPermissions);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        // Granting both and replying with the request code lets the pending link go on to the web
        // dialog.
        driver.activity.onRequestPermissionsResult(1005, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(link, driver.awaitPage(null));
    }

    @Test
    public void deniedWithRationaleShowsTheGrantDialog() {
        ScreenDriver driver = new ScreenDriver(null, false);
        driver.paste(server.url("/kwai/p3"));
        // With a rationale to show, a denial opens the grant-permission dialog instead of the
        // settings one.
        shadowOf(driver.activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[0], true);
        deny(driver);
        assertEquals(driver.activity.getString(R.string.tip_grant_permission), dialogText(R.id.tv_content));
        Object first = shadowOf(driver.activity).getLastRequestedPermission();
        click(R.id.btn_confirm);
        // Confirming asks again, which shows up as a new request object.
        assertNotSame(first, shadowOf(driver.activity).getLastRequestedPermission());

        deny(driver);
        // Cancelling after a second denial ends the attempt with the failure text.
        click(R.id.btn_cancel);
        assertEquals(driver.activity.getString(R.string.tip_download_fail), driver.text(R.id.tv_result));
    }

    @Test
    public void deniedForGoodOpensAppSettingsAndAsksAgainOnReturn() {
        ScreenDriver driver = new ScreenDriver(null, false);
        String link = server.url("/kwai/p4");
        driver.paste(link);
        // Without a rationale the denial counts as permanent, so the dialog offers app settings.
        deny(driver);
        assertEquals(driver.activity.getString(R.string.permission_message_permission_rationale), dialogText(R.id.tv_content));
        click(R.id.btn_confirm);
        // Confirm opens the app's details settings screen for a result.
        Intent settings = shadowOf(driver.activity).peekNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.kwtake.downloader", settings.getDataString());

        Object first = shadowOf(driver.activity).getLastRequestedPermission();
        // Coming back while still denied only requests again.
        shadowOf(driver.activity).receiveResult(settings, Activity.RESULT_OK, null);
        ScreenDriver.idle();
        assertNotSame(first, shadowOf(driver.activity).getLastRequestedPermission());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        // Coming back once permission is granted continues to the page.
        shadowOf(driver.activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(link, driver.awaitPage(null));
    }

    @Test
    public void webDialogRetriesEmptyPagesThenReloadsAndStopCancelsTheDownload() {
        ScreenDriver driver = new ScreenDriver();
        String link = server.url("/kwai/p5");
        driver.paste(link);
        driver.awaitPage(null);
        // Three times a page with no media is handed over, and each time the dialog waits 600 ms
        // of looper time and evaluates the getSource script again.
        for (int i = 0; i < 3; i++) {
            driver.handHtml("<html><body><p>loading</p></body></html>");
            ScreenDriver.idleFor(Duration.ofMillis(600));
            assertTrue(shadowOf(driver.webView()).getLastEvaluatedJavascript().contains("java_obj.getSource"));
        }
        assertEquals(0, shadowOf(driver.webView()).getReloadInvocations());
        // The fourth empty page reloads the WebView instead.
        driver.handHtml("<html><body><p>loading</p></body></html>");
        assertEquals(1, shadowOf(driver.webView()).getReloadInvocations());

        // An unreachable page is loaded again once, not again and again.
        WebView first = new WebView(driver.activity);
        WebView second = new WebView(driver.activity);
        // The callback reloads the link into the view it is given, so two separate views show
        // which call loaded it.
        shadowOf(driver.webView()).getWebViewClient().onReceivedError(first, -2, "offline", "");
        shadowOf(driver.webView()).getWebViewClient().onReceivedError(second, -2, "offline", "");
        assertEquals(link, shadowOf(first).getLastLoadedUrl());
        assertNull(shadowOf(second).getLastLoadedUrl());

        // Back on the web dialog asks to confirm stopping, and confirming closes the dialog and
        // reports failure.
        driver.webDialog().getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(driver.activity.getString(R.string.text_confirm_stop_download), dialogText(R.id.tv_content));
        click(R.id.btn_confirm);
        ScreenDriver.idle();
        assertNull(driver.webDialog());
        assertEquals(driver.activity.getString(R.string.tip_download_fail), driver.text(R.id.tv_result));
    }

    @Test
    public void confirmDialogBuilderHandsTextsAndChoices() {
        ScreenDriver driver = new ScreenDriver();
        List<Object> heard = new ArrayList<>();
        BaseDialogFragment.ConfirmListener listener = new BaseDialogFragment.ConfirmListener() {
            @Override
            public void onConfirm(Object data) {
                heard.add("confirm:" + data);
            }

            @Override
            public void onCancel() {
                heard.add("cancel");
            }
        };
        // One builder chain sets every option, mixing the string and resource-id overloads.
        ConfirmDialog dialog = new ConfirmDialog.Builder().setContext(driver.activity).setTitle("T").setContent(R.string.tip_grant_permission)
                .setConfirmText("Yes").setCancelText(R.string.permission_cancel).setConfirmListener(listener)
                .setCheckBoxText("Remember").setCheckedListener(checked -> heard.add("checked:" + checked))
                .setRatingListener(rating -> heard.add("rating:" + rating)).build();
        dialog.show();
        assertEquals("T", dialogText(R.id.tv_title));
        assertEquals("Yes", dialogText(R.id.btn_confirm));
        // setCancelText with a resource id shows that resource's string.
        assertEquals("Cancel", dialogText(R.id.btn_cancel));
        ((CheckBox) dialog.findViewById(R.id.cb_box)).setChecked(true);
        ((RatingBar) dialog.findViewById(R.id.rating_bar)).setRating(4);
        // The check and rating listeners fire as the views change, before cancel, as the order in
        // heard shows.
        click(R.id.btn_cancel);
        assertFalse(dialog.isShowing());

        // In input mode, confirm passes the typed text to onConfirm.
        new ConfirmDialog.Builder().setContext(driver.activity).setContent("old").setInputMode(true)
                .setConfirmListener(listener).build().show();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_content)).setText("typed");
        click(R.id.btn_confirm);
        assertEquals(List.of("checked:true", "rating:4.0", "cancel", "confirm:typed"), heard);

        // Without input mode the content text view stays visible.
        new ConfirmDialog.Builder().setContext(driver.activity).setContent("shown").setInputMode(false).build().show();
        assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.tv_content).getVisibility());
    }

    @Test
    public void backShowsTheExitDialogWhoseBackKeyClosesTheApp() {
        ScreenDriver driver = new ScreenDriver();
        // Back on the main screen opens an exit confirmation fragment tagged exit_confirm rather
        // than finishing.
        driver.activity.onBackPressed();
        ScreenDriver.idle();
        BaseDialogFragment exit = (BaseDialogFragment) driver.activity.getFragmentManager().findFragmentByTag("exit_confirm");
        assertTrue(exit.getDialog().isShowing());
        assertFalse(driver.activity.isFinishing());
        // An ACTION_DOWN back key on that dialog finishes the activity.
        exit.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(driver.activity.isFinishing());
    }

    private static void deny(ScreenDriver driver) {
        // Both permissions are denied, then the looper is drained so the resulting dialog is
        // showing.
        driver.activity.onRequestPermissionsResult(1005, STORAGE, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        ScreenDriver.idle();
    }

    private static String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static void click(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        // Idling after the click runs what the button posted.
        ScreenDriver.idle();
    }
}
