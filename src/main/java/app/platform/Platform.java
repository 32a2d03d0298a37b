/*
 * Lists the supported platforms with a numeric id, app package and activity names, domain
 * fragments and a base URL, and maps links or ids back to a constant. fromLink splits each domain
 * field on BreakChar and returns the first constant, in declaration order, that has a fragment
 * contained in the link. currentUser is a mutable field on the constant itself, so a value set by
 * resolveLink is seen by every user of that constant.
 */
package app.platform;

import android.net.Uri;
import android.text.TextUtils;

// 平台枚举
public enum Platform {
    INSTAGRAM(
            1,
            "Instagram",
            "com.instagram.android",
            "com.instagram.android.activity.MainTabActivity",
            "com.instagram.url.UrlHandlerActivity",
            "com.instagram.direct.share.handler.DirectShareHandlerActivity",
            "instagram.com",
            "https://www.instagram.com",
            null
    ),

    /**
     * The domain field joins seven host fragments with BreakChar, one for each step of the concat
     * chain.
     */
    KUAISHOU(
            6,
            "kuaiShou",
            "com.smile.gifmaker",
            "com.yxcorp.gifshow.HomeActivity",
            "com.yxcorp.gifshow.detail.PhotoDetailActivity",
            "com.yxcorp.gifshow.activity.UriRouterActivity",
            "kuaishou".concat(".comBreakChar")
                    .concat("gifshow").concat(".comBreakChar")
                    .concat("chenzhongtech").concat(".comBreakChar")
                    .concat("kuaishouapp").concat(".comBreakChar")
                    .concat("kspkg").concat(".comBreakChar")
                    .concat("chenzhong").concat(".comBreakChar")
                    .concat("yximgs").concat(".com"),
            "https://www.kuaishou.com/",
            null
    ),

    /**
     * Splitting this domain gives kw.ai and kwai; the trailing delimiter adds no empty fragment
     * because String.split drops trailing empty strings.
     */
    KWAI(
            7,
            "Kwai",
            "com.kwai.video",
            "com.yxcorp.gifshow.homepage.HomeActivity",
            "com.yxcorp.gifshow.urirouter.UriRouterActivity",
            "com.yxcorp.gifshow.urirouter.UriRouterActivity",
            "kw.aiBreakCharkwaiBreakChar",
            "https://www.kwai.com",
            null
    ),

    SNACKVIDEO(
            9,
            "SnackVideo",
            "com.kwai.bulldog",
            "com.yxcorp.gifshow.HomeActivity",
            "com.yxcorp.gifshow.urirouter.ui.UriRouterActivity",
            "com.yxcorp.gifshow.urirouter.UriRouterActivity",
            "sck.ioBreakCharsnackvideo",
            "https://www.snackvideo.com/",
            null
    );

    /**
     * Compared with DownloadItem.platform through getId, so ids must stay unique for fromId to be
     * unambiguous.
     */
    public int id;
    public String name;
    public String packageName;
    public String mainActivity;
    public String urlActivity;
    public String shareActivity;
    public String domain;
    public String baseUrl;
    public String currentUser;

    Platform(int id, String name, String packageName, String mainActivity, String urlActivity, String shareActivity, String domain, String baseUrl, String currentUser) {
        this.id = id;
        this.name = name;
        this.packageName = packageName;
        this.mainActivity = mainActivity;
        this.urlActivity = urlActivity;
        this.shareActivity = shareActivity;
        this.domain = domain;
        this.baseUrl = baseUrl;
        this.currentUser = currentUser;
    }

    /**
     * Linear scan over values(); an unknown id gives null.
     */
    public static Platform fromId(int id) {
        for (Platform platform : Platform.values()) {
            if (platform.getId() == id) {
                return platform;
            }
        }
        return null;
    }

    /**
     * Matching is by substring, not by host, so a link belongs to a platform if any fragment
     * appears anywhere in it. Earlier constants win when several match, and an empty or null link
     * gives null.
     */
    public static Platform fromLink(String link) {
        if (TextUtils.isEmpty(link)) return null;
        for (Platform platform : Platform.values()) {
            String[] domains = platform.getDomain().split("BreakChar");
            for (String d : domains) {
                if (link.contains(d)) {
                    return platform;
                }
            }
        }
        return null;
    }

    /**
     * Like fromLink, but also stores the whole link as currentUser on the matched constant.
     */
    public static Platform resolveLink(String link) {
        Platform platform = fromLink(link);
        if (platform != null) {
            platform.setCurrentUser(link);
        }
        return platform;
    }

    public String getUrlActivity() {
        return urlActivity;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getMainActivity() {
        return mainActivity;
    }

    public String getName() {
        return name;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getShareActivity() {
        return shareActivity;
    }

    public String getCurrentUser() {
        return currentUser;
    }

    public int getId() {
        return id;
    }

    public String getDomain() {
        return domain;
    }

    public void setCurrentUser(String currentUser) {
        this.currentUser = currentUser;
    }

    /**
     * KUAISHOU, SNACKVIDEO and KWAI share one custom-scheme profile form, INSTAGRAM uses a web
     * URI, and a null or any other platform gives null.
     */
    public static Uri buildProfileUri(Platform platform, String id) {
        if (platform == INSTAGRAM) {
            return Uri.parse("http://instagram.com/_u/" + id);
        } else if (platform == KUAISHOU) {
            return Uri.parse("kwai://profile/" + id);
        } else if (platform == SNACKVIDEO) {
            return Uri.parse("kwai://profile/" + id);
        } else if (platform == KWAI) {
            return Uri.parse("kwai://profile/" + id);
        }
        return null;
    }
}
