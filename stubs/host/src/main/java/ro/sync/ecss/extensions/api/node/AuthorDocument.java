/* Editor stand-in: the document node of a document tree. */
package ro.sync.ecss.extensions.api.node;

/**
 * The document node.
 */
public interface AuthorDocument extends AuthorNode {

  /**
   * @return The root element, the same instance as in the tree.
   */
  AuthorElement getRootElement();
}
