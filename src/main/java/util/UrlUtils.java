/*
 * Two static helpers: one inverts UrlParser.isValid to tell raw page text from a network address,
 * and the other always returns null.
 */
package util;

public class UrlUtils {

    /**
     * True when s is not an http(s) URL, such as a page's HTML, so it is parsed instead of
     * fetched.
     */
    public static boolean needsDirectLoad(String s) {
        return !UrlParser.isValid(s);
    }

    /**
     * Banner-ad stand-in: there is no ad network here, so there is no ad unit to ask for.
     */
    public static String getAdOption() {
        return null;
    }
}
