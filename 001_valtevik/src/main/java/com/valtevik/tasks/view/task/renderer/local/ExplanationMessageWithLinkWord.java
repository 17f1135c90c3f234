package com.valtevik.tasks.view.task.renderer.local;

import com.valtevik.tasks.ui.constants.Colors;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JEditorPane;
import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultCaret;
import javax.swing.text.Position;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.Utilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A text area which contains links (surrounded by []).
 * When a link is clicked, {@link #clicked(String)} is called.
 */
public class ExplanationMessageWithLinkWord extends JTextPane {
  /**
   * relation to Log.

   */
  private static final Logger logger = LogManager.getLogger(ExplanationMessageWithLinkWord.class.getName());
  
  /**
   * A link found in the text.
   */
  private static class Link{
    /**
     * The index of the first character from the link.
     */
    private int start;
    /**
     * The text of the link.
     */
    private String linkText;
    /**
     * Where the link text starts in the rendered document, kept up to date when content (such as
     * an icon) is inserted before it. <code>null</code> until the link text is inserted.
     */
    private Position position;
  }
  /**
   * Links in text order. Each start is the offset of its '[' in the raw text passed to setText;
   * the hit ranges use the position of the link text in the rendered document.
   */
  private final List<Link> links = new ArrayList<Link>();

  private boolean italicFont, dynamicPreferredSize;

  public ExplanationMessageWithLinkWord(String text, Color foreground, boolean italicFont, boolean dynamicPreferredSize) {
    this.italicFont = italicFont;
    this.dynamicPreferredSize = dynamicPreferredSize;

    // The caret never follows document changes, so rebuilding the text in setText does not move
    // the caret or scroll the pane.
    DefaultCaret caret = (DefaultCaret) this.getCaret();
    caret.setUpdatePolicy(DefaultCaret.NEVER_UPDATE);
    
    this.setEditable(false);
    if(foreground != null) {
      this.setForeground(foreground);
    } else {
      this.setForeground(Colors.LABELS_FG_COLOR);
    }
    if(italicFont) {
      this.setFont(this.getFont().deriveFont(Font.ITALIC));
    }
    
    this.setOpaque(false);
    // With no highlighter, selecting text paints nothing.
    this.setHighlighter(null);
    if(text != null) {
      this.setText(text);  
    }
    
    this.addMouseMotionListener(new MouseMotionAdapter() {
      public void mouseMoved(MouseEvent e) {
        boolean isMouseOverLink = false;
        for(Link link: links) {
          if (link.position != null && isMouseOverLinkWord(e, link.position.getOffset(),
              link.position.getOffset() + link.linkText.length())) {
            isMouseOverLink = true;
            break;
          }
        }
        setCursor(Cursor.getPredefinedCursor( isMouseOverLink ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR));
      }
    });

    this.addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        for(Link link: links) {
          if (link.position != null && isMouseOverLinkWord(e, link.position.getOffset(),
              link.position.getOffset() + link.linkText.length())) {
            ExplanationMessageWithLinkWord.this.clicked(link.linkText);
            break;
          }
        }
      }
    });
  }

  @Override
  public void setText(String text) {
    StyledDocument styledDocument = this.getStyledDocument();
    try {
      styledDocument.remove(0, styledDocument.getLength());
      // The text changed, so the cached wrapped height no longer applies.
      lastComputedWidth = -1;
      lastComputedHeight = -1;
      links.clear();
      if (text != null && !text.isEmpty()) {
        Link currentLink = null;
        String textWithoutLinks = text;

        int length = text.length();
        for(int i = 0; i < length; i++) {
          // A later '[' discards an unclosed earlier one, so in "[a [b]" only "b" becomes a link.
          // A ']' with no open '[' stays as plain text.
          if('[' == text.charAt(i)) {
            currentLink = new Link();
            currentLink.start = i;
          } else if(']' == text.charAt(i) && currentLink != null) {
            if(currentLink.start != -1) {
              String linkText = text.substring(currentLink.start, i + 1);
              
              // Every occurrence of the bracketed text is removed, not only this one.
              textWithoutLinks = textWithoutLinks.replace(linkText, "");
              
              linkText = linkText.replace("[", "");
              linkText = linkText.replace("]", "");
              
              currentLink.linkText = linkText;
              links.add(currentLink);
            }
            currentLink = null;
          }
        }

        // The plain text goes in first. Links are then inserted in ascending order, because each
        // offset assumes all earlier links are already back in place.
        styledDocument.insertString(0, textWithoutLinks, null);

        for(int i = 0; i < links.size(); i++) {
          Link link = links.get(i);
          if(link.start >= 0 && link.linkText != null) {
            try {
              Style linkStyle = addStyle("Link style ", null);
              StyleConstants.setForeground(linkStyle, Colors.LINK_COLOR);
              if (italicFont) {
                StyleConstants.setItalic(linkStyle, true);
              }
              StyleConstants.setUnderline(linkStyle, true);
              
              // Each previous link lost its two bracket characters.
              styledDocument.insertString(link.start - 2 * i, link.linkText, linkStyle);
              link.position = styledDocument.createPosition(link.start - 2 * i);
            } catch (BadLocationException e) {
              logger.error(e);
            }
          }
        }
      }

    } catch (BadLocationException e) {
      logger.error(e);
      // If the document cannot be rebuilt, the raw text is shown with its brackets and the link
      // list may be partial.
      super.setText(text);
    }
  }
  
  /**
   * Check if the mouse is in the region of the link.
   *
   * @param e               The mouse event.
   * @param startLinkOffset The start position of the link.
   * @param endLinkOffset   The end position of the link.
   *
   * @return <code>true</code> if the mouse is in the region of the link.
   */
  private boolean isMouseOverLinkWord(MouseEvent e, int startLinkOffset, int endLinkOffset) {
    // The test uses the start of the word under the pointer, so any word starting in the half-open
    // range [start, end) counts as the link.
    boolean toReturn = false; 

    try {
      // get the mouse position
      int offset = viewToModel(e.getPoint());

      // get the word the mouse is over
      int wordStart = Utilities.getWordStart(this, offset);
      
      // see if the word is inside the bounds of the link text
      if(startLinkOffset <= wordStart && wordStart < endLinkOffset){
        toReturn = true;
      }
    } catch (BadLocationException e1) {
      logger.error(e1);
    }

    return toReturn;
  }

  /**
   * The link was clicked.
   * @param linkText The text of the link.
   */
  protected void clicked(String linkText) {
  }

  @Override
  public Dimension getPreferredSize() {
    Dimension preferredSize = null;
    if (dynamicPreferredSize) {
      // The height is the wrapped height at the current width less 5 pixels. The width is whatever
      // the pane has now, so it is 0 before the first layout.
      preferredSize = new Dimension(this.getWidth(), computeHeight(this.getWidth() - 5));
    } else {
      preferredSize = super.getPreferredSize();
    }
    return preferredSize;
  }
  
  /**
   * A separate pane measures the wrapped height, so measuring never resizes or re-lays out this
   * component.
   */
  private final JEditorPane dummyEditorPane = new JEditorPane();
  private int lastComputedWidth = -1, lastComputedHeight = -1;

  private int computeHeight(int width) {
    int height = 0;

    // Only a positive width equal to the last one reuses the cache. A width of 0 or less is always
    // remeasured.
    if (width > 0 && width == lastComputedWidth) {
      height = lastComputedHeight;
    } else {
      // With the height effectively unbounded, wrapping depends only on the width.
      dummyEditorPane.setSize(width, Short.MAX_VALUE);
      dummyEditorPane.setText(getText());
      height = dummyEditorPane.getPreferredSize().height;
      lastComputedWidth = width;
      lastComputedHeight = height;
    }

    return height;
  }
}
