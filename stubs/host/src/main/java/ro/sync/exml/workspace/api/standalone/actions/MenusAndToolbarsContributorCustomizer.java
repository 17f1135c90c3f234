/* Editor stand-in: customizes the editor's popup menus. */
package ro.sync.exml.workspace.api.standalone.actions;

import javax.swing.JPopupMenu;

import ro.sync.ecss.extensions.api.AuthorAccess;
import ro.sync.ecss.extensions.api.node.AuthorNode;
import ro.sync.exml.workspace.api.editor.page.ditamap.WSDITAMapEditorPage;
import ro.sync.exml.workspace.api.editor.page.text.WSTextEditorPage;

/**
 * Called before the editor's popup menus show.
 */
public abstract class MenusAndToolbarsContributorCustomizer {

  /**
   * @param popUp The DITA maps view popup.
   * @param ditaMapEditorPage The map page.
   */
  public void customizeDITAMapPopUpMenu(JPopupMenu popUp, WSDITAMapEditorPage ditaMapEditorPage) {
    // Nothing by default.
  }

  /**
   * @param popUp The text page popup.
   * @param textPage The text page.
   */
  public void customizeTextPopUpMenu(JPopupMenu popUp, WSTextEditorPage textPage) {
    // Nothing by default.
  }

  /**
   * @param popUp The outline popup.
   * @param authorAccess The author access.
   */
  public void customizeAuthorOutlinePopUpMenu(JPopupMenu popUp, AuthorAccess authorAccess) {
    // Nothing by default.
  }

  /**
   * @param popUp The breadcrumb popup.
   * @param authorAccess The author access.
   * @param currentNode The node of the breadcrumb.
   */
  public void customizeAuthorBreadcrumbPopUpMenu(JPopupMenu popUp, AuthorAccess authorAccess,
      AuthorNode currentNode) {
    // Nothing by default.
  }

  /**
   * @param popUp The author page popup.
   * @param authorAccess The author access.
   */
  public void customizeAuthorPopUpMenu(JPopupMenu popUp, AuthorAccess authorAccess) {
    // Nothing by default.
  }
}
