/*
 * Pairs each option with its storage key and fallback value. OptionsManager uses the key to read
 * and write the option and falls back to the default when nothing is stored.
 */
package com.valtevik.tasks.options;

/**
 * List of tags for options and their default values.
 *
 */
public enum OptionTag {

  SHOW_INFO_PANEL_IN_DITAMAP_VIEW("show.info.panel", "true"),
  SERVER_URL("server.url", "https://tasks-server.example"),
  SKIP_ACTIVITY_CHECKS("skip.activity.checks", "false"),
  /**
   * These two have null defaults, so reading them when nothing is stored yields null.
   */
  REFRESH_TOKEN("refresh", null),
  TASKS_INFO("tasks.info", null),
  SHOW_CF_PRESENTATION_PANEL("show.cf.presentation.panel", "true");

  private String tag;
  private String defaultValue;

  OptionTag(String tag, String defaultValue) {
    this.tag = tag;
    this.defaultValue = defaultValue;
  }

  public String getTag() {
    return tag;
  }

  public String getDefaultValue() {
    return defaultValue;
  }
}
