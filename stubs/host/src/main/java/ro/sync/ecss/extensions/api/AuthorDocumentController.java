/* Editor stand-in: the controller of a document node tree. */
package ro.sync.ecss.extensions.api;

import ro.sync.ecss.extensions.api.node.AuthorDocument;

/**
 * Gives the document node of an edited document.
 */
public interface AuthorDocumentController {

  /**
   * @return The document node.
   */
  AuthorDocument getAuthorDocumentNode();
}
