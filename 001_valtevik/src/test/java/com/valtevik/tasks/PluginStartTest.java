package com.valtevik.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.valtevik.tasks.ui.DitaMapsManagerInfoPanel;
import com.valtevik.tasks.view.TasksPanel;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ro.sync.exml.workspace.api.standalone.ui.ToolbarButton;
import ro.sync.standin.StandinMain;
import ro.sync.standin.StandinWorkspace;

/**
 * Starts the plug-in from its plugin.xml the way the editor does, through the editor stand-in.
 */
public class PluginStartTest {

  /**
   * The preferences folder.
   */
  @Rule
  public TemporaryFolder temp = new TemporaryFolder();

  /**
   * The started workspace.
   */
  private StandinWorkspace workspace;

  /**
   * Closes the main frame.
   *
   * @throws Exception If it fails.
   */
  @After
  public void tearDown() throws Exception {
    if (workspace != null) {
      SwingUtilities.invokeAndWait(workspace::close);
    }
  }

  /**
   * The plug-in hands its view and its toolbar button to the workspace and adds its info panel to
   * the maps view; the toolbar button shows the view, which switches the info panel off.
   *
   * @throws Exception If it fails.
   */
  @Test
  public void testStartHandsOverViewAndToolbar() throws Exception {
    workspace = StandinMain.start(new File(System.getProperty("basedir", ".")), temp.newFolder());
    assertEquals("Review Contribute Tasks", ReviewContributeTasksPlugin.getInstance().getDescriptor().getName());

    SwingUtilities.invokeAndWait(() -> {
      assertTrue(workspace.getViewComponent(PluginConstants.VIEW_ID) instanceof TasksPanel);
      List<DitaMapsManagerInfoPanel> infoPanels = find(
          workspace.getViewComponent("DITA_Maps_Manager"), DitaMapsManagerInfoPanel.class);
      assertEquals(1, infoPanels.size());
      assertTrue(infoPanels.get(0).isShowing());
      assertFalse(workspace.isViewShowing(PluginConstants.VIEW_ID));

      JToolBar toolbar = null;
      for (JToolBar t : find((JFrame) workspace.getParentFrame(), JToolBar.class)) {
        if (PluginConstants.TOOLBAR_ID.equals(t.getName())) {
          toolbar = t;
        }
      }
      assertNotNull(toolbar);
      ToolbarButton showViewButton = find(toolbar, ToolbarButton.class).get(0);
      showViewButton.doClick();
      assertTrue(workspace.isViewShowing(PluginConstants.VIEW_ID));
      assertFalse(infoPanels.get(0).isVisible());
    });
  }

  /**
   * @param root A component.
   * @param type A component type.
   * @param <T> The type.
   * @return The components of that type in the tree of the root.
   */
  private static <T> List<T> find(Component root, Class<T> type) {
    List<T> found = new ArrayList<>();
    if (type.isInstance(root)) {
      found.add(type.cast(root));
    }
    if (root instanceof Container) {
      for (Component child : ((Container) root).getComponents()) {
        found.addAll(find(child, type));
      }
    }
    return found;
  }
}
