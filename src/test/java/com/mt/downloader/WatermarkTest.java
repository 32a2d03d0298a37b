/*
 * Robolectric tests that download a Kwai link marked newWatermark through DownloadTask and measure
 * the saved file's height with the machine's ffmpeg and ffprobe, plus a test of
 * VideoUtils.appendVideoInfo. setUp makes every shadow MediaPlayer report a 320 by 720 video,
 * which matches the clip video() generates. download serves the bytes from the MediaServer,
 * dispatches the task and polls until the record gets an id. The checks then read the file, the
 * toasts and the HD setting.
 */
package com.mt.downloader;

import static org.junit.Assert.*;

import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

import app.download.DownloadTask;
import app.model.DownloadItem;
import app.platform.Platform;
import core.AppStorage;
import util.SettingsHelper;
import video.VideoUtils;

@RunWith(RobolectricTestRunner.class)
public class WatermarkTest {

    private MediaServer server;
    private ScreenDriver driver;

    @Before
    public void setUp() throws Exception {
        server = new MediaServer();
        driver = new ScreenDriver();
        // The device's media framework reports videos 320 wide and 720 high.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            // setField writes the shadow's fields by reflection, and the create listener repeats
            // this for every player built during the test.
            ReflectionHelpers.setField(shadow, "videoHeight", 720);
            ReflectionHelpers.setField(shadow, "videoWidth", 320);
        });
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void watermarkedKwaiVideoIsCroppedAndTrimmedBeforeItIsSaved() throws Exception {
        // The source clip is 720 rows high, so the test expects 256 rows to be cut before saving.
        assertEquals(464, probeHeight(download(video())));
    }

    @Test
    public void onlyTailCutsNoRows() throws Exception {
        AppStorage.getInstance().getPreferences().put("only_tail", true);
        // With only_tail set, the saved clip keeps all 720 source rows.
        assertEquals(720, probeHeight(download(video())));
    }

    @Test
    public void failedRemovalKeepsTheOriginalAndTurnsHdOff() throws Exception {
        byte[] notAVideo = DownloadTest.bytes(2000, 'x');
        File saved = download(notAVideo);
        // Even though removal fails, the served bytes must still be saved unchanged.
        assertArrayEquals(notAVideo, Files.readAllBytes(saved.toPath()));
        assertTrue(ShadowToast.showedToast("fail to remove waterMark ,then increase reward time by 8 minutes"));
        assertFalse(SettingsHelper.isHdDownloadEnabled());
    }

    @Test
    public void videoInfoTellsSizeAndDuration() {
        Uri uri = Uri.parse("file:///sdcard/clip.mp4");
        // The duration 3725000 ms is 3725 s, which is 3600 + 120 + 5 and so reads 1h2m5s; the
        // second argument is the preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri), new ShadowMediaPlayer.MediaInfo(3725_000, 0));
        StringBuilder info = new StringBuilder("> ");
        VideoUtils.appendVideoInfo(RuntimeEnvironment.getApplication(), info, uri.toString());
        assertEquals("> Video height 720, width 320, duration 1h2m5s", info.toString());

        // No media info is registered for this source, and the builder must come back exactly as
        // it was.
        VideoUtils.appendVideoInfo(RuntimeEnvironment.getApplication(), info, "file:///sdcard/unknown.mp4");
        assertEquals("> Video height 720, width 320, duration 1h2m5s", info.toString());
    }

    /**
     * Downloads a Kwai video whose link carries newWatermark, with HD download on, and returns
     * the file its saved record points at.
     */
    private File download(byte[] body) {
        // Every data source reports 4000 ms, the same length as the 4 second clip video() makes.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        DownloadItem item = new DownloadItem();
        item.setPlatform(Platform.KWAI.getId());
        // Status 2 is what ShareParser gives video pages, as ShareParserTest shows.
        item.setStatus(2);
        item.setUserName("Ann");
        item.setMediaLink(server.serve("/v.mp4", body) + "?newWatermark=1");
        new DownloadTask(item.getMediaLink(), Platform.KWAI, InsApplication.getInsApplication().mInsBeanDao, true, driver.screen())
                .dispatchDownload(InsApplication.getInsApplication().mInsBeanDao, item);
        // If waitFor gives false, the record was never saved, and the assertion fails.
        assertTrue(ScreenDriver.waitFor(() -> item.getId() != null));
        // The media link is read again here because the test treats it as the local path of the
        // saved file, not the served URL.
        return new File(item.getMediaLink());
    }

    private static byte[] video() throws Exception {
        File file = File.createTempFile("source", ".mp4");
        // Ten frames a second for 4 s at 320x720 in yuv420p.
        run("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "testsrc=size=320x720:rate=10", "-t", "4",
                "-pix_fmt", "yuv420p", file.getAbsolutePath());
        return Files.readAllBytes(file.toPath());
    }

    private static int probeHeight(File file) throws Exception {
        // csv=p=0 makes ffprobe print only the bare height; trim drops the trailing newline.
        return Integer.parseInt(run("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries", "stream=height",
                "-of", "csv=p=0", file.getAbsolutePath()).trim());
    }

    private static String run(String... command) throws Exception {
        // stderr is merged so that any error text becomes part of the assertion message.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // All output is read before waitFor, so the child never blocks on a full pipe.
        String output = new String(process.getInputStream().readAllBytes());
        assertEquals(output, 0, process.waitFor());
        return output;
    }
}
