/* Editor stand-in: listener of editor changes in an editing area. */
package ro.sync.exml.workspace.api.listeners;

import java.net.URL;

/**
 * Notified when editors change in an editing area.
 */
public abstract class WSEditorChangeListener {

  /**
   * An editor became selected.
   *
   * @param editorLocation The editor location.
   */
  public void editorSelected(URL editorLocation) {
    // Nothing by default.
  }
}
