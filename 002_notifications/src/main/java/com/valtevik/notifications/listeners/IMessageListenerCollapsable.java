package com.valtevik.notifications.listeners;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A topic listener that collapses the messages arriving within a period into one: the first
 * message starts the period, and at its end {@link #callFinal(Object...)} gets the last message.
 */
public abstract class IMessageListenerCollapsable implements ITopicListener {

  /**
   * Logger.
   */
  private static final Logger logger = LogManager.getLogger(IMessageListenerCollapsable.class);

  /**
   * Delivers the collapsed messages.
   */
  private static final Timer TIMER = new Timer("Notifications messages collapser", true);

  /**
   * The collapse period, in milliseconds.
   */
  private final long collapseTime;

  /**
   * <code>true</code> while a collapse period runs.
   */
  private boolean collapsing;

  /**
   * The last message of the current period.
   */
  private Object[] lastMessage;

  /**
   * Constructor.
   * 
   * @param collapseTime The collapse period, in milliseconds.
   */
  public IMessageListenerCollapsable(long collapseTime) {
    this.collapseTime = collapseTime;
  }

  /**
   * Keeps the message for the end of the current period, starting one if none runs.
   * 
   * @param args The message.
   */
  @Override
  public synchronized void call(Object... args) {
    lastMessage = args;
    if (!collapsing) {
      collapsing = true;
      TIMER.schedule(new TimerTask() {
        @Override
        public void run() {
          Object[] message;
          synchronized (IMessageListenerCollapsable.this) {
            message = lastMessage;
            collapsing = false;
          }
          try {
            callFinal(message);
          } catch (RuntimeException e) {
            // The timer is shared, so it must outlive a failing listener.
            logger.error(e, e);
          }
        }
      }, collapseTime);
    }
  }

  /**
   * Receives the last message of a collapse period.
   * 
   * @param args The message.
   */
  public abstract void callFinal(Object... args);
}
