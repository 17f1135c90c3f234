/* Editor stand-in: the editor's colour theme. */
package ro.sync.exml.workspace.api.util;

/**
 * The colour theme in use.
 */
public interface ColorTheme {

  /**
   * @return true for a dark theme.
   */
  boolean isDarkTheme();

  /**
   * @return true for a high contrast (dark) theme.
   */
  boolean isHighContrastTheme();

  /**
   * @return true for a high contrast white theme.
   */
  boolean isHighContrastWhiteTheme();
}
