package com.valtevik.tasks.connection;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The information returned by the server for the activity done on tasks.
 */
@XmlRootElement(name = "tasksActivityInfo")
@XmlAccessorType (XmlAccessType.PUBLIC_MEMBER)
public class TasksActivityInformation {

  /**
   * Information about the activity done on a specific task.
   */
  @XmlRootElement(name = "taskActivityInfo")
  @XmlAccessorType (XmlAccessType.PUBLIC_MEMBER)
  public static class TaskActivityInfo {
    /**
     * The public ID of the task for which we have information about the last merge.
     */
    private String publicTaskID;

    /**
     * The time stamp when this task was merged.
     */
    private long lastMergedTime;
    
    /**
     * The list of modified file IDs(that was computed using path as an input) in the task.
     */
    private Set<String> modifiedFilesIds;
    
    /**
     * The local URL from where the task files are downloaded/synchronized.
     */
    private String localBaseURL = null; 
    
    
    /**
     * Default constructor.
     */
    public TaskActivityInfo() {
    }
    
    /**
     * Constructor
     * @param publicTaskID public task id
     */
    public TaskActivityInfo(String publicTaskID) {
      this.publicTaskID = publicTaskID;
    }

    /**
     * @return The time stamp when the public task was merged for the last time.
     */
    public long getLastMergedTime() {
      return lastMergedTime;
    }

    /**
     * @param lastMergedTime The time stamp when the public task was merged for the last time.
     */
    public void setLastMergedTime(long lastMergedTime) {
      // The merge time is 0 until set.
      this.lastMergedTime = lastMergedTime;
    }

    
    /**
     * 
     * @return The list of modified file IDs(that was computed using path as an input) in the task.
     */
    @XmlElementWrapper(name = "modifiedFiles")
    @XmlElement(name = "fileID")
    public Set<String> getModifiedFilesIds() {
      // The set is bound as a "modifiedFiles" wrapper holding one "fileID" element per entry. It
      // is null until set, and the stored set itself is returned.
      return modifiedFilesIds;
    }

    /**
     * @param modifiedFilesIds The list of modifiedFilesIds in the task.
     */
    public void setModifiedFilesIds(Set<String> modifiedFilesIds) {
      this.modifiedFilesIds = modifiedFilesIds;
    }
    
    /**
     * Set the public task ID.
     * @param publicTaskID public task ID.
     */
    public void setPublicTaskID(String publicTaskID) {
      this.publicTaskID = publicTaskID;
    }

    /**
     * @return The public id of the task.
     */
    public String getPublicTaskID() {
      return publicTaskID;
    }
    
    
    /**
     * @return <code>true</code> if this is a valid and complete information.
     */
    public boolean containsValidData() {
      // The first clause already requires a non-null ID, and the last alternative repeats it. The
      // result is therefore true exactly when the public ID is set, whatever the modified files or
      // merge time are.
      return publicTaskID != null
          && ((modifiedFilesIds != null && !modifiedFilesIds.isEmpty()) 
              || lastMergedTime > 0 
              || publicTaskID != null);
    }
    
    /**
     * Sets the local URL from where the task files are downloaded/synchronized.
     * @param localBaseURL The local URL from where the task is downloaded locally.
     */
    public void setLocalBaseURL(String localBaseURL) {
      this.localBaseURL = localBaseURL;
    }
    
    /**
     * @return The local URL from where the task files are downloaded/synchronized.
     */
    public String getLocalBaseURL() {
      return localBaseURL;
    }
  }
  
  /**
   * The information about all  the tasks for which  modifications were done. 
   */
  private Map<String, TaskActivityInfo> tasksActivitiesMap;

  /**
   * The last time when the local information cache was refreshed.
   */
  private long lastRefreshTime = -1;
  
  /**
   * Default constructor.
   */
  public TasksActivityInformation() {
  }
  
  /**
   * @param lastRefreshTime The last time when the local information cache was refreshed.
   */
  public void setLastRefreshTime(long lastRefreshTime) {
    this.lastRefreshTime = lastRefreshTime;
  }
  
  
  /**
   * Add task activity for a specified task.
   *  
   * @param publicTaskID Public task ID.
   * @param taskActivityInfo Task activity information.
   */
  public void addTaskActivity(String publicTaskID, TaskActivityInfo taskActivityInfo) {
    // The map is created lazily, so getTasksActivitiesMap returns null until the first add or set.
    if(tasksActivitiesMap == null) {
      tasksActivitiesMap = new HashMap<String, TaskActivityInfo>();
    }
    // An existing entry for the same ID is replaced. The key is not checked against the ID inside
    // taskActivityInfo.
    tasksActivitiesMap.put(publicTaskID, taskActivityInfo);
  }
  
  
  /**
   * @return The last moment when the information cache has been refreshed.
   */
  public long getLastRefreshTime() {
    // The value is -1 until setLastRefreshTime is called.
    return lastRefreshTime;
  }
  
  /**
   * Retrieve the activity information for a specified public task ID.
   * 
   * @param publicTaskID The public task ID.
   * 
   * @return The activity information for the provided public task ID. 
   */
  public TaskActivityInfo getTaskActivity(String publicTaskID) {
    // Null is returned both when there is no map and when the ID has no entry.
    return tasksActivitiesMap == null ? null : tasksActivitiesMap.get(publicTaskID);
  }
  
  /**
   * Remove the task activity for the given task. 
   *  
   * @param publicTaskID Public task ID.
   * 
   * @return <code>true</code> if the entry is successfully removed. <code>false</code> otherwise.
   */
  public boolean removeTaskActivity(String publicTaskID) {
    boolean removed = false;
    if(tasksActivitiesMap != null) {
      // This reports true only when the removed value was non-null, so removing an entry mapped to
      // null returns false.
      removed = tasksActivitiesMap.remove(publicTaskID) != null;
    }
    
    return removed;
  }
  
  /**
   * @param tasksActivitiesMap The activities information for each task.
   */
  public void setTasksActivitiesMap(Map<String, TaskActivityInfo> tasksActivitiesMap) {
    // The given map is kept as is, and later addTaskActivity calls write into it. A map that
    // rejects put would make adding fail.
    this.tasksActivitiesMap = tasksActivitiesMap;
  }

  /**
   * @return The activities information for each task.
   */
  public Map<String, TaskActivityInfo> getTasksActivitiesMap() {
    return tasksActivitiesMap;
  }
}
