package com.valtevik.tasks.connection.datamapping;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Set;

/**
 * Details of a task, mapped from JSON objects.
 * 
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TaskDetails {

  /**
   * Title of the task.
   */
  private String title = null;

  /**
   * The entry points of the task.
   */
  private Set<String> entryPoints = null;
  
  /**
   * Relative path to the context map.
   */
  private String contextMapRelPah = null;

  /**
   * Relative path to the ditaval.
   */
  private String ditavalRelativePath = null;
  
  /**
   * This field is used locally(When mapping it from JSON representation of an actual 
   * task in order to temporarily upload the content)
   * 
   */
  private String localBaseURL = null;
  
  
  /**
   * Moment of download.
   */
  @JsonIgnore
  private long downloadTime;
  
  /**
   * Set the relative path to the context map.
   * @param contextMapRelPah context map relative path.
   */
  public void setContextMapRelPah(String contextMapRelPah) {
    // Jackson derives the JSON key from the accessor names, so the key is "contextMapRelPah" as
    // spelled here. Renaming these methods changes which key is read. Unknown keys are ignored
    // because of the class annotation.
    this.contextMapRelPah = contextMapRelPah;
  }
  
  /**
   * Set the relative path to the ditaval.
   * @param ditavalRelativePath ditaval relative path.
   */
  public void setDitavalRelativePath(String ditavalRelativePath) {
    this.ditavalRelativePath = ditavalRelativePath;
  }
  
  /**
   * Set the title of the task.
   * @param title title of the task.
   */
  public void setTitle(String title) {
    this.title = title;
  }
  
  
  /**
   * Set the entry points of the task.
   * @param entryPoints entry points of the task.
   */
  public void setEntryPoints(Set<String> entryPoints) {
    this.entryPoints = entryPoints;
  }
  
  /**
   * Set the local base URL via which the files are downloaded.
   * @param localBaseURL file URL for this task.
   */
  public void setLocalBaseURL(String localBaseURL) {
    this.localBaseURL = localBaseURL;
  }
  
  
  /**
   * @return The title of the task.
   */
  public String getTitle() {
    return title;
  }

  /**
   * @return The entry points
   */
  public Set<String> getEntryPoints() {
    // This is null when the JSON had no entry points. The stored set itself is returned.
    return entryPoints;
  }

  /**
   * @return The local URL of the task.
   */
  public String getLocalBaseURL() {
    return localBaseURL;
  }
  
  /**
   * @return The relative path to the context map file.
   */
  public String getContextMapRelPah() {
    return contextMapRelPah;
  }
  
  
  /**
   * @return The relative path to the ditaval file.
   */
  public String getDitavalRelativePath() {
    return ditavalRelativePath;
  }
  
  /**
   * Set the moment when this object was fetched from server.
   * @param downloadTime moment of download.
   */
  public void setDownloadTime(long downloadTime) {
    // The @JsonIgnore on the field also covers this accessor pair, so the download time is never
    // read from or written to JSON. It stays 0 until set here.
    this.downloadTime = downloadTime;
  }
  
  /**
   * @return The moment when information about this task was downloaded.
   */
  public long getDownloadTime() {
    return downloadTime;
  }
}
