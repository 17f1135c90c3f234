/* Editor stand-in: a view being customized. */
package ro.sync.exml.workspace.api.standalone;

import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * A view with its component, title and icon.
 */
public class ViewInfo {

  /**
   * The view ID.
   */
  private final String viewID;
  /**
   * The component.
   */
  private JComponent component;
  /**
   * The title.
   */
  private String title;
  /**
   * The icon.
   */
  private Icon icon;

  /**
   * Constructor.
   *
   * @param viewID The view ID.
   * @param component The initial component.
   * @param title The initial title.
   */
  public ViewInfo(String viewID, JComponent component, String title) {
    this.viewID = viewID;
    this.component = component;
    this.title = title;
  }

  /**
   * @return The view ID.
   */
  public String getViewID() {
    return viewID;
  }

  /**
   * @return The component.
   */
  public JComponent getComponent() {
    return component;
  }

  /**
   * @param component The component to show.
   */
  public void setComponent(JComponent component) {
    this.component = component;
  }

  /**
   * @return The title.
   */
  public String getTitle() {
    return title;
  }

  /**
   * @param title The title.
   */
  public void setTitle(String title) {
    this.title = title;
  }

  /**
   * @return The icon.
   */
  public Icon getIcon() {
    return icon;
  }

  /**
   * @param icon The icon.
   */
  public void setIcon(Icon icon) {
    this.icon = icon;
  }
}
