/* Editor stand-in: the editor's URL utilities, with the behaviour the plug-in relies on. */
package ro.sync.basic.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Static helpers for URLs: relative locations, parents and common ancestors, percent-encoding,
 * file conversions and display forms.
 */
public class URLUtil {

  /**
   * Logger for logging.
   */
  private static final Logger logger = LogManager.getLogger(URLUtil.class);

  /**
   * The characters that encodeURIComponent keeps as they are, besides ASCII letters and digits.
   */
  private static final String UNRESERVED_MARKS = "-_.!~*'()";

  /**
   * Hex digits used for percent-encoding.
   */
  private static final char[] HEX = "0123456789ABCDEF".toCharArray();

  /**
   * Only static helpers.
   */
  private URLUtil() {
  }

  /**
   * @param url A URL.
   *
   * @return The same URL without its <code>user:password@</code> part, or the given URL when it
   * has none.
   */
  public static URL clearUserInfo(URL url) {
    URL result = url;
    if (url != null && url.getUserInfo() != null) {
      String ext = url.toExternalForm();
      int at = ext.indexOf(url.getUserInfo() + "@");
      if (at != -1) {
        result = rebuild(url, ext.substring(0, at) + ext.substring(at + url.getUserInfo().length() + 1));
      }
    }
    return result;
  }

  /**
   * @param url A URL.
   *
   * @return The decoded, canonical local file of a <code>file:</code> URL, <code>null</code> for
   * any other URL.
   */
  public static File getCanonicalFileFromFileUrl(URL url) {
    File file = null;
    if (isFromLocalDrive(url)) {
      file = toFile(url);
      try {
        file = file.getCanonicalFile();
      } catch (IOException e) {
        file = file.getAbsoluteFile();
      }
    }
    return file;
  }

  /**
   * @param file A file.
   *
   * @return The percent-encoded <code>file:</code> URL of the file.
   *
   * @throws MalformedURLException When the URL cannot be built.
   */
  public static URL correct(File file) throws MalformedURLException {
    return file.getAbsoluteFile().toURI().toURL();
  }

  /**
   * @param urlOrPath A URL or a path.
   *
   * @return The extension of the last segment, without the dot and ignoring a query or an
   * anchor; "" when there is none, <code>null</code> for <code>null</code>.
   */
  public static String getExtension(String urlOrPath) {
    String extension = null;
    if (urlOrPath != null) {
      String name = lastSegment(removeQueryOrAnchorFromName(urlOrPath));
      int dot = name.lastIndexOf('.');
      extension = dot == -1 ? "" : name.substring(dot + 1);
    }
    return extension;
  }

  /**
   * @param strings URL strings.
   *
   * @return The URLs parsed from the strings; empty and unparsable strings are skipped.
   */
  public static List<URL> getURLListFromStringList(List<String> strings) {
    List<URL> urls = new ArrayList<>();
    if (strings != null) {
      for (String s : strings) {
        if (s != null && !s.trim().isEmpty()) {
          try {
            urls.add(new URL(s.trim()));
          } catch (MalformedURLException e) {
            logger.warn("Not a URL: " + s, e);
          }
        }
      }
    }
    return urls;
  }

  /**
   * Encodes like JavaScript's encodeURIComponent: every UTF-8 byte is percent-encoded, except for
   * ASCII letters, digits and <code>-_.!~*'()</code>.
   *
   * @param s The text.
   *
   * @return The encoded text.
   */
  public static String encodeURIComponent(String s) {
    StringBuilder sb = new StringBuilder();
    for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
      char c = (char) (b & 0xFF);
      if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
          || UNRESERVED_MARKS.indexOf(c) != -1) {
        sb.append(c);
      } else {
        sb.append('%').append(HEX[(b >> 4) & 0xF]).append(HEX[b & 0xF]);
      }
    }
    return sb.toString();
  }

  /**
   * The inverse of {@link #encodeURIComponent(String)}; a "+" stays a "+".
   *
   * @param s The encoded text.
   *
   * @return The decoded text.
   */
  public static String decodeURIComponent(String s) {
    return percentDecode(s);
  }

  /**
   * Attaches credentials to a URL.
   *
   * @param url The URL.
   * @param user The user name, <code>null</code> when none is given (the stand-in knows no stored
   * credentials).
   * @param password The password, may be <code>null</code>.
   * @param replaceExisting <code>true</code> to replace the credentials the URL already has.
   *
   * @return The URL with the credentials, or the given URL when there are none to attach.
   *
   * @throws MalformedURLException When the new URL cannot be built.
   */
  public static URL attachUserInfo(URL url, String user, String password, boolean replaceExisting)
      throws MalformedURLException {
    URL result = url;
    if (user != null && url.getHost() != null && !url.getHost().isEmpty()
        && (url.getUserInfo() == null || replaceExisting)) {
      String ext = clearUserInfo(url).toExternalForm();
      int hostStart = ext.indexOf("//") + 2;
      String userInfo = encodeURIComponent(user) + (password != null ? ":" + encodeURIComponent(password) : "");
      result = new URL(url, ext.substring(0, hostStart) + userInfo + "@" + ext.substring(hostStart));
    }
    return result;
  }

  /**
   * Computes the relative, still encoded, '/'-separated location of a URL.
   *
   * @param base The base: a directory URL ending in "/", or a file whose folder is used.
   * @param target The URL to reach.
   *
   * @return The location of the target relative to the base, with "../" for each level above
   * the base; <code>null</code> when the two URLs have a different protocol, authority or
   * Windows drive.
   */
  public static String getRelativeLocation(URL base, URL target) {
    String relative = null;
    if (base != null && target != null) {
      String b = removeQueryOrAnchorFromName(comparableForm(base));
      String t = comparableForm(target);
      int br = rootLength(b);
      int tr = rootLength(t);
      if (b.substring(0, br).equals(t.substring(0, tr))) {
        List<String> baseDirs = dirSegments(b.substring(br));
        String tPath = removeQueryOrAnchorFromName(t.substring(tr));
        String tSuffix = t.substring(tr + tPath.length());
        String[] tSegs = tPath.split("/", -1);
        int common = 0;
        while (common < baseDirs.size() && common < tSegs.length - 1
            && baseDirs.get(common).equals(tSegs[common])) {
          common++;
        }
        // Two Windows drives have no relative form.
        if (common > 0 || baseDirs.isEmpty() || !baseDirs.get(0).matches("[a-zA-Z]:")) {
          StringBuilder sb = new StringBuilder();
          for (int i = common; i < baseDirs.size(); i++) {
            sb.append("../");
          }
          sb.append(String.join("/", Arrays.asList(tSegs).subList(common, tSegs.length)));
          relative = sb.append(tSuffix).toString();
        }
      }
    }
    return relative;
  }

  /**
   * Percent-decodes a URL, a relative location or a path once. Malformed escapes are kept.
   *
   * @param s The text.
   *
   * @return The decoded text.
   */
  public static String uncorrect(String s) {
    return percentDecode(s);
  }

  /**
   * @param url A URL.
   *
   * @return The parent folder URL, ending in "/": the folder of a file, the enclosing folder of a
   * folder. At the root, the given instance itself.
   */
  public static URL getParentURL(URL url) {
    URL parent = url;
    String ext = removeQueryOrAnchorFromName(url.toExternalForm());
    int root = rootLength(ext);
    if (ext.length() > root) {
      String path = ext.endsWith("/") ? ext.substring(0, ext.length() - 1) : ext;
      int slash = path.lastIndexOf('/');
      if (slash >= root - 1) {
        parent = rebuild(url, path.substring(0, slash + 1));
      }
    }
    return parent;
  }

  /**
   * @param url A URL, may be <code>null</code>.
   *
   * @return The URL with "." and ".." segments resolved and duplicate slashes removed;
   * <code>null</code> for <code>null</code>.
   */
  public static URL getCanonicalURL(URL url) {
    URL canonical = url;
    if (url != null) {
      String ext = url.toExternalForm();
      int root = rootLength(ext);
      String path = removeQueryOrAnchorFromName(ext.substring(root));
      String suffix = ext.substring(root + path.length());
      List<String> segs = new ArrayList<>();
      String[] parts = path.split("/", -1);
      for (int i = 0; i < parts.length; i++) {
        String part = parts[i];
        boolean last = i == parts.length - 1;
        if ("..".equals(part)) {
          if (!segs.isEmpty()) {
            segs.remove(segs.size() - 1);
          }
          if (last) {
            segs.add("");
          }
        } else if (".".equals(part) || (part.isEmpty() && !last)) {
          if (last) {
            segs.add("");
          }
        } else {
          segs.add(part);
        }
      }
      String normalized = ext.substring(0, root) + String.join("/", segs) + suffix;
      if (!normalized.equals(ext)) {
        canonical = rebuild(url, normalized);
      }
    }
    return canonical;
  }

  /**
   * @param name A URL or a name.
   *
   * @return The text before the first "?" or "#".
   */
  public static String removeQueryOrAnchorFromName(String name) {
    String result = name;
    if (name != null) {
      int q = name.indexOf('?');
      int a = name.indexOf('#');
      int cut = q == -1 ? a : (a == -1 ? q : Math.min(q, a));
      if (cut != -1) {
        result = name.substring(0, cut);
      }
    }
    return result;
  }

  /**
   * @param url A URL.
   *
   * @return <code>true</code> when the URL denotes a local file (also a UNC one).
   */
  public static boolean isFromLocalDrive(URL url) {
    return url != null && "file".equalsIgnoreCase(url.getProtocol());
  }

  /**
   * @param url A URL string.
   *
   * @return <code>true</code> when the URL denotes a local file.
   */
  public static boolean isFromLocalDrive(String url) {
    return url != null && url.regionMatches(true, 0, "file:", 0, 5);
  }

  /**
   * @param url A <code>file:</code> URL string, may be <code>null</code>.
   *
   * @return <code>true</code> when the local file it denotes exists.
   */
  public static boolean existsLocalFile(String url) {
    boolean exists = false;
    if (url != null) {
      try {
        exists = toFile(new URL(url)).exists();
      } catch (MalformedURLException e) {
        exists = new File(url).exists();
      }
    }
    return exists;
  }

  /**
   * @param url A URL.
   *
   * @return The form shown to the user: the local path of a file, else the decoded URL without
   * its user info.
   */
  public static String getDescription(URL url) {
    return isFromLocalDrive(url) ? toFile(url).getPath() : uncorrect(clearUserInfo(url).toExternalForm());
  }

  /**
   * @param url A URL string.
   *
   * @return The form shown to the user, see {@link #getDescription(URL)}.
   */
  public static String getDescription(String url) {
    String description;
    try {
      description = getDescription(new URL(url));
    } catch (MalformedURLException e) {
      description = uncorrect(url);
    }
    return description;
  }

  /**
   * Closes an HTTP connection; does nothing for other connections.
   *
   * @param connection The connection.
   */
  public static void disconnect(URLConnection connection) {
    if (connection instanceof HttpURLConnection) {
      try {
        ((HttpURLConnection) connection).disconnect();
      } catch (RuntimeException e) {
        logger.debug(e, e);
      }
    }
  }

  /**
   * Writes the content read from a URL to a file, replacing its content.
   *
   * @param url The URL to read.
   * @param file The file to write.
   *
   * @throws IOException When reading or writing fails.
   */
  public static void copyURLToFile(URL url, File file) throws IOException {
    try (InputStream in = url.openStream()) {
      Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
  }

  /**
   * @param url A URL.
   *
   * @return The decoded last segment of the URL path, "" when the path ends with "/".
   */
  public static String extractFileName(URL url) {
    String path = url.getPath();
    return path == null ? "" : uncorrect(path.substring(path.lastIndexOf('/') + 1));
  }

  /**
   * @param url1 A URL.
   * @param url2 Another URL.
   *
   * @return The deepest folder URL that holds both, <code>null</code> when they have a different
   * protocol or authority.
   */
  public static URL getCommonAncestorURL(URL url1, URL url2) {
    URL ancestor = null;
    if (url1 != null && url2 != null) {
      String a = removeQueryOrAnchorFromName(comparableForm(url1));
      String b = removeQueryOrAnchorFromName(comparableForm(url2));
      int ar = rootLength(a);
      if (a.substring(0, ar).equals(b.substring(0, rootLength(b)))) {
        List<String> aDirs = dirSegments(a.substring(ar));
        List<String> bDirs = dirSegments(b.substring(rootLength(b)));
        int common = 0;
        while (common < aDirs.size() && common < bDirs.size() && aDirs.get(common).equals(bDirs.get(common))) {
          common++;
        }
        StringBuilder sb = new StringBuilder(a.substring(0, ar));
        for (String dir : aDirs.subList(0, common)) {
          sb.append(dir).append('/');
        }
        ancestor = rebuild(url1, sb.toString());
      }
    }
    return ancestor;
  }

  /**
   * @param s A path or URL.
   *
   * @return <code>false</code> when it has a scheme or a drive letter, or starts with a slash or a
   * backslash; <code>true</code> otherwise.
   */
  public static boolean isDefinitelyRelativePath(String s) {
    return !(s.startsWith("/") || s.startsWith("\\") || s.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:.*"));
  }

  /**
   * @param url A <code>file:</code> URL.
   *
   * @return The local file it denotes, decoded; "//host/path" for a UNC URL.
   */
  private static File toFile(URL url) {
    File file;
    try {
      file = new File(url.toURI());
    } catch (Exception e) {
      String host = url.getHost();
      file = new File((host == null || host.isEmpty() ? "" : "//" + host) + uncorrect(url.getPath()));
    }
    return file;
  }

  /**
   * @param url A URL.
   *
   * @return The external form without user info, "file:///" written as "file:/", so that URLs of
   * the same place compare equal.
   */
  private static String comparableForm(URL url) {
    String ext = clearUserInfo(url).toExternalForm();
    if (ext.regionMatches(true, 0, "file:///", 0, 8)) {
      ext = "file:/" + ext.substring(8);
    }
    return ext;
  }

  /**
   * @param ext The external form of a URL.
   *
   * @return The length of its root: the scheme and authority with the first "/" of the path
   * ("file:/", "http://host/", "jar:file:/a.jar!/"); the whole length for a URL without path.
   */
  private static int rootLength(String ext) {
    int root = ext.length();
    int jar = ext.indexOf("!/");
    int authority = ext.indexOf("://");
    int colon = ext.indexOf(':');
    if (ext.regionMatches(true, 0, "jar:", 0, 4) && jar != -1) {
      root = jar + 2;
    } else if (authority != -1) {
      int slash = ext.indexOf('/', authority + 3);
      root = slash == -1 ? ext.length() : slash + 1;
    } else if (colon != -1 && ext.length() > colon + 1 && ext.charAt(colon + 1) == '/') {
      root = colon + 2;
    }
    return root;
  }

  /**
   * @param path A path after the URL root.
   *
   * @return The folder names of the path; the last segment is a file name unless the path ends
   * with "/".
   */
  private static List<String> dirSegments(String path) {
    List<String> dirs = new ArrayList<>(Arrays.asList(path.split("/", -1)));
    dirs.remove(dirs.size() - 1);
    return dirs;
  }

  /**
   * @param path A path or URL.
   *
   * @return The text after the last "/" or "\".
   */
  private static String lastSegment(String path) {
    return path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
  }

  /**
   * Builds a URL of the same protocol, with the protocol handler of the given one.
   *
   * @param context The URL the new one derives from.
   * @param spec The external form of the new URL.
   *
   * @return The new URL, or the context when it cannot be built.
   */
  private static URL rebuild(URL context, String spec) {
    URL url = context;
    try {
      url = new URL(context, spec);
    } catch (MalformedURLException e) {
      logger.warn(e, e);
    }
    return url;
  }

  /**
   * Decodes the "%XX" escapes of a text as UTF-8; malformed escapes are kept as they are.
   *
   * @param s The text, may be <code>null</code>.
   *
   * @return The decoded text.
   */
  private static String percentDecode(String s) {
    if (s == null || s.indexOf('%') == -1) {
      return s;
    }
    StringBuilder sb = new StringBuilder();
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    int i = 0;
    while (i < s.length()) {
      char c = s.charAt(i);
      int value = c == '%' ? hexValue(s, i + 1) : -1;
      if (value != -1) {
        bytes.write(value);
        i += 3;
      } else {
        if (bytes.size() > 0) {
          sb.append(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
          bytes.reset();
        }
        sb.append(c);
        i++;
      }
    }
    sb.append(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
    return sb.toString();
  }

  /**
   * @param s A text.
   * @param start Where two hex digits are expected.
   *
   * @return The value of the two hex digits, -1 when there are none.
   */
  private static int hexValue(String s, int start) {
    int value = -1;
    if (start + 2 <= s.length()) {
      int hi = Character.digit(s.charAt(start), 16);
      int lo = Character.digit(s.charAt(start + 1), 16);
      if (hi != -1 && lo != -1) {
        value = hi * 16 + lo;
      }
    }
    return value;
  }
}
