package com.valtevik.tasks.ui;

import com.valtevik.tasks.connection.BrowserOpener;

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
   * Constructor.
   * 
   * @param htmlMessage The message, as HTML.
   */
  public OptionPaneWithLink(String htmlMessage) {
    super("text/html", htmlMessage);
    setEditable(false);
    setOpaque(false);
    setBorder(null);
    // The HTML text is shown in the font of the other option pane messages.
    putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
    setFont(UIManager.getFont("OptionPane.messageFont"));
    addHyperlinkListener(e -> {
      if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
        BrowserOpener.openWebpage(e.getURL() != null ? e.getURL().toExternalForm() : e.getDescription());
      }
    });
  }
}
