package ro.sync.basic.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.net.URL;

import org.junit.Test;

/**
 * The URL rules the plug-in's packaging and Get changes rest on.
 */
public class URLUtilTest {

  /**
   * Relative locations below, beside and above the base, and none across hosts.
   *
   * @throws Exception If it fails.
   */
  @Test
  public void testRelativeLocation() throws Exception {
    URL base = new URL("file:/a/b/");
    assertEquals("c/d%20e.xml", URLUtil.getRelativeLocation(base, new URL("file:/a/b/c/d%20e.xml")));
    assertEquals("c/d.xml", URLUtil.getRelativeLocation(new URL("file:/a/b/m.ditamap"), new URL("file:/a/b/c/d.xml")));
    assertEquals("../x/y.xml", URLUtil.getRelativeLocation(base, new URL("file:/a/x/y.xml")));
    assertEquals("../../y.xml", URLUtil.getRelativeLocation(base, new URL("file:///y.xml")));
    assertNull(URLUtil.getRelativeLocation(new URL("http://h1/a/"), new URL("http://h2/a/b.xml")));
    assertNull(URLUtil.getRelativeLocation(base, new URL("http://h/a/b/c.xml")));
  }

  /**
   * Parents end with "/", the root is its own parent (the same instance), and common ancestors
   * exist only on the same host.
   *
   * @throws Exception If it fails.
   */
  @Test
  public void testParentAndCommonAncestor() throws Exception {
    assertEquals("file:/a/b/", URLUtil.getParentURL(new URL("file:/a/b/c.xml")).toExternalForm());
    assertEquals("file:/a/", URLUtil.getParentURL(new URL("file:/a/b/")).toExternalForm());
    assertEquals("http://h/", URLUtil.getParentURL(new URL("http://h/a?q=1")).toExternalForm());
    URL root = new URL("file:/");
    assertSame(root, URLUtil.getParentURL(root));
    URL httpRoot = new URL("http://h/");
    assertSame(httpRoot, URLUtil.getParentURL(httpRoot));

    assertEquals("file:/a/", URLUtil.getCommonAncestorURL(new URL("file:/a/b/c.xml"), new URL("file:/a/d.xml")).toExternalForm());
    assertNull(URLUtil.getCommonAncestorURL(new URL("http://h1/a.xml"), new URL("http://h2/a.xml")));
    assertEquals("file:/a/c/", URLUtil.getCanonicalURL(new URL("file:/a//b/../c/./")).toExternalForm());
    assertNull(URLUtil.getCanonicalURL(null));
  }

  /**
   * encodeURIComponent encodes "[", "]", space and "%" (twice gives the plug-in's "%255B" marker),
   * and decodeURIComponent is its inverse.
   */
  @Test
  public void testEncodeDecodeURIComponent() {
    assertEquals("%5Bhttp%3A%2F%2Fh%20x%25%5D-_.!~*'()", URLUtil.encodeURIComponent("[http://h x%]-_.!~*'()"));
    assertEquals("%255B", URLUtil.encodeURIComponent(URLUtil.encodeURIComponent("[")));
    assertEquals("Mac%20OS%20X%C3%A9", URLUtil.encodeURIComponent("Mac OS X\u00e9"));
    String s = "[http://u@h:8080] a+b%\u00e9";
    assertEquals(s, URLUtil.decodeURIComponent(URLUtil.decodeURIComponent(
        URLUtil.encodeURIComponent(URLUtil.encodeURIComponent(s)))));
    assertEquals("a b/c%zz", URLUtil.uncorrect("a%20b/c%zz"));
  }
}
