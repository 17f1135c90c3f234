package com.valtevik.tasks.view;

import static com.valtevik.tasks.PluginTestFixture.chooseFromTaskMenu;
import static com.valtevik.tasks.PluginTestFixture.find;
import static com.valtevik.tasks.PluginTestFixture.message;
import static com.valtevik.tasks.PluginTestFixture.onEdt;
import static com.valtevik.tasks.PluginTestFixture.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.valtevik.server.ReviewServer;
import com.valtevik.tasks.PluginTestFixture;
import com.valtevik.tasks.ui.ErrorButton;
import com.valtevik.tasks.ui.constants.Tags;
import com.valtevik.tasks.view.dpi.ResultsViewDPI;
import com.valtevik.tasks.view.task.RemoteTask;
import com.valtevik.tasks.view.task.Task;
import com.valtevik.tasks.view.task.renderer.RemoteTaskRenderer;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JList;

import org.junit.Rule;
import org.junit.Test;

import ro.sync.standin.StandinResults;

/**
 * The plug-in's problems in the editor stand-in's results panel (the plug-in against the server
 * replacement): failed requests are listed, the tasks view's error button selects the failed
 * refresh, and a double-click on a task's problem selects that task in the view.
 */
public class ProblemsTest {

  /**
   * Starts and stops the server, the editor stand-in and its dialogs.
   */
  @Rule
  public PluginTestFixture fixture = new PluginTestFixture();

  /**
   * With the server stopped, Get changes and then Refresh tasks fail: both are listed, with the
   * server's address in their details, and the view's error button selects the refresh problem. A
   * double-click on the refresh problem deselects the tasks; one on the Get changes problem selects
   * its task.
   *
   * @throws Exception If it fails.
   */
  @Test
  public void testFailuresListedAndSelected() throws Exception {
    ReviewServer server = fixture.startServer(false);
    fixture.signIn();
    String taskId = fixture.upload("Review me");
    fixture.reviewerChange(taskId, "topic.dita", "<topic id=\"t\"><title>Reviewed</title></topic>");
    TasksPanel view = fixture.startSignedIn();
    assertNotNull("The task is not listed with changes", waitFor(() -> {
      for (Task task : view.getTasks()) {
        if (taskId.equals(task.getID()) && ((RemoteTask) task).hasChanges()) {
          return "";
        }
      }
      return null;
    }));
    String address = server.getBaseUrl();
    server.stop();
    // The stopped server answers on its open connections until its stopping thread ends.
    assertNotNull("The server did not stop", waitFor(() -> Thread.getAllStackTraces().keySet().stream()
        .anyMatch(t -> "review-server-stop".equals(t.getName())) ? null : ""));

    chooseFromTaskMenu(view, taskId, Tags.GET_CHANGES);
    Component frame = (Component) fixture.getWorkspace().getParentFrame();
    @SuppressWarnings({"unchecked", "rawtypes"})
    JList<ResultsViewDPI> problems = waitFor(() -> onEdt(() -> {
      List<JList> lists = find(find(frame, StandinResults.class).get(0), JList.class);
      return lists.isEmpty() || indexOf(lists.get(0), message(Tags.GET_CHANGES)) == -1 ? null : lists.get(0);
    }));
    assertNotNull("The failed Get changes is not listed", problems);
    // Refreshed until listed: one started by the closing progress dialog may run meanwhile.
    assertNotNull("The failed refresh is not listed", waitFor(() -> {
      if (onEdt(() -> indexOf(problems, message(Tags.REFRESH_TASKS))) != -1) {
        return "";
      }
      chooseFromTaskMenu(view, taskId, Tags.REFRESH_TASKS);
      return null;
    }));
    // Its details name the server's address.
    String details = onEdt(() -> problems.getModel().getElementAt(indexOf(problems, message(Tags.REFRESH_TASKS)))
        .getHtmlMessageFragment());
    assertTrue(details, details.contains(message("server_address") + ": " + address));
    // Clicked again if a later automatic refresh renews the list, which drops the selection.
    ErrorButton errorButton = view.getRefreshTasksErrorsButton();
    assertNotNull("The error button did not select the failed refresh", waitFor(() -> onEdt(() -> {
      ResultsViewDPI selected = problems.getSelectedValue();
      if (selected != null && TasksPanel.ALL_TASKS_ID.equals(selected.getTaskID())) {
        return "";
      }
      problems.clearSelection();
      errorButton.doClick();
      return null;
    })));

    onEdt(() -> {
      RemoteTaskRenderer panel = find(view.getTasksPanelsList(), RemoteTaskRenderer.class).get(0);
      assertTrue(panel.isSelected());
      doubleClick(problems, indexOf(problems, message(Tags.REFRESH_TASKS)));
      assertFalse(panel.isSelected());
      doubleClick(problems, indexOf(problems, message(Tags.GET_CHANGES)));
      assertTrue(panel.isSelected());
    });
  }

  /**
   * @param list The problems list.
   * @param operation The name of an operation.
   * @return The index of the first problem of that operation, or -1.
   */
  private static int indexOf(JList<?> list, String operation) {
    for (int i = 0; i < list.getModel().getSize(); i++) {
      if (((ResultsViewDPI) list.getModel().getElementAt(i)).getMessage().contains("[" + operation + "]")) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Double-clicks an entry of a list.
   *
   * @param list The list.
   * @param index The entry.
   */
  private static void doubleClick(JList<?> list, int index) {
    list.setSelectedIndex(index);
    Rectangle cell = list.getCellBounds(index, index);
    list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
        cell.x + 1, cell.y + 1, 2, false, MouseEvent.BUTTON1));
  }
}
