package com.valtevik.tasks.view.task;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.time.format.DateTimeFormatter;

/**
 * Review entity which represents a Task in the Review API.
 */
@JsonIgnoreProperties(ignoreUnknown = true) 
public class RemoteTask implements Task {
  /**
   * Task owner role.
   */
  private static final String OWNER_USER_ROLE = "OWNER";
  /**
   * Task id.
   */
  @JsonProperty("id")
  private String id = null;
  
  /**
   * Task summary.
   */
  @JsonProperty("title")
  private String summary = null;
  
  /**
   * Task creation time as ISOString.
   */
  @JsonProperty("creationTime")
  private String creationTime = null;

  /**
   * The role of the current user in this task.
   */
  @JsonProperty("userRole")
  private String userRole = null;

  /**
   * <code>true</code> if task has changes for current user like new messages or
   * having new files changed.
   */
  private boolean hasChanges = false;

  /**
   * The number of new messages from given message id.
   */
  private int newMessagesCount = 0;

  /**
   * The number of new file changed from given timestamp.
   */
  private int newFilesChangedCount = 0;

  @Override
  public String getID() {
    // Null until it is set or read from the "id" JSON property.
    return id;
  }

  /**
   * Convenience method to get task summary.
   * 
   * @return The task summary
   */
  public String getSummary() {
    // Bound from the "title" JSON property.
    return summary;
  }
  
  /**
   * Get timestamp when task was created in milliseconds.
   * 
   * @return The creation time.
   */
  public long getTimestamp() {
    // creationTime must be an ISO-8601 instant such as one ending in Z. Null or any other form
    // throws. Fractions of a second are dropped: epoch second 1700000000 at .750 gives
    // 1700000000000.
    return Instant.from(DateTimeFormatter.ISO_INSTANT.parse(creationTime)).getEpochSecond() * 1000;
  }

  /**
   * Returns <code>true</code> if this task has changes.
   * 
   * @return <code>true</code> if this task has changes.
   */
  public boolean hasChanges() {
    return hasChanges;
  }

  /**
   * Return the number of new messages from the last registered message.
   * 
   * @return the number of new messages from the last registered message.
   */
  public int getNewMessagesCount() {
    return newMessagesCount;
  }

  /**
   * Return the number of new file changed from the last update time of the task.
   * 
   * @return the number of new file changed from the last update time of the
   *         task.
   */
  public int getFilesChangedCount() {
    return newFilesChangedCount;
  }

  /**
   * Set the <code>true</code> if this task has changes.
   * 
   * @param hasChanges <code>true</code> if this task has changes.
   */
  public void setHasChanges(boolean hasChanges) {
    this.hasChanges = hasChanges;
  }

  /**
   * Set the number of new messages from the last registered message.
   * 
   * @param newMessagesCount the number of new messages from the last registered
   *                         message.
   */
  public void setNewMessagesCount(int newMessagesCount) {
    this.newMessagesCount = newMessagesCount;
  }

  /**
   * Set the number of new file changed from the last update time of the task.
   * 
   * @param newFilesChangedCount The number of new file changed from the last
   *                             update time of the task.
   */
  public void setNewFilesChangedCount(int newFilesChangedCount) {
    this.newFilesChangedCount = newFilesChangedCount;
  }
  
  /**
   * Check if the task can be deleted by the current user.
   * 
   * @return <code>true</code> if the task can be deleted by the current user
   */
  public boolean canBeDeleted() {
    // Only the exact uppercase role "OWNER" allows deletion. A null role gives false.
    return OWNER_USER_ROLE.equals(userRole);
  }
  
  /**
   * Set the id.
   * 
   * @param id The task id.
   */
  public void setId(String id) {
    this.id = id;
  }
  
  /**
   * Set the creation time.
   * 
   * @param creationTime The date - ISOString.
   */
  public void setCreationTime(String creationTime) {
    this.creationTime = creationTime;
  }
}
