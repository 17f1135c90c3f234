package com.valtevik.tasks.connection;

/**
 * Interface for centralizing all substrings used for building URLs used for 
 * server requests.
 *
 */
public interface ServerRequestsURLConstants {

  /**
   *  Me contextual info.
   */
  String API_ME_URL = "/api/me";
  
  /**
   *  Websocket notification ping check.
   */
  String API_NOTIFICATIONS_PING_URL = "/api/notifications/ping";
  
  /**
   * The configuration file that defines the OAuth URLs where the plugin should authenticate  
   */
  String CONFIG_JSON_URL = "/config.json";
  
  /**
   * This is the .js counterpart of CONFIG_JSON_URL. Like the other constants here it starts with
   * '/' and is appended to a server base URL, so a base ending in '/' would produce a doubled
   * slash.
   */
  String CONFIG_JS_URL = "/config.js";
  /**
   * Url used to obtain new an authorization code
   */
  String AUTH_CONSENT_URL = "/consent?grant=";

  /**
   * Url used to obtain new authorization URL
   */
  String AUTH_AUTHORIZE_URL = "/api/oauth/authorize";
  
  /**
   * Url used to exchange authorization code with access token.
   */
  String AUTH_EXCHANGE_URL = "/api/oauth/exchange";

  /**
   * Url used to refresh access token.
   */
  String AUTH_REFRESH_URL = "/api/oauth/refresh";

  /**
   * Url used to disconnect from the server
   */
  String DISCONNECT_URL = "/api/oauth/disconnect";
  
  /**
   * Base URL for REST app.
   */
  String TASKS_RELATIVE_URL = "/api/review/tasks";
  
  /**
   * Old URL used for downloading the original task.
   */
  String DOWNLOAD_ORIGINAL_OLD_URL = "/download/original";
  
  /**
   * URL for getting details about the task, which are used when uploading the task back on the server.
   */
  String DOWNLOAD_TASK_UPLOAD_DETAILS_URL = "/download/original/details";

  /**
   * New URL used for downloading the original task as a zip.
   */
  String DOWNLOAD_ORIGINAL_NEW_URL = "/download/original/zip";

  /**
   * URL used for uploading a new package version of a task(that was either modified
   * or isnew). This is also used for sending tasks to be centralized. 
   */
  String UPLOAD_TASK_PACKAGE_RELATIVE_URL = "/api/review/tasks/upload";

  /**
   * URL used for getting information about activities on the server(delete / merge / send)
   */
  String GET_ALL_ACTIVITIES_DETAILS_RELATIVE_URL = "/api/review/activities/statistics?role=owner";
  
  
  /**
   * Partial tasks overview path.
   */
  String TASKS_OVERVIEW_URL = "/tasks";

  /**
   * Partial profile path.
   */
  String PROFILE_URL = "/profile";
  
  /**
   * About URL for retrieving the app version.
   */
  String ABOUT_URL = "/api/about"; 
  
  /**
   * This is the modified task content as a zip, and unlike the other download paths it ends in a
   * file name. Some constants already carry a query (the activities path has "?role=owner", the
   * consent path ends in "grant="), so values appended to them must not start a new '?'.
   */
  String DOWNLOAD_MODIFIED_ZIP_URL = "/download/modified/modified.zip";
  
}
