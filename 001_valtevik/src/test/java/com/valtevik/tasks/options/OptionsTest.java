package com.valtevik.tasks.options;

import static com.valtevik.tasks.PluginTestFixture.button;
import static com.valtevik.tasks.PluginTestFixture.clickMenu;
import static com.valtevik.tasks.PluginTestFixture.find;
import static com.valtevik.tasks.PluginTestFixture.message;
import static com.valtevik.tasks.PluginTestFixture.onEdt;
import static com.valtevik.tasks.PluginTestFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.valtevik.server.ReviewServer;
import com.valtevik.server.ServerSettings;
import com.valtevik.tasks.PluginConstants;
import com.valtevik.tasks.PluginTestFixture;
import com.valtevik.tasks.connectiontest.TestServerConnectionDialog;
import com.valtevik.tasks.view.TasksPanel;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JTabbedPane;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;

/**
 * The plug-in's options jobs: the imposed server address, the editor's "Reset global options", the
 * option page (OK, Restore defaults, Test connection's alternate server) and the view's
 * Preferences item, in the editor's stand-in against the server replacement.
 */
public class OptionsTest {

  /**
   * Starts and stops the server, the editor stand-in and its dialogs.
   */
  @Rule
  public PluginTestFixture fixture = new PluginTestFixture();

  /**
   * An address imposed by the file in the preferences folder hides the view's address fields,
   * shows disabled in the option page, and Connect signs in on that server.
   *
   * @throws Exception If it fails.
   */
  @Test
  public void testImposedServerAddress() throws Exception {
    ReviewServer server = fixture.startServer(false);
    File preferences = fixture.getTemp().newFolder();
    Files.writeString(new File(preferences, PluginConstants.IMPOSED_OPTIONS_FILE).toPath(),
        "server=" + server.getBaseUrl() + "\n");
    fixture.startPlugin(preferences);
    TasksPanel view = fixture.showView();
    assertNotNull("The view is not shown", waitFor(() -> onEdt(() -> view.isShowing() ? view : null)));
    SwingUtilities.invokeAndWait(() -> button(view, message("get_started")).doClick());
    assertFalse(onEdt(() -> view.getServerAddressPanel().isVisible()));
    connect(view);

    OptionsPagePanel page = openPreferences();
    SwingUtilities.invokeAndWait(() -> {
      assertFalse(page.getServerURLField().isEnabled());
      assertEquals(server.getBaseUrl(), page.getServerURLField().getText());
    });
  }

  /**
   * Options &gt; Reset global options, which restores the default server address, disconnects.
   *
   * @throws Exception If it fails.
   */
  @Test
  public void testResetGlobalOptionsDisconnects() throws Exception {
    TasksPanel view = startConnected(fixture.startServer(false));
    clickMenu("Options");
    clickMenu("Reset global options");
    assertNotNull("Still connected", waitFor(() -> view.isConnected() ? null : view));
    assertEquals(OptionTag.SERVER_URL.getDefaultValue(),
        OptionsManager.getInstance().getStringProperty(OptionTag.SERVER_URL));
  }

  /**
   * The option page's Restore defaults then OK stores the default address and disconnects; a new
   * address is stored on OK without its trailing slashes.
   *
   * @throws Exception If it fails.
   */
  @Test
  public void testOptionPageStoresAddressOnOk() throws Exception {
    ReviewServer server = fixture.startServer(false);
    TasksPanel view = startConnected(server);
    OptionsPagePanel page = openPreferences();
    SwingUtilities.invokeAndWait(() -> {
      Window dialog = SwingUtilities.getWindowAncestor(page);
      button(dialog, "Restore defaults").doClick();
      assertEquals(OptionTag.SERVER_URL.getDefaultValue(), page.getServerURLField().getText());
      button(dialog, "OK").doClick();
    });
    assertEquals(OptionTag.SERVER_URL.getDefaultValue(),
        OptionsManager.getInstance().getStringProperty(OptionTag.SERVER_URL));
    assertNotNull("Still connected", waitFor(() -> view.isConnected() ? null : view));

    OptionsPagePanel again = openPreferences();
    SwingUtilities.invokeAndWait(() -> {
      again.getServerURLField().setText(server.getBaseUrl() + "//");
      button(SwingUtilities.getWindowAncestor(again), "OK").doClick();
    });
    assertEquals(server.getBaseUrl(), OptionsManager.getInstance().getStringProperty(OptionTag.SERVER_URL));
  }

  /**
   * Test connection with an address whose path the server does not serve offers the server's root
   * address (the default port), the dialog changing on the event thread only; Yes puts it in the
   * option page's field.
   *
   * @throws Exception If it fails.
   */
  @Test
  public void testTestConnectionOffersAlternateServer() throws Exception {
    // The alternate address keeps only the host, so the server answers at the default HTTP port.
    ReviewServer server = new ReviewServer(new ServerSettings().setPort(80));
    server.start();
    // The dialog's components change on the event thread only.
    List<String> offEdt = new CopyOnWriteArrayList<>();
    RepaintManager.setCurrentManager(new RepaintManager() {
      @Override
      public void addDirtyRegion(JComponent c, int x, int y, int w, int h) {
        if (!SwingUtilities.isEventDispatchThread()
            && SwingUtilities.getWindowAncestor(c) instanceof TestServerConnectionDialog) {
          offEdt.add(c.getClass().getName());
        }
        super.addDirtyRegion(c, x, y, w, h);
      }
    });
    try {
      fixture.startPlugin(Map.of());
      OptionsPagePanel page = openPreferences();
      SwingUtilities.invokeAndWait(() -> {
        page.getServerURLField().setText("http://127.0.0.1/review");
        // The dialog is modal: clicked later, so this call returns.
        SwingUtilities.invokeLater(button(page, message("test_connection") + "...")::doClick);
      });
      JButton yes = waitFor(() -> onEdt(() -> {
        for (Window window : Window.getWindows()) {
          if (window instanceof TestServerConnectionDialog && window.isShowing()) {
            JButton ok = ((TestServerConnectionDialog) window).getOkButton();
            return ok.isVisible() && message("yes").equals(ok.getText()) ? ok : null;
          }
        }
        return null;
      }));
      assertNotNull("No alternate server offered", yes);
      SwingUtilities.invokeAndWait(yes::doClick);
      assertNotNull("The field does not show the alternate server", waitFor(() -> onEdt(
          () -> "http://127.0.0.1".equals(page.getServerURLField().getText()) ? page : null)));
      assertEquals(List.of(), offEdt);
    } finally {
      RepaintManager.setCurrentManager(null);
      server.stop();
    }
  }

  /**
   * Preferences in the connected view's drop-down opens the Preferences dialog on the plug-in's
   * page only.
   *
   * @throws Exception If it fails.
   */
  @Test
  public void testPreferencesFromViewDropDown() throws Exception {
    TasksPanel view = startConnected(fixture.startServer(false));
    SwingUtilities.invokeAndWait(() -> view.getUserDropDownButton().doClick());
    clickMenu(message("Preferences"));
    OptionsPagePanel page = waitForPage();
    SwingUtilities.invokeAndWait(() -> {
      JTabbedPane pages = find(SwingUtilities.getWindowAncestor(page), JTabbedPane.class).get(0);
      assertEquals(1, pages.getTabCount());
      assertEquals("Review Contribute Tasks", pages.getTitleAt(0));
    });
  }

  /**
   * Starts the plug-in pointed at the server, past the presentation pane, and connects its view.
   *
   * @param server The server.
   * @return The connected view.
   * @throws Exception If it fails.
   */
  private TasksPanel startConnected(ReviewServer server) throws Exception {
    fixture.startPlugin(Map.of(OptionTag.SERVER_URL, server.getBaseUrl(),
        OptionTag.SHOW_CF_PRESENTATION_PANEL, "false"));
    return connect(fixture.showView());
  }

  /**
   * Signs in on the server, stores the sign-in as the plug-in keeps it and clicks Connect.
   *
   * @param view The view, showing its connect card.
   * @return The view, once connected.
   * @throws Exception If it fails.
   */
  private TasksPanel connect(TasksPanel view) throws Exception {
    fixture.signIn();
    fixture.storeSignIn();
    SwingUtilities.invokeAndWait(() -> view.getConnectButton().doClick());
    assertNotNull("Not connected", waitFor(() -> view.isConnected() ? view : null));
    return view;
  }

  /**
   * Opens the Preferences dialog from the stand-in's Options menu.
   *
   * @return The plug-in's option page shown in it.
   * @throws Exception If it fails.
   */
  private static OptionsPagePanel openPreferences() throws Exception {
    clickMenu("Options");
    clickMenu("Preferences...");
    return waitForPage();
  }

  /**
   * @return The plug-in's option page once shown.
   * @throws Exception If it fails.
   */
  private static OptionsPagePanel waitForPage() throws Exception {
    OptionsPagePanel page = waitFor(() -> onEdt(() -> {
      for (Window window : Window.getWindows()) {
        for (OptionsPagePanel shown : find(window, OptionsPagePanel.class)) {
          if (shown.isShowing()) {
            return shown;
          }
        }
      }
      return null;
    }));
    assertNotNull("The option page is not shown", page);
    return page;
  }
}
