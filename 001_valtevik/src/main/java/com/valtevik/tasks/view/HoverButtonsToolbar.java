package com.valtevik.tasks.view;

import com.valtevik.tasks.ui.constants.Colors;
import com.valtevik.tasks.ui.swing.layout.SwingLayoutInsets;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.text.DefaultCaret;

/**
 * Component used for displaying hyperlink buttons.
 * Extends the toolbar to hook into popup menu behavior.
 */
public abstract class HoverButtonsToolbar extends JToolBar {

  /**
   * How much to add on the top of the toolbar.
   */
  private int topBorder;
  /**
   * How much to add on the bottom of the toolbar.
   */
  private int bottomBorder;

  /**
   * The top and bottom values are not applied to the toolbar; they are passed as the top and
   * bottom border of every link created in setActions.
   */
  public HoverButtonsToolbar(int topBorder, int bottomBorder) {
    this.topBorder = topBorder;
    this.bottomBorder = bottomBorder;
    setFloatable(false);
    setOpaque(false);
    setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
    // Right-aligned with zero gaps; the spacing between items comes only from the struts added in
    // setActions.
    FlowLayout layout = new FlowLayout(FlowLayout.RIGHT, 0, 0);
    layout.setAlignOnBaseline(true);
    setLayout(layout);
    // Popup triggers on the toolbar background reach the same handler as those on the links.
    addMouseListener(new MouseEventsDelegator() {
      @Override
      public void delegatePopupTriggerEvent(MouseEvent e) {
        HoverButtonsToolbar.this.delegatePopupTriggerEvent(e);
      }
    });
  }
  
  /**
   * Set the actions.
   * 
   * @param actionsList                     The list with actions.
   * @param linksInitialActive              <code>true</code> if the links are active from the beggining.
   * @param defaultForeground               The default foreground for the links.
   *                                        Use <code>null</code> for global default.
   * @param removeAllActionsOnActionPerformed <code>true</code> to remove all actions on first action performed.
   *                                          Otherwise we leave them until the parent component performs a refresh.
   */
  public List<LinkTextArea> setActions(List<Action> actionsList, 
      boolean linksInitialActive, Color defaultForeground, boolean removeAllActionsOnActionPerformed) {
    List<LinkTextArea> linkTextAreas = new ArrayList<>();
    // Clears previous items so repeated calls replace the contents instead of appending.
    removeAll();
    for (int i = 0; i < actionsList.size(); i++) {
      final Action action = actionsList.get(i);
      JTextArea button = null;
      // Only enabled actions become clickable links and appear in the returned list. Disabled ones
      // are shown as plain grey text.
      if (action.isEnabled()) {
        // Action.NAME must be a String or null, otherwise this cast throws.
        String actionName = (String) action.getValue(Action.NAME);
        button = new LinkTextArea(actionName, 
            (String) action.getValue(Action.SHORT_DESCRIPTION), linksInitialActive, false, topBorder, bottomBorder) {
          @Override
          public void performAction() {
            // Actions receive a null event, so they must not rely on it.
            action.actionPerformed(null);
            if (removeAllActionsOnActionPerformed) {
              // Clears the items, then lays out and paints the emptied toolbar again.
              HoverButtonsToolbar.this.removeAll();
              HoverButtonsToolbar.this.revalidate();
              HoverButtonsToolbar.this.repaint();
            }
          }
          @Override
          protected Color getDefaultForeground() {
            return defaultForeground == null ? super.getDefaultForeground() : defaultForeground;
          }
          @Override
          public void delegatePopupTriggerEvent(MouseEvent e) {
            HoverButtonsToolbar.this.delegatePopupTriggerEvent(e);
          }
        };

        button.setFocusable(false);
        button.setOpaque(false);
        button.setMargin(new Insets(0, 0, 0, 0));
        button.setName(actionName);
        // The cast always succeeds, since this branch just created a LinkTextArea.
        linkTextAreas.add((LinkTextArea) button);
        
      } else {
        button = new JTextArea((String) action.getValue(Action.NAME)) {

          @Override
          // Prevent the scrollbar from jumping wildly .
          public void scrollRectToVisible(Rectangle aRect) {
          }
        };
        DefaultCaret caret = (DefaultCaret) button.getCaret();
        // With the caret fixed and the no-op scrollRectToVisible, the disabled text never scrolls
        // its enclosing viewport.
        caret.setUpdatePolicy(DefaultCaret.NEVER_UPDATE);
        button.setOpaque(false);
        button.setEditable(false);
        button.setEnabled(false);
        button.setForeground(Colors.INACTIVE_TEXT_COLOR);
        button.setMargin(new Insets(0, 0, 0, 0));
        button.addMouseListener(new MouseEventsDelegator() {
          @Override
          public void delegatePopupTriggerEvent(MouseEvent e) {
            HoverButtonsToolbar.this.delegatePopupTriggerEvent(e);
          }
        });
      }
      
      // The strut goes only between items, never before the first one.
      if (i > 0) {
        add(Box.createHorizontalStrut(SwingLayoutInsets.CONTROLS_RELATED__INSETS));
      }
      
      add(button);
    }
    return linkTextAreas;
  }
  
  /**
   * Intercepts the popup trigger event.
   * <p>
   * Called from the {@link LinkTextArea}s or the toolbar itself.
   * 
   * @param e The popup trigger event.
   */
  public abstract void delegatePopupTriggerEvent(MouseEvent e);
}
