package com.valtevik.features;

/**
 * The state of a feature switch.
 */
public enum FeatureStatus {
  /**
   * Neither the environment nor the server configuration names the feature.
   */
  DEFAULT,
  /**
   * The feature is switched on.
   */
  ENABLED,
  /**
   * The feature is switched off.
   */
  DISABLED
}
