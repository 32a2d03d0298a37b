/*
 * Static helpers for links found in shared text: extractUrl picks out the first http(s) link,
 * resolveLink follows its redirects by hand, matchGroups reads one regex match into an array, and
 * isValid defers to URLUtil.isNetworkUrl. None of them keeps state. resolveLink does blocking
 * network I/O, so Android requires it to run off the main thread.
 */
package util;

import android.webkit.URLUtil;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UrlParser {

    /**
     * The match stops at the first whitespace, so punctuation stuck to the link, such as a
     * trailing comma, stays in the match.
     */
    private static final Pattern URL_PATTERN = Pattern.compile("https?://[^\\s]+");

    /**
     * The first http(s) link in shared text, e.g. "see https://kw.ai/p/x now" gives
     * "https://kw.ai/p/x"; "" when there is none.
     */
    public static String extractUrl(String text) {
        Matcher matcher = URL_PATTERN.matcher(text);
        return matcher.find() ? matcher.group() : "";
    }

    /**
     * Follows a short link's HTTP redirects, across http and https, and returns the address they
     * end at; "" on failure.
     */
    public static String resolveLink(String url) {
        try {
            for (int i = 0; i < 10; i++) {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                // The loop follows redirects itself because HttpURLConnection does not follow a
                // redirect from http to https or back.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                int code = connection.getResponseCode();
                String location = connection.getHeaderField("Location");
                connection.disconnect();
                // Any non-3xx status, or a 3xx without Location, ends the chain at the current
                // address. After ten hops the loop gives up and falls through to "".
                if (code < 300 || code >= 400 || location == null) {
                    return url;
                }
                // A relative Location such as "/b" is resolved against the current address's
                // scheme and host.
                url = new URL(new URL(url), location).toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * The first match's groups, [0] being the whole match. Without a match every entry is "".
     */
    public static String[] matchGroups(String text, String regex) {
        Matcher matcher = Pattern.compile(regex).matcher(text);
        // The array's size comes from the pattern alone, so its shape is the same with or without
        // a match: regex "(\\d+)-(\\d+)" on "id 12-34" gives ["12-34", "12", "34"], and on "none"
        // it gives three empty strings.
        String[] groups = new String[matcher.groupCount() + 1];
        Arrays.fill(groups, "");
        if (matcher.find()) {
            for (int i = 0; i < groups.length; i++) {
                groups[i] = matcher.group(i);
            }
        }
        return groups;
    }

    public static boolean isValid(String url) {
        return URLUtil.isNetworkUrl(url);
    }
}
