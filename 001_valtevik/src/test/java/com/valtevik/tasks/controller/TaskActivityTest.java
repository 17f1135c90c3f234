package com.valtevik.tasks.controller;

import static com.valtevik.tasks.PluginTestFixture.find;
import static com.valtevik.tasks.PluginTestFixture.message;
import static com.valtevik.tasks.PluginTestFixture.onEdt;
import static com.valtevik.tasks.PluginTestFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.valtevik.tasks.PluginTestFixture;
import com.valtevik.tasks.view.LinkTextArea;
import com.valtevik.tasks.view.TasksPanel;
import com.valtevik.tasks.view.task.RemoteTask;
import com.valtevik.tasks.view.task.Task;
import com.valtevik.tasks.view.task.renderer.RemoteTaskRenderer;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;

/**
 * The activity badges of a listed task after a reviewer changes one of its files and comments on
 * it (the server replacement's own requests): shown by a refresh, or by a real-time notification
 * (the plug-in in the editor's stand-in, against the server replacement).
 */
public class TaskActivityTest {

  /**
   * Starts and stops the server and the editor stand-in.
   */
  @Rule
  public PluginTestFixture fixture = new PluginTestFixture();

  /**
   * The ID of the uploaded task.
   */
  private String taskId;

  /**
   * With the notifications off, "Refresh tasks" in the view's drop-down shows the badges of the
   * reviewer's work, which the list did not show before.
   *
   * @throws Exception If it fails.
   */
  @Test
  public void testRefreshShowsReviewersActivity() throws Exception {
    TasksPanel view = startWithTask(false);
    review();
    assertEquals(List.of(), onEdt(() -> badges(view)));

    SwingUtilities.invokeAndWait(() -> {
      view.getUserDropDownButton().doClick();
      MenuElement[] shown = MenuSelectionManager.defaultManager().getSelectedPath();
      assertTrue("No menu shown", shown.length > 0);
      for (JMenuItem item : find(shown[0].getComponent(), JMenuItem.class)) {
        if (message("refresh_tasks").equals(item.getText())) {
          item.doClick();
        }
      }
    });
    assertEquals(List.of(message("one_new_message"), message("one_file_changed")), waitForBadges(view));
  }

  /**
   * With the notifications on, the badges of the reviewer's work show without a refresh.
   *
   * @throws Exception If it fails.
   */
  @Test
  public void testNotificationShowsReviewersActivity() throws Exception {
    TasksPanel view = startWithTask(true);
    assertNotNull("The notifications do not connect",
        waitFor(() -> view.isConnectedToNotifServer() ? view : null));
    // Before the reviewer's work: a listing after the notifications connect subscribes to the
    // task's notifications, and the next listing starts only once that is done.
    nextListing(view);
    nextListing(view);
    review();
    assertEquals(List.of(message("one_new_message"), message("one_file_changed")), waitForBadges(view));
  }

  /**
   * Uploads a task and shows it in the connected view.
   *
   * @param notifications Whether the server offers the real-time notifications.
   * @return The view.
   * @throws Exception If it fails.
   */
  private TasksPanel startWithTask(boolean notifications) throws Exception {
    fixture.startServer(notifications);
    fixture.signIn();
    taskId = fixture.upload("Review me");
    TasksPanel view = fixture.startSignedIn();
    assertNotNull("The task is not listed", waitFor(() -> onEdt(() -> {
      return find(view.getTasksPanelsList(), RemoteTaskRenderer.class).isEmpty() ? null : view;
    })));
    return view;
  }

  /**
   * A reviewer changes the task's file and comments on the task.
   *
   * @throws Exception If it fails.
   */
  private void review() throws Exception {
    fixture.reviewerChange(taskId, "topic.dita", "<topic id=\"t\"><title>Reviewed</title></topic>");
    fixture.reviewerComment(taskId, "Please check the title.");
  }

  /**
   * Waits for the next listing of the tasks, asking for a refresh while none runs.
   *
   * @param view The view.
   * @throws Exception If it fails.
   */
  private static void nextListing(TasksPanel view) throws Exception {
    Task listed = remoteTask(view);
    assertNotNull("No new listing", waitFor(() -> {
      if (remoteTask(view) != listed) {
        return view;
      }
      SwingUtilities.invokeAndWait(() -> view.getRefreshTasksAction().actionPerformed(null));
      return null;
    }));
  }

  /**
   * @param view The view.
   * @return The first remote task of the view's list.
   */
  private static Task remoteTask(TasksPanel view) {
    List<Task> tasks = view.getTasks();
    synchronized (tasks) {
      return tasks.stream().filter(RemoteTask.class::isInstance).findFirst().orElse(null);
    }
  }

  /**
   * @param view The view.
   * @return The badges (links other than the summary) of the first listed task.
   */
  private static List<String> badges(TasksPanel view) {
    RemoteTaskRenderer task = find(view.getTasksPanelsList(), RemoteTaskRenderer.class).get(0);
    List<String> badges = new ArrayList<>();
    for (LinkTextArea link : find(task, LinkTextArea.class)) {
      if (link != task.getSummaryLinkTextArea() && link.isShowing()) {
        badges.add(link.getText());
      }
    }
    return badges;
  }

  /**
   * @param view The view.
   * @return The badges of the first listed task once it has some, or none after 30 seconds.
   * @throws Exception If it fails.
   */
  private static List<String> waitForBadges(TasksPanel view) throws Exception {
    List<String> badges = waitFor(() -> onEdt(() -> badges(view).isEmpty() ? null : badges(view)));
    return badges == null ? List.of() : badges;
  }
}
