/* Editor stand-in: finds the references of XML files with the JDK's parser. */
package ro.sync.standin;

import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import ro.sync.exml.workspace.api.references.CollectingError;
import ro.sync.exml.workspace.api.references.ErrorHandler;
import ro.sync.exml.workspace.api.references.Reference;

/**
 * Finds the files an XML document refers to through its href and conref attributes.
 */
public final class XmlReferences {

  /**
   * The attributes that hold references.
   */
  private static final String[] REFERENCE_ATTRIBUTES = {"href", "conref"};
  /**
   * The extensions of the XML files.
   */
  private static final String[] XML_EXTENSIONS = {".dita", ".ditamap", ".bookmap", ".xml", ".ditaval"};

  /**
   * Private constructor.
   */
  private XmlReferences() {
  }

  /**
   * Parses an XML document without loading its DTD.
   *
   * @param url The document.
   * @param content The content, null to read it from the URL.
   * @return The DOM.
   * @throws Exception When it cannot be read.
   */
  public static Document parse(URL url, String content) throws Exception {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    DocumentBuilder builder = factory.newDocumentBuilder();
    if (content != null) {
      InputSource source = new InputSource(new StringReader(content));
      source.setSystemId(url.toExternalForm());
      return builder.parse(source);
    }
    try (InputStream in = url.openStream()) {
      return builder.parse(in, url.toExternalForm());
    }
  }

  /**
   * @param base The document holding the reference.
   * @param value The attribute value.
   * @return The absolute URL without its anchor, null for a reference inside the document.
   */
  public static URL resolve(URL base, String value) {
    URL resolved = null;
    if (value != null && !value.isEmpty() && !value.startsWith("#")) {
      try {
        URL url = new URL(base, value.replace(" ", "%20"));
        String spec = url.toExternalForm();
        int anchor = spec.indexOf('#');
        resolved = anchor == -1 ? url : new URL(spec.substring(0, anchor));
      } catch (Exception e) {
        resolved = null;
      }
    }
    return resolved;
  }

  /**
   * @param documentUrl The document.
   * @param errorHandler Receives the errors, may be null.
   * @return The references to other resources, empty when none or when it is no XML file.
   */
  public static Set<Reference> collect(URL documentUrl, ErrorHandler errorHandler) {
    Set<Reference> references = new LinkedHashSet<>();
    Set<String> seen = new LinkedHashSet<>();
    if (!isXml(documentUrl)) {
      return references;
    }
    try {
      NodeList elements = parse(documentUrl, null).getElementsByTagName("*");
      for (int i = 0; i < elements.getLength(); i++) {
        Element element = (Element) elements.item(i);
        if ("external".equals(element.getAttribute("scope"))) {
          continue;
        }
        for (String attribute : REFERENCE_ATTRIBUTES) {
          URL target = resolve(documentUrl, element.getAttribute(attribute));
          if (target != null && !target.sameFile(documentUrl) && seen.add(target.toExternalForm())) {
            references.add(new Reference(target.toExternalForm(), attribute));
          }
        }
      }
    } catch (Exception e) {
      if (errorHandler != null) {
        errorHandler.handleError(new CollectingError(documentUrl + ": " + e.getMessage()));
      }
    }
    return references;
  }

  /**
   * @param start The first file.
   * @param errorHandler Receives the errors, may be null.
   * @return The first file and every existing local file or "ish:" resource it refers to,
   * directly or through the XML files it refers to.
   */
  public static List<URL> collectRecursively(URL start, ErrorHandler errorHandler) {
    List<URL> files = new ArrayList<>();
    Set<String> seen = new LinkedHashSet<>();
    Deque<URL> queue = new ArrayDeque<>();
    queue.add(start);
    seen.add(start.toExternalForm());
    while (!queue.isEmpty()) {
      URL current = queue.poll();
      files.add(current);
      for (Reference reference : collect(current, errorHandler)) {
        try {
          URL target = new URL(reference.getURL());
          File local = "ish".equals(target.getProtocol()) ? IshHandler.toFile(target) : new File(target.toURI());
          if (local.isFile() && seen.add(target.toExternalForm())) {
            queue.add(target);
          }
        } catch (Exception e) {
          // Not a local file or "ish:" resource: not copied.
        }
      }
    }
    return files;
  }

  /**
   * @param url A URL.
   * @return true when it is an XML file (an "ish:" URL by the name of its file): its references
   * are followed, its editor popup is the author one.
   */
  static boolean isXml(URL url) {
    String path = ("ish".equals(url.getProtocol()) ? IshHandler.toFile(url).getName() : url.getPath())
        .toLowerCase();
    for (String extension : XML_EXTENSIONS) {
      if (path.endsWith(extension)) {
        return true;
      }
    }
    return false;
  }

  /**
   * @param files Local file URLs.
   * @return The decoded path of their deepest common folder, ending with '/'.
   * @throws Exception When a URL is no file URL.
   */
  public static String commonFolder(List<URL> files) throws Exception {
    String common = null;
    for (URL file : files) {
      String path = file.toURI().getPath();
      String folder = path.substring(0, path.lastIndexOf('/') + 1);
      if (common == null) {
        common = folder;
      } else {
        while (!folder.startsWith(common)) {
          common = common.substring(0, common.lastIndexOf('/', common.length() - 2) + 1);
        }
      }
    }
    return common;
  }
}
