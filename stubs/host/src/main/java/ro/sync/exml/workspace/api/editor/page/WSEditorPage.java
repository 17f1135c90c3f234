/* Editor stand-in: a page of an editor. */
package ro.sync.exml.workspace.api.editor.page;

import ro.sync.exml.workspace.api.editor.WSEditor;

/**
 * A page (text, map tree, ...) of an editor.
 */
public interface WSEditorPage {

  /**
   * @return The editor holding this page.
   */
  WSEditor getParentEditor();
}
