/* Editor stand-in: the tree page of the DITA maps view. */
package ro.sync.exml.workspace.api.editor.page.ditamap;

import ro.sync.ecss.extensions.api.AuthorDocumentController;
import ro.sync.ecss.extensions.api.node.AuthorNode;
import ro.sync.exml.workspace.api.editor.page.WSEditorPage;

/**
 * The page showing a DITA map as a tree.
 */
public interface WSDITAMapEditorPage extends WSEditorPage {

  /**
   * @param minimizeSelection true to keep only the top-most selected nodes.
   * @return The selected nodes, never null.
   */
  AuthorNode[] getSelectedNodes(boolean minimizeSelection);

  /**
   * @return The controller of the map's node tree.
   */
  AuthorDocumentController getDocumentController();
}
