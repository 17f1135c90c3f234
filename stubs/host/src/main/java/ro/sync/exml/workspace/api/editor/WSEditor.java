/* Editor stand-in: an open editor. */
package ro.sync.exml.workspace.api.editor;

import java.io.Reader;
import java.net.URL;

import ro.sync.exml.workspace.api.editor.page.WSEditorPage;

/**
 * An editor open in an editing area.
 */
public interface WSEditor {

  /**
   * @return The edited location.
   */
  URL getEditorLocation();

  /**
   * @return true for a new, never saved document.
   */
  boolean isNewDocument();

  /**
   * @return true when there are unsaved changes.
   */
  boolean isModified();

  /**
   * @return The current page.
   */
  WSEditorPage getCurrentPage();

  /**
   * Replaces the content, leaving the editor modified.
   *
   * @param content The new content.
   * @param discardUndoableEdits true to drop the undo history.
   */
  void reloadContent(Reader content, boolean discardUndoableEdits);
}
