package com.valtevik.tasks.view.task;

import com.valtevik.tasks.ReviewContributeTasksPluginExtension;
import com.valtevik.tasks.sdl.SDLUrlHandlerUtil;
import com.valtevik.tasks.view.task.renderer.resources.TopicReferenceInfo;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ro.sync.basic.io.FileSystemUtil;
import ro.sync.basic.util.URLUtil;
import ro.sync.ecss.conditions.ProfileConditionsSetInfoPO;
import ro.sync.ecss.dita.DITAAccess;
import ro.sync.exml.workspace.api.references.Reference;
import ro.sync.exml.workspace.api.references.ReferenceCollector;
import ro.sync.exml.workspace.api.references.ReferenceCollectorFactory;
import ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace;
import ro.sync.util.editorvars.EditorVariables;

/**
 * Local task implementation.
 */
public class LocalTask implements Task {
  private static final Logger logger = LogManager.getLogger(LocalTask.class.getName());

  /**
   * Task title.
   */
  private String title = null;
  
  /**
   * Review files included into task.
   */
  private final LinkedHashSet<URL> reviewFiles = new LinkedHashSet<>();
  
  /**
   * References that are ignored and not included in the task.
   */
  private final Set<TopicReferenceInfo> ignoredReferences = new HashSet<>();
  
  
  /**
   * <code>true</code> if the task is in the process to be uploaded.
   */
  private boolean uploading;
  
  /**
   * The task upload status.
   */
  private String uploadStatus;
  
  /**
   * The local task identifier.
   */
  public static final String LOCAL_TASK_ID = "review.local.task.id";
  
  /**
   * <code>true</code> to detect and add referenced resources in review.
   */
  private boolean includeReferences = true;

  /**
   * The DITA context of the review (map or ditaval).
   */
  private DITAContext ditaContext;
  
  /**
   * If the task is in progress or if it is cancelled.
   */
  private boolean inProgress = true;
  
  /**
   * The error message if the operation failed.
   */
  private String errorMessage;

  /**
   * Set the title.
   * 
   * @param title The title to set.
   */
  public void setTitle(String title) {
    // An empty title is stored as null, so getTitle and isEmpty treat "" and null alike.
    if (title != null) {
      if (title.isEmpty()) {
        title = null; // Don't keep empty strings.
      } else {
        // remove crlf for unix server
        title = title.replaceAll("\r\n", " ");
        // CRLF is replaced before the lone CR and LF, so "a\r\nb" becomes "a b" rather than "a
        // b".
        title = title.replaceAll("\n", " ");
        title = title.replaceAll("\r", " ");
      }
    }

    this.title = title;
  }

  /**
   * Get the title.
   * 
   * @return the title
   */
  public String getTitle() {
    return title;
  }
  

  /**
   * Add list of review files.
   * 
   * @param reviewFilesToBeAdded             Review files to be added.
   * @param ignoredReferences List of related resources that cannot be 
   * added in the remote task when sending them new files.
   */
  public void addReviewFiles(List<URL> reviewFilesToBeAdded, List<TopicReferenceInfo> ignoredReferences) {
    // Files are collected first, so the DITA context is only updated when at least one file
    // survives expansion and filtering.
    List<URL> newReviewFiles = new ArrayList<>();
    if (reviewFilesToBeAdded != null) {
      for (URL url : reviewFilesToBeAdded) {
        if (url != null) {
          // An SDL URL is added as one canonical resource. Other URLs may be a single file or a
          // directory that is expanded recursively.
          if(SDLUrlHandlerUtil.isSDLUrl(url)) {
            // Convert SDL Resource URL
            newReviewFiles.add(SDLUrlHandlerUtil.getCanonicalResourceURL(url));
          } else {
            newReviewFiles.addAll(getReviewFiles(url));  
          }
        }
      }
    }
    
    if (ignoredReferences != null) {
      // Ignored references accumulate across calls. Only clear() and clearIgnoredReferences()
      // empty them.
      this.ignoredReferences.addAll(ignoredReferences);
    }
    
    if (!newReviewFiles.isEmpty()) {
      // The linked set keeps first-added order and drops duplicates.
      this.reviewFiles.addAll(newReviewFiles);
      
      updateDITAContext(newReviewFiles);
    }
  }
  
  /**
   * Update the DITA context.
   * 
   * @param newReviewFiles      Add list of review files to task.
   */
  private void updateDITAContext(List<URL> newReviewFiles) {
    // Verify if is not first drop task with DITA files
    if (ditaContext == null && (DITAAccess.getRootMapURL() != null || listContainsDITAFiles(newReviewFiles))) {
      // The context is created once, when a root map is open or the added files include .dita or
      // SDL files. After that it is kept until clear().
      ditaContext = new DITAContext();
    }
    
    // Set the DITA Context map and DITAVAL
    if (ditaContext != null) {
      // Every add reads the current root map again, and a different map may show a confirmation
      // dialog. A null map clears the stored one without asking.
      URL newContextMap = DITAAccess.getRootMapURL();
      ditaContext.setRootMap(newContextMap, true);

      // The DITAVAL is only updated when a root map is present. Without one, the previous DITAVAL
      // stays.
      if (newContextMap != null) {
        try {
          URL ditaval = determineDitaval(newContextMap);
          ditaContext.setDitaval(ditaval, true);
        } catch (MalformedURLException e) {
          // The previous DITAVAL is kept when the new one cannot be built.
          logger.error(e, e);
        }
      }
    }
  }
  
  /**
   * Determine the DITAVAL file to use for review.
   * 
   * @param mapUrl      The map url.
   * @return The DITAVAL file URL or <code>null</code> if none.
   * @throws MalformedURLException If the DITAVAL local file cannot be converted to a URL.
   */
  private URL determineDitaval(URL mapUrl) throws MalformedURLException {
    // Finds the first condition set whose name matches the active one and has a non-empty DITAVAL.
    // Returns null when there is no such set.
    StandalonePluginWorkspace workspaceAccess = ReviewContributeTasksPluginExtension.getPluginWorkspaceAccess();
    // The active condition set.
    String activeConditionSetName = workspaceAccess.getUtilAccess().expandEditorVariables("${activeConditionSet}", mapUrl);
    
    URL ditaval = null;
    if (activeConditionSetName != null) {
      ProfileConditionsSetInfoPO[] pos = (ProfileConditionsSetInfoPO[])
          workspaceAccess.getGlobalObjectProperty("profiling.conditions.set.list");
      
      if (pos != null) {
        for (int i = 0; i < pos.length; i++) {
          // Look for the selected Condition Set.
          if (activeConditionSetName.equals(pos[i].getConditionSetName())) {
            // Get the DITAVAL.
            String ditavalFile =  pos[i].getDITAVALFile();
            // Without editor variables the value is converted as a local file path without
            // checking that it exists. A MalformedURLException from that conversion reaches the
            // caller.
            if (ditavalFile != null && !ditavalFile.isEmpty()) {
              // We found a DITAVAL used for profiling.
              
              if (EditorVariables.containsEditorVariable(ditavalFile)) {
                // Expand the DITAVAL to a URL.
                String expanded = workspaceAccess.getUtilAccess().expandEditorVariables(ditavalFile, null);
                if (expanded != null) {
                  try {
                    // The expanded value is tried as a URL first, then as a local path. A path
                    // that does not exist gives null.
                    ditaval = new URL(expanded);
                  } catch (MalformedURLException e) {
                    try {
                      // Try to convert to a file
                      File file = new File(expanded);
                      if (file.exists()) {
                        ditaval = workspaceAccess.getUtilAccess().convertFileToURL(file);
                      }
                    } catch (Exception ex) {
                      logger.error(ex, ex);
                    }
                  }
                }
              } else {
                // Look for the DITAVAL as a local file.
                ditaval = URLUtil.correct(new File(ditavalFile));
              }
              // The search stops at the first usable set, even when its expansion gave null.
              break;
            }
          }
        }
      }
    }
    return ditaval;
  }
  
  /**
   * @param files Files to check.
   * @return <code>true</code> if list of files contains DITA files.
   */
  private boolean listContainsDITAFiles(List<URL> files) {
    boolean ditaFiles = false;
    for (URL url : files) {
      if ("dita".equals(URLUtil.getExtension(url.toExternalForm()))
          || SDLUrlHandlerUtil.isSDLUrl(url)) {
        ditaFiles = true;
        break;
      }
    }
    return ditaFiles;
  }

  /**
   * Get review files from url.
   * 
   * @param url The url.
   * 
   * @return A list with all files encountered at the URL.
   */
  private static List<URL> getReviewFiles(URL url) {
    List<URL> reviewFiles = new ArrayList<>();
    File file = URLUtil.getCanonicalFileFromFileUrl(url);
    // When no local file can be derived, the URL is kept as is, subject only to the name filter.
    if (file == null || file.isFile()) {
      if(canSendFileToReview(URLUtil.extractFileName(url))) {
        reviewFiles.add(url);
      }
    } else if (file.isDirectory() && canSearchForReviewFiles(file)){
      List<File> filesFromDir = new ArrayList<>();  
      File[] rootDirs = new File[] {file};
      // Don't search in CVS or SVN folders under folder for files for review.
      boolean followSymlinks = false;
      // The filter keeps searchable directories and files with allowed names. Symbolic links are
      // not followed.
      FileSystemUtil.listRecursively(rootDirs, followSymlinks, f -> {
        return f != null && (canSearchForReviewFiles(f) || f.isFile() && canSendFileToReview(f.getName())); 
      }, filesFromDir);
      
      for (File fileFromDir : filesFromDir) {
        try {
          // A file whose URL cannot be built is logged and skipped; the rest are still added.
          reviewFiles.add(URLUtil.correct(fileFromDir));
        } catch (MalformedURLException e) {
          logger.error(e, e);
        }
      }
    }
    return reviewFiles;
  }

  /**
   * Check file to be sent for review.
   * 
   * @param fileName The filename
   * @return <code>true</code> if file can be added for review.
   */
  private static boolean canSendFileToReview(String fileName) {
    boolean addFile = false;
    if (fileName != null) {
      // The name match is case-sensitive. A null name is rejected.
      if (fileName.equals(".DS_Store") || fileName.endsWith(".lock")) {
        addFile = false;
      } else {
        addFile = true;
      }
    } else {
      addFile = false;
    }
    return addFile;
  }
  
  /**
   * Check if we can search recursively for review files for given directory.
   * 
   * @param directory The parent directory.
   * 
   * @return <code>true</code> if you can search recursively for review files for given directory.
   */
  private static boolean canSearchForReviewFiles(File directory) {
    boolean check = false;
    if (directory != null && directory.isDirectory()) {
      String parentName = directory.getName();
      // The comparison ignores case, so "CVS" and ".GIT" are skipped too. Nested directories are
      // checked by the recursive filter.
      if (!(
          parentName.equalsIgnoreCase("cvs")
          || parentName.equalsIgnoreCase(".svn")
          // Check if the parent is a GIT folder
          || parentName.equalsIgnoreCase(".git")  
          )) {
        check = true;
      } else {
        check = false;
      }
    }
    return check;
  }  

  /**
   * Remove multiple review files.
   * 
   * @param toRemove The files to remove.
   */
  public void removeReviewFiles(List<URL> toRemove) {
    for (URL url : toRemove) {
      removeReviewFile(url);
    }
  }
  
  /**
   * Remove a review file.
   * 
   * @param toRemove The file to remove.
   */
  public void removeReviewFile(URL toRemove) {
    // Canonicalized so it matches the form stored by addReviewFiles. A URL that is not present is
    // ignored.
    if (SDLUrlHandlerUtil.isSDLUrl(toRemove)) {
      toRemove = SDLUrlHandlerUtil.getCanonicalResourceURL(toRemove);
    }
    
    this.reviewFiles.remove(toRemove);
  }
  
  /**
   * Clear review files.
   */
  public void clearReviewFiles() {
    this.reviewFiles.clear();
  }
  
  /**
   * Return the review files.
   * 
   * @return The review files ist.
   */
  public Set<URL> getReviewFiles() {
    // This is the live set; changes made through it affect the task.
    return reviewFiles;
  }
  
  /**
   * @return The ignored references (other inexisting files or out of task scope)
   */
  public Set<TopicReferenceInfo> getIgnoredReferences() {
    return ignoredReferences;
  }
  
  /**
   * Clear the ignored references form the task.
   */
  public void clearIgnoredReferences() {
    this.ignoredReferences.clear();
  }
  
  /**
   * Check if the task is empty: no title, and no review files included.
   * 
   * @return true if the task is empty: no title, and no review files included.
   */
  public boolean isEmpty() {
    // A task that holds only a DITA context is not empty. Ignored references are not considered.
    return ditaContext == null && reviewFiles.isEmpty() && (title == null || title.isEmpty());
  }
  
  /**
   * Set the uploading flag.
   * @param uploading The flag to set.
   */
  public void setUploading(boolean uploading) {
    this.uploading = uploading;
  }
  
  /**
   * @return <code>true</code> if is in uploading progress.
   */
  public boolean isUploading() {
    return uploading;
  }
  
  /**
   * Reset local task.
   */
  public void clear() {
    // includeReferences and uploadStatus keep their values.
    title             = null;
    ditaContext       = null;
    
    reviewFiles.clear();
    ignoredReferences.clear();
    
    inProgress        = true;
    uploading         = false;
    errorMessage      = null;
  }
  
  /**
   * Set the upload status.
   * 
   * @param status The status to set.
   */
  public void setUploadStatus(String status) {
    this.uploadStatus = status;
  }
  
  /**
   * Return the upload status.
   * @return The upload status.
   */
  public String getUploadStatus() {
    return uploadStatus;
  }
  
  @Override
  public String getID() {
    return LOCAL_TASK_ID;
  }

  /**
   * Set the DITAVAL.
   * 
   * @param ditaval The DITAVAL.
   */
  public void setDitaval(URL ditaval) {
    // Call only when hasDitaContext() is true. Sets the DITAVAL without asking.
    ditaContext.setDitaval(ditaval, false);
  }
  
  /**
   * @return The DITAVAL.
   */
  public URL getDitaval() {
    return ditaContext != null ? ditaContext.getDitaval() : null;
  }
  
  /**
   * @return The context map.
   */
  public URL getRootMap() {
    return ditaContext != null ? ditaContext.getRootMap() : null;
  }
  
  /**
   * Set the context map chosen by the user, without asking for confirmation.
   * 
   * @param imposedContextmap The new map.
   */
  public void rootMapChangedByUser(URL imposedContextmap) {
    // Call only when hasDitaContext() is true. A null map clears it.
    ditaContext.setRootMap(imposedContextmap, false);
  }
  
  /**
   * @return <code>true</code> if task has a DITA context - map and/or DITAVAL set.
   */
  public boolean hasDitaContext() {
    return ditaContext != null;
  }
  
  /**
   * Set the include references flag.
   * 
   * @param include <code>true</code> to include references in a task.
   */
  public void setIncludeReferences(boolean include) {
    this.includeReferences = include;
  }
  
  /**
   * Check if references should be included in the task.
   * <p>
   * References are not included in tasks that have DITA context established.
   * 
   * @return <code>true</code> if references should be included in the task.
   */
  public boolean isIncludeReferences() {
    // Once a DITA context exists, references are never collected, whatever the flag says.
    return !hasDitaContext() && includeReferences;
  }
  
  
  /**
   * @return <code>true</code> if the task is in progress or if it is cancelled.
   */
  public boolean isInProgress() {
    return inProgress;
  }
  
  /**
   * Set inProgress
   * 
   * @param inProgress <code>true</code> if the task is in progress or if it is cancelled.
   */
  public void setInProgress(boolean inProgress) {
    this.inProgress = inProgress;
  }
  
  /**
   * Set the error message.
   * 
   * @param errorMessage The error message to be set.
   */
  public void setErrorMessage(String errorMessage) {
    this.errorMessage = errorMessage;
  }
  
  /**
   * Return the error message.
   * 
   * @return The error message.
   */
  public String getErrorMessage() {
    return errorMessage;
  }

  /**
   * Detect referenced files for included resources into task.
   * 
   * @param filterReviewFiles flag to filter files from task
   * @return referenced files that are not included in task
   */
  public Set<URL> detectReferenceFiles(boolean filterReviewFiles) {
    // Stays null when references are excluded or none are found. It becomes a set, possibly empty,
    // as soon as any reference is seen.
    Set<URL> referencesFiles = null;
    if (isIncludeReferences() && reviewFiles != null) {
      for (URL reviewFile : reviewFiles) {
        ReferenceCollector collector = ReferenceCollectorFactory.getCollector(reviewFile);
        collector.setErrorHandler(error -> 
          logger.error(error)
        );
        Set<Reference> collectedReferences = collector.collectReferences();
        for (Reference reference : collectedReferences) {
          logger.debug("Detected reference: " + reference.getType() + " " + reference.getURL());                
          
          try {
            if (referencesFiles == null) {
              referencesFiles = new HashSet<>();
            }
            String referenceUrlStr = reference.getURL();     
            URL referenceUrl = new URL(referenceUrlStr);
            // Skips non-local references that share no common ancestor with the review file. When
            // filtering, it also skips references already in the task (SDL URLs in canonical form,
            // as stored).
            if ((!URLUtil.isFromLocalDrive(referenceUrlStr) 
                && URLUtil.getCommonAncestorURL(referenceUrl, reviewFile) == null)
                || (filterReviewFiles && reviewFiles.contains(SDLUrlHandlerUtil.isSDLUrl(referenceUrl)
                    ? SDLUrlHandlerUtil.getCanonicalResourceURL(referenceUrl) : referenceUrl))) {
              // The relative path cannot be established - the file is missing
              continue;
            }
            
            if (SDLUrlHandlerUtil.isSDLUrl(referenceUrl)) {
              // Convert SDL Resource URL
              referencesFiles.add(SDLUrlHandlerUtil.getCanonicalResourceURL(referenceUrl));
            } else {
              referencesFiles.add(referenceUrl);
            }
          } catch (MalformedURLException e) {
            // An unparseable reference URL is logged and skipped; the others are still collected.
            logger.error(e);
          }              
        }
      }
    }
    return referencesFiles;
  }
}
