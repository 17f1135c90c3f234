package com.valtevik.tasks.view;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

/**
 * A panel shown in a scroll pane: it follows the width of the viewport, so its content wraps
 * instead of scrolling sideways, and it scrolls vertically only when the content is taller than the
 * viewport.
 */
public class ScrollablePanel extends JPanel implements Scrollable {

  /**
   * Serial version ID.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Pixels scrolled by one unit (arrow or mouse wheel step).
   */
  private static final int UNIT_INCREMENT = 10;

  /**
   * The scroll pane that shows this panel.
   */
  private final JScrollPane scrollPane;

  /**
   * Constructor.
   * 
   * @param scrollPane The scroll pane that shows this panel.
   */
  public ScrollablePanel(JScrollPane scrollPane) {
    super(new BorderLayout());
    this.scrollPane = scrollPane;
    setOpaque(false);
  }

  /**
   * @return The preferred size of the content.
   */
  @Override
  public Dimension getPreferredScrollableViewportSize() {
    return getPreferredSize();
  }

  /**
   * @see javax.swing.Scrollable#getScrollableUnitIncrement(Rectangle, int, int)
   */
  @Override
  public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
    return UNIT_INCREMENT;
  }

  /**
   * @return One visible page in the scrolled direction.
   */
  @Override
  public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
    return orientation == SwingConstants.VERTICAL ? visibleRect.height : visibleRect.width;
  }

  /**
   * @return Always <code>true</code>: the panel is as wide as the viewport.
   */
  @Override
  public boolean getScrollableTracksViewportWidth() {
    return true;
  }

  /**
   * @return <code>true</code> while the viewport is taller than the content.
   */
  @Override
  public boolean getScrollableTracksViewportHeight() {
    // Fills the viewport while the content is shorter than it, so the background covers it all.
    JViewport viewport = scrollPane.getViewport();
    return viewport != null && viewport.getHeight() > getPreferredSize().height;
  }
}
