/*
 * Turns a shared short-video page into a DownloadItem. Each parse method either fetches a link
 * with Jsoup or parses page HTML in place when UrlUtils.needsDirectLoad flags it, then reads media
 * links, cover, author name, avatar and user id from fixed CSS selectors. Several image links are
 * joined with the marker "BreakChar", and a numeric status is set that differs between video and
 * image posts. Caption text goes through extractTags, which splits it into title text and
 * hashtags, while fillUserInfo and findDivByClass supply fallback author lookups. All methods are
 * static and share no state, so each call builds its own item.
 */
package com.mt.downloader.utils;

import android.text.TextUtils;

import com.google.gson.JsonObject;

import app.model.DownloadItem;
import app.platform.Platform;

import java.io.IOException;

import util.GsonUtils;
import util.UrlParser;
import util.UrlUtils;

import logging.Logger;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.select.Elements;

/**
 * 项目名称：InsDownload
 * 类描述：分享地址解析类
 */
public class ShareParser {

    /**
     * Reads a video post from the video-player element, or else an image post from one of several
     * img classes, then fills author data from the auth-info block or from fillUserInfo.
     * IOException comes from the network fetch; a failure while reading the embedded page JSON is
     * only logged.
     */
    public static DownloadItem parseKuaishou(String url) throws IOException {
        DownloadItem videoBean = new DownloadItem();
        videoBean.setPlatform(Platform.KUAISHOU.getId());

        Document doc;
        // Both loaders must return a parsed Document; everything below reads from its head and
        // body. Page HTML passed in place of the link is not kept as the item's url.
        if (UrlUtils.needsDirectLoad(url)) {
            doc = Jsoup.parse(url);
        } else {
            videoBean.withUrl(url);
            doc = Jsoup.connect(url).get();
        }
        Element body = doc.body();
        // Whether this element exists decides between the video branch and the image branch below.
        Node video = body.select("video[id=video-player]").first();
        if (video != null) {
            String cover = video.attr("poster");
            // The poster attribute is stored through setDownloadUrls, so for video posts that
            // field holds the cover image.
            videoBean.setDownloadUrls(cover);
            Logger.tag("InsDownload").d("cover:" + cover);
            String source = video.attr("src");
            Logger.tag("InsDownload").d("resource:" + source);

            // Looks for the script that assigns window.pageData and mentions srcNoMark; any
            // failure here, such as malformed JSON or a missing key, is caught and source stays
            // the video tag's src.
            try {
                for (Element scriptElement : body.getElementsByTag("script")) {
                    String scriptStr = scriptElement.data();
                    if (!TextUtils.isEmpty(scriptStr) && scriptStr.contains("window.pageData=") && scriptStr.contains("srcNoMark")) {
                        // Spaces are removed first, so group 1 is everything after the first '='
                        // on that line; e.g. "window.pageData = {...}" becomes
                        // "window.pageData={...}" and yields "{...}".
                        String json = UrlParser.matchGroups(scriptStr.replace(" ", ""), "=(.*)")[1];
                        JsonObject object = GsonUtils.getGson().fromJson(json, JsonObject.class).getAsJsonObject("video");
                        String srcWithMark = object.get("src").getAsString();
                        String src = object.get("srcNoMark").getAsString();
                        if (UrlParser.isValid(srcWithMark) && UrlParser.isValid(src)) {
                            // Only when both links pass UrlParser.isValid is the unmarked link put
                            // first, joined to the marked one with the same "BreakChar" marker
                            // used for image lists.
                            source = src + "BreakChar" + srcWithMark;
                        }

                        Logger.tag("InsDownload").d("srcNoMark:" + src);
                        // Only the first matching script is used.
                        break;
                    }
                }
            } catch (Exception e) {
                Logger.tag("InsDownload").d("srcNoMark:" + e.getMessage());
            }
            videoBean.setMediaLink(source);
            // Stream playlists return here with only platform, url, cover and media link set: no
            // title, author, status or the user-info block at the end.
            if (source.contains("m3u8")) {
                return videoBean;
            }

            // title，使用video标签中的alt
            String content = video.attr("alt");
            extractTags(videoBean, content);

            // 获取作者名，使用meta标签中的keywords，找到第一个","
            Element meta = doc.head().select("meta[name=keywords]").first();
            String author = meta.attr("content");
            // The author name is the text before the first comma of the keywords meta, e.g.
            // "abc,def" gives "abc"; without a comma it is the whole text.
            String name = author.contains(",") ? author.substring(0, author.indexOf(",")) : author;

            videoBean.setUserName(name);
            Logger.tag("InsDownload").d("name:" + name);

            // 使用动态分享的头像
            String avatar = "";
            // Three container classes are tried in turn, and the first one found supplies the
            // avatar from the url(...) in its style attribute.
            Element itemAvatar = body.select("div[class=item follow]").first();
            if (itemAvatar == null) {
                itemAvatar = body.select("div[class=auth-avatar]").first();
            }

            if (itemAvatar == null) {
                itemAvatar = body.select("div[class=avatar]").first();
            }

            if (itemAvatar != null) {
                String avatarStr = itemAvatar.attr("style");
                // Group 1 of the lazy url(...) pattern, ending at the first ')'; e.g. style
                // "background:url(a.jpg)" gives "a.jpg".
                avatar = UrlParser.matchGroups(avatarStr, "url\\((.*?)\\)")[1];
            }
            videoBean.setThumbnail(avatar);
            Logger.tag("InsDownload").d("avatar:" + avatar);

            // Status 2 is the value each video branch in this class sets.
            videoBean.setStatus(2);
        } else {
            StringBuilder sourceBuilder = new StringBuilder();
            // Three img classes are tried in order, and only the first non-empty selection is
            // used.
            Elements imgList = body.select("img[class=object-fit-cover]");
            if (imgList.size() == 0) {
                imgList = body.select("img[class=play-long-image]");
            }
            if (imgList.size() == 0) {
                imgList = body.select("img[class=object-fit-contain]");
            }
            for (Element element : imgList) {
                String image = element.attr("src");
                if (image.startsWith("//")) {
                    image = "https:" + image;
                }
                sourceBuilder.append(image);
                sourceBuilder.append("BreakChar");
            }

            // 有些图片无法直接从上面的img标签中获取
            if (TextUtils.isEmpty(sourceBuilder.toString())) {
                // Used only when none of the three selections gave any link; this src is appended
                // without the https: prefix check.
                Node infoElement = body.selectFirst("img[class=play-image]");
                if (infoElement != null) {
                    String image = infoElement.attr("src");
                    sourceBuilder.append(image);
                    sourceBuilder.append("BreakChar");
                }
            }

            String source = sourceBuilder.toString();
            if (TextUtils.isEmpty(source)) {
                // Status 4 is set when no image link was found at all; otherwise status 1 and the
                // joined links are stored.
                videoBean.setStatus(4);
            } else {
                videoBean.setStatus(1);
                // Drops the final 9-character "BreakChar"; e.g. "a.jpgBreakCharb.jpgBreakChar"
                // becomes "a.jpgBreakCharb.jpg".
                videoBean.setMediaLink(source.substring(0, source.length() - 9));
                Logger.tag("InsDownload").d("source:" + source);
            }

            // The cover comes from the url(...) in this div's style, stored through
            // setDownloadUrls as in the video branch.
            Node bgCover = body.selectFirst("div[class=play-poster-img]");
            if (bgCover != null) {
                String value = bgCover.attr("style");
                String cover = UrlParser.matchGroups(value, "url\\((.*?)\\)")[1];
                videoBean.setDownloadUrls(cover);
                Logger.tag("InsDownload").d("cover:" + cover);
            }

            Node labelElement = doc.head().select("meta[name=description]").first();
            if (null != labelElement) {
                extractTags(videoBean, labelElement.attr("content"));
            }
        }

        // Runs after both branches and may overwrite the avatar and name set above; any exception
        // inside the auth-info path, such as a missing child div, switches to fillUserInfo.
        Element userInfoElement = body.selectFirst("div[class=auth-info-container]");
        try {
            if (null != userInfoElement) {
                // 获取头像
                String avatarStr = userInfoElement.selectFirst("div[class=auth-avatar]").attr("style");
                String avatar = UrlParser.matchGroups(avatarStr, "url\\((.*?)\\)")[1];
                videoBean.setThumbnail(avatar);
                Logger.tag("InsDownload").d("avatar:" + avatar);

                // 获取名称
                String name = userInfoElement.selectFirst("div[class=auth-name]").text();
                videoBean.setUserName(name);
                Logger.tag("InsDownload").d("name:" + name);

                String repostAddr = userInfoElement.attr("data-scheme-url");
                videoBean.setItemKey(repostAddr);
                Logger.tag("InsDownload").d("repostAddr:" + repostAddr);
                String[] data = repostAddr.split("/");
                String id = data[data.length - 1];
                videoBean.setUserId(id);
                Logger.tag("InsDownload").d("id:" + id);
            } else {
                fillUserInfo(body, videoBean);
            }
        } catch (Exception e) {
            fillUserInfo(body, videoBean);
        }

        return videoBean;
    }


    /**
     * Works like the first parser with three differences: the item's url is replaced by the og:url
     * meta when present, the video is the first video tag anywhere in the body, and image posts
     * come from the collect-list items.
     */
    public static DownloadItem parseKwai(String url) throws IOException {
        DownloadItem item = new DownloadItem();
        item.setPlatform(Platform.KWAI.getId());

        Document doc;
        // Page HTML passed in place of the link is not kept as the item's url.
        if (UrlUtils.needsDirectLoad(url)) {
            doc = Jsoup.parse(url);
        } else {
            item.withUrl(url);
            doc = Jsoup.connect(url).get();
        }
        // The og:url value overrides the incoming link, including when page HTML was passed in
        // instead of a link.
        Node urlElement = doc.head().selectFirst("meta[property=og:url]");
        if (null != urlElement) {
            url = urlElement.attr("content");
            item.withUrl(url);
        }

        Element body = doc.body();
        // 首先查找video标签
        Node videoElement = body.selectFirst("video");
        if (videoElement != null) {
            String source = videoElement.attr("src");
            item.setMediaLink(source);
            // 这个是快手中的视频poster是封面图
            String cover = videoElement.attr("poster");
            item.setDownloadUrls(cover);
            item.setStatus(2);
        } else {
            StringBuilder sourceBuilder = new StringBuilder();
            // Each item keeps its background url(...) in its own style, or, when it has no style
            // attribute, in its first child div's style.
            Elements imageElements = body.selectFirst("div[class=collect-list]").select("div[class=item]");
            for (Element element : imageElements) {
                String value;
                if (!element.hasAttr("style")) {
                    value = element.selectFirst("> div").attr("style");
                } else {
                    value = element.attr("style");
                }

                String image = UrlParser.matchGroups(value, "url\\((.*?)\\)")[1];

                sourceBuilder.append(image);
                sourceBuilder.append("BreakChar");
            }
            item.setStatus(1);
            // Cuts the 9-character trailing "BreakChar" after the last image; no image leaves it empty.
            item.setMediaLink(sourceBuilder.substring(0, Math.max(sourceBuilder.length() - 9, 0)));
            Logger.tag("InsDownload").d("source:" + item.getMediaLink());
        }

        // The avatar lookup tries three layouts in order; only the userinfo layout also gives name
        // and caption, which lets the two checks below skip their own lookups.
        Element headImgElement = body.selectFirst("img[class=user-photo]");
        if (null != headImgElement) {
            String img = headImgElement.attr("src");
            item.setThumbnail(img);
        } else {
            headImgElement = body.selectFirst("div[class=user-img]");
            if (null != headImgElement) {
                String src = headImgElement.attr("style");
                String img = UrlParser.matchGroups(src, "url\\((.*?)\\)")[1];
                if (!TextUtils.isEmpty(img)) {
                    // Quotes inside the url are stripped, e.g. url("a.jpg") yields "a.jpg".
                    img = img.replace("\"", "");
                }
                item.setThumbnail(img);
            } else {
                headImgElement = body.selectFirst("div[class=userinfo]");
                if (null != headImgElement) {
                    // 获取头像
                    Node headImgSub = headImgElement.selectFirst("img");
                    if (null != headImgSub) {
                        String head = headImgSub.attr("src");
                        item.setThumbnail(head);
                    }
                    // 获取名字
                    Element nameSub = headImgElement.selectFirst("div[class=name]");
                    if (null != nameSub) {
                        item.setUserName(nameSub.text());
                    }
                    // 获取label
                    Element labelSub = headImgElement.selectFirst("p");
                    if (null != labelSub) {
                        extractTags(item, labelSub.text());
                    }
                }
            }
        }

        // 获取名字
        if (TextUtils.isEmpty(item.getUserName())) {
            // Reached only when no name was set yet; strong[data-reactid] is tried before the
            // user-name div.
            Element nameElement = body.selectFirst("strong[data-reactid]");
            if (null == nameElement) {
                nameElement = body.selectFirst("div[class=user-name]");
            }
            if (null != nameElement) {
                item.setUserName(nameElement.text());
            }
        }

        // 获取label
        if (TextUtils.isEmpty(item.getTitle())) {
            // Reached when no title is set yet; extractTags sets one only for text that contains
            // '#'.
            Element labelElement = body.selectFirst("div[class=words]");
            if (null != labelElement) {
                extractTags(item, labelElement.text());
            }
        }
        return item;
    }


    /**
     * Reads a single video: media link from the first video tag, avatar from the avatar div's img,
     * author name from the page title, and caption tags from og:title. Unlike the other parsers it
     * never calls withUrl, and when it returns it has set status 2.
     */
    public static DownloadItem parseSnackVideo(String url) throws IOException {
        DownloadItem item = new DownloadItem();
        item.setPlatform(Platform.SNACKVIDEO.getId());

        Document doc;
        if (UrlUtils.needsDirectLoad(url)) {
            doc = Jsoup.parse(url);
        } else {
            doc = Jsoup.connect(url).get();
        }
        Element body = doc.body();

        Node videoElement = body.selectFirst("video");
        item.setMediaLink(videoElement.attr("src"));

        Element headElement = body.selectFirst("div[class=avatar]");
        if (null != headElement) {
            item.setThumbnail(headElement.selectFirst("img").attr("src"));
        }

        String title = doc.title();
        if (!TextUtils.isEmpty(title)) {
            // The name is the page title up to the character before "Snack". For example, "abc
            // Snack Video" gives index 4 and the name "abc". A title with no text before "Snack"
            // is the name as it is.
            item.setUserName(title.indexOf("Snack") > 0 ? title.substring(0, title.indexOf("Snack") - 1) : title);
        }
        Element element = doc.head().selectFirst("meta[property=og:title]");
        extractTags(item, element.attr("content"));

        item.setStatus(2);
        return item;
    }


    /**
     * Compares the whole class attribute, so a div with class "user active" does not match "user";
     * returns null when nothing matches.
     */
    public static Element findDivByClass(Element body, String type) {
        return body.selectFirst("div[class=" + type + "]");
    }

    /**
     * Fallback author lookup: avatar from the user div's avatar style, name from its info/name
     * div, then item key and user id from the comment element's scheme url.
     */
    public static void fillUserInfo(Element body, DownloadItem item) {
        Element itemInfo = findDivByClass(body, "user");
        // 获取头像
        String avatarStr = itemInfo.selectFirst("div[class=avatar]").attr("style");
        String avatar = UrlParser.matchGroups(avatarStr, "url\\((.*?)\\)")[1];
        item.setThumbnail(avatar);
        Logger.tag("InsDownload").d("avatar:" + avatar);

        // 获取名称和id
        Element infoDiv = itemInfo.selectFirst("div[class=info]");
        String name = findDivByClass(infoDiv, "name").text();
        item.setUserName(name);
        Logger.tag("InsDownload").d("name:" + name);

        Node userInfoElement = body.select("div[class=item comment open-or-download-app]").first();
        if (null != userInfoElement) {
            String repostAddr = userInfoElement.attr("data-scheme-url");
            item.setItemKey(repostAddr);
            Logger.tag("InsDownload").d("repostAddr:" + repostAddr);
            String[] data = repostAddr.split("=");
            String id;
            if (data.length > 1) {
                id = data[1];
            } else {
                id = findDivByClass(infoDiv, "txt").text().split(":")[1].replace(" ", "");
            }
            item.setUserId(id);
            Logger.tag("InsDownload").d("id:" + id);
            // 获取正文信息
            Logger.tag("InsDownload").d("content:" + item.getTitle());
        }
    }


    /**
     * Splits caption text at its first '#': the text before it starts the title, the first word of
     * each '#' piece becomes a tag, and any words after that word go back into the title. Null,
     * empty or '#'-free text changes nothing. Example: "hi #a b #c" gives title "hi  b" and tags
     * "#a #c".
     */
    public static void extractTags(DownloadItem item, String content) {
        if (!TextUtils.isEmpty(content) && content.contains("#")) {
            int index = content.indexOf("#");
            StringBuilder sb = new StringBuilder(content.substring(0, index));
            String[] labelArray = content.substring(index).split("#");
            StringBuilder label = new StringBuilder();
            for (String data : labelArray) {
                String trimmed = data.trim();
                if (!TextUtils.isEmpty(trimmed)) {
                    if (trimmed.contains(" ")) {
                        String[] dataArray = trimmed.split(" ");
                        label.append("#");
                        label.append(dataArray[0]);
                        label.append(" ");
                        sb.append(trimmed.substring(dataArray[0].length()));
                    } else {
                        label.append("#");
                        label.append(data);
                    }
                }
            }
            item.setTitle(sb.toString());
            // Tags are stored through setAvatar and only while that field is empty, so the first
            // tag set kept wins, while the title is overwritten on each call with '#' text.
            if (TextUtils.isEmpty(item.getAvatar())) {
                item.setAvatar(label.toString());
            }

            Logger.tag("InsDownload").d("label:" + item.getAvatar());
            Logger.tag("InsDownload").d("content:" + item.getTitle());
        }
    }
}
