package com.valtevik.tasks.packager;

import com.valtevik.tasks.connection.datamapping.TaskDetails;

import java.io.File;
import java.net.URL;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Callback for the export progress.
 */
public abstract class PackagerProgressUpdater {
  /**
   * Logger for logging.
   */
  private static final Logger logger = LogManager.getLogger(PackagerProgressUpdater.class.getName());
  /**
   * Document containing upload details.
   */
  protected final TaskDetails uploadData = new TaskDetails();

  /**
   * <code>true</code> if the export was canceled.
   */
  private volatile boolean canceled = false;

  /**
   * Set packaged task information.
   *
   * @param reviewFiles All review files inside the task. 
   * @param contextMapURL Context map URL.
   * @param absoluteDitaValURL Absolute ditaval URL.
   * @param packageLocalBaseURL Package local base URL.
   */
  public void updateTaskInformation(Set<URL> reviewFiles, URL contextMapURL, URL absoluteDitaValURL, URL packageLocalBaseURL){
    setPackageLocalBaseURL(packageLocalBaseURL);
    // Entry points, context map and ditaval paths are made relative to the same base that is
    // stored as the local base URL, so all stored paths resolve against it.
    setEntryPointsAndDITAContext(reviewFiles, contextMapURL, absoluteDitaValURL, packageLocalBaseURL);
  }
  
  /**
   * Set local base url for the task package.
   * 
   * @param packageLocalBaseURL Package local base URL.
   */
  private void setPackageLocalBaseURL(URL packageLocalBaseURL){
    // A null base URL is passed on as null.
    String localBaseURL = packageLocalBaseURL == null ? null : packageLocalBaseURL.toExternalForm();
    localBaseURL = TaskPackagerUtil.fixLocalBaseURLString(localBaseURL);
    uploadData.setLocalBaseURL(localBaseURL);
  }
  
  /**
   * Called when the packaging begins.
   * 
   * @param taskTitle Task's title.
   */
  public void packagingStarted(String taskTitle) {
    // The title is stored before any packaging step runs.
    logger.debug("---------- Package task started ----------");
    // Set title
    uploadData.setTitle(taskTitle);
  }
  
  /**
   * Set package entry points.
   * 
   * @param absoluteEntryPoints Package entry points.
   * @param contextMapAbsoluteURL Context map absolute URL.
   * @param ditavalURL Ditaval URL.
   * @param packageLocalBaseURL Packager local base URL.
   */
  private void setEntryPointsAndDITAContext(Set<URL> absoluteEntryPoints, URL contextMapAbsoluteURL, URL ditavalURL, URL packageLocalBaseURL) {
    // Set the entry points.
    LinkedHashSet<String> taskEntryPoints = new LinkedHashSet<String>(absoluteEntryPoints == null ? 0 : absoluteEntryPoints.size());
    
    // A null set gives an empty entry point set, never null. Iteration order is kept, and review
    // files with the same relative location end up as a single entry.
    if(absoluteEntryPoints != null){
      for (URL url : absoluteEntryPoints) {
        taskEntryPoints.add(TaskPackagerUtil.getTaskResourceRelativeLocation(packageLocalBaseURL, url, false));
      }
    }
    uploadData.setEntryPoints(taskEntryPoints);
    
    // When there is no context map or ditaval, the corresponding path in uploadData is left
    // unchanged.
    if(contextMapAbsoluteURL != null){
      uploadData.setContextMapRelPah(TaskPackagerUtil.getTaskResourceRelativeLocation(packageLocalBaseURL, contextMapAbsoluteURL, false));
    }
    
    if(ditavalURL != null){
      uploadData.setDitavalRelativePath(TaskPackagerUtil.getTaskResourceRelativeLocation(packageLocalBaseURL, ditavalURL, false));
    }
  }

  /**
   * Called when the package operation ends with success.
   * 
   * @param taskPackage Generated task package.
   */
  public abstract void packagingDone(File taskPackage);

  /**
   * Cancel reporting.
   */
  public void cancel() {
    logger.debug("---------- Package task canceled ----------");
    // Only sets the flag. The packaging thread checks it between steps, so a step already running
    // still finishes.
    this.canceled = true;
  }

  /**
   * @return <code>true</code> if the request was canceled.
   */
  public boolean isCanceled() {
    // Read by the packaging thread and by the map export callbacks.
    return this.canceled;
  }

  /**
   * Update progress message displayed to the user.
   * 
   * @param status Message to display in progress presenter.
   */
  public abstract void updateProgressStatus(String status);
  
  /**
   * Experienced an exception during packaging.
   * 
   * @param e Reported exception.
   */
  public abstract void packageFailed(TaskPackagerException e);
  
  /**
   * Report a warning regarding the fact that a certain file could not be packaged.
   * 
   * @param fileURL file that could not be packaged.
   */
  public abstract void cannotPackageFileWarn(URL fileURL);
  
  /**
   * Called after the review files are packaged, if none of them was already added by the context map export.
   * 
   * @param ditaMapURL Ditamap url on which the task was configured.
   */
  public void handleNoReviewFileIsReferencedInContextMap(URL ditaMapURL) {
    // Nothing is handled here by default.
  }
}
