package com.valtevik.tasks.view;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Delegates mouse actions to a given callback.
 * We use it to intercept more mouse events types (opposed to the default listeners).
 * 
 * We do this so we have consistent behavior across platforms.
 */
abstract public class MouseEventsDelegator extends MouseAdapter {
  
  /**
   * Press, release and click are all forwarded, because platforms raise the popup trigger on
   * different events. Implementations must check isPopupTrigger themselves.
   */
  @Override
  public void mouseReleased(MouseEvent e) {
    delegatePopupTriggerEvent(e);
  }
  
  @Override
  public void mousePressed(MouseEvent e) {
    delegatePopupTriggerEvent(e);
  }
  
  @Override
  public void mouseClicked(MouseEvent e) {
    delegatePopupTriggerEvent(e);
  }
  
  /**
   * Intercepts the popup trigger event.
   * 
   * @param e The popup trigger event.
   */
  public abstract void delegatePopupTriggerEvent(MouseEvent e);
}
