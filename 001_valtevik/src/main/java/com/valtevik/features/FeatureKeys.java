package com.valtevik.features;

/**
 * The features that can be switched. The constant name is the key in the server's
 * <code>/config.json</code> and the name of the environment variable that overrides it.
 */
public enum FeatureKeys {
  /**
   * Keep the task list current through server notifications.
   */
  REAL_TIME_NOTIFICATIONS
}
