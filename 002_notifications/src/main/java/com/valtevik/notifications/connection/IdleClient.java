package com.valtevik.notifications.connection;

import com.valtevik.notifications.INotificationsSubscriber;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Keeps a subscriber connected while the application is active: it connects the subscriber when
 * the application becomes active, and disconnects it after the application stayed inactive for a
 * timeout.
 */
public class IdleClient implements IActiveStateNotifier {

  /**
   * Logger.
   */
  private static final Logger logger = LogManager.getLogger(IdleClient.class);

  /**
   * Runs the disconnects.
   */
  private static final Timer TIMER = new Timer("Notifications idle client", true);

  /**
   * The subscriber.
   */
  private final INotificationsSubscriber subscriber;

  /**
   * How long the application may stay inactive before the subscriber is disconnected, in
   * milliseconds.
   */
  private final long timeout;

  /**
   * The disconnect scheduled while the application is inactive, or <code>null</code>.
   */
  private TimerTask pendingDisconnect;

  /**
   * <code>true</code> if the next activation must connect the subscriber: at first, and after this
   * client disconnected it. A subscriber that someone else disconnected stays disconnected.
   */
  private boolean connectOnActive = true;

  /**
   * Constructor.
   * 
   * @param subscriber The subscriber.
   * @param timeout    How long the application may stay inactive before the subscriber is
   *                   disconnected, in milliseconds.
   */
  public IdleClient(INotificationsSubscriber subscriber, long timeout) {
    this.subscriber = subscriber;
    this.timeout = timeout;
  }

  /**
   * Active: cancels a scheduled disconnect and connects the subscriber if needed. Inactive:
   * schedules the disconnect after the timeout.
   * 
   * @param isActive <code>true</code> if the application is active.
   */
  @Override
  public synchronized void activeStateChanged(boolean isActive) {
    if (pendingDisconnect != null) {
      pendingDisconnect.cancel();
      pendingDisconnect = null;
    }
    if (isActive) {
      if (connectOnActive) {
        connectOnActive = false;
        subscriber.connect();
      }
    } else {
      pendingDisconnect = new TimerTask() {
        @Override
        public void run() {
          synchronized (IdleClient.this) {
            if (pendingDisconnect == this) {
              logger.debug("Inactive for " + timeout + " ms, disconnect from notifications.");
              pendingDisconnect = null;
              connectOnActive = true;
              subscriber.disconnect();
            }
          }
        }
      };
      TIMER.schedule(pendingDisconnect, timeout);
    }
  }
}
