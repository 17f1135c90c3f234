package com.valtevik.tasks.controller;

import static org.junit.Assert.assertEquals;

import com.valtevik.tasks.view.task.RemoteTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * The order of the task list.
 */
public class TasksComparatorTest {

  /**
   * The newest task comes first.
   */
  @Test
  public void newestFirst() {
    List<RemoteTask> tasks = new ArrayList<>(Arrays.asList(
        task("old", "2024-01-05T10:00:00Z"),
        task("newest", "2025-03-01T08:30:00.250Z"),
        task("middle", "2024-11-20T23:59:59Z")));
    Collections.sort(tasks, new TasksComparator());
    List<String> ids = new ArrayList<>();
    tasks.forEach(t -> ids.add(t.getID()));
    assertEquals(Arrays.asList("newest", "middle", "old"), ids);
  }

  /**
   * @param id The task ID.
   * @param creationTime The creation time, ISO instant.
   * 
   * @return The task.
   */
  private static RemoteTask task(String id, String creationTime) {
    RemoteTask task = new RemoteTask();
    task.setId(id);
    task.setCreationTime(creationTime);
    return task;
  }
}
