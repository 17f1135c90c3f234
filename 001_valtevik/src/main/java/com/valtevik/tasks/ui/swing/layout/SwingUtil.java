package com.valtevik.tasks.ui.swing.layout;

import com.valtevik.tasks.ui.constants.Colors;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.border.Border;

/**
 * Utilities for creating swing components.
 */
public class SwingUtil {

  /**
   * Private constructor.
   */
  private SwingUtil() {
    // Nothing.
  }

  /**
   * Creates an border around the contents of a title + content tab.
   * 
   * @return the border.
   */
  public static Border createContainerRootMarginEmptyBorder() {
    // Same margin on all four sides; pairs with the smaller CONTAINER__MARGIN border for nested
    // containers.
    return BorderFactory.createEmptyBorder(
        SwingLayoutInsets.CONTAINER_ROOT__MARGIN,
        SwingLayoutInsets.CONTAINER_ROOT__MARGIN,
        SwingLayoutInsets.CONTAINER_ROOT__MARGIN,
        SwingLayoutInsets.CONTAINER_ROOT__MARGIN);
  }
  
  /**
   * Creates an border around the contents of a title + content tab.
   * 
   * @return the border.
   */
  public static Border createContainerMarginEmptyBorder() {
    return BorderFactory.createEmptyBorder(
        SwingLayoutInsets.CONTAINER__MARGIN,
        SwingLayoutInsets.CONTAINER__MARGIN,
        SwingLayoutInsets.CONTAINER__MARGIN,
        SwingLayoutInsets.CONTAINER__MARGIN);
  }
  
  /**
   * Add the panel responsible to fill empty space on the right and bottom.
   * 
   * @param parentPanel Parent container.
   * @param constr Layout.
   * @param columns Number of columns.
   */
  public static void addFillerPanel(JPanel parentPanel, GridBagConstraints constr, int columns) {
      // The filler takes all leftover space so the rows added before it keep their preferred
      // height and stay at the top.
      JPanel fillerPanel = new JPanel(new BorderLayout());
      fillerPanel.setBackground(Colors.PANELS_BG);
      constr.gridx = 0;
      // This changes the caller's constraints. The filler goes one row below the last row placed
      // with constr, and constr keeps these filler values afterwards, so reset it before reusing
      // it.
      constr.gridy++;
      constr.gridwidth = columns;
      constr.gridheight = 1;
      // Weight 1.0 on both axes gives this cell all the extra width and height.
      constr.weightx = 1.0;
      constr.weighty = 1.0;
      constr.fill = GridBagConstraints.BOTH;
      constr.anchor = GridBagConstraints.WEST;
      constr.insets = new Insets(0, 0, 0, 0);
      
      parentPanel.add(fillerPanel, constr);
  }
}
