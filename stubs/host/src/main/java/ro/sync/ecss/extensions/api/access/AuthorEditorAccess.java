/* Editor stand-in: the editor of a visually edited document. */
package ro.sync.ecss.extensions.api.access;

import java.net.URL;

/**
 * The editor behind an AuthorAccess.
 */
public interface AuthorEditorAccess {

  /**
   * @return true for a new, never saved document.
   */
  boolean isNewDocument();

  /**
   * @return The document location.
   */
  URL getEditorLocation();
}
