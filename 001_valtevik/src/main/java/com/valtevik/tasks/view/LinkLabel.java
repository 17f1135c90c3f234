package com.valtevik.tasks.view;

import com.valtevik.tasks.ui.constants.Colors;

import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.TextAttribute;
import java.util.HashMap;

import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * An implementation for a label that looks like a hyperlink.
 * It's perfect fit for scenarios when you need you executing an action.
 */
public abstract class LinkLabel extends JLabel {

  /**
   * The font to be used by the label.
   */
  private final Font underlineFont = getFont().deriveFont(new HashMap<TextAttribute, Object>() {
    {
    // The field is initialized after JLabel's constructor, so it derives from the label's default
    // font.
    put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_LOW_ONE_PIXEL);
    }
  });

  /**
   * Constructor.
   * 
   * @param text The label text.
   */
  public LinkLabel(String text) {
    super(text);
    setForeground(Colors.LINK_COLOR);
    setFont(underlineFont);
    
    // On click trigger the action.
    addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(final MouseEvent e) {
        // Only a plain, non-right-button click on an enabled label triggers the action. Popup
        // clicks are left to other listeners.
        if (isEnabled() && !e.isPopupTrigger() && !SwingUtilities.isRightMouseButton(e)) {
          performAction();
        }
      }
    });
    
    
    addKeyListener(new KeyAdapter() {
      @Override
      public void keyPressed(KeyEvent e) {
        // Enter and Space both activate, but only while the label owns focus and is enabled. The
        // event is consumed so no other listener acts on it.
        if (e.getKeyCode() == KeyEvent.VK_ENTER || e.getKeyCode() == KeyEvent.VK_SPACE) {
          if(isFocusOwner() && isEnabled()) {
            e.consume();
            performAction();   
          }
        }
      }
    });
    
    setCursor(new Cursor(Cursor.HAND_CURSOR));
    setHorizontalAlignment(SwingConstants.CENTER);
  }

  /**
   * Called when the link is clicked.
   */
  protected abstract void performAction();
}
