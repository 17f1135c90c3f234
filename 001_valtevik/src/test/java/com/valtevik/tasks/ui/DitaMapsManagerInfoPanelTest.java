package com.valtevik.tasks.ui;

import static com.valtevik.tasks.PluginTestFixture.button;
import static com.valtevik.tasks.PluginTestFixture.find;
import static com.valtevik.tasks.PluginTestFixture.message;
import static com.valtevik.tasks.PluginTestFixture.onEdt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valtevik.tasks.PluginConstants;
import com.valtevik.tasks.PluginTestFixture;
import com.valtevik.tasks.ui.constants.Tags;
import com.valtevik.tasks.view.LinkTextArea;

import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComponent;

import org.junit.Rule;
import org.junit.Test;

/**
 * The info panel at the bottom of the maps view, shown by the plug-in started in the editor's
 * stand-in: its "Create review task" button, "Read more" link and close button.
 */
public class DitaMapsManagerInfoPanelTest {

  /**
   * Starts and stops the editor stand-in.
   */
  @Rule
  public PluginTestFixture fixture = new PluginTestFixture();

  /**
   * "Read more" opens the page about the tasks in the browser; "Create review task" shows the
   * tasks view, after which the info panel is no longer shown.
   *
   * @throws Exception If it fails.
   */
  @Test
  public void testReadMoreAndCreateReviewTask() throws Exception {
    fixture.startPlugin(Map.of());
    JComponent view = fixture.getWorkspace().getViewComponent(PluginConstants.VIEW_ID);
    onEdt(() -> {
      DitaMapsManagerInfoPanel panel = infoPanel();
      assertTrue(panel.isShowing());
      LinkTextArea readMore = find(panel, LinkTextArea.class).get(0);
      readMore.dispatchEvent(new MouseEvent(readMore, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 1, 1,
          1, false, MouseEvent.BUTTON1));

      assertFalse(view.isShowing());
      button(panel, message(Tags.CREATE_REVIEW_TASK_BUTTON_TEXT)).doClick();
      assertTrue(view.isShowing());
      assertFalse(panel.isVisible());
    });
    assertEquals("https://www.vendor.example/content_fusion.html", PluginTestFixture.openedPage(1));
  }

  /**
   * The close button hides the info panel, and it stays hidden when the editor starts again with
   * the same preferences.
   *
   * @throws Exception If it fails.
   */
  @Test
  public void testCloseHidesForGood() throws Exception {
    fixture.startPlugin(Map.of());
    onEdt(() -> {
      DitaMapsManagerInfoPanel panel = infoPanel();
      assertTrue(panel.isShowing());
      for (JButton button : find(panel, JButton.class)) {
        if (message(Tags.CLOSE).equals(button.getToolTipText())) {
          button.doClick();
        }
      }
      assertFalse(panel.isShowing());
    });

    File preferences = new File(fixture.getWorkspace().getPreferencesDirectory());
    onEdt(fixture.getWorkspace()::close);
    fixture.startPlugin(preferences);
    onEdt(() -> assertFalse(infoPanel().isVisible()));
  }

  /**
   * @return The info panel in the maps view.
   */
  private DitaMapsManagerInfoPanel infoPanel() {
    return find(fixture.getWorkspace().getViewComponent("DITA_Maps_Manager"), DitaMapsManagerInfoPanel.class).get(0);
  }
}
