package com.valtevik.tasks.ui;

import javax.swing.BorderFactory;
import javax.swing.JTextArea;
import javax.swing.UIManager;

/**
 * A label whose text wraps at word bounds: a read-only, transparent text area with the label font.
 */
public class MultilineLabel extends JTextArea {

  /**
   * Serial version ID.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Constructor.
   * 
   * @param text The text to show.
   */
  public MultilineLabel(String text) {
    super(text);
    setEditable(false);
    setFocusable(false);
    setLineWrap(true);
    setWrapStyleWord(true);
    setOpaque(false);
    setBorder(BorderFactory.createEmptyBorder());
    setFont(UIManager.getFont("Label.font"));
    setForeground(UIManager.getColor("Label.foreground"));
  }
}
