// Review server replacement: stands in for the review server the plug-in talks to (stubs/server).
package com.valtevik.server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Review server replacement: the review tasks, in memory, and the server clock that dates their
 * changes. All methods lock the store.
 */
class TaskStore {

  /**
   * The reason the plug-in recognises in a 400 answer to an upload with a bad archive.
   */
  static final String INCOMPLETE_ARCHIVE = "incomplete_archive_content";

  /**
   * The length of the task id prefix that must be unique (the plug-in's public task id).
   */
  private static final int PUBLIC_ID_LENGTH = 10;

  /**
   * JSON reader of the uploaded details.
   */
  private final ObjectMapper mapper = new ObjectMapper();

  /**
   * All tasks, deleted ones included, by id, oldest first.
   */
  private final Map<String, ReviewTask> tasks = new LinkedHashMap<>();

  /**
   * The last time {@link #now()} returned.
   */
  private long lastTime;

  /**
   * @return The server clock in ms, strictly increasing from call to call so that a change is
   * always dated after a statistics or zip generated before it.
   */
  synchronized long now() {
    lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
    return lastTime;
  }

  /**
   * Creates a task from an upload.
   *
   * @param ownerId The uploading user.
   * @param details The details JSON part.
   * @param zip The task zip part.
   * @return The new task.
   * @throws IllegalArgumentException When the details are no JSON object (message
   * "invalid_details") or the zip holds no file or cannot be read ({@link #INCOMPLETE_ARCHIVE}).
   */
  synchronized ReviewTask create(String ownerId, String details, byte[] zip) {
    JsonNode detailsNode;
    try {
      detailsNode = details == null ? null : mapper.readTree(details);
    } catch (IOException e) {
      detailsNode = null;
    }
    if (detailsNode == null || !detailsNode.isObject()) {
      throw new IllegalArgumentException("invalid_details");
    }
    Map<String, byte[]> files = unzip(zip);
    if (files.isEmpty()) {
      throw new IllegalArgumentException(INCOMPLETE_ARCHIVE);
    }
    String id;
    do {
      id = Ids.random(15);
    } while (hasPublicId(id.substring(0, PUBLIC_ID_LENGTH)));
    ReviewTask task = new ReviewTask(id, ownerId, detailsNode.path("title").asText(""), details,
        now(), zip, files);
    tasks.put(id, task);
    return task;
  }

  /**
   * @param userId A user.
   * @return The user's tasks that are not deleted, newest first.
   */
  synchronized List<ReviewTask> owned(String userId) {
    List<ReviewTask> result = new ArrayList<>();
    for (ReviewTask task : tasks.values()) {
      if (!task.deleted && task.ownerId.equals(userId)) {
        result.add(0, task);
      }
    }
    return result;
  }

  /**
   * @param userId A user.
   * @param id A task id.
   * @return The task, or null when it does not exist, is deleted or is not the user's.
   */
  synchronized ReviewTask owned(String userId, String id) {
    ReviewTask task = id == null ? null : tasks.get(id);
    return task == null || task.deleted || !task.ownerId.equals(userId) ? null : task;
  }

  /**
   * Deletes a task: it is no longer listed nor served.
   *
   * @param task The task.
   */
  synchronized void delete(ReviewTask task) {
    task.deleted = true;
  }

  /**
   * Replaces one file of a task, as a reviewer saving it does.
   *
   * @param task The task.
   * @param path The zip entry name of the file.
   * @param content The new content.
   * @return false when the task has no such file.
   */
  synchronized boolean replaceFile(ReviewTask task, String path, byte[] content) {
    byte[] old = task.currentFiles.get(path);
    if (old == null) {
      return false;
    }
    if (!Arrays.equals(old, content)) {
      task.currentFiles.put(path, content);
      task.changeTimes.put(path, now());
    }
    return true;
  }

  /**
   * Adds a comment to a task.
   *
   * @param task The task.
   * @param text The text.
   */
  synchronized void addComment(ReviewTask task, String text) {
    task.comments.add(new ReviewTask.Comment(text, now()));
  }

  /**
   * @param task A task.
   * @return True when its current files differ from the uploaded ones.
   */
  synchronized boolean hasChanges(ReviewTask task) {
    for (Map.Entry<String, byte[]> file : task.currentFiles.entrySet()) {
      if (!Arrays.equals(file.getValue(), task.originalFiles.get(file.getKey()))) {
        return true;
      }
    }
    return false;
  }

  /**
   * @param task A task.
   * @return The task as the plug-in reads it (a RemoteTask).
   */
  synchronized Map<String, Object> toJson(ReviewTask task) {
    Map<String, Object> json = new LinkedHashMap<>();
    json.put("id", task.id);
    json.put("title", task.title);
    json.put("creationTime", Instant.ofEpochMilli(task.created).toString());
    json.put("userRole", "OWNER");
    json.put("hasChanges", hasChanges(task));
    json.put("newMessagesCount", task.comments.size());
    json.put("newFilesChangedCount", task.changeTimes.size());
    return json;
  }

  /**
   * @param task A task.
   * @param from Count the changes made after this time (server clock ms); 0 for all.
   * @return The task's activity entry of the statistics.
   */
  synchronized Map<String, Object> activity(ReviewTask task, long from) {
    int comments = 0;
    for (ReviewTask.Comment comment : task.comments) {
      if (comment.time > from) {
        comments++;
      }
    }
    List<String> changedFiles = new ArrayList<>();
    for (Map.Entry<String, Long> change : task.changeTimes.entrySet()) {
      if (change.getValue() > from) {
        changedFiles.add(fileId(change.getKey()));
      }
    }
    Map<String, Object> json = new LinkedHashMap<>();
    json.put("taskID", task.id);
    json.put("hasChanges", hasChanges(task));
    json.put("lastCommentsCount", comments);
    json.put("lastChangedFiles", changedFiles);
    return json;
  }

  /**
   * Writes the task's current files as a zip, with the entry names of the upload.
   *
   * @param task The task.
   * @param out Receives the zip.
   * @return The server time of the snapshot: changes dated after it are not in the zip.
   * @throws IOException When the zip cannot be written.
   */
  synchronized long writeCurrentZip(ReviewTask task, ByteArrayOutputStream out) throws IOException {
    try (ZipOutputStream zip = new ZipOutputStream(out)) {
      for (Map.Entry<String, byte[]> file : task.currentFiles.entrySet()) {
        zip.putNextEntry(new ZipEntry(file.getKey()));
        zip.write(file.getValue());
        zip.closeEntry();
      }
    }
    return now();
  }

  /**
   * @param path A file's zip entry name.
   * @return The file's stable id, computed from its path.
   */
  static String fileId(String path) {
    try {
      byte[] hash = MessageDigest.getInstance("SHA-256").digest(path.getBytes(StandardCharsets.UTF_8));
      StringBuilder id = new StringBuilder("f_");
      for (int i = 0; i < 8; i++) {
        id.append(String.format("%02x", hash[i]));
      }
      return id.toString();
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * @param publicId A task id prefix.
   * @return True when a task id, deleted ones included, starts with it.
   */
  private boolean hasPublicId(String publicId) {
    for (String id : tasks.keySet()) {
      if (id.startsWith(publicId)) {
        return true;
      }
    }
    return false;
  }

  /**
   * @param zip A zip.
   * @return Its files by entry name ('/' separators), in zip order; folders are left out.
   * @throws IllegalArgumentException ({@link #INCOMPLETE_ARCHIVE}) When the zip cannot be read.
   */
  private static Map<String, byte[]> unzip(byte[] zip) {
    Map<String, byte[]> files = new LinkedHashMap<>();
    if (zip == null) {
      return files;
    }
    try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
      ZipEntry entry;
      while ((entry = in.getNextEntry()) != null) {
        if (!entry.isDirectory()) {
          files.put(entry.getName().replace('\\', '/'), in.readAllBytes());
        }
      }
    } catch (IOException | IllegalArgumentException e) {
      throw new IllegalArgumentException(INCOMPLETE_ARCHIVE, e);
    }
    return files;
  }
}
