/* Editor stand-in: an element of the map shown in the DITA maps view. */
package ro.sync.standin;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import ro.sync.ecss.extensions.api.node.AttrValue;
import ro.sync.ecss.extensions.api.node.AuthorElement;
import ro.sync.ecss.extensions.api.node.AuthorNode;

/**
 * An element of a DITA map. One instance per element, built once when the map opens.
 */
public class MapNode implements AuthorElement {

  /**
   * Map group element names.
   */
  private static final List<String> MAPGROUP = Arrays.asList("topichead", "topicgroup", "mapref",
      "keydef", "anchorref");
  /**
   * Book map element names that are topic references.
   */
  private static final List<String> BOOKMAP = Arrays.asList("chapter", "part", "appendix",
      "appendices", "frontmatter", "backmatter", "notices", "preface", "glossarylist", "toc",
      "indexlist", "booklists", "figurelist", "tablelist", "dedication", "colophon", "abstract",
      "amendments", "bookabstract", "draftintro");

  /**
   * The element name.
   */
  private final String name;
  /**
   * The attributes written in the file.
   */
  private final Map<String, String> attributes = new HashMap<>();
  /**
   * The child elements.
   */
  private final List<AuthorNode> children = new ArrayList<>();
  /**
   * The parent, null for the root.
   */
  private final MapNode parent;
  /**
   * The map file.
   */
  private final URL documentURL;

  /**
   * Builds the node of an element and of its child elements.
   *
   * @param element The DOM element.
   * @param parent The parent node, null for the root.
   * @param documentURL The map file.
   */
  public MapNode(Element element, MapNode parent, URL documentURL) {
    this.name = element.getTagName();
    this.parent = parent;
    this.documentURL = documentURL;
    NamedNodeMap attrs = element.getAttributes();
    for (int i = 0; i < attrs.getLength(); i++) {
      attributes.put(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
    }
    for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child instanceof Element) {
        children.add(new MapNode((Element) child, this, documentURL));
      }
    }
  }

  /**
   * @return The element name.
   */
  public String getName() {
    return name;
  }

  /**
   * @see ro.sync.ecss.extensions.api.node.AuthorElement#getContentNodes()
   */
  @Override
  public List<AuthorNode> getContentNodes() {
    return Collections.unmodifiableList(children);
  }

  /**
   * The DITA class attribute gets its default value when the file does not write it.
   *
   * @see ro.sync.ecss.extensions.api.node.AuthorElement#getAttribute(java.lang.String)
   */
  @Override
  public AttrValue getAttribute(String attributeName) {
    String value = attributes.get(attributeName);
    if (value == null && "class".equals(attributeName)) {
      value = defaultClass();
    }
    return value == null ? null : new AttrValue(value);
  }

  /**
   * @return The default DITA class of this element, null when not known.
   */
  private String defaultClass() {
    String value;
    if ("map".equals(name)) {
      value = "- map/map ";
    } else if ("bookmap".equals(name)) {
      value = "- map/map bookmap/bookmap ";
    } else if ("topicref".equals(name)) {
      value = "- map/topicref ";
    } else if (MAPGROUP.contains(name)) {
      value = "+ map/topicref mapgroup-d/" + name + " ";
    } else if (BOOKMAP.contains(name)) {
      value = "- map/topicref bookmap/" + name + " ";
    } else if ("topicmeta".equals(name) || name.startsWith("rel")) {
      value = "- map/" + name + " ";
    } else {
      value = null;
    }
    return value;
  }

  /**
   * @return The absolute URL the href, or the keyref through the map's keys, points to; null
   * when it has none.
   */
  public URL resolveReference() {
    URL target = XmlReferences.resolve(documentURL, attributes.get("href"));
    String keyref = attributes.get("keyref");
    if (target == null && keyref != null && !keyref.isEmpty()) {
      MapNode root = this;
      while (root.parent != null) {
        root = root.parent;
      }
      MapNode definition = root.findKey(keyref.split("[/#]")[0]);
      target = definition == null ? null : XmlReferences.resolve(documentURL, definition.attributes.get("href"));
    }
    return target;
  }

  /**
   * @param key A key.
   * @return The first element in document order that defines it with an href, null when none.
   */
  private MapNode findKey(String key) {
    String keys = attributes.get("keys");
    if (keys != null && attributes.get("href") != null && Arrays.asList(keys.trim().split("\\s+")).contains(key)) {
      return this;
    }
    for (AuthorNode child : children) {
      MapNode found = ((MapNode) child).findKey(key);
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  /**
   * @return The label shown in the tree: the navigation title, else the reference, else the name.
   */
  @Override
  public String toString() {
    String label = attributes.get("navtitle");
    if (label == null) {
      label = attributes.get("href") != null ? attributes.get("href") : attributes.get("keyref");
    }
    return label == null ? name : label;
  }
}
