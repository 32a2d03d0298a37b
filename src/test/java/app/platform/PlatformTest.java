/*
 * Robolectric tests that pin down Platform's static lookups: mapping a link or a numeric id to a
 * constant, resolving a profile link, and building profile URIs. Unknown links, unknown ids and a
 * null platform all give null rather than throwing.
 */
package app.platform;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlatformTest {

    @Test
    public void fromLinkMatchesDomainsInDeclarationOrder() {
        assertEquals(Platform.KWAI, Platform.fromLink("https://kw.ai/p/abc"));
        assertEquals(Platform.SNACKVIDEO, Platform.fromLink("https://sck.io/p/abc"));
        assertEquals(Platform.KUAISHOU, Platform.fromLink("https://v.gifshow.com/x"));
        // A link on SNACKVIDEO's domain whose path contains "kwai" still maps to KWAI. This shows
        // that constants are tried in declaration order and that KWAI's pattern matches first.
        assertEquals(Platform.KWAI, Platform.fromLink("https://www.snackvideo.com/@kwai_fan"));
        assertNull(Platform.fromLink("https://example.org/video"));
        assertNull(Platform.fromLink(""));
    }

    @Test
    public void fromIdAndResolveLink() {
        assertEquals(Platform.SNACKVIDEO, Platform.fromId(9));
        assertNull(Platform.fromId(2));
        assertEquals(Platform.KWAI, Platform.resolveLink("https://www.kwai.com/@ann"));
        // resolveLink also records the link as the matched constant's current user, which is state
        // on the shared enum constant.
        assertEquals("https://www.kwai.com/@ann", Platform.KWAI.getCurrentUser());
        assertNull(Platform.resolveLink("https://example.org"));
    }

    @Test
    public void buildProfileUri() {
        assertEquals("kwai://profile/42", Platform.buildProfileUri(Platform.SNACKVIDEO, "42").toString());
        assertEquals("http://instagram.com/_u/ann", Platform.buildProfileUri(Platform.INSTAGRAM, "ann").toString());
        assertNull(Platform.buildProfileUri(null, "42"));
    }
}
