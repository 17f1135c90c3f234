package com.valtevik.tasks;

import static com.valtevik.tasks.PluginTestFixture.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.valtevik.tasks.ui.DitaMapsManagerInfoPanel;
import com.valtevik.tasks.view.TasksPanel;

import java.util.List;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;

import ro.sync.exml.workspace.api.standalone.ui.ToolbarButton;
import ro.sync.standin.StandinWorkspace;

/**
 * Starts the plug-in from its plugin.xml the way the editor does, through the editor stand-in.
 */
public class PluginStartTest {

  /**
   * Starts and closes the editor stand-in.
   */
  @Rule
  public PluginTestFixture fixture = new PluginTestFixture();

  /**
   * The plug-in hands its view and its toolbar button to the workspace and adds its info panel to
   * the maps view; the toolbar button shows the view, which switches the info panel off.
   *
   * @throws Exception If it fails.
   */
  @Test
  public void testStartHandsOverViewAndToolbar() throws Exception {
    StandinWorkspace workspace = fixture.startPlugin(Map.of());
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
}
