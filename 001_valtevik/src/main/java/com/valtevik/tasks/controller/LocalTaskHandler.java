package com.valtevik.tasks.controller;

import com.valtevik.tasks.view.TasksView;
import com.valtevik.tasks.view.task.LocalTask;
import com.valtevik.tasks.view.task.renderer.resources.TopicReferenceInfo;

import java.net.URL;
import java.util.List;
import java.util.Set;

/**
 * Controller of the local task.
 */
public class LocalTaskHandler {
  /**
   * Tasks view.
   */
  private TasksView view;
  /**
   * Model with remote and local tasks.
   */
  private TasksListModel model;
  
  /**
   * Constructor.
   * 
   * @param tasksView Tasks view.
   * @param model Model with remote and local tasks.
   */
  public LocalTaskHandler(TasksView tasksView,
      TasksListModel model) {
    this.view = tasksView;
    this.model = model;
  }

  /**
   * Get the local task.
   * 
   * @return The local task wrapper.
   */
  private LocalTask getLocalTask() {
    // The task is read from the model on every call and never cached here, so each operation and
    // relayout uses the model's current local task.
    return model.getLocalTask();
  }

  /**
   * Set the title of local task.
   * 
   * @param title Title of local task.
   * 
   */
  public void setTitle(String title) {
    // Unlike the review file and DITAVAL changes, the title change triggers no relayout.
    getLocalTask().setTitle(title);
  }

  /**
   * Removes a resource from the list with review files and relayout to reflect
   * the changes.
   * 
   * @param toRemove The resource removed.
   */
  public void removeReviewFile(URL toRemove) {
    getLocalTask().removeReviewFile(toRemove);
    // Relayout runs after every change to the review files, so the view shows the updated list.
    view.relayoutLocalTask(getLocalTask());
  }
  
  /**
   * Removes resources from the list with review files and relayout to reflect
   * the changes.
   * 
   * @param toRemove The resources removed.
   */
  public void removeReviewFiles(List<URL> toRemove) {
    getLocalTask().removeReviewFiles(toRemove);
    view.relayoutLocalTask(getLocalTask());
  }

  /**
   * Get file of root map.
   * 
   * @return File of root map.
   */
  public URL getRootMap() {
    return getLocalTask().getRootMap();
  }
  
  /**
   * Get the ditaval file.
   * 
   * @return The DITAVAL file set for the local task.
   */
  public URL getDitaval() {
    return getLocalTask().getDitaval();  
  }

  /**
   * Set DITAVAL filter file of local task. It can be null.
   * 
   * @param url DITAVAL filter file.
   */
  public void setDitaval(URL url) {
    getLocalTask().setDitaval(url);
    view.relayoutLocalTask(getLocalTask());
  }
  
  /**
   * Add review files in the local task.
   * 
   * @param reviewFileURLs Review files.
   * @param ignoredReferences Ignored references.
   * @param clearOldIgnoredReferences <code>true</code> if old ignored references
   *          of local task should be removed.
   */
  public void addReviewFiles(List<URL> reviewFileURLs,
      List<TopicReferenceInfo> ignoredReferences, boolean clearOldIgnoredReferences) {
    LocalTask localTask = getLocalTask();

    // Old ignored references are cleared before the new ones are added, so the ones passed in this
    // call survive.
    if (clearOldIgnoredReferences) {
      // Clear old ignored.
      localTask.clearIgnoredReferences();
    }
    
    localTask.addReviewFiles(reviewFileURLs, ignoredReferences);
    view.relayoutLocalTask(getLocalTask());
    // Show the local task the user worked on in a recognizable area of the view.
    view.focusLocalTask(reviewFileURLs);
  }
  
  /**
   * Get local task review files count.
   * 
   * @return Local task review files count.
   */
  public int getLocalTaskReviewFilesCount() {
    Set<URL> reviewFiles = getLocalTask().getReviewFiles();
    // A null review file set counts as zero files.
    return reviewFiles == null ? 0 : reviewFiles.size();
  }
  
  /**
   * Removes all current local task review files.
   */
  public void removeAllLocalTaskReviewFiles() {
    getLocalTask().clearReviewFiles();
    view.relayoutLocalTask(getLocalTask());

  }
  
  /**
   * Scroll to local task location.
   */
  public void scrollToLocalTaskVisible() {
    view.scrollToLocalTaskVisible();
  }

  /**
   * Removes all actual ignored resources for the local task.
   */
  public void removeAllLocalTaskIgnoredResources() {
    getLocalTask().clearIgnoredReferences();
    view.relayoutLocalTask(getLocalTask());
  }

  /**
   * Get the set of ignored resources for the local task.
   * 
   * @return The set of ignored resources.
   */
  public Set<TopicReferenceInfo> getLocalTaskIgnoredResources() {    
    return getLocalTask().getIgnoredReferences();
  }
  
  /**
   * Notifies the local task that the root map was changed by the user.
   * 
   * @param contextMap The new root map.
   */
  public void rootMapChangedByUser(URL contextMap) {
    // The task is notified first and then relaid out, so the view reflects the new root map.
    getLocalTask().rootMapChangedByUser(contextMap);
    view.relayoutLocalTask(getLocalTask());
  }

  /**
   * Sets if references should be included.
   * 
   * @param include <code>true</code> to include references.
   */
  public void setIncludeReferences(boolean include) {
    // No relayout follows this change; the flag only affects later reference detection.
    getLocalTask().setIncludeReferences(include);
  }

  /**
   * Detects the files referenced from the local task.
   * 
   * @param filterReviewFiles <code>true</code> to filter the review files.
   * @return The detected reference files.
   */
  public Set<URL> detectReferenceFiles(boolean filterReviewFiles) {
    return getLocalTask().detectReferenceFiles(filterReviewFiles);
  }
}
