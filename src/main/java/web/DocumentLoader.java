package web;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * Turns page HTML into a jsoup Document, or connects to a page to fetch one.
 */
public class DocumentLoader {

    public static Document parse(String html) {
        return Jsoup.parse(html);
    }

    public static Connection connect(String url) {
        return Jsoup.connect(url);
    }
}
