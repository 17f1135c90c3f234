package com.valtevik.tasks.ui;

/**
 * Names given to components of the tasks view, so they can be found by name. The name is the
 * constant's {@link #toString()}.
 */
public enum ComponentsNames {
  /**
   * The panel holding the task panels.
   */
  TASKS_LIST_PANEL_NAME,
  /**
   * The connect button.
   */
  CONNECT_BUTTON_NAME,
  /**
   * The card shown while waiting for the connection or the authorization.
   */
  WAITING_FOR_AUTH_PANEL_NAME,
  /**
   * The card shown while the server connection is tested.
   */
  WAITING_FOR_TEST_CONNECTION_PANEL_NAME,
  /**
   * The refresh tasks item of the user drop-down.
   */
  REFRESH_TASKS_LINK,
  /**
   * The disconnect item of the user drop-down.
   */
  DISCONNECT_COMPONENT_NAME,
  /**
   * A remote task panel.
   */
  REMOTE_TASK
}
