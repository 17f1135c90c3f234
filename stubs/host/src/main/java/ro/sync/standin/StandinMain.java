/* Editor stand-in: the start of the stand-in program, loading one plug-in the way the editor does. */
package ro.sync.standin;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ro.sync.exml.plugin.PluginDescriptor;
import ro.sync.exml.plugin.option.OptionPagePluginExtension;
import ro.sync.exml.plugin.workspace.WorkspaceAccessPluginExtension;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;

/**
 * Reads the plug-in folder's plugin.xml, creates the plug-in and its extensions, starts them with
 * the workspace and opens the files and "ish:" URLs given as arguments.
 * <p>
 * Settings (system properties): "standin.plugin.dir", the plug-in folder (default the current
 * folder); "standin.preferences.dir", the preferences folder (default ".host-stand-in" in the
 * user's home); "standin.ish.dir", the folder behind the "ish:" URLs (see {@link IshHandler}).
 */
public final class StandinMain {

  /**
   * Private constructor.
   */
  private StandinMain() {
  }

  /**
   * @param args The files or "ish:" URLs to open: maps in the DITA maps view, others in the
   * editing area.
   * @throws Exception When the plug-in cannot be started.
   */
  public static void main(String[] args) throws Exception {
    File pluginDir = new File(System.getProperty("standin.plugin.dir", "."));
    File preferencesDir = new File(System.getProperty("standin.preferences.dir",
        new File(System.getProperty("user.home"), ".host-stand-in").getPath()));
    StandinWorkspace workspace = start(pluginDir, preferencesDir);
    workspace.setExitOnClose(true);
    for (String arg : args) {
      workspace.open(arg.startsWith("ish:") ? new URL(arg) : new File(arg).getAbsoluteFile().toURI().toURL());
    }
  }

  /**
   * @param pluginDir The plug-in folder, holds plugin.xml.
   * @param preferencesDir The preferences folder.
   * @return The started workspace, its frame showing.
   * @throws Exception When the plug-in cannot be started.
   */
  public static StandinWorkspace start(File pluginDir, File preferencesDir) throws Exception {
    IshHandler.install();
    pluginDir = pluginDir.getAbsoluteFile();
    File pluginXml = new File(pluginDir, "plugin.xml");
    Element plugin = XmlReferences.parse(pluginXml.toURI().toURL(), null).getDocumentElement();
    PluginDescriptor descriptor = new PluginDescriptor(pluginDir, plugin.getAttribute("name"),
        plugin.getAttribute("version"));
    ClassLoader loader = Thread.currentThread().getContextClassLoader();
    Class.forName(plugin.getAttribute("class"), true, loader)
        .getConstructor(PluginDescriptor.class).newInstance(descriptor);

    Map<String, Object> instances = new HashMap<>();
    List<WorkspaceAccessPluginExtension> workspaceExtensions = new ArrayList<>();
    Map<String, OptionPagePluginExtension> pages = new LinkedHashMap<>();
    NodeList extensions = plugin.getElementsByTagName("extension");
    for (int i = 0; i < extensions.getLength(); i++) {
      Element extension = (Element) extensions.item(i);
      String className = extension.getAttribute("class");
      Object instance = instances.get(className);
      if (instance == null) {
        instance = Class.forName(className, true, loader).getConstructor().newInstance();
        instances.put(className, instance);
      }
      if ("WorkspaceAccess".equals(extension.getAttribute("type"))) {
        workspaceExtensions.add((WorkspaceAccessPluginExtension) instance);
      } else if ("OptionPage".equals(extension.getAttribute("type"))) {
        pages.put(descriptor.getName() + "_PLUGIN_KEY", (OptionPagePluginExtension) instance);
      }
    }

    StandinWorkspace workspace = new StandinWorkspace(preferencesDir);
    PluginWorkspaceProvider.setPluginWorkspace(workspace);
    workspace.start(workspaceExtensions, pages, ids(plugin, "view"), ids(plugin, "toolbar"));
    return workspace;
  }

  /**
   * @param plugin The plugin element.
   * @param tag "view" or "toolbar".
   * @return The IDs of those elements.
   */
  private static List<String> ids(Element plugin, String tag) {
    List<String> ids = new ArrayList<>();
    NodeList elements = plugin.getElementsByTagName(tag);
    for (int i = 0; i < elements.getLength(); i++) {
      ids.add(((Element) elements.item(i)).getAttribute("id"));
    }
    return ids;
  }
}
