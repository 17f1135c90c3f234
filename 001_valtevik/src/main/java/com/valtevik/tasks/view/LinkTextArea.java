package com.valtevik.tasks.view;

import com.valtevik.tasks.ui.constants.Colors;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.TextAttribute;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.text.DefaultCaret;

/**
 * An implementation for an text area that looks like a hyperlink.
 * It's perfect fit for scenarios when you need you executing an action.
 * 
 * This is based on a {@link JTextArea}, so it looks pretty/multiline.
 */
public abstract class LinkTextArea extends JTextArea {

  /**
   * The font to use when no action available for link.
   */
  private final Font defaultFont;

  /**
   * The foreground to use when no action available for link.
   */
  private final Color defaultForeground;
  
  /**
   * The font to use when an action is available for link
   * (it has underline).
   */
  private final Font underlineFont = getFont().deriveFont(new HashMap<TextAttribute, Object>() {
    {
      // Derived after JTextArea's constructor, from the same base font that defaultFont stores.
      put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_LOW_ONE_PIXEL);
    }
  });
  
  /**
   * Adapter used to hook into user event for triggering an action.
   */
  private MouseAdapter linkMouseAdapter = new MouseAdapter() {
    @Override
    public void mouseClicked(final MouseEvent e) {
      if (LinkTextArea.this.isEnabled()
          && !e.isPopupTrigger()
          && SwingUtilities.isLeftMouseButton(e)) {
        // viewToModel maps points past the text to its length. The check therefore ignores clicks
        // in the empty area after the last character.
        int clickedOffset = LinkTextArea.this.viewToModel(e.getPoint());
    	int length = LinkTextArea.this.getText().length();

    	if (clickedOffset < length)
    	{
    	  performAction();
    	}
      }
    }

    @Override
    public void mouseMoved(MouseEvent e) {
      // Same offset test as for clicks: the link style follows the pointer over the text. It is
      // not limited to an enabled component.
      int mouseOverOffset = LinkTextArea.this.viewToModel(e.getPoint());
      int length = LinkTextArea.this.getText().length();

      if (mouseOverOffset < length)
      {
        setLinkActive(true);
      }
      else
      {
        setLinkActive(false);
      }
    }
  };
  
  /**
   * Keyboard accessibility.
   * Used to trigger action when pressing SPACE.
   */
  private KeyAdapter linkKeyAdapter = new KeyAdapter() {
    @Override
    public void keyPressed(KeyEvent e) {
      // Only Space activates here, unlike LinkLabel, which also accepts Enter.
      if (e.getKeyCode() == KeyEvent.VK_SPACE) {
        if (isFocusOwner() && isEnabled()) {
          e.consume();
          performAction();
        }
      }
    }
  };
  
  /**
   * Constructor.
   * 
   * @param text The link text.
   * @param linkInitialActive <code>true</code> to initialy activate the link.
   * @param wrapText <code>true</code> to enable word wrap style 
   */
  public LinkTextArea(String text, String tooltip, boolean linkInitialActive, boolean wrapText) {
    this(text, tooltip,linkInitialActive, wrapText,0,0);
  }
  

  public LinkTextArea(String text, String tooltip, boolean linkInitialActive, boolean wrapText, int topBorder, int bottomBorder) {
    // Null text becomes empty, so getText().length() in the mouse handlers never fails.
    super(text == null ? "" : text);
    // Stored before setLinkActive can switch the font, so deactivating always restores the
    // original font.
    this.defaultFont = this.getFont();
    // getDefaultForeground is overridable and called during construction. An override runs before
    // its own class's field initializers and constructor body.
    this.defaultForeground = getDefaultForeground();
    // linkActive is already false here, because all field initializers run before this body. So
    // passing false changes nothing, and passing true applies the link style.
    setLinkActive(linkInitialActive);
    setToolTipText(tooltip);
    setWrapStyleWord(wrapText);
    setLineWrap(wrapText);
    setOpaque(false);
    setBorder(BorderFactory.createEmptyBorder(topBorder, 0, bottomBorder, 0));
    setEditable(false);
    // Overrides the setFocusable(true) from setLinkActive. Focusability returns on the next
    // active-state change, since both branches set it.
    setFocusable(false);
    // With no highlighter, selected text is never visibly highlighted.
    setHighlighter(null);
    DefaultCaret caret = (DefaultCaret) getCaret();
    caret.setUpdatePolicy(DefaultCaret.NEVER_UPDATE);
    // React to popup triggers.
    addMouseListener(new MouseEventsDelegator() {
      @Override
      public void delegatePopupTriggerEvent(MouseEvent e) {
        LinkTextArea.this.delegatePopupTriggerEvent(e);
      }
    });
    // One adapter serves both click and motion events.
    addMouseListener(this.linkMouseAdapter);
    addMouseMotionListener(this.linkMouseAdapter);
    addKeyListener(this.linkKeyAdapter);
  }

  /**
   * Intercepts the popup trigger event.
   * <p>
   * Called from the {@link HoverButtonsToolbar}.
   * 
   * @param e The popup trigger event.
   */
  public abstract void delegatePopupTriggerEvent(MouseEvent e);
  
  /**
   * Get the default foreground color to apply.
   * 
   * @return The color.
   */
  protected Color getDefaultForeground() {
    return getForeground();
  };
  
  /**
   * Called when the link is clicked.
   */
  public abstract void performAction();
  
  /**
   * <code>true</code> if link should be active.
   */
  private boolean linkActive = false;
  
  /**
   * Set the link active/inactive.
   * 
   * @param linkActive <code>true</code> to make the link active.
   */
  public void setLinkActive(boolean linkActive) {
    boolean linkWasActive = this.linkActive;
    this.linkActive = linkActive;
    
    // Restyles only on a real change, so the stream of mouseMoved events does not reset font and
    // cursor each time.
    if (linkActive != linkWasActive) {
      if (linkActive) {
        setForeground(Colors.LINK_COLOR);
        setFont(this.underlineFont);
        setFocusable(true);
        setCursor(new Cursor(Cursor.HAND_CURSOR));
      } else {
        setForeground(this.defaultForeground);
        setFont(this.defaultFont);
        setFocusable(true);
        setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
      }
    }
  }
  
  /**
   * @return <code>true</code> if link is active.
   */
  public boolean isLinkActive() {
    return linkActive;
  }
  
  /**
   * Left empty so that clicks and caret moves never scroll the enclosing scroll pane.
   */
  @Override
  // Prevent the scrollbar from jumping wildly.
  public void scrollRectToVisible(Rectangle aRect) {
  }
}
