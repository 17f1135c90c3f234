package com.valtevik.tasks.view.task.renderer.resources;

import java.net.URL;
import java.util.List;

/**
 * 
 * Review file(s) list
 * and a list of ignored child topics.
 *
 */
public class ReviewFilesList {
  /**
   * List of ignored topics.
   */
  private List<TopicReferenceInfo> ignoredTopicReferences = null;
  /**
   * List of review files of a task.
   */
  private List<URL> reviewFiles = null;

  /**
   * Constructor.
   * @param reviewFiles file list to be reviewed.
   * @param ignoredTopicReferences list of ignored topics.
   */
  public ReviewFilesList(final List<URL> reviewFiles, List<TopicReferenceInfo> ignoredTopicReferences) {
    // Both lists are stored as given, without copying, and either may be null.
    this.ignoredTopicReferences = ignoredTopicReferences;
    this.reviewFiles = reviewFiles;
  }

  /**
   * @return the ignoredTopicReferences
   */
  public List<TopicReferenceInfo> getIgnoredTopicReferences() {
    // May be null.
    return ignoredTopicReferences;
  }

  /**
   * @return the reviewFiles
   */
  public List<URL> getReviewFiles() {
    return reviewFiles;
  }

  /**
   * 
   * @return <code>true</code> if there are no review files and no ignored topic references.
   */
  public boolean isEmpty() {
    // A null list counts as empty, so both lists must be null or empty.
    return (this.reviewFiles == null || this.reviewFiles.isEmpty())
        && (this.ignoredTopicReferences == null || this.ignoredTopicReferences.isEmpty());
  }

}
