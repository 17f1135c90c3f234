package com.valtevik.tasks.view;

import static com.valtevik.tasks.PluginTestFixture.button;
import static com.valtevik.tasks.PluginTestFixture.chooseFromTaskMenu;
import static com.valtevik.tasks.PluginTestFixture.clickMenu;
import static com.valtevik.tasks.PluginTestFixture.find;
import static com.valtevik.tasks.PluginTestFixture.message;
import static com.valtevik.tasks.PluginTestFixture.onEdt;
import static com.valtevik.tasks.PluginTestFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.valtevik.server.ReviewServer;
import com.valtevik.tasks.PluginConstants;
import com.valtevik.tasks.PluginTestFixture;
import com.valtevik.tasks.connectiontest.TestServerConnectionArea;
import com.valtevik.tasks.connectiontest.TestServerConnectionDialog;
import com.valtevik.tasks.options.OptionTag;
import com.valtevik.tasks.options.OptionsManager;
import com.valtevik.tasks.options.OptionsPagePanel;
import com.valtevik.tasks.view.task.renderer.RemoteTaskRenderer;
import com.valtevik.tasks.view.task.renderer.local.ConnectExceptionArea;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;

/**
 * The screens of the tasks view, shown in the editor's stand-in: presentation pane, connect card,
 * task list, and the option page's connection test, against the server replacement.
 */
public class TasksViewTest {

  /**
   * Starts and stops the server, the editor stand-in and its dialogs.
   */
  @Rule
  public PluginTestFixture fixture = new PluginTestFixture();

  /**
   * Get started on the presentation pane shows the connect card, where the public server (the
   * stored address) is chosen.
   *
   * @throws Exception If it fails.
   */
  @Test
  public void testGetStartedShowsConnectCard() throws Exception {
    TasksPanel view = startWithView(PublicAndEnterpriseAddressPanel.PUBLIC_SERVER_URL, true);
    SwingUtilities.invokeAndWait(() -> {
      CFPresentationPane presentation = find(view, CFPresentationPane.class).get(0);
      assertTrue(presentation.isShowing());
      assertFalse(view.getConnectButton().isShowing());

      button(presentation, message("get_started")).doClick();
      assertFalse(presentation.isShowing());
      assertTrue(view.getConnectButton().isShowing());
      PublicAndEnterpriseAddressPanel addressPanel = find(view, PublicAndEnterpriseAddressPanel.class).get(0);
      assertTrue(addressPanel.isShowing());
      assertEquals(PublicAndEnterpriseAddressPanel.PUBLIC_SERVER_URL, addressPanel.getServerAddress());
    });
  }

  /**
   * Connect with the custom server chosen and no address shows the "cannot be empty" message and
   * keeps the stored address.
   *
   * @throws Exception If it fails.
   */
  @Test
  public void testEmptyCustomAddressIsRefused() throws Exception {
    TasksPanel view = startWithView(PublicAndEnterpriseAddressPanel.PUBLIC_SERVER_URL, false);
    SwingUtilities.invokeAndWait(() -> {
      PublicAndEnterpriseAddressPanel addressPanel = find(view, PublicAndEnterpriseAddressPanel.class).get(0);
      find(addressPanel, JRadioButton.class).get(1).doClick();
      JTextField field = find(addressPanel, JTextField.class).get(0);
      assertTrue(field.isEnabled());
      field.setText(" ");
      view.getConnectButton().doClick();

      assertTrue(view.getErrorMessageArea().isVisible());
      assertEquals(message("server_address_cannot_be_empty"), view.getErrorMessageArea().getText());
      assertEquals(PublicAndEnterpriseAddressPanel.PUBLIC_SERVER_URL,
          OptionsManager.getInstance().getStringProperty(OptionTag.SERVER_URL));
    });
    assertFalse(view.isConnected());
  }

  /**
   * Connect (with the login kept from an earlier sign-in) lists the server's task; hovering it shows
   * its actions and its right-click menu copies the task link.
   *
   * @throws Exception If it fails.
   */
  @Test
  public void testConnectListsTasksWithHoverActionsAndMenu() throws Exception {
    ReviewServer server = fixture.startServer(false);
    fixture.signIn();
    fixture.upload("Review me");
    TasksPanel view = startWithView(server.getBaseUrl(), false);
    fixture.storeSignIn();

    SwingUtilities.invokeAndWait(() -> view.getConnectButton().doClick());
    JPanel list = view.getTasksPanelsList();
    RemoteTaskRenderer taskPanel = waitFor(() -> onEdt(() -> {
      List<RemoteTaskRenderer> panels = find(list, RemoteTaskRenderer.class);
      return panels.isEmpty() || !panels.get(0).isShowing() ? null : panels.get(0);
    }));
    assertNotNull("The task is not listed", taskPanel);
    assertTrue(view.isConnected());

    SwingUtilities.invokeAndWait(() -> {
      assertEquals("Review me", taskPanel.getSummaryLinkTextArea().getText());
      Point inTask = SwingUtilities.convertPoint(taskPanel, 5, 5, list);

      list.dispatchEvent(mouseEvent(list, MouseEvent.MOUSE_MOVED, inTask, 0));
      List<String> hoverActions = new ArrayList<>();
      for (LinkTextArea link : find(taskPanel, LinkTextArea.class)) {
        if (link != taskPanel.getSummaryLinkTextArea()) {
          hoverActions.add(link.getText());
        }
      }
      assertEquals(List.of(message("delete_task")), hoverActions);

      // A right-click press, which is the popup trigger here, opens the menu of the task under it.
      list.dispatchEvent(mouseEvent(list, MouseEvent.MOUSE_PRESSED, inTask, InputEvent.BUTTON3_DOWN_MASK));
      JPopupMenu menu = list.getComponentPopupMenu();
      assertTrue(menu.isVisible());
      assertTrue(taskPanel.isSelected());
      List<String> items = new ArrayList<>();
      for (JMenuItem item : find(menu, JMenuItem.class)) {
        items.add(item.getText());
      }
      assertEquals(List.of(message("open_task"), message("copy_task_link"), message("no_changes"),
          message("delete_task"), message("refresh_tasks")), items);
      find(menu, JMenuItem.class).get(1).doClick();
    });
    String link = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
    assertEquals(server.getBaseUrl() + "/tasks/" + taskPanel.getTaskId(), link);
  }

  /**
   * The option page's Test connection button opens the dialog, which reports the server found.
   *
   * @throws Exception If it fails.
   */
  @Test
  public void testTestConnectionDialogReportsServerFound() throws Exception {
    ReviewServer server = fixture.startServer(true);
    startWithView(null, false);
    fixture.getWorkspace().showPreferencesPages(null, null, true);
    OptionsPagePanel page = waitFor(() -> onEdt(() -> {
      List<OptionsPagePanel> pages = new ArrayList<>();
      for (Window window : Window.getWindows()) {
        if (window.isShowing()) {
          pages.addAll(find(window, OptionsPagePanel.class));
        }
      }
      return pages.isEmpty() ? null : pages.get(0);
    }));
    assertNotNull("The option page is not shown", page);
    SwingUtilities.invokeAndWait(() -> {
      find(page, JTextField.class).get(0).setText(server.getBaseUrl());
      // The dialog is modal: clicked later, so this call returns.
      SwingUtilities.invokeLater(button(page, message("test_connection") + "...")::doClick);
    });

    String found = String.format("%s server found, version %s.", PluginConstants.SERVER_NAME, ReviewServer.VERSION);
    TestServerConnectionArea status = waitFor(() -> onEdt(() -> {
      for (Window window : Window.getWindows()) {
        if (window instanceof TestServerConnectionDialog && window.isShowing()) {
          TestServerConnectionArea area = find(window, TestServerConnectionArea.class).get(0);
          if (area.getText().contains(found)) {
            return area;
          }
        }
      }
      return null;
    }));
    assertNotNull("The dialog does not report the server", status);
    SwingUtilities.invokeAndWait(() -> assertTrue(status.getText().contains(server.getBaseUrl())));
  }

  /**
   * The presentation pane's "Visit website" link opens the product's site page in the browser.
   *
   * @throws Exception If it fails.
   */
  @Test
  public void testVisitWebsiteOpensSitePage() throws Exception {
    TasksPanel view = startWithView(null, true);
    SwingUtilities.invokeAndWait(() -> {
      for (LinkLabel link : find(view, LinkLabel.class)) {
        if (link.isShowing() && message("visit_website").equals(link.getText())) {
          click(link, new Point(2, 2));
        }
      }
    });
    String page = PluginTestFixture.openedPage(1);
    assertNotNull("No page opened", page);
    assertTrue(page, page.startsWith("https://") && page.endsWith("/content_fusion.html"));
  }

  /**
   * A connect that the server refuses at the sign-in shows the error with a "More details" link,
   * which shows the server's answer. (The server replacement never refuses, and where nothing
   * answers the error has no details: a small server on this machine answers as the review server
   * and fails the sign-in.)
   *
   * @throws Exception If it fails.
   */
  @Test
  public void testMoreDetailsShowsConnectionErrorDetails() throws Exception {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      boolean about = "/api/about".equals(exchange.getRequestURI().getPath());
      String answer = about
          ? "{\"product_name\": \"" + PluginConstants.SERVER_NAME + "\", \"version\": \"1\"}" : "Down";
      byte[] body = answer.getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(about ? HttpURLConnection.HTTP_OK : HttpURLConnection.HTTP_INTERNAL_ERROR, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    try {
      String serverUrl = "http://127.0.0.1:" + server.getAddress().getPort();
      TasksPanel view = startWithView(serverUrl, false);
      SwingUtilities.invokeAndWait(() -> view.getConnectButton().doClick());
      ConnectExceptionArea area = view.getErrorMessageArea();
      String more = message("More_details");
      assertNotNull("No error with a details link",
          waitFor(() -> onEdt(() -> area.isShowing() && area.getText().contains(more) ? area : null)));
      Rectangle link = onEdt(() -> area.modelToView(area.getText().indexOf(more)));
      // The details dialog is modal: clicked later, so this thread goes on.
      SwingUtilities.invokeLater(() -> click(area, new Point(link.x + 2, link.y + link.height / 2)));
      JTextArea details = waitFor(() -> onEdt(() -> {
        for (Window window : Window.getWindows()) {
          if (window instanceof JDialog && window.isShowing()) {
            return find(window, JTextArea.class).get(0);
          }
        }
        return null;
      }));
      assertNotNull("The details are not shown", details);
      String shown = onEdt(() -> details.getText());
      assertTrue(shown, shown.contains("500") && shown.contains(serverUrl + "/api/oauth/authorize"));
    } finally {
      server.stop(0);
    }
  }

  /**
   * "Go to my account" in the view's drop-down opens the user's profile page on the server, and
   * the task menu's "Open task" opens the task's page.
   *
   * @throws Exception If it fails.
   */
  @Test
  public void testGoToMyAccountAndOpenTaskOpenServerPages() throws Exception {
    ReviewServer server = fixture.startServer(false);
    fixture.signIn();
    String taskId = fixture.upload("Review me");
    TasksPanel view = fixture.startSignedIn();

    chooseFromTaskMenu(view, taskId, "open_task");
    assertEquals(server.getBaseUrl() + "/tasks/" + taskId, PluginTestFixture.openedPage(1));

    onEdt(() -> view.getUserDropDownButton().doClick());
    clickMenu(message("go_to_my_account"));
    assertEquals(server.getBaseUrl() + "/profile", PluginTestFixture.openedPage(2));
  }

  /**
   * Starts the plug-in in the editor's stand-in and shows its view.
   *
   * @param serverUrl The stored server address, or null for the default.
   * @param presentation Whether the presentation pane is still to be shown.
   * @return The view.
   * @throws Exception If it fails.
   */
  private TasksPanel startWithView(String serverUrl, boolean presentation) throws Exception {
    Map<OptionTag, String> options = new EnumMap<>(OptionTag.class);
    if (serverUrl != null) {
      options.put(OptionTag.SERVER_URL, serverUrl);
    }
    options.put(OptionTag.SHOW_CF_PRESENTATION_PANEL, String.valueOf(presentation));
    fixture.startPlugin(options);
    TasksPanel view = fixture.showView();
    assertNotNull("The view is not shown", waitFor(() -> onEdt(() -> view.isShowing() ? view : null)));
    return view;
  }

  /**
   * @param list The list.
   * @param id The event ID.
   * @param point The point in the list.
   * @param modifiers The modifiers: a right button press is the popup trigger.
   * @return The mouse event at that point.
   */
  private static MouseEvent mouseEvent(Component list, int id, Point point, int modifiers) {
    Point onScreen = list.getLocationOnScreen();
    return new MouseEvent(list, id, System.currentTimeMillis(), modifiers, point.x, point.y,
        onScreen.x + point.x, onScreen.y + point.y, 1, modifiers != 0,
        modifiers == 0 ? MouseEvent.NOBUTTON : MouseEvent.BUTTON3);
  }

  /**
   * Clicks a component with the left button.
   *
   * @param target The component.
   * @param point The point in it.
   */
  private static void click(Component target, Point point) {
    target.dispatchEvent(new MouseEvent(target, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
        point.x, point.y, 1, false, MouseEvent.BUTTON1));
  }
}
