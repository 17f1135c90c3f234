/* Editor stand-in: what the editor read from a plug-in's plugin.xml. */
package ro.sync.exml.plugin;

import java.io.File;

/**
 * Describes an installed plug-in.
 */
public class PluginDescriptor {

  /**
   * The plug-in folder.
   */
  private final File baseDir;
  /**
   * The plug-in name.
   */
  private final String name;
  /**
   * The plug-in version.
   */
  private final String version;

  /**
   * Constructor.
   *
   * @param baseDir The plug-in folder.
   * @param name The plug-in name.
   * @param version The plug-in version.
   */
  public PluginDescriptor(File baseDir, String name, String version) {
    this.baseDir = baseDir;
    this.name = name;
    this.version = version;
  }

  /**
   * @return The plug-in folder.
   */
  public File getBaseDir() {
    return baseDir;
  }

  /**
   * @return The plug-in name.
   */
  public String getName() {
    return name;
  }

  /**
   * @return The plug-in version.
   */
  public String getVersion() {
    return version;
  }
}
