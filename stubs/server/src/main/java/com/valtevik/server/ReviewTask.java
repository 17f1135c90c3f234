// Review server replacement: stands in for the review server the plug-in talks to (stubs/server).
package com.valtevik.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Review server replacement: one review task as uploaded by its owner, with the reviewers' file
 * changes and comments. Read and changed only under the lock of its {@link TaskStore}.
 */
class ReviewTask {

  /**
   * A reviewer's comment.
   */
  static class Comment {
    /**
     * The text.
     */
    final String text;
    /**
     * When it was added, server clock ms.
     */
    final long time;

    /**
     * Constructor.
     *
     * @param text The text.
     * @param time When it was added, server clock ms.
     */
    Comment(String text, long time) {
      this.text = text;
      this.time = time;
    }
  }

  /**
   * The id: URL-safe, unique in its first 10 characters.
   */
  final String id;

  /**
   * The owner's user id.
   */
  final String ownerId;

  /**
   * The title, from the uploaded details.
   */
  final String title;

  /**
   * The uploaded details JSON, verbatim.
   */
  final String details;

  /**
   * Creation time, server clock ms.
   */
  final long created;

  /**
   * The uploaded zip, verbatim.
   */
  final byte[] originalZip;

  /**
   * The uploaded files by zip entry name, in zip order.
   */
  final Map<String, byte[]> originalFiles;

  /**
   * The current files by zip entry name: the uploaded ones as reviewers changed them.
   */
  final Map<String, byte[]> currentFiles;

  /**
   * The last change time (server clock ms) of each file a reviewer replaced.
   */
  final Map<String, Long> changeTimes = new LinkedHashMap<>();

  /**
   * The comments, oldest first.
   */
  final List<Comment> comments = new ArrayList<>();

  /**
   * True once deleted: no longer listed nor served.
   */
  boolean deleted;

  /**
   * Constructor.
   *
   * @param id The id.
   * @param ownerId The owner's user id.
   * @param title The title.
   * @param details The uploaded details JSON.
   * @param created Creation time, server clock ms.
   * @param originalZip The uploaded zip.
   * @param originalFiles The uploaded files by zip entry name.
   */
  ReviewTask(String id, String ownerId, String title, String details, long created,
      byte[] originalZip, Map<String, byte[]> originalFiles) {
    this.id = id;
    this.ownerId = ownerId;
    this.title = title;
    this.details = details;
    this.created = created;
    this.originalZip = originalZip;
    this.originalFiles = originalFiles;
    this.currentFiles = new LinkedHashMap<>(originalFiles);
  }
}
