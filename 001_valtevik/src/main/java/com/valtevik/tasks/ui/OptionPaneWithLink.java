package com.valtevik.tasks.ui;

import com.valtevik.tasks.connection.BrowserOpener;

import java.awt.Dimension;

import javax.swing.JEditorPane;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;

/**
 * The message of an option pane given as HTML: its links open in the browser.
 */
public class OptionPaneWithLink extends JEditorPane {

  /**
   * Serial version ID.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Width, in pixels, beyond which the message wraps.
   */
  private static final int MAX_WIDTH = 500;

  /**
   * Constructor.
   * 
   * @param htmlMessage The message, as HTML.
   */
  public OptionPaneWithLink(String htmlMessage) {
    super("text/html", htmlMessage);
    setEditable(false);
    setOpaque(false);
    setBorder(null);
    // The HTML text is shown in the label font.
    putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
    setFont(UIManager.getFont("Label.font"));
    // A long message wraps at a readable width instead of making the dialog as wide as the text.
    if (getPreferredSize().width > MAX_WIDTH) {
      setSize(MAX_WIDTH, Short.MAX_VALUE);
      setPreferredSize(new Dimension(MAX_WIDTH, getPreferredSize().height));
    }
    addHyperlinkListener(e -> {
      if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
        BrowserOpener.openWebpage(e.getURL() != null ? e.getURL().toExternalForm() : e.getDescription());
      }
    });
  }
}
