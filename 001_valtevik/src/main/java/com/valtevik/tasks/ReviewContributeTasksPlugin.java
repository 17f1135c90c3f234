package com.valtevik.tasks;

import ro.sync.exml.plugin.Plugin;
import ro.sync.exml.plugin.PluginDescriptor;

/**
 * The plug-in class the editor creates first, with the descriptor read from plugin.xml.
 */
public class ReviewContributeTasksPlugin extends Plugin {

  /**
   * The plug-in instance.
   */
  private static ReviewContributeTasksPlugin instance;

  /**
   * Constructor.
   *
   * @param descriptor The plug-in descriptor.
   */
  public ReviewContributeTasksPlugin(PluginDescriptor descriptor) {
    super(descriptor);
    instance = this;
  }

  /**
   * @return The plug-in instance.
   */
  public static ReviewContributeTasksPlugin getInstance() {
    return instance;
  }
}
