/* Editor stand-in: access to an XML document edited visually. */
package ro.sync.ecss.extensions.api;

import ro.sync.ecss.extensions.api.access.AuthorEditorAccess;

/**
 * Access to the visual (Author) editing of a document.
 */
public interface AuthorAccess {

  /**
   * @return The editor access, never null.
   */
  AuthorEditorAccess getEditorAccess();
}
