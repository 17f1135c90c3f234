package com.valtevik.tasks.connection.requests;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.valtevik.tasks.ReviewContributeTasksPluginExtension;
import com.valtevik.tasks.connection.ServerRequestHandlerUtil;
import com.valtevik.tasks.connection.ServerRequestsHandlerImpl;
import com.valtevik.tasks.connection.ServerRequestsURLConstants;
import com.valtevik.tasks.connection.TasksActivityInformation;
import com.valtevik.tasks.connection.datamapping.TaskDetails;
import com.valtevik.tasks.connection.getchanges.CannotCreateExternalResourceException;
import com.valtevik.tasks.connection.getchanges.GetChangesHandlerUtil;
import com.valtevik.tasks.connection.getchanges.GetChangesOperationException;
import com.valtevik.tasks.connection.operation.OperationType;
import com.valtevik.tasks.connection.operation.exception.ServerOperationException;
import com.valtevik.tasks.connection.operation.exception.ServerRequestException;
import com.valtevik.tasks.connection.operation.listener.MergeTaskRequestListener;
import com.valtevik.tasks.options.OptionsUtils;
import com.valtevik.tasks.packager.PackagerProgressUpdater;
import com.valtevik.tasks.packager.TaskPackager;
import com.valtevik.tasks.packager.TaskPackagerException;
import com.valtevik.tasks.packager.TaskPackagerUtil;
import com.valtevik.tasks.ui.MessagesProvider;
import com.valtevik.tasks.ui.UserInteractionHelper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JOptionPane;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ro.sync.basic.io.FileSystemUtil;
import ro.sync.basic.util.Equaler;
import ro.sync.basic.util.URLUtil;
import ro.sync.diff.merge.api.MergeFilesException;
import ro.sync.diff.merge.api.MergedFileState;
import ro.sync.exml.workspace.api.standalone.DiffAndMergeTools;

/**
 * Handles "Get Changes" request and its communication with the server. Requests and downloads a task from the server
 *  and packages it so that it can be opened for the user to inspect. 
 */
public class GetChangesOperationHandler {
  
  /**
   * Logger for logging.
   */
  private static final Logger logger = LogManager.getLogger(GetChangesOperationHandler.class.getName());
  
  /**
   * The thread which is waiting to receive the stream with the task.
   */
  final Thread[] mergeTaskThread = new Thread[1];
  
  /**
   * Prefix for download directory name.
   */
  private static final String DOWNLOAD_DIR_NAME_PREFIX = "download";
  
  /**
   * JSON mapper.
   */
  private final ObjectMapper mapper = new ObjectMapper();
  
  /**
   * Diff and merge tool.
   */
  protected DiffAndMergeTools mergeTool;
  
  
  /**
   * Handles server requests and responses.
   */
  private ServerConnectionHandler serverConnectionHandler;
  
  /**
   * Constructor.
   * 
   * @param mergeTool Diff and merge tool.
   * @param serverConnectionHandler Handles server connections.
   */
  public GetChangesOperationHandler(DiffAndMergeTools mergeTool, ServerConnectionHandler serverConnectionHandler) {
    this.mergeTool = mergeTool;
    this.serverConnectionHandler = serverConnectionHandler;
  }

  /**
   * Get changes to a task stored on the server and package it in a temporary folder. 
   * 
   * @param taskID Server task ID.
   * @param publicTaskID Task ID returned by the storage server.
   * @param mergeTaskRequestListener Listener to send task to be merged.
   */
  public void getChanges(final String taskID, final String publicTaskID, 
      final MergeTaskRequestListener mergeTaskRequestListener) {
    
    // The worker is stored in a one-element array so the anonymous updater can check it, and so
    // cancel() can interrupt it and then clear it. packagingDone skips the merge once the slot is
    // null or the thread is interrupted.
    mergeTaskThread[0] = new Thread() {
      @Override
      public void run() {
        
        mergeTaskRequestListener.beforeRequestStarted();

        // A one-element array because the anonymous updater must set the flag and a captured local
        // cannot be reassigned. It also decides who calls requestEnded: this block only calls it
        // on an exception, otherwise packagingDone or packageFailed does.
        boolean exceptionEncountered[] = new boolean[1];
        try {
          final File download = createDownloadDirectory();
          final TaskDetails taskDetails;
          // The zip file with the remote task.
          File originalTaskZipFile = getTaskZipFile(mergeTaskRequestListener, download, "original.zip");
          // The zip file with the modified remote task.
          File modifiedTaskZipFile = getTaskZipFile(mergeTaskRequestListener, download, "modified.zip");
          // When cancelled before the download, only the temporary directory is removed.
          if (!Thread.currentThread().isInterrupted()) {
            // Download Task Details
            taskDetails = download(taskID, originalTaskZipFile, modifiedTaskZipFile, mergeTaskRequestListener);
            // The task details and both zips must be present before extraction. Otherwise the
            // missing task details are reported.
            if (taskDetails != null && originalTaskZipFile.exists() && modifiedTaskZipFile.exists()) {
                File originalTaskDir = extractTaskFiles(download, originalTaskZipFile, "original");
                File modifiedTaskDir = extractTaskFiles(download, modifiedTaskZipFile, "modified");
    
                if (!Thread.currentThread().isInterrupted()) {
                  mergeTaskRequestListener.updateProgressStatus(MessagesProvider.getInstance().getMessage("detecting_tasks_local_files"));
                  // A base URL stored in the options for this task takes precedence over the one
                  // sent by the server.
                  String initialBaseURL = getInitialTaskLocalBaseUrl(publicTaskID, taskDetails);
                  String localBaseURLString = determineLocalBaseUrl(taskDetails, initialBaseURL, mergeTaskRequestListener);
                  
                  Set<URL> reviewFiles = getTaskReviewFiles(taskDetails, localBaseURLString);
                  // Context files are resolved against the same base URL as the review files,
                  // the folder the user may have just chosen.
                  Set<URL> contextFiles = getOtherFilesThanReviewFiles(taskDetails.getEntryPoints(), originalTaskDir, localBaseURLString);
                  TaskPackager.packageTask(taskDetails.getTitle(), reviewFiles, contextFiles, localBaseURLString,
  
                      new PackagerProgressUpdater() {
  
                        @Override
                        public void updateProgressStatus(String message) {
                          mergeTaskRequestListener.updateProgressStatus(message);
                        }
  
                        /**
                         * Called when the files were packaged.
                         */
                        @Override
                        public void packagingDone(File knownReferences) {
                          if (logger.isDebugEnabled()) {
                            logger.debug("----- Packaging done -------");
                          }
                          try {
                            // The updater may be called after cancel() has cleared or interrupted
                            // the worker. In that case the merge is skipped but the cleanup below
                            // still runs.
                            if (!isCanceled() && mergeTaskThread[0] != null
                                && !mergeTaskThread[0].isInterrupted()) {
                              boolean changesApplied = false;
                              try {
                                changesApplied = openMergeApplicationAndApplyChanges(originalTaskDir, modifiedTaskDir, knownReferences,
                                    mergeTaskRequestListener, localBaseURLString);
                              } catch (MergeFilesException e) {
                                mergeTaskRequestListener.requestFailed(
                                    new ServerOperationException(OperationType.GET_CHANGES, e));
                              } finally {
                                if (changesApplied) {
                                  
                                  updateTaskInfoInOptions(publicTaskID, taskDetails,
                                      Equaler.verifyEquals(initialBaseURL, localBaseURLString) ? null : localBaseURLString);
                                  mergeTaskRequestListener.mergeOperationEnded();
                                }
                              }
                            }
                          } finally {
                            // Cleanup runs whether the merge succeeded, failed or was skipped.
                            // Both the packaged references and the whole download directory, with
                            // its zips and extracted folders, are removed.
                            if (knownReferences != null) {
                              FileSystemUtil.deleteRecursivelly(knownReferences);
                            }
                            if (download != null) {
                              FileSystemUtil.deleteRecursivelly(download);
                            }
                            mergeTaskRequestListener.requestEnded(
                                Thread.currentThread().isInterrupted(), exceptionEncountered[0]);
                          }
                        }
                        
                        @Override
                        public void cannotPackageFileWarn(URL reviewFileURL) {
                          if(logger.isDebugEnabled()) {
                            logger.debug(MessageFormat.format(MessagesProvider.getInstance().getMessage("cannot_package_file"), URLUtil.getDescription(reviewFileURL)));
                          }
                        }
  
                        /**
                         * Called if the packaging of the task files failed.
                         */
                        @Override
                        public void packageFailed(TaskPackagerException ex) {
                          // The flag is set first so requestEnded reports the failure.
                          exceptionEncountered[0] = true;
                          mergeTaskRequestListener.requestFailed(new ServerOperationException(
                              OperationType.GET_CHANGES, ex.getMessage(), ex, -1));
                          mergeTaskRequestListener.requestEnded(
                              Thread.currentThread().isInterrupted(), exceptionEncountered[0]);
                        }
  
                      }, OperationType.GET_CHANGES);
                } else {
                  // Cancelled after extraction: the temporary files are dropped without packaging.
                  FileSystemUtil.deleteRecursivelly(download);
                }
              } else {
                // Counted as a failure, so the finally block below ends the request.
                exceptionEncountered[0] = true;
                FileSystemUtil.deleteRecursivelly(download);
                mergeTaskRequestListener.requestFailed(
                    new ServerOperationException(OperationType.GET_CHANGES,
                        MessagesProvider.getInstance().getMessage(
                            "exception_task_details_cannot_be_obtained_from_the_server")));
              }
          } else {
            FileSystemUtil.deleteRecursivelly(download);
          }
        } catch (IOException e) {
          exceptionEncountered[0] = true;
          mergeTaskRequestListener.requestFailed(new ServerOperationException(OperationType.GET_CHANGES, e));
        } catch (ServerRequestException e) {
          exceptionEncountered[0] = true;
          mergeTaskRequestListener.requestFailed(e);
        } finally {
          // On the normal path requestEnded comes from the packaging callbacks, so it is only sent
          // here after an exception.
          if(exceptionEncountered[0]) {
            mergeTaskRequestListener.requestEnded(
                Thread.currentThread().isInterrupted(), exceptionEncountered[0]);
          }
        }
        
      }
    };
    mergeTaskThread[0].start();
  }

  /**
   * Collect the URLs of the task files that are not review files.
   * 
   * @param reviewFilesRelPaths Relative paths of the review files.
   * @param directory Directory containing the task files.
   * @param localBaseURL Local base URL of the task.
   * 
   * @return The URLs of the other task files.
   * 
   * @throws MalformedURLException A URL could not be created.
   */
  public static Set<URL> getOtherFilesThanReviewFiles(Set<String> reviewFilesRelPaths, File directory, String localBaseURL) throws MalformedURLException {
    Set<URL> context = new HashSet<>();
    List<File> originalTaskFiles = new ArrayList<>();
    FileSystemUtil.listRecursively(new File[] {directory}, false, null, originalTaskFiles);
    for (File originalFile : originalTaskFiles) {
      // The relative path is compared with the entry point strings exactly. Example:
      // "<dir>/topics/a.dita" becomes "topics/a.dita".
      String originalFileRelPath = URLUtil.getRelativeLocation(directory.toURI().toURL(), originalFile.toURI().toURL());
      // Every extracted file that is not an entry point is packaged as a context file.
      if (!reviewFilesRelPaths.contains(originalFileRelPath)) {
        URL contextFileUrl = getURLFor(localBaseURL, originalFileRelPath);
        context.add(contextFileUrl);
      }
    }
    
    return context;
  }

  /**
   * Determine the review files for the task.
   * 
   * @param taskDetails The task details.
   * @param localBaseURLString Local task base URL.
   * 
   * @return The set of latest task review files.
   * 
   * @throws MalformedURLException Task files cannot be determined.
   */
  private Set<URL> getTaskReviewFiles(TaskDetails taskDetails, String localBaseURLString) throws MalformedURLException {
    // Insertion order keeps the review files in the order the entry points are iterated.
    LinkedHashSet<URL>reviewFiles = new LinkedHashSet<URL>();
    Set<String> entryPoints = taskDetails.getEntryPoints();
    for (String entryPointRelPath : entryPoints) {
      final URL absoluteURL = getURLFor(localBaseURLString, entryPointRelPath);
      reviewFiles.add(absoluteURL);
    }
    return reviewFiles;
  }
  
  /**
   * Get task local base URL from options.
   * 
   * @param publicTaskID Task ID.
   * @param taskDetails Task details.
   * 
   * @return local base URL for task.
   */
  private String getInitialTaskLocalBaseUrl(String publicTaskID, TaskDetails taskDetails) {
    String localBaseURLFromOptions = null;
    final TasksActivityInformation tasksActivities = OptionsUtils.getLastTasksActivityFromOptions();
    if (tasksActivities != null) {
      TasksActivityInformation.TaskActivityInfo taskActivity = tasksActivities.getTaskActivity(publicTaskID);
      localBaseURLFromOptions = taskActivity == null ? null: taskActivity.getLocalBaseURL();
    }
    // Null when neither the options nor the server give a base URL. determineLocalBaseUrl treats
    // that as a task received for the first time.
    return localBaseURLFromOptions != null ? localBaseURLFromOptions: taskDetails.getLocalBaseURL();
    
  }

  /**
   * Unzip the task files in the given directory.
   * 
   * @param download The directory used when downloading.
   * @param taskZipFile The zip file with the task files.
   * @param extractDirName The name of the created extraction directory.
   * 
   * @return The directory with the unzipped files. 
   * 
   * @throws IOException Directory to store the files could not be created.
   */
  private File extractTaskFiles(File download, File taskZipFile, String extractDirName) throws IOException {
    File extractDir = new File(download, extractDirName);
    // The result of mkdir is not checked; unzipping into a missing directory surfaces the problem.
    extractDir.mkdir();

    FileSystemUtil.unzip(taskZipFile, extractDir, null);
    return extractDir;
  }
  
  /**
   * Create a temporary zip file with the given name.
   * 
   * @param mergeTaskRequestListener Listener used to inform user of errors.
   * @param download Download directory.
   * @param zipFileName The name of the created zip file.
   * 
   * @return The temporary zip file.
   * 
   * @throws IOException The file could not be created.
   */
  private File getTaskZipFile(final MergeTaskRequestListener mergeTaskRequestListener, final File download,
      String zipFileName) throws IOException {
    
    File taskZipFile = new File(download, zipFileName);
    // createNewFile also returns false when the file already exists. The failure is reported to
    // the listener, but the file is still returned and the caller goes on.
    if(!taskZipFile.createNewFile()) {
      logger.error("Could not create the file: " + taskZipFile.getAbsolutePath());
      mergeTaskRequestListener.requestFailed(new ServerOperationException(OperationType.GET_CHANGES, 
          MessagesProvider.getInstance().getMessage("cannot_create_download_directory")));
    }
    return taskZipFile;
  }
  
  /**
   * Create directory used for downloading the zip file.
   * 
   * @return The directory.
   * 
   * @throws ServerOperationException The directory could not be created.
   */
  private File createDownloadDirectory() throws ServerOperationException {
    File download = new File(ServerRequestHandlerUtil.getTasksSourcesTempDir(OperationType.GET_CHANGES),
        generateTemporaryDownloadDirName());
    // mkdirs also returns false for an existing directory, so a reused name counts as a failure.
    boolean directoryCreated = download.mkdirs();
    
    if (!directoryCreated ){
      logger.error("Could not create the file: " + download.getAbsolutePath());
      throw new ServerOperationException(
          OperationType.GET_CHANGES, MessagesProvider.getInstance().getMessage("cannot_create_download_directory"));
    }
    // if the program crashes for some reason, this files will be deleted on exit
    download.deleteOnExit();
    return download;
  }

  /**
   * 
   * @param localBaseURLString Local base URL of the task.
   * @param relPath The relative path of the entry point that will be the
   *          start for generating the URL.
   * 
   * @return The created absolute URL, or <code>null</code> if the relative path is <code>null</code>.
   * @throws MalformedURLException 
   */
  private static URL getURLFor(String localBaseURLString, String relPath) throws MalformedURLException {
    // A null relative path yields a null URL rather than an exception.
    String taskResourceAbsoluteURL = relPath == null ? null :TaskPackagerUtil.getTaskResourceAbsoluteURL(localBaseURLString, relPath);
    return taskResourceAbsoluteURL == null ? null : new URL(taskResourceAbsoluteURL);
  }
  
  /**
   * @return Name for temporary "download" directory.
   */
  private String generateTemporaryDownloadDirName() {
    return ServerRequestHandlerUtil
        .generateTemporaryDirName(DOWNLOAD_DIR_NAME_PREFIX);
  }
  
  /**
   * Retrieve the task zip and its details.
   * 
   * @param id Task ID.
   * @param originalZip The temporary zip file with the task.
   * @param modifiedZip The temporary zip file with the changed task.
   * @param mergeTaskRequestListener The download progress listener.
   * 
   * @return The task details.
   * 
   * @throws ServerRequestException if a request operation was not successful.
   * */
  public TaskDetails download(String id, File originalZip, File modifiedZip, MergeTaskRequestListener mergeTaskRequestListener) throws ServerRequestException {
    TaskDetails taskDetails = null;
    try {
      if(mergeTaskRequestListener != null) {
        mergeTaskRequestListener.updateProgressStatus(
            MessagesProvider.getInstance().getMessage("downoad_original_task"));
      }
      // Download original zip.
      taskDetails = downloadTaskDetailsAndOriginalTask(id, OperationType.GET_CHANGES, originalZip);
      if(mergeTaskRequestListener != null) {
        mergeTaskRequestListener.updateProgressStatus(
            MessagesProvider.getInstance().getMessage("downoad_modified_task"));
      }

      // Download final task.
      HttpURLConnection con = openConnectionToServer(ServerRequestsURLConstants.TASKS_RELATIVE_URL + "/" + id + ServerRequestsURLConstants.DOWNLOAD_MODIFIED_ZIP_URL);
      try {
        // The header is read before the body is consumed. Null details, as on the newer API when
        // no details were returned, skip it.
        setDownloadTimeInTaskDetails(taskDetails, con);
        copyAndCleanUpStreams(con.getInputStream(), modifiedZip);
      } finally {
        // The connection is released even if the copy fails.
        con.disconnect();
      }
    } catch (IOException e) {
      // I/O failures are wrapped as a Get Changes operation failure. Server request exceptions
      // propagate as they are.
      throw new ServerOperationException(OperationType.GET_CHANGES, e);
    }

    return taskDetails;
  }

  /**
   * Set the missing downloadTime information from the taskDetails comming from the server.
   * @param taskDetails Task details provided to set download time.
   * @param con HTTP connection.
   */
  private void setDownloadTimeInTaskDetails(
      TaskDetails taskDetails, HttpURLConnection con) {
    if(taskDetails != null) {
      // The "creation-time" header is read as epoch-style milliseconds in a long. A missing or
      // non-numeric value leaves the download time unchanged. That time later becomes the task's
      // last merged time.
      String downloadTime = con.getHeaderField("creation-time");
      if(downloadTime != null) {
        try {
          taskDetails.setDownloadTime(Long.parseLong(downloadTime));
        } catch (NumberFormatException e) {
        //  do nothing
        }
      }
    }
  }
  
  /**
   * Open connection to server.
   * @param connectionUrl URL of the resource to which the connection will be opened.
   * @return the connection to the server.
   * @throws ServerRequestException 
   */
  private HttpURLConnection openConnectionToServer(String connectionUrl) throws ServerRequestException{
    HttpURLConnection con = null;
    try {
      con = serverConnectionHandler.openConnection(
          serverConnectionHandler.getServerRequestURL(connectionUrl), ServerRequestsHandlerImpl.ConnectionType.GET, null, null, OperationType.GET_CHANGES, true);
    } catch (ServerOperationException e) {
      // Adds a download-specific detail to operation failures; other request failures are rethrown
      // untouched.
      e.setExceptionDetails(MessagesProvider.getInstance().getMessage("cannot_download_task"));
      throw e;
    } catch (ServerRequestException e) {
      throw e;
    }
    return con;
  }

  /**
   * Cancel the thread waiting for the response
   */
  public void cancel() {
    // Interrupting only takes effect at the interruption checks in the worker and the merge step.
    // Clearing the slot makes a second call do nothing.
    if (mergeTaskThread[0] != null && !mergeTaskThread[0].isInterrupted()) {
      mergeTaskThread[0].interrupt();
      mergeTaskThread[0] = null;
    }
  }
  
  /**
   * Determine the local base URL for a task.
   *
   * @param taskDetails The tasks details.
   * @param originalLocalBaseURL The initial local base URL.
   * @param mergeTaskRequestListener Listener for progress.
   *
   * @return The local base URL. It can be different from initial one if the
   *         user chose a different one.
   *
   * @throws ServerOperationException If the user does not choose a new
   *           location.
   */
  public String determineLocalBaseUrl(TaskDetails taskDetails, String originalLocalBaseURL, MergeTaskRequestListener mergeTaskRequestListener)
          throws ServerOperationException {
    String localBaseURLString;
    // A folder is only requested when every entry point is relative. With an absolute entry point
    // the base URL stays null.
    if (originalLocalBaseURL == null) {
      // The task is received for the first time.
      localBaseURLString = null;
      if (allEntryPointsAreRelative(taskDetails)) {
        localBaseURLString = getNewLocalBaseUrlImposedByUser(
                mergeTaskRequestListener,
                MessagesProvider.getInstance().getMessage(
                        "choose_task_local_folder"),
                JOptionPane.PLAIN_MESSAGE, null);
      }
    } else {
      // Check if we can get the task.
      localBaseURLString = originalLocalBaseURL;
      // Verify if the folder exists.
      if (originalLocalBaseURL.startsWith("file:")) {
        File originalFile = null;
        try {
          originalFile = URLUtil.getCanonicalFileFromFileUrl(
                  new URL(originalLocalBaseURL));
        } catch (MalformedURLException e) {
          logger.error(e, e);
        }

        // A malformed URL leaves originalFile null, which is handled the same as a missing folder.
        if (originalFile == null || !originalFile.isDirectory()) {
          mergeTaskRequestListener.presentWarning(new ServerOperationException(
                  OperationType.GET_CHANGES,
                  MessagesProvider.getInstance().getMessage(
                          "original_task_folder_not_found")
                  + ":\""
                  + URLUtil.getDescription(localBaseURLString)
                  + "\""));
          // Cancelling this dialog throws, which ends the whole operation.
          localBaseURLString = getNewLocalBaseUrlImposedByUser(
                  mergeTaskRequestListener,
                  MessagesProvider.getInstance().getMessage(
                          "original_task_folder_not_found")
                  + ":\n"
                  + URLUtil.getDescription(localBaseURLString)
                  + "\n\n"
                  + MessagesProvider.getInstance().getMessage(
                          "choose_new_task_folder"),
                  JOptionPane.WARNING_MESSAGE, MessagesProvider
                  .getInstance().getMessage("original_task_folder_not_found"));
        }
      }
    }
    return localBaseURLString;
  }
  
  /**
   * Test if all entry points of a task are relative.
   * @param taskDetails The task details.
   * @return {@code true} if all entry points are relative.
   */
  private boolean allEntryPointsAreRelative(TaskDetails taskDetails) {
    // True for an empty set of entry points.
    boolean allEntryPointsAreRelative = true;
    Set<String> entryPoints = taskDetails.getEntryPoints();
    for(String entryPoint: entryPoints) {
      if(!URLUtil.isDefinitelyRelativePath(entryPoint)) {
        allEntryPointsAreRelative = false;
        break;
      }
    }
    return allEntryPointsAreRelative;
  }
  
  

  /**
   * Ask the user to chose a new location for the task (pick a folder).
   *
   * @param mergeTaskRequestListener Listener for progress.
   * @param questionMessage The text of the message.
   * @param dialogType The type of the dialog: info, question etc.
   * @param cancelMessage The message presented to the user in case the
   *          dialog is cancelled.
   *
   * @return The new local base URL for the task.
   *
   * @throws ServerOperationException If the action is canceled.
   */
  private String getNewLocalBaseUrlImposedByUser(MergeTaskRequestListener mergeTaskRequestListener,
          String questionMessage, int dialogType, String cancelMessage)
          throws ServerOperationException {
    String localBaseURLString = null;
    if (mustChooseNewTaskLocation(questionMessage, dialogType)) {
      localBaseURLString = chooseLocalBaseURLForTask();
    } else {
      // The cancel message can be null, as it is when the folder is chosen for the first time.
      throw new ServerOperationException(OperationType.GET_CHANGES, cancelMessage);
    }
    return localBaseURLString;
  }
  
  /**
   * Notify the user to choose a new location for the task. And ask for confirmation.
   * 
   * @param message The text of the message.
   * @param dialogType The type of the dialog: info, question etc.
   * 
   * @return {@code true} if the user wants to pick a new folder, {@code false} otherwise.
   */
  protected boolean mustChooseNewTaskLocation(String message, int dialogType) {
    return UserInteractionHelper.showOptionsDialog(message, MessagesProvider.getInstance().getMessage("get_changes"), JOptionPane.OK_CANCEL_OPTION, dialogType,
        new String[] {MessagesProvider.getInstance().getMessage("choose_directory"), MessagesProvider.getInstance().getMessage("cancel")});
  }
  
  /**
   * @return A new base URL for the task, chosen by the user.
   *
   * @throws ServerOperationException if the user canceled the choice of a new folder.
   */
  private String chooseLocalBaseURLForTask() throws ServerOperationException {
    String localBaseURLString = null;
    File directory = chooseLocalBaseFolderForTask();
    if (directory != null) {
      // Set the new base URL.
      try {
        localBaseURLString = URLUtil.correct(directory).toExternalForm();
      } catch (MalformedURLException e) {
        throw new ServerOperationException(OperationType.GET_CHANGES,
                MessagesProvider.getInstance().getMessage(
                        "new_task_location_not_valid"), e, -1);
      }
      // The corrected folder URL is normalised before it is used as a base for relative paths.
      localBaseURLString = TaskPackagerUtil.fixLocalBaseURLString(localBaseURLString);
    } else {
      // A chooser that returns no folder counts as a cancellation.
      throw new ServerOperationException(OperationType.GET_CHANGES,
              MessagesProvider.getInstance().getMessage("original_task_folder_not_found"));
    }
    return localBaseURLString;
  }
  /**
   * Ask the user to chose a new task location.
   *
   * @return A folder chosen by the user.
   * 
   * @throws ServerOperationException if the user canceled the choice of a new folder.
   */
  protected File chooseLocalBaseFolderForTask() throws ServerOperationException {
    return UserInteractionHelper.chooseDirectory();
  }
  
  /**
   * Get the task details and save the task into given zip file.
   *
   * @param taskId            ID of the task for which the details are queried.
   * @param operationType     Operation that requested download details.
   * @param originalZipFileOut Zip file containing task.
   *
   * @return The task details.
   *
   * @throws IOException If the task details could not be obtained.
   */
  private TaskDetails downloadTaskDetailsAndOriginalTask(final String taskId,
          final OperationType operationType, File originalZipFileOut)
          throws ServerRequestException, IOException {
    TaskDetails taskDetails = null;
    // The details-only endpoint is tried first. A 404 switches to the older API, which returns the
    // details in the "task-details" header of the zip download. Any other server error is rethrown
    // unchanged.
    boolean tryWithOldRequest = false;
    // First try the API call that retrieves the task details only.
    try {
      String result = serverConnectionHandler.getRequestResponse(
              serverConnectionHandler.getServerRequestURL(ServerRequestsURLConstants.TASKS_RELATIVE_URL + "/" + taskId + ServerRequestsURLConstants.DOWNLOAD_TASK_UPLOAD_DETAILS_URL),
              ServerRequestsHandlerImpl.ConnectionType.GET, null, null, operationType);
      // A null response leaves the details null when the newer API is used, because the header is
      // only read on the 404 path.
      if (result != null) {
        taskDetails = mapper.readValue(result, TaskDetails.class);
      }
    } catch (ServerOperationException e) {
      // If is a 404 error we should get the task and the details using an old API.
      if (e.getHttpResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
        taskDetails = null;
        tryWithOldRequest = true;
      } else {
        throw e;
      }
    }

    // The older API serves the zip at ".../download/original", the newer one at
    // ".../download/original/zip".
    String downloadUrl = tryWithOldRequest
            ? ServerRequestsURLConstants.DOWNLOAD_ORIGINAL_OLD_URL
            : ServerRequestsURLConstants.DOWNLOAD_ORIGINAL_NEW_URL;
    HttpURLConnection con = openConnectionToServer(ServerRequestsURLConstants.TASKS_RELATIVE_URL + "/" + taskId +  downloadUrl);
    if (con != null) {
      try {
        if(tryWithOldRequest) {
          String details = con.getHeaderField("task-details");
          taskDetails = mapper.readValue(details, TaskDetails.class);
        }
        copyAndCleanUpStreams(con.getInputStream(), originalZipFileOut);
      } finally {
        con.disconnect();
      }
    }
    
    return taskDetails;

  }

  /**
   * Copy the streams contents.
   *
   * @param in          Input stream.
   * @param outputFile Output file.
   *
   * @throws IOException If an I/O error occurs.
   */
  private void copyAndCleanUpStreams(final InputStream in,
          File outputFile) throws IOException {
    try {
      OutputStream out = new BufferedOutputStream(
              new FileOutputStream(outputFile));
      // An error during the copy takes precedence over one raised while closing. It is thrown only
      // after the output has been closed.
      IOException ioError = null;
      try {
        IOUtils.copy(in, out);
      } catch (IOException e) {
        ioError = e;
        // Just throw the former error.
      } finally {
        try {
          out.close();
        } catch (IOException e) {
          if (ioError == null) {
            // If there was no previous error, signal we encountered one while
            // closing the output stream.
            ioError = e;
          }
        }
        // If there was an error during copy, signal it. This is done after
        // closing the output stream to make sure it was cleaned as well.
        if (ioError != null) {
          throw ioError;
        }
      }
    } finally {
      // Clean up and close the incoming stream in any case.
      try {
        // The input stream is always closed; a failure to close it is only logged.
        in.close();
      } catch (IOException e) {
        if (logger.isDebugEnabled()) {
          logger.debug("Cannot close input stream:", e);
        }
      }
    }
  }

  /**
   * Open the diff and merge application and apply the merged changes to the
   * task files.
   *
   * @param originalTaskDir         Directory containing original files.
   * @param modifiedTaskDir         Directory containing files with modifications.
   * @param personalTaskDir           Directory containing task references.
   * @param mergeTaskRequestListener         Used to inform user of errors.
   * @param localBaseURL The local URL for task.
   *
   * @return {@code true} if changes were correctly applied and change
   * application ended.
   *
   * @throws MergeFilesException If merge operation fails.
   */
  private boolean openMergeApplicationAndApplyChanges(File originalTaskDir,
          File modifiedTaskDir, File personalTaskDir, MergeTaskRequestListener mergeTaskRequestListener, String localBaseURL)
          throws MergeFilesException {
    boolean changesApplied = false;
    mergeTaskRequestListener.mergeApplicationWillStart();
    List<MergedFileState> mergedFileStates = mergeTool.openMergeApplication(getBaseDirForMerge(originalTaskDir, personalTaskDir), 
        personalTaskDir, modifiedTaskDir, getMergeToolOptions(localBaseURL));
    // A null result means the merge application produced no changes to apply. The method then
    // returns false, and the task options are not updated.
    if (mergedFileStates != null) {
      // Read once, so every merged file uses the same setting.
      final boolean openAffectedFiles = shouldOpenMergedFiles();
      if (!Thread.currentThread().isInterrupted()) {
        mergeTaskRequestListener.mergeOperationWillStart();
        // We must apply the new content to those resources.
        List<File> unsavedExternalResources = new ArrayList<File>();
        boolean externalResourcesUpdated = false;
        for (MergedFileState newContent : mergedFileStates) {
          String relativeLocation;
          final File affectedFile = newContent.getFile();
          try {
            // Maps a merged file back to the task's real location through its path relative to the
            // personal directory. Example: "personal/topics/a.dita" gives "topics/a.dita", which
            // is then resolved against localBaseURL.
            relativeLocation = URLUtil.getRelativeLocation(personalTaskDir.toURI().toURL(), affectedFile.toURI().toURL());
            final URL originalFileURL = getURLFor(localBaseURL, relativeLocation);
            try {
              // Files on a local drive are written directly and may be opened. Any other location
              // goes through the external-resource path.
              if (URLUtil.isFromLocalDrive(originalFileURL)) {
                boolean openFile = GetChangesHandlerUtil.applyChangesToFile(newContent, affectedFile, originalFileURL);
                if (openAffectedFiles && openFile) {
                  ReviewContributeTasksPluginExtension.getPluginWorkspaceAccess().open(originalFileURL);
                }
              } else {
                externalResourcesUpdated |= GetChangesHandlerUtil.applyChangesToExternalResource(newContent, affectedFile,
                    originalFileURL);
              }
            } catch (CannotCreateExternalResourceException e) {
              // Files that could not be created at their external location are collected, so the
              // user can be offered a local folder to save them in.
              unsavedExternalResources.add(affectedFile);
            } catch (GetChangesOperationException e) {
              // A failure on one file becomes a warning and the loop continues with the remaining
              // files.
              presentGetChangesOperationWarning(mergeTaskRequestListener, e.getMessage(), (Exception) e.getCause());
            }
          } catch (MalformedURLException e) {
            String exceptionMessage = MessageFormat.format(MessagesProvider.getInstance().getMessage("file_cannot_be_updated")
                , personalTaskDir.getPath());
            presentGetChangesOperationWarning(mergeTaskRequestListener, exceptionMessage, e);
          }
        }
        
        // All changes have been applied
        if (externalResourcesUpdated || !unsavedExternalResources.isEmpty()) {
          // The progress display is closed before the dialogs about external resources are shown.
          mergeTaskRequestListener.closeProgress();
          externalResourcesUpdateFinished(unsavedExternalResources, personalTaskDir, openAffectedFiles);
        }
        
        // Set once the loop finishes, even if some files only produced warnings.
        changesApplied = true;
      }
    }
    return changesApplied;
  }
  
  /**
   * Display an information message or a dialog allowing the user to chose to
   * save the external modified resources.
   *
   * @param unsavedExternalResources A list containing the modified task references.
   * @param baseDir The base directory of the files.
   * @param openFilesInEditor {@code true} to open the modified files in the application.
   */
  protected void externalResourcesUpdateFinished(
          List<File> unsavedExternalResources, File baseDir, boolean openFilesInEditor) {
    // Inform user of modification of external resources.
    if (unsavedExternalResources.isEmpty()) {
      UserInteractionHelper.showInfo(MessagesProvider.getInstance().getMessage("operation_finished"),
          MessagesProvider.getInstance().getMessage("external_changes_applied"));
    } else {
      boolean saveExternalResources = UserInteractionHelper.showConfirmDialog(
          MessagesProvider.getInstance().getMessage(
          "save_new_external_resources_message"), 
          MessagesProvider.getInstance().getMessage(
          "save_new_external_resources_title"),
          MessagesProvider.getInstance().getMessage(
          "choose_directory"), MessagesProvider.getInstance().getMessage(
          "cancel"), JOptionPane.INFORMATION_MESSAGE);
      if (saveExternalResources) {
        File directory = UserInteractionHelper.chooseDirectory();
        if (directory != null) {
          for (File unsavedFile : unsavedExternalResources) {
            // Files that cannot be expressed relative to the base directory are skipped.
            String relativePath = FileSystemUtil.getRelativePath(
                baseDir.toString(), unsavedFile.toString());
            if (relativePath != null) {
              File newFile = new File(directory, relativePath);
              try {
                // Parent folders are created as needed; copyFile overwrites the new file's
                // content.
                newFile.getParentFile().mkdirs();
                newFile.createNewFile();
                FileUtils.copyFile(unsavedFile, newFile);
                if (openFilesInEditor) {
                  ReviewContributeTasksPluginExtension.getPluginWorkspaceAccess().open(
                      newFile.toURI().toURL());
                }
              } catch (IOException e) {
                // A failure on one file is logged and the remaining files are still saved.
                logger.error(e, e);
              }
            }
          }
        }
      }
    }
  }
  
  /**
   * Present a warning regarding an operation.
   * 
   * @param mergeTaskRequestListener Listener to present warnings.
   * @param message The warning message.
   * @param e Original exception, if any.
   */
  private void presentGetChangesOperationWarning(
      MergeTaskRequestListener mergeTaskRequestListener,
      String message, Exception e) {
    logger.debug("Message presented to user: " + message);
    mergeTaskRequestListener.presentWarning(new ServerOperationException(OperationType.GET_CHANGES,
            message, e, -1));
  }
  
  /**
   * Update task information in options.
   * 
   * @param publicTaskID The public task ID.
   * @param taskDetails The task details, used to obtain last download time.
   * @param newLocalBaseURLString The new local base URL for th task.
   */
  private void updateTaskInfoInOptions(String publicTaskID, TaskDetails taskDetails, String newLocalBaseURLString) {
    final TasksActivityInformation tasksActivities = OptionsUtils.getLastTasksActivityFromOptions();
    if (tasksActivities != null) {
      TasksActivityInformation.TaskActivityInfo taskActivity = tasksActivities.getTaskActivity(publicTaskID);
      // The first merge of a task creates its activity entry.
      if(taskActivity == null) {
        // No activity recorded yet for this task, create one.
        taskActivity = new TasksActivityInformation.TaskActivityInfo(publicTaskID);
        tasksActivities.addTaskActivity(publicTaskID, taskActivity);
      }
      // The download time comes from the "creation-time" header of the modified zip.
      taskActivity.setLastMergedTime(taskDetails.getDownloadTime());
      if(newLocalBaseURLString != null) {
        taskActivity.setLocalBaseURL(newLocalBaseURLString);
      }
      // Saved after every applied merge, even when only the merged time changed.
      OptionsUtils.saveTasksInformationInOptions(tasksActivities);
    }
  }
  
  /**
   * 
   * @return {@code true} if affected files should be opened in the editor when merge operation completes.
   */
  private boolean shouldOpenMergedFiles() {
    Object openAffectedFilesOption = ReviewContributeTasksPluginExtension.getPluginWorkspaceAccess().getGlobalObjectProperty("open.merged.files");
    boolean openAffectedFiles = false;
    // Only a Boolean value counts; null or any other type means the files are not opened.
    if(openAffectedFilesOption instanceof Boolean) {
      openAffectedFiles = (Boolean) openAffectedFilesOption;
    }
    return openAffectedFiles;
  }
  
  /**
   * Get the base directory for changes merge operation.
   * @param originalTaskDir The original task directory.
   * @param personal The personal task directory.
   * @return The directory.
   */
  private File getBaseDirForMerge(File originalTaskDir, File personal) {
    // If the personal directory has no entries, it also serves as the merge base. Otherwise the
    // original task files are the base for the three-way merge against the personal and modified
    // copies.
    return personal.list().length == 0 ? personal : originalTaskDir;
  }
  
  /**
   * @param localBaseURLString Local base URL of the task.
   * @return Options for the merge tool.
   */
  private Map<String, String> getMergeToolOptions(String localBaseURLString) {
    Map<String, String> options = new HashMap<String, String>();
    // A null base URL is shown as "\\" in the merge dialog.
    options.put("merge.real.directory.for.display.key", localBaseURLString == null ? "\\" : URLUtil.getDescription(localBaseURLString));
    options.put("merge.dialog.title.key", MessagesProvider.getInstance().getMessage("get_changes"));
    options.put("merge.filter.show_only_files_modified_by_others.tooltip", MessagesProvider.getInstance().getMessage("show_only_files_modified_by_others_tooltip"));
    options.put("merge.filter.show_only_files_modified_by_you_and_others.tooltip", MessagesProvider.getInstance().getMessage("show_only_files_modified_by_you_and_others_tooltip"));
    options.put("merge.filter.show_only_files_modified_by_you.tooltip", MessagesProvider.getInstance().getMessage("show_only_files_modified_by_you_tooltip"));
    
    return options;
  }
}
