/* Editor stand-in: a toolbar being customized. */
package ro.sync.exml.workspace.api.standalone;

import javax.swing.JComponent;

/**
 * A toolbar with its components and title.
 */
public class ToolbarInfo {

  /**
   * The toolbar ID.
   */
  private final String toolbarID;
  /**
   * The components.
   */
  private JComponent[] components;
  /**
   * The title.
   */
  private String title;

  /**
   * Constructor.
   *
   * @param toolbarID The toolbar ID.
   * @param components The initial components.
   * @param title The initial title.
   */
  public ToolbarInfo(String toolbarID, JComponent[] components, String title) {
    this.toolbarID = toolbarID;
    this.components = components;
    this.title = title;
  }

  /**
   * @return The toolbar ID.
   */
  public String getToolbarID() {
    return toolbarID;
  }

  /**
   * @return The components.
   */
  public JComponent[] getComponents() {
    return components;
  }

  /**
   * @param components The components to show.
   */
  public void setComponents(JComponent[] components) {
    this.components = components;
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
}
