/* Editor stand-in: base class of the class a plug-in names in plugin.xml. */
package ro.sync.exml.plugin;

/**
 * The plug-in class, created first by the editor with its descriptor.
 */
public class Plugin {

  /**
   * The descriptor.
   */
  private final PluginDescriptor descriptor;

  /**
   * Constructor.
   *
   * @param descriptor The descriptor.
   */
  public Plugin(PluginDescriptor descriptor) {
    this.descriptor = descriptor;
  }

  /**
   * @return The descriptor.
   */
  public PluginDescriptor getDescriptor() {
    return descriptor;
  }
}
