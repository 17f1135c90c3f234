package com.valtevik.tasks;

/**
 * Constants for documentation links.
 */
public interface DocumentationLinksConstants {
  /**
   * Plugin documentation URL.
   */
  String PLUGIN_DOCUMENTATION_LINK = "https://www.vendor.example/doc/help.php?product=content-fusion&pageId=";

  /**
   * The URL for the manage ignored resources documentation.
   */
  String MANAGE_IGNORED_RESOURCES_DOCUMENTATION_LINK = PLUGIN_DOCUMENTATION_LINK
  + "creating_and_uploading_tasks";

  /**
   * The URL for the documentation about the context DITA map when uploading a task.
   */
  String UPLOAD_TASK_DITAMAP_MISMATCH_DOCUMENTATION_LINK = PLUGIN_DOCUMENTATION_LINK
         + "creating_and_uploading_tasks&anchor=context-dita-map";
  
  /**
   * The URL for the test connection alert.
   */
  String TEST_CONNECTION_DOCUMENTATION_LINK =
      PLUGIN_DOCUMENTATION_LINK + "connect-to-enterprise-server";
}
