package com.valtevik.tasks.controller;

import java.net.URL;
import java.util.Set;

/**
 * Provide reference files.
 */
public interface ReferenceFilesProvider {
  /**
   * @return A set with urls of reference files.
   */
  Set<URL> getReferenceFiles();
  
  /**
   * @return The imposed local base url, or <code>null</code> if none.
   */
  default String getImposedLocalBaseUrl() {
	  // Null means no local base URL is imposed.
	  return null;
  }

}
