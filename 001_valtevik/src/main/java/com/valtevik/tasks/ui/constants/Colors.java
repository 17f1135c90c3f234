package com.valtevik.tasks.ui.constants;

import com.valtevik.tasks.options.OptionsManager;

import java.awt.Color;

import ro.sync.exml.workspace.api.util.ColorTheme;

/**
 * The colours of the plug-in's views, for the light or the dark theme of the editor.
 */
public class Colors {
  /**
   * Background of the panels.
   */
  public static Color PANELS_BG = Color.WHITE;
  /**
   * Text that is less important, such as times.
   */
  public static Color INACTIVE_TEXT_COLOR = new Color(120, 120, 120);
  /**
   * Text of errors.
   */
  public static Color ERROR_COLOR = new Color(200, 0, 0);
  /**
   * The line that separates an information panel.
   */
  public static Color INFO_PANEL_TOP_BORDER = new Color(200, 200, 200);
  /**
   * Text of links.
   */
  public static Color LINK_COLOR = new Color(0, 102, 204);
  /**
   * Text of labels.
   */
  public static Color LABELS_FG_COLOR = Color.BLACK;
  /**
   * Border of a task.
   */
  public static Color TASK_BORDER = new Color(220, 220, 220);
  /**
   * Background of the selected task.
   */
  public static Color SELECTION_COLOR_FOR_PAINT = new Color(220, 235, 252);
  /**
   * Background of a task with new activity.
   */
  public static Color TASK_WITH_CHANGES_COLOR_FOR_PAINT = new Color(255, 250, 220);

  /**
   * Private constructor.
   */
  private Colors() {
  }

  /**
   * Set the colours for the theme. A colour set in the editor's global options under the same
   * name wins.
   * 
   * @param theme The editor's colour theme, may be <code>null</code> for the light one.
   */
  public static void updateColorsByTheme(ColorTheme theme) {
    boolean dark = theme != null
        && (theme.isDarkTheme() || (theme.isHighContrastTheme() && !theme.isHighContrastWhiteTheme()));
    PANELS_BG = color("panels.background", dark, Color.WHITE, new Color(60, 63, 65));
    INACTIVE_TEXT_COLOR = color("inactive.text", dark, new Color(120, 120, 120), new Color(150, 150, 150));
    ERROR_COLOR = color("error.text", dark, new Color(200, 0, 0), new Color(255, 110, 110));
    INFO_PANEL_TOP_BORDER = color("info.panel.border", dark, new Color(200, 200, 200), new Color(90, 90, 90));
    LINK_COLOR = color("link.text", dark, new Color(0, 102, 204), new Color(110, 170, 255));
    LABELS_FG_COLOR = color("label.text", dark, Color.BLACK, new Color(220, 220, 220));
    TASK_BORDER = color("task.border", dark, new Color(220, 220, 220), new Color(85, 85, 85));
    SELECTION_COLOR_FOR_PAINT = color("task.selection.background", dark,
        new Color(220, 235, 252), new Color(47, 65, 95));
    TASK_WITH_CHANGES_COLOR_FOR_PAINT = color("task.changes.background", dark,
        new Color(255, 250, 220), new Color(75, 70, 40));
  }

  /**
   * @param name The colour name in the global options, after the "review.tasks.color." prefix.
   * @param dark <code>true</code> for the dark theme.
   * @param light The light theme colour.
   * @param darkColor The dark theme colour.
   * 
   * @return The colour from the global options, else the one of the theme.
   */
  private static Color color(String name, boolean dark, Color light, Color darkColor) {
    return OptionsManager.getInstance().getGlobalColorProperty("review.tasks.color." + name, dark ? darkColor : light);
  }
}
