/*
 * Mutable record for one downloaded post, stored through the DAO and passed through every download
 * step. mediaLink holds one or more URLs joined by BreakChar, which the download code splits and
 * rebuilds in order. status and platform are ints compared against fixed status values and
 * Platform ids.
 */
package app.model;

import android.text.TextUtils;

// 数据模型类
public class DownloadItem implements Cloneable {
    public String title;
    public String downloadUrls;
    public long timestamp;
    public String itemKey;
    public int platform;
    public Long id;
    public String avatar;
    public String resourceUrl;
    /**
     * URLs joined by BreakChar; their order is the segment order used when splitting and merging.
     */
    public String mediaLink;
    public int pageCount;
    /**
     * Selects the download path and storage folder; the no-argument constructor leaves it 0.
     */
    public int status;
    public String url;
    public String thumbnail;
    public String userId;
    public String userName;
    /**
     * Kept as text: "1" while segments download, "2" once the item is recorded.
     */
    public String downloadState;

    public DownloadItem(Long id, int platform, String url, String userId, String userName, String thumbnail,
                        String title, String avatar, int status, String downloadUrls, int pageCount,
                        String mediaLink, String resourceUrl, String downloadState, long timestamp, String itemKey) {
        this.id = id;
        this.platform = platform;
        this.url = url;
        this.userId = userId;
        this.userName = userName;
        this.thumbnail = thumbnail;
        this.title = title;
        this.avatar = avatar;
        this.status = status;
        this.downloadUrls = downloadUrls;
        this.pageCount = pageCount;
        this.mediaLink = mediaLink;
        this.resourceUrl = resourceUrl;
        this.downloadState = downloadState;
        this.timestamp = timestamp;
        this.itemKey = itemKey;
    }

    /**
     * Sets url and returns the same object, which lets failure reports build an item in one
     * expression.
     */
    public DownloadItem withUrl(String url) {
        this.url = url;
        return this;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setDownloadState(String downloadState) {
        this.downloadState = downloadState;
    }

    @Override
    public DownloadItem clone() {
        DownloadItem item = null;
        try {
            item = (DownloadItem) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            item = this;
        }
        return item;
    }

    public String getTitle() {
        return title;
    }

    public String getDownloadUrls() {
        return downloadUrls;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getItemKey() {
        return itemKey;
    }

    public int getPlatform() {
        return platform;
    }

    public Long getId() {
        return id;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getResourceUrl() {
        return resourceUrl;
    }

    public String getMediaLink() {
        return mediaLink;
    }

    public int getPageCount() {
        return pageCount;
    }

    public int getStatus() {
        return status;
    }

    public String getUrl() {
        return url;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getDownloadState() {
        return downloadState;
    }

    /**
     * Null or empty titles are ignored and keep the old value; others are trimmed.
     */
    public void setTitle(String title) {
        if (!TextUtils.isEmpty(title)) {
            this.title = title.trim();
        }
    }

    public void setDownloadUrls(String downloadUrls) {
        this.downloadUrls = downloadUrls;
    }

    public void setItemKey(String itemKey) {
        this.itemKey = itemKey;
    }

    public void setPlatform(int platform) {
        this.platform = platform;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setResourceUrl(String resourceUrl) {
        this.resourceUrl = resourceUrl;
    }

    public void setMediaLink(String mediaLink) {
        this.mediaLink = mediaLink;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Leaves every field at its default: null references, and 0 for platform, status, pageCount
     * and timestamp.
     */
    public DownloadItem() {
    }
}
