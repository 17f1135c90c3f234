package com.valtevik.tasks;

import com.valtevik.tasks.ui.MessagesProvider;

/**
 * Extends DocumentationLinksConstants so callers reach the documentation links through this one
 * interface. VIEW_TITLE and RESULTS_VIEW_TAB_NAME come from MessagesProvider when the interface is
 * first initialized, so they keep the messages of that moment; the tab name reads as the problems
 * message, " - ", then the view title. The other values are compile-time constants copied into the
 * classes using them, so changing one needs those classes recompiled.
 */
public interface PluginConstants extends DocumentationLinksConstants {
  
  /**
   * Identifier of the menus, toolbars & actions toolbar.
   */
  String TOOLBAR_ID = "ReviewContributeTasksToolbarID";
  
  /**
   * Identifier of the view Review Tasks.
   */
  String VIEW_ID = "ReviewContributeTasksViewID";
  
  /**
   * Name of the tasks view.
   */
  String VIEW_TITLE = MessagesProvider.getInstance().getMessage("view_name");
  
  /**
   * Name of the results tab showing the problems of the tasks view.
   */
  String RESULTS_VIEW_TAB_NAME = MessagesProvider.getInstance().getMessage("problems") + " - " + VIEW_TITLE;
  
  /**
   * Delay between task refreshes, in milliseconds.
   */
  int REFRESH_TASKS_DELAY = 60000; // every 1 minute 

  /**
   * Notification coalescing disconnect time, in milliseconds.
   */
  int NOTIF_COALESCING_DISCONNECT_TIME = 10 * 60000; // 10 minutes
  
  /**
   * Time for collapsing notification messages, in milliseconds.
   */
  int NOTIF_COLLAPSE_MESSAGES_TIME = 10 * 1000; // 10 seconds

  /**
   * Maximum number of errors.
   */
  int MAXIMUM_ERRORS_COUNT = 50;
  
  /**
   * Stated name of the server.
   */
  String SERVER_NAME = "Oxygen Content Fusion";

  /**
   * Prefix used for identifying the temporary directory of this plugin.
   */
  String PLUGIN_TEMP_DIR_PREFIX = "OxygenReviewPlugin";
  
  /**
   * URL for requesting information about Enterprise Server solution.
   */
  String ENTERPRISE_SERVER_INFO_LINK =
      "https://www.vendor.example/content_fusion/enterprise_server_solution.html";
  
  /**
   * URL of the overview page.
   */
  String OVERVIEW_INFO_LINK =
      "https://www.vendor.example/content_fusion.html";
  
  /**
   * The URL to the plugin introduction page.
   */
  String PLUGIN_INTRODUCTION_DOC_LINK =
      "https://www.vendor.example/content_fusion.html";
  
  /**
   * The default Content Fusion URL.
   */
  String DEFAULT_SERVER_URL = "https://fusion.vendor.example";
  
  /**
   * Imposed options property file.
   */
  String IMPOSED_OPTIONS_FILE = "oxygenContentFusion.properties";

  /**
   * Path for the notification authentication token.
   */
  String AUTHENTICATION_TOKEN_PATH = "/api/notifications/authenticationToken";
  
  /**
   * Path for the notification authorization token.
   */
  String AUTHORIZATION_TOKEN_PATH = "/api/notifications/authorizationToken";
}
