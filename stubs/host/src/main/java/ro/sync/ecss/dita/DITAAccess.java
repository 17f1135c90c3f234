/* Editor stand-in: the editor's DITA services (root map, href resolution, map export). */
package ro.sync.ecss.dita;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ro.sync.ecss.conditions.ProfileConditionsSetInfoPO;
import ro.sync.ecss.dita.mapeditor.actions.export.helper.ExportProgressUpdater;
import ro.sync.ecss.extensions.api.node.AuthorNode;
import ro.sync.exml.workspace.api.PluginWorkspace;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.editor.WSEditor;
import ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace;
import ro.sync.standin.MapNode;
import ro.sync.standin.XmlReferences;

/**
 * DITA services.
 */
public class DITAAccess {

  /**
   * The logger.
   */
  private static final Logger logger = LogManager.getLogger(DITAAccess.class);

  /**
   * Private constructor.
   */
  private DITAAccess() {
  }

  /**
   * @return The map open in the DITA maps view, null when none.
   */
  public static URL getRootMapURL() {
    URL root = null;
    PluginWorkspace ws = PluginWorkspaceProvider.getPluginWorkspace();
    if (ws instanceof StandalonePluginWorkspace) {
      WSEditor mapEditor = ((StandalonePluginWorkspace) ws).getCurrentEditorAccess(
          PluginWorkspace.DITA_MAPS_EDITING_AREA);
      if (mapEditor != null) {
        root = mapEditor.getEditorLocation();
      }
    }
    return root;
  }

  /**
   * @param topicref A node of the DITA maps view.
   * @return Where its href or keyref points, null when it has none.
   */
  public static HrefInfo getHrefInformation(AuthorNode topicref) {
    HrefInfo info = null;
    if (topicref instanceof MapNode) {
      URL target = ((MapNode) topicref).resolveReference();
      if (target != null) {
        info = new HrefInfo(target);
      }
    }
    return info;
  }

  /**
   * Copies the map and every file it references, directly or through other files, into the
   * target folder, keeping their layout below their common ancestor folder.
   *
   * @param map The map.
   * @param targetDir The target folder.
   * @param notifyUser true to tell the user when done (the stand-in only logs).
   * @param conditionsSet The profiling condition set, not applied by the stand-in.
   * @param updater Receives the progress; done() is always called.
   */
  public static void exportDITAMap(URL map, File targetDir, boolean notifyUser,
      ProfileConditionsSetInfoPO conditionsSet, ExportProgressUpdater updater) {
    try {
      updater.start();
      List<URL> files = XmlReferences.collectRecursively(map, null);
      String base = XmlReferences.commonFolder(files);
      for (URL file : files) {
        if (updater.isCanceled()) {
          break;
        }
        String path = file.toURI().getPath();
        File dest = new File(targetDir, path.substring(base.length()));
        updater.updateProgressStatus(path);
        dest.getParentFile().mkdirs();
        try (InputStream in = file.openStream()) {
          Files.copy(in, dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
      }
      if (notifyUser) {
        logger.info("Exported " + map + " to " + targetDir);
      }
    } catch (Exception e) {
      logger.error(e, e);
    } finally {
      updater.done();
    }
  }
}
