/*
 * End-to-end download tests under Robolectric. Each test serves media from a local MediaServer,
 * pastes or dispatches a link through ScreenDriver, hands over the page HTML the app would see,
 * and waits for the result text. Outcomes are checked in the saved files, in the ins_bean rows
 * read straight from the database, and in the toast, the percent label and stored settings. setUp
 * gives every test a fresh server and activity, and tearDown stops the server so its port is
 * freed.
 */
package com.mt.downloader;

import static org.junit.Assert.*;

import android.database.Cursor;

import com.kwtake.downloader.R;
import com.mt.downloader.bean.InsBeanDao;
import com.mt.downloader.widget.ConfirmDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import app.download.DownloadTask;
import app.model.DownloadItem;
import app.platform.Platform;
import core.AppStorage;
import util.SettingsHelper;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    private MediaServer server;
    private ScreenDriver driver;

    @Before
    public void setUp() throws Exception {
        server = new MediaServer();
        driver = new ScreenDriver();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void kwaiPicturesAreSavedRecordedAndShown() throws Exception {
        String a = server.serve("/a.jpg", bytes(3000, 'a'));
        String b = server.serve("/b.jpg", bytes(3000, 'b'));
        // The page has two picture items in its collect-list, and their background urls are the
        // media links.
        open("/kwai/pics", kwaiPictures(a, b));
        awaitResult();

        List<String[]> rows = rows();
        assertEquals(1, rows.size());
        // Status 1 marks a saved picture item. media_link joins the saved file paths, in page
        // order, with the literal separator "BreakChar".
        assertEquals("1", rows.get(0)[0]);
        String[] files = rows.get(0)[1].split("BreakChar");
        assertArrayEquals(bytes(3000, 'a'), Files.readAllBytes(new File(files[0]).toPath()));
        assertArrayEquals(bytes(3000, 'b'), Files.readAllBytes(new File(files[1]).toPath()));
        assertTrue(driver.text(R.id.tv_result).contains(files[0] + "\n" + files[1]));
        assertEquals("Download complete", ShadowToast.getTextOfLatestToast());
        // The percent label ends at 50% after both pictures finish, the value this flow is
        // expected to leave on screen.
        assertEquals("50%", driver.text(R.id.tv_percent));
        // A first successful download stores a positive first_download_time.
        assertTrue(AppStorage.getInstance().getPreferences().get("first_download_time", 0L) > 0);
    }

    @Test
    public void snackVideoPromptCancelAndUnrewardedConfirmBothDownload() throws Exception {
        String video = server.serve("/v.mp4", bytes(200_000, 'v'));
        // Cancel is tried before confirm, and each round must still download, so either answer to
        // the prompt leads to a download.
        for (int button : new int[]{R.id.btn_cancel, R.id.btn_confirm}) {
            open("/snackvideo/v1", snackPage("Cy Snack Video", video));
            clickPrompt(button);
            awaitResult();
            // While the download runs, the label must show a one- or two-digit percent from 1% to
            // 99%.
            assertTrue(driver.text(R.id.tv_percent).matches("[1-9][0-9]?%"));
        }
        List<String[]> rows = rows();
        assertEquals(2, rows.size());
        assertArrayEquals(bytes(200_000, 'v'), Files.readAllBytes(new File(rows.get(1)[1]).toPath()));
        // mAdRewarded is left false here, so confirming enables no-watermark without unlocking
        // high quality.
        assertTrue(SettingsHelper.isNoWatermarkEnabled());
        assertFalse(SettingsHelper.isHighQualityUnlocked());
    }

    @Test
    public void skipDialogDownloadsWithoutThePrompt() {
        String video = server.serve("/v.mp4", bytes(1000, 'v'));
        String link = server.url("/snackvideo/v2");
        // Running the task directly with the flag true must not show the ConfirmDialog prompt, and
        // the page loads without the paste button.
        new DownloadTask(link, Platform.SNACKVIDEO, dao(), true, driver.screen()).run();
        assertEquals(link, driver.awaitPage(null));
        driver.handHtml(snackPage("Cy Snack Video", video));
        awaitResult();
        assertFalse(ShadowDialog.getLatestDialog() instanceof ConfirmDialog);
        assertEquals(1, rows().size());
    }

    @Test
    public void kwaiVideoGoesThroughTheSecondLookup() throws Exception {
        String plain = server.serve("/plain.mp4", bytes(1000, 'p'));
        String hd = server.serve("/hd.mp4", bytes(1000, 'h'));
        String link = open("/kwai/v1", kwaiVideo(plain));
        // For a video item, the page's og:url is percent-encoded into a second lookup page, and
        // the WebView must load that page next.
        assertEquals("http://linkservice.example/getlinkkwaitest.php?url=https%3A%2F%2Fwww.kwai.com%2F%40ann%2Fvideo%2F7", driver.awaitPage(link));
        // The lookup page offers the hd file as a plain anchor.
        driver.handHtml("<html><body><a href=\"" + hd + "\">hd</a></body></html>");
        // Setting mAdRewarded before confirming makes the confirm count as rewarded, and the hd
        // file is then the one saved.
        InsApplication.getInsApplication().mAdRewarded = true;
        clickPrompt(R.id.btn_confirm);
        awaitResult();
        assertArrayEquals(bytes(1000, 'h'), Files.readAllBytes(new File(rows().get(0)[1]).toPath()));
        // After a rewarded confirm no-watermark is off, so the next video below asks nothing.
        assertFalse(SettingsHelper.isNoWatermarkEnabled());

        // The rewarded confirm turned the prompt off; a contentUrl carrying newWatermark is not put first.
        link = open("/kwai/v2", kwaiVideo(plain));
        driver.awaitPage(link);
        driver.handHtml("<html><body>{\"contentUrl\": \"" + hd + "?newWatermark=1\"}</body></html>");
        awaitResult();
        assertArrayEquals(bytes(1000, 'p'), Files.readAllBytes(new File(rows().get(1)[1]).toPath()));
    }

    @Test
    public void failingMediaIsTriedThreeTimesThenReported() {
        String bad = server.serve("/bad.jpg", bytes(10, 'x'));
        // Every request for this path answers 500, so each retry fails as well.
        server.statuses.put("/bad.jpg", 500);
        open("/kwai/bad", kwaiPictures(bad));
        awaitResult();
        assertEquals("Download failed", driver.text(R.id.tv_result));
        // Exactly three requests reach the server before the failure is shown, and no row is
        // written.
        assertEquals(3, (int) server.hits.get("/bad.jpg"));
        assertEquals(0, rows().size());
    }

    @Test
    public void pageWithoutMediaIsSavedReadyAndItemWithoutUserFails() {
        // Preset to 5 so the test can show that a later download does not overwrite the stored
        // time.
        AppStorage.getInstance().getPreferences().put("first_download_time", 5L);
        open("/kwai/empty", "<html><body><div class=\"collect-list\"><div class=\"item\" style=\"color:red\"></div></div>"
                + "<div class=\"user-name\">Ann</div></body></html>");
        awaitResult();
        List<String[]> rows = rows();
        // A page with a collect-list item but no media url is still saved, with status 4.
        assertEquals("4", rows.get(0)[0]);
        assertEquals(5L, (long) AppStorage.getInstance().getPreferences().get("first_download_time", 0L));

        String video = server.serve("/v.mp4", bytes(10, 'v'));
        open("/snackvideo/anonymous", snackPage("", video));
        awaitResult();
        assertEquals("Download failed", driver.text(R.id.tv_result));
        // A page with an empty title fails before any media request: the video path is never hit
        // and no new row appears.
        assertNull(server.hits.get("/v.mp4"));
        assertEquals(1, rows().size());

        // The user-name div is removed and the second lookup returns an empty page, so the item
        // has neither a user nor a media link.
        String kwai = open("/kwai/anonymous", kwaiVideo(video).replace("<div class=\"user-name\">Ann</div>", ""));
        driver.awaitPage(kwai);
        driver.handHtml("<html></html>");
        awaitResult();
        assertEquals("Download failed", driver.text(R.id.tv_result));
    }

    @Test
    public void linkOfSeparatorsAloneFailsInsteadOfLooping() {
        DownloadItem item = new DownloadItem();
        item.setPlatform(Platform.SNACKVIDEO.getId());
        item.setStatus(2);
        item.setUserName("Ann");
        // A media link made only of the separator yields no usable entry, and dispatchDownload
        // must report failure.
        item.setMediaLink("BreakChar");
        new DownloadTask(null, Platform.SNACKVIDEO, dao(), true, driver.screen()).dispatchDownload(dao(), item);
        awaitResult();
        assertEquals("Download failed", driver.text(R.id.tv_result));
    }

    @Test
    public void statusThreeItemAppendsItsExtraFile() {
        DownloadItem item = new DownloadItem();
        item.setPlatform(Platform.KWAI.getId());
        item.setStatus(3);
        item.setUserName("Ann");
        // A status-3 item keeps its existing media link first and appends after it the file
        // downloaded from downloadUrls.
        item.setMediaLink("http://127.0.0.1/kept.jpg");
        item.setDownloadUrls(server.serve("/cover.jpg", bytes(100, 'c')));
        new DownloadTask(item.getUrl(), Platform.KWAI, dao(), false, driver.screen()).dispatchDownload(dao(), item);
        awaitResult();
        String[] links = rows().get(0)[1].split("BreakChar");
        assertEquals("http://127.0.0.1/kept.jpg", links[0]);
        assertTrue(new File(links[1]).isFile());
    }

    @Test
    public void countdownRunsForASingleLinkAndWhenTheServerGivesNoLength() throws Exception {
        String one = server.serve("/one.jpg", bytes(1000, 'o'));
        String chunked = server.serve("/chunked.jpg", bytes(1000, 'c'));
        // This path is sent chunked, with no Content-Length, so progress cannot come from that
        // header.
        server.noLength.put("/chunked.jpg", true);
        String other = server.serve("/other.jpg", bytes(1000, 'd'));
        for (String page : new String[]{kwaiPictures(one), kwaiPictures(chunked, other)}) {
            // A fresh latch makes the server stop halfway through each body until countDown below.
            server.hold = new CountDownLatch(1);
            open("/kwai/" + page.hashCode(), page);
            assertTrue(ScreenDriver.waitFor(() -> {
                // idleFor advances the main looper's clock one second per check, so scheduled
                // progress updates run while the body is held.
                ScreenDriver.idleFor(Duration.ofSeconds(1));
                return !driver.text(R.id.tv_percent).isEmpty();
            }));
            int percent = Integer.parseInt(driver.text(R.id.tv_percent).replace("%", ""));
            // While the bodies are held at half, the shown percent must stay strictly between 0%
            // and 50%.
            assertTrue(percent > 0 && percent < 50);
            server.hold.countDown();
            awaitResult();
            assertTrue(driver.text(R.id.tv_result).startsWith("Saved"));
        }
    }

    private String open(String path, String html) {
        String link = server.url(path);
        // The previously loaded URL is noted first, so awaitPage waits for this paste's page and
        // not the page from an earlier call.
        String previous = driver.webView() == null ? null : org.robolectric.Shadows.shadowOf(driver.webView()).getLastLoadedUrl();
        driver.paste(link);
        assertEquals(link, driver.awaitPage(previous));
        driver.handHtml(html);
        return link;
    }

    private void clickPrompt(int button) {
        // The prompt may appear only after later main-thread work, so the test waits for a showing
        // dialog before checking its title.
        assertTrue(ScreenDriver.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        assertEquals("No watermark", ScreenDriver.textOf(ShadowDialog.getLatestDialog().findViewById(R.id.tv_title)));
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
    }

    private void awaitResult() {
        assertTrue(ScreenDriver.waitFor(() -> !driver.text(R.id.tv_result).isEmpty()));
    }

    private static InsBeanDao dao() {
        return InsApplication.getInsApplication().mInsBeanDao;
    }

    private static List<String[]> rows() {
        List<String[]> rows = new ArrayList<>();
        // Read through SQL instead of the DAO, so the test sees exactly the stored status and
        // media_link, in insertion order by _id.
        try (Cursor cursor = dao().getReadableDatabase().rawQuery("SELECT status, media_link FROM ins_bean ORDER BY _id", null)) {
            while (cursor.moveToNext()) {
                rows.add(new String[]{cursor.getString(0), cursor.getString(1)});
            }
        }
        return rows;
    }

    /**
     * Each char is narrowed to its low byte, so bytes(3, 'a') gives {97, 97, 97}.
     */
    static byte[] bytes(int size, char fill) {
        byte[] data = new byte[size];
        Arrays.fill(data, (byte) fill);
        return data;
    }

    /**
     * Each url becomes a background style on an item div, followed by a fixed user-name div.
     */
    private static String kwaiPictures(String... urls) {
        StringBuilder items = new StringBuilder();
        for (String url : urls) {
            items.append("<div class=\"item\" style=\"background:url(").append(url).append(")\"></div>");
        }
        return "<html><body><div class=\"collect-list\">" + items + "</div><div class=\"user-name\">Ann</div></body></html>";
    }

    /**
     * og:url is the address the second lookup encodes, and the video src is the plain, non-hd
     * file.
     */
    private static String kwaiVideo(String src) {
        return "<html><head><meta property=\"og:url\" content=\"https://www.kwai.com/@ann/video/7\"></head><body><video src=\""
                + src + "\"></video><div class=\"user-name\">Ann</div></body></html>";
    }

    /**
     * The title carries the user name, so an empty title is how a test gives the item no user.
     */
    private static String snackPage(String title, String src) {
        return "<html><head><title>" + title + "</title><meta property=\"og:title\" content=\"clip #fun\"></head>"
                + "<body><video src=\"" + src + "\"></video></body></html>";
    }
}
