package com.valtevik.tasks.ui;

import com.valtevik.tasks.ReviewContributeTasksPluginExtension;

import java.net.URL;

import javax.swing.ImageIcon;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace;
import ro.sync.exml.workspace.api.util.ColorTheme;
import ro.sync.ui.Icons;

/**
 * Icons provider class.
 *
 */
public class IconsProvider {
  /**
   * Logger for logging.
   */
  private static final Logger logger = LogManager.getLogger(IconsProvider.class.getName());
  
  /**
   * Singleton instance.
   */
  private static IconsProvider instance;
  
  /**
   * Constructor, prevent instantiation outside.
   */
  private IconsProvider() {
    // Nothing
  }
  
  /**
   * Singleton instance getter.
   * 
   * @return Resources access instance.
   */
  public static synchronized IconsProvider getInstance() {
    // Lazy singleton. The method lock makes concurrent first calls create one instance.
    if (instance == null) {
      instance = new IconsProvider();
    }
    return instance;
  }
  
  /**
   * Get a static icon for the given file path.
   * @param iconPath Icon file path.
   * 
   * @return Static icon image.
   */
  public ImageIcon getIcon(String iconPath) {
    ImageIcon icon = null;
    if (iconPath != null) {
      // Resolved through this class, so a leading "/" means the classpath root. A missing resource
      // logs an error and returns null, as does a null path.
      URL resource = getClass().getResource(iconPath);
      if (resource != null) {
        icon = Icons.getIcon(resource.toString());
      } else {
        logger.error("Wrong path for icon: " + iconPath);
      }
    }
    return icon;
  }
  
  /**
   * Get an animated icon. If the color theme is dark, high contrast or unknown, the static icon is returned instead.
   * @param iconPath Icon file.
   * 
   * @return Animated icon image.
   */
  public ImageIcon getAnimatedIcon(String iconPath) {
    ImageIcon icon = null;
    if (iconPath != null) {
      StandalonePluginWorkspace pluginWorkspaceAccess = ReviewContributeTasksPluginExtension.getPluginWorkspaceAccess();
      ColorTheme colorTheme = pluginWorkspaceAccess == null ? null : pluginWorkspaceAccess.getColorTheme();
      // A missing workspace or theme counts as unknown and gets the static icon, like dark and
      // high-contrast themes.
      if (colorTheme == null || colorTheme.isDarkTheme() || colorTheme.isHighContrastTheme() || colorTheme.isHighContrastWhiteTheme()) {
        icon = getIcon(iconPath);
      } else {
        URL resource = getClass().getResource(iconPath);
        if (resource != null) {
          // Built directly from the URL so a GIF keeps its animation frames.
          icon = new ImageIcon(resource);
        } else {
          logger.error("Wrong path for icon: " + iconPath);
        }
      }
    }
    return icon;
  }
}
