/* Editor stand-in: an element of a document tree. */
package ro.sync.ecss.extensions.api.node;

import java.util.List;

/**
 * An element node.
 */
public interface AuthorElement extends AuthorNode {

  /**
   * @return The child nodes in document order.
   */
  List<AuthorNode> getContentNodes();

  /**
   * @param name The attribute name.
   * @return The attribute value, null when absent.
   */
  AttrValue getAttribute(String name);
}
