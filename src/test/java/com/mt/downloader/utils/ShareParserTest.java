/*
 * Robolectric tests that feed small HTML pages to ShareParser's Kwai, Snack Video and Kuaishou
 * parsers and check which page parts land in which DownloadItem fields. Video pages get status 2
 * and picture pages get status 1. Several media links are joined with the literal text BreakChar,
 * in page order. Hashtags are split off into the avatar field and the remaining words into the
 * title. The last tests cover pages missing optional parts and text with no hashtag at all.
 */
package com.mt.downloader.utils;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.model.DownloadItem;
import app.platform.Platform;

@RunWith(RobolectricTestRunner.class)
public class ShareParserTest {

    @Test
    public void kwaiVideoPage() throws Exception {
        // The og:url meta feeds url, the video src the media link, the poster the download URLs,
        // and the user-photo and user-name elements the thumbnail and user name.
        DownloadItem item = ShareParser.parseKwai("<html><head><meta property=\"og:url\" content=\"https://www.kwai.com/@ann/video/1\"></head><body>"
                + "<video src=\"https://cdn.test/v.mp4\" poster=\"https://cdn.test/c.jpg\"></video>"
                + "<img class=\"user-photo\" src=\"https://cdn.test/u.jpg\"><div class=\"user-name\">Ann</div>"
                + "<div class=\"words\">hello #cat video #dog</div></body></html>");
        assertEquals(Platform.KWAI.getId(), item.getPlatform());
        assertEquals(2, item.getStatus());
        assertEquals("https://cdn.test/v.mp4", item.getMediaLink());
        assertEquals("https://cdn.test/c.jpg", item.getDownloadUrls());
        assertEquals("https://www.kwai.com/@ann/video/1", item.getUrl());
        assertEquals("https://cdn.test/u.jpg", item.getThumbnail());
        assertEquals("Ann", item.getUserName());
        // For "hello #cat video #dog", each tag is removed where it stood, leaving a double space
        // in the title, while the tags themselves are joined with one space into the avatar field.
        assertEquals("hello  video", item.getTitle());
        assertEquals("#cat #dog", item.getAvatar());
    }

    @Test
    public void kwaiPicturePage() throws Exception {
        // Both the background-image:url style and the background:url style on a nested div yield a
        // link.
        DownloadItem item = ShareParser.parseKwai("<html><body><div class=\"collect-list\">"
                + "<div class=\"item\" style=\"background-image:url(https://p.test/1.jpg)\"></div>"
                + "<div class=\"item\"><div style=\"background:url(https://p.test/2.jpg)\"></div></div></div>"
                + "<div class=\"userinfo\"><img src=\"https://p.test/u.jpg\"><div class=\"name\">Bo</div><p>pics #sun</p></div>"
                + "</body></html>");
        assertEquals(1, item.getStatus());
        assertEquals("https://p.test/1.jpgBreakCharhttps://p.test/2.jpg", item.getMediaLink());
        // This page has no og:url meta, so url stays null.
        assertNull(item.getUrl());
        assertEquals("https://p.test/u.jpg", item.getThumbnail());
        assertEquals("Bo", item.getUserName());
        // Here the space before the trailing tag does not stay in the title.
        assertEquals("pics", item.getTitle());
        assertEquals("#sun", item.getAvatar());
    }

    @Test
    public void snackVideoPage() throws Exception {
        DownloadItem item = ShareParser.parseSnackVideo("<html><head><title>Cy Snack Video</title>"
                + "<meta property=\"og:title\" content=\"dance #fun\"></head><body><video src=\"https://s.test/v.mp4\"></video>"
                + "<div class=\"avatar\"><img src=\"https://s.test/a.jpg\"></div></body></html>");
        assertEquals(Platform.SNACKVIDEO.getId(), item.getPlatform());
        assertEquals(2, item.getStatus());
        assertEquals("https://s.test/v.mp4", item.getMediaLink());
        assertEquals("https://s.test/a.jpg", item.getThumbnail());
        assertEquals("Cy", item.getUserName());
        assertEquals("dance", item.getTitle());
        assertEquals("#fun", item.getAvatar());
    }

    @Test
    public void kuaishouVideoPagePutsTheNoMarkLinkFirst() throws Exception {
        DownloadItem item = ShareParser.parseKuaishou("<html><head><meta name=\"keywords\" content=\"Dee,more\"></head><body>"
                + "<video id=\"video-player\" src=\"https://k.test/p.mp4\" poster=\"https://k.test/c.jpg\" alt=\"clip #k\"></video>"
                + "<script>window.pageData= {\"video\":{\"src\":\"https://k.test/w.mp4\",\"srcNoMark\":\"https://k.test/n.mp4\"}}</script>"
                + "<div class=\"auth-info-container\" data-scheme-url=\"kwai://profile/123\">"
                + "<div class=\"auth-avatar\" style=\"background:url(https://k.test/av.jpg)\"></div><div class=\"auth-name\">Dee</div></div>"
                + "</body></html>");
        assertEquals(2, item.getStatus());
        // The srcNoMark link comes first and the marked src second; the video element's own src
        // p.mp4 appears in neither.
        assertEquals("https://k.test/n.mp4BreakCharhttps://k.test/w.mp4", item.getMediaLink());
        assertEquals("https://k.test/c.jpg", item.getDownloadUrls());
        // The title comes from the video's alt text, with its tag removed.
        assertEquals("clip", item.getTitle());
        assertEquals("https://k.test/av.jpg", item.getThumbnail());
        assertEquals("123", item.getUserId());
    }

    @Test
    public void kuaishouPicturePagesKeepTheirImageLinks() throws Exception {
        String user = "<div class=\"auth-info-container\" data-scheme-url=\"x/1\"><div class=\"auth-avatar\" style=\"background:url(a)\"></div>"
                + "<div class=\"auth-name\">Dee</div></div></body></html>";
        DownloadItem item = ShareParser.parseKuaishou("<html><body><img class=\"object-fit-cover\" src=\"//k.test/1.jpg\">"
                + "<img class=\"object-fit-cover\" src=\"https://k.test/2.jpg\">" + user);
        // The protocol-relative //k.test/1.jpg comes back with https: in front.
        assertEquals("https://k.test/1.jpgBreakCharhttps://k.test/2.jpg", item.getMediaLink());
        item = ShareParser.parseKuaishou("<html><body><img class=\"play-image\" src=\"https://k.test/long-name.jpg\">" + user);
        // A single play-image picture still counts as a picture page, with status 1.
        assertEquals(1, item.getStatus());
        assertEquals("https://k.test/long-name.jpg", item.getMediaLink());
    }

    @Test
    public void pagesWithoutOptionalPartsStillParse() throws Exception {
        DownloadItem item = ShareParser.parseKuaishou("<html><head><meta name=\"keywords\" content=\"Dee\"></head><body>"
                + "<video id=\"video-player\" src=\"https://k.test/p.mp4\"></video><div class=\"user\"><div class=\"avatar\"></div>"
                + "<div class=\"info\"><div class=\"name\">Dee</div></div></div></body></html>");
        // This page has no poster, no pageData script and a different user block, and it still
        // parses as a video.
        assertEquals(2, item.getStatus());
        assertEquals("Dee", item.getUserName());

        item = ShareParser.parseKwai("<html><body><div class=\"collect-list\"></div></body></html>");
        // An empty collect-list gives an empty media link rather than null, and no user name.
        assertEquals("", item.getMediaLink());
        assertNull(item.getUserName());

        item = ShareParser.parseSnackVideo("<html><head><title>Cy on video</title><meta property=\"og:title\" content=\"x\"></head><body><video src=\"v.mp4\"></video></body></html>");
        assertEquals("Cy on video", item.getUserName());
    }

    @Test
    public void extractTagsLeavesTextWithoutHashAlone() {
        DownloadItem item = new DownloadItem();
        ShareParser.extractTags(item, "plain words");
        // Without a hash sign, extractTags sets neither field, so both keep their null defaults.
        assertNull(item.getTitle());
        assertNull(item.getAvatar());
    }
}
