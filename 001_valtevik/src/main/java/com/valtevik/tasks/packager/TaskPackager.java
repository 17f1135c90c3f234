package com.valtevik.tasks.packager;

import com.valtevik.tasks.UserInformationPresenterUtil;
import com.valtevik.tasks.connection.ServerRequestHandlerUtil;
import com.valtevik.tasks.connection.operation.OperationType;
import com.valtevik.tasks.connection.operation.exception.ServerOperationException;
import com.valtevik.tasks.controller.ReferenceFilesProvider;
import com.valtevik.tasks.ui.MessagesProvider;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ro.sync.basic.io.FileSystemUtil;
import ro.sync.basic.util.Equaler;
import ro.sync.basic.util.URLUtil;
import ro.sync.ecss.dita.DITAAccess;
import ro.sync.ecss.dita.mapeditor.actions.export.helper.ExportProgressUpdater;

/**
 * Task packager. The task packaging operation is executed asynchronously in a
 * separate thread.
 * 
 */
public class TaskPackager {
  /**
   * Task package archive name.
   */
  private static final String TASK_ZIP_FILE_NAME = "task.zip";

  /**
   * Logger for logging.
   */
  private static final Logger logger = LogManager.getLogger(TaskPackager.class.getName());

  /**
   * Private constructor.
   */
  private TaskPackager() {
  }

  /**
   * Asynchronously package the task through a separate thread.
   * 
   * @param title Package title.
   * @param contextDitaMapURL Context DITA map URL.
   * @param ditavalURL Ditaval URL.
   * @param reviewFiles Review files.
   * @param referencesProvider Callback that provides reference files.
   * @param taskPackageProgressUpdater Progress updater used for notifying about the progress of the packing operation.
   * @param zipTask <code>true</code> if the task must be archived.
   * @param operationType Operation type.
   */
  public static void packageTask(
      final String title,
      final URL contextDitaMapURL, 
      final URL ditavalURL,
      final Set<URL> reviewFiles, 
      final ReferenceFilesProvider referencesProvider,
      final PackagerProgressUpdater taskPackageProgressUpdater, 
      final boolean zipTask,
      final OperationType operationType) {
    // Each call starts a new thread. Runs for the same operation type share one temporary
    // directory and one archive path.
    new Thread() {
      @Override
      public void run() {
        // Reference files are requested on the packaging thread, not on the caller's thread.
        Set<URL> referencesFiles = referencesProvider != null ? referencesProvider.getReferenceFiles() : null;
        
        if(logger.isDebugEnabled()){
          logger.debug("Start task package");
          logger.debug("contextDitaMapURL: " + UserInformationPresenterUtil.getURLRepresentation(contextDitaMapURL));
          logger.debug("ditavalURL: " + UserInformationPresenterUtil.getURLRepresentation(ditavalURL));
          logger.debug("reviewFiles: ");
          for (URL url : reviewFiles) {
            logger.debug("reviewFiles: " + UserInformationPresenterUtil.getURLRepresentation(url));
          }
        }
        
        taskPackageProgressUpdater.packagingStarted(title);
        try {
          // Create temporary folder used for creating the archive. This will be
          // the content of the archive.
          File packageDir = createTaskPackageTempDir(operationType);

          // A context map that fails the check is logged and dropped. Packaging then continues
          // without a map: no export, no relocation and no context map path.
          URL ditaMapURL = null;
          try{
            checkValidContextMap(contextDitaMapURL);
            ditaMapURL = contextDitaMapURL;
          } catch(Exception e){
            logger.error(e, e);
          }
          
          // Export the DITA map.
          exportContextDitaMap(taskPackageProgressUpdater, ditaMapURL, packageDir);

          // The package local base URL, used to compute packageResource relative
          // locations. This is the basedir of the task package.
          URL packageLocalBaseURL = null;
          if(!taskPackageProgressUpdater.isCanceled()){
            // Compute the packageLocalBaseURL on review and context files (context dita map, ditaval).
            // A base URL imposed by the provider is used instead.
            String imposedBaseURL = referencesProvider != null ? referencesProvider.getImposedLocalBaseUrl() : null;
            packageLocalBaseURL = imposedBaseURL != null ? new URL(imposedBaseURL)
                : TaskPackagerUtil.computeCommonURLAncestor(reviewFiles, referencesFiles, ditaMapURL, ditavalURL);
          }
          
          // Must run after the map export and before any file is copied. It moves every entry
          // already in packageDir, which at this point is only exported map content.
          if(!taskPackageProgressUpdater.isCanceled()){
            // Relocate the context map if is the case.
            packageLocalBaseURL = relocateContextMapInTask(packageDir, ditaMapURL, packageLocalBaseURL);
          }

          logger.debug("packageLocalBaseURL: " + packageLocalBaseURL);
          
          // Package review files.
          if (!taskPackageProgressUpdater.isCanceled()){
            // True when at least one review file already existed in packageDir, for example
            // written by the map export. The callback fires only when a map was exported and none
            // matched. reviewFiles must not be null.
            boolean someFilesAlreadyAdded = packageFiles(reviewFiles, taskPackageProgressUpdater, operationType, packageDir, packageLocalBaseURL);
            if(ditaMapURL != null && !someFilesAlreadyAdded){
              taskPackageProgressUpdater.handleNoReviewFileIsReferencedInContextMap(ditaMapURL);
            }
          }
          
          // Package ditaval.
          if (!taskPackageProgressUpdater.isCanceled() && ditavalURL != null){
            // The ditaval's already-packaged result is ignored.
            packageFile(ditavalURL, taskPackageProgressUpdater, operationType, packageDir, packageLocalBaseURL);
          }
        
          if(!taskPackageProgressUpdater.isCanceled() && referencesFiles != null){
            packageFiles(referencesFiles, taskPackageProgressUpdater, operationType, packageDir,
                packageLocalBaseURL);
          }
          
          // Set task package information.
          if(!taskPackageProgressUpdater.isCanceled()){
            // Uses the base URL as it stands after relocation, so stored relative paths match
            // where the files were copied.
            taskPackageProgressUpdater.updateTaskInformation(reviewFiles, ditaMapURL, ditavalURL, packageLocalBaseURL);
          }

          // Create the task package either as a zip archive, or a folder.
          if(!taskPackageProgressUpdater.isCanceled()){
            // A canceled run ends after packagingStarted with neither packagingDone nor
            // packageFailed.
            File taskPackageFile = createTaskPackage(zipTask, operationType, packageDir);
            taskPackageProgressUpdater.packagingDone(taskPackageFile);
          }
        } catch (Exception e) {
          logger.error(e, e);
          // Any exception from these steps ends packaging and is reported once, wrapped as a
          // TaskPackagerException.
          taskPackageProgressUpdater.packageFailed(getTaskPackagerException(e));
        }
      }
    }.start();
  }

  /**
   * Package a task without a context DITA map.
   * 
   * @param title Task title.
   * @param reviewFiles Review files.
   * @param contextFiles Context files.
   * @param localBaseURL The local base URL the files are packaged relative to.
   * @param taskPackageProgressUpdater Progress updater object.
   * @param operationType Operation for which the {@link TaskPackager} was called.
   */
  public static void packageTask(
      final String title, 
      final Set<URL> reviewFiles, 
      final Set<URL> contextFiles,
      final String localBaseURL,
      final PackagerProgressUpdater taskPackageProgressUpdater, 
      final OperationType operationType) {
    // No context map, no ditaval and no zip. The finished package is the temporary directory
    // itself.
    packageTask(title, 
        null, 
        null, 
        reviewFiles, 
        new ReferenceFilesProvider(){
          @Override
          public Set<URL> getReferenceFiles() {
           return contextFiles;
          }
          @Override
          public String getImposedLocalBaseUrl() {
            return localBaseURL;
          }},   
        taskPackageProgressUpdater, 
        false,
        operationType);
  }
  
  /**
   * Create final task package.
   * 
   * @param archiveTask <code>true</code> if the task must be archived.
   * @param operationType Operation type.
   * @param packageDir Folder containing the task content.
   * 
   * @return Task package file.
   * @throws Exception
   */
  private static File createTaskPackage(boolean archiveTask, OperationType operationType, File packageDir) throws Exception {
    File taskPackageFile;
    if(archiveTask){
      taskPackageFile = archiveTask(operationType, packageDir);
      // The content directory is removed once zipped. When the task is not zipped, the returned
      // directory is the temporary one, which the next run of the same operation type clears.
      FileSystemUtil.deleteRecursivelly(packageDir);
    } else {
      taskPackageFile = packageDir;
    }
    return taskPackageFile;
  }

  /**
   * Create the zip archive of the task.
   * 
   * @param operationType Operation type.
   * @param packageDir Folder containing the task content.
   * 
   * @return Task package zip file.
   * @throws Exception If anything goes wrong when archiving the task.
   */
  private static File archiveTask(OperationType operationType, File packageDir) throws Exception {
    // Create the task package archive.
    File taskPackage = new File(ServerRequestHandlerUtil.getTasksSourcesTempDir(operationType), TASK_ZIP_FILE_NAME);

    if(logger.isDebugEnabled()){
      logger.debug("Archive task from directory: " + packageDir);
    }
    
    // Delete the old archive if exists.
    if (taskPackage.exists()) {
      // A failed delete is only logged, and archiving proceeds to the same path.
      boolean delete = taskPackage.delete();
      if(!delete){
        logger.error("Could not remove old task archive: " +taskPackage.toString());
      }
    }

    // Create the archive from the packageDir.
    FileSystemUtil.zip(taskPackage, packageDir, null, true, false);
    
    if(logger.isDebugEnabled()){
      logger.debug("Task archived: " + taskPackage);
    }
    return taskPackage;
  }
  
  /**
   * Create a reported exception that we can use in logic of opening task or server error report.
   * @param initialException Initial exception.
   * 
   * @return Reported exception.
   */
  private static TaskPackagerException getTaskPackagerException(Exception initialException){
    TaskPackagerException reportException;
    // A TaskPackagerException is passed through unchanged. A ServerOperationException is rewrapped
    // with its details as the message and its own cause as the cause.
    if(initialException instanceof TaskPackagerException){
      reportException = (TaskPackagerException)initialException;
    } else if(initialException instanceof ServerOperationException){
      reportException = new TaskPackagerException(((ServerOperationException)initialException).getExceptionDetails(), initialException.getCause());
    } else{
      reportException = new TaskPackagerException(initialException.getMessage(), initialException);
    }
    return reportException;
  }
  
  /**
   * Package the specified files in "taskPackageFile". It copies them and updates progress information.
   * 
   * @param filesToBePackaged Files to be packaged.
   * @param progressUpdater URLs updater.
   * @param operationType Operation type.
   * @param packageDir Folder where all files will be.
   * @param packageLocalBaseURL Package local base URL.
   * 
   * @return <code>true</code> if some files were already packaged. <code>false</code> if there's no file already added. 
   * 
   * @throws Exception
   */
  private static boolean packageFiles(Set<URL> filesToBePackaged, PackagerProgressUpdater progressUpdater,
      OperationType operationType, File packageDir, URL packageLocalBaseURL) throws Exception {
    boolean someFilesAlreadyPackaged = false;
    logger.debug("Package review files.");
    Iterator<URL> iterator = filesToBePackaged.iterator();
    while (iterator.hasNext()) {
      //Package the file.
      boolean alreadyPackaged = packageFile(iterator.next(), progressUpdater, operationType, packageDir, packageLocalBaseURL);
      
      if(alreadyPackaged){
        someFilesAlreadyPackaged = true;
      }
    }
    
    if(logger.isDebugEnabled()){
      logger.debug("Some files already packaged: " + someFilesAlreadyPackaged);
    }
    return someFilesAlreadyPackaged;
  }

  /**
   * Package the specified file in "taskPackageFile". It copies it and updates progress information.
   * 
   * @param fileToBePackaged File to be packaged.
   * @param progressUpdater URLs updater.
   * @param operationType Operation type.
   * @param packageDir Folder where all files will be.
   * @param packageLocalBaseURL Package local base URL.
   * 
   * @return <code>true</code> if the given file was already packaged.
   * 
   * @throws Exception
   */
  private static boolean packageFile(URL fileToBePackaged, PackagerProgressUpdater progressUpdater, OperationType operationType, File packageDir, URL packageLocalBaseURL) throws Exception {
    boolean alreadyPackaged = false;
    logger.debug("Package review files.");
    // Only uploads ask the existence check to throw. Other operations skip a missing file with
    // just a debug log.
    boolean throwExIfNotFound = (operationType == OperationType.UPLOAD_TASK);
    if (TaskPackagerUtil.checkIfResourceExists(fileToBePackaged, throwExIfNotFound)) {

      // Compute file relative location.
      String reviewFileRelLocation = TaskPackagerUtil.getTaskResourceRelativeLocation(packageLocalBaseURL,
          fileToBePackaged, true);

      // This means the file is a feasible one, we include it into task package.
      if (reviewFileRelLocation != null) {

        try {
          // An existing file was written earlier, by the map export or by a file with the same
          // relative location. It is not overwritten and counts as already packaged.
          File f = new File(packageDir, reviewFileRelLocation);
          if(!f.exists()){
            File parentOfFile = f.getParentFile();
            if(parentOfFile != null && !parentOfFile.exists()){
              parentOfFile.mkdirs();
            }
            boolean created = f.createNewFile();
            // A failed create is only logged, and the copy is still attempted.
            if(!created){
              logger.error("Could not create the following file: " + f.toString());
            }
            URLUtil.copyURLToFile(fileToBePackaged, f);
          } else {
            alreadyPackaged = true;
          }
        } catch (Exception e) {
          logger.error(e, e);
          // The caught exception becomes the cause of the new one.
          throw new TaskPackagerException(
              MessageFormat.format(MessagesProvider.getInstance().getMessage("cannot_package_file"), URLUtil.getDescription(fileToBePackaged)), e);
        }
      } else {
        // A null relative location means the file cannot be placed under the package base. It is
        // warned about and skipped, and not counted as already packaged.
        progressUpdater.cannotPackageFileWarn(fileToBePackaged);
      }
    } else {
      if(logger.isDebugEnabled()){
        logger.debug("Review resource not found: " + fileToBePackaged);
      }
    }

    return alreadyPackaged;
  }

  /**
   * Check if the context map is above the package (review and context) file set. 
   * Then it should try to get the package (review and context) file set also contain it.
   *
   * @param contextMapURL Context URL.
   * @param packageLocalBaseURL Package local base URL.
   * @param packageDir Folder where all files will be.
   * 
   * @return The recomputed package local base URL.
   * @throws TaskPackagerException 
   */
  private static URL relocateContextMapInTask(File packageDir,URL contextMapURL, URL packageLocalBaseURL) throws TaskPackagerException{
    //The package local base URL, if it should be recomputed after the context map relocations.
    if(contextMapURL != null){
      logger.debug("Relocate context map in task.");
      // The local base URL for exported files in the tempDir.
      URL currentLocalBaseURLForExportedFiles;
      try {
        // Base URL of the exported map files inside packageDir.
        currentLocalBaseURLForExportedFiles = TaskPackagerUtil.getLocalBaseURL(packageDir, contextMapURL);
      } catch (MalformedURLException e1) {
        logger.error(e1, e1);
        throw new TaskPackagerException(MessagesProvider.getInstance().getMessage("task_package_local_base_url_cannot_be_determined"), e1);
      }

      // Compute task package local base URL, as being the common ancestor of the
      // review and context.
      if(!Equaler.verifyEquals(currentLocalBaseURLForExportedFiles, packageLocalBaseURL)){
        // Where the exported base sits relative to the package base. The export content is moved
        // there so map references line up with the copied review files.
        String relativeLocation = 
            TaskPackagerUtil.getTaskResourceRelativeLocation(
                packageLocalBaseURL, 
                currentLocalBaseURLForExportedFiles, 
                true);
        
        // Move all exported directories and files to the relative location.
        File copyDestination = new File(packageDir, relativeLocation);
        // Entries are moved only when the destination does not exist yet and lies below the base.
        // A location above the base ("../...") makes the export base the new package base.
        if(!copyDestination.exists() && !relativeLocation.startsWith("../")){
          File[] contextMapExportedFiles = packageDir.listFiles();
          // The entries are listed once before copying, so the destination folder created inside
          // packageDir is not moved into itself. For example, relative location "a/b" moves each
          // top-level entry to packageDir/a/b.
          for (File source : contextMapExportedFiles) {
            File destination  = new File(copyDestination, source.getName());
            if(source.isDirectory()){
              try {
                FileSystemUtil.copyDir(source, destination, true, false);
              } catch (Exception e) {
                logger.error(e, e);
                throw new TaskPackagerException(
                    MessageFormat.format(MessagesProvider.getInstance().getMessage("cannot_copy_task_resource"), source.getAbsoluteFile()), e);
              } finally {
                // The source is deleted even if the copy failed.
                FileSystemUtil.deleteRecursivelly(source);
              }
            } else {
              try {
                FileSystemUtil.copyFile(source, destination, false);
              } catch (IOException e) {
                logger.error(e, e);
                throw new TaskPackagerException(
                    MessageFormat.format(MessagesProvider.getInstance().getMessage("cannot_copy_task_resource"), source.getAbsoluteFile()), e);
              } finally{
                boolean delete = source.delete();
                if(!delete){
                  logger.error("Could not remove the following file: " + source.toString());
                }
              }
            }
          }
        } else if(relativeLocation.startsWith("../")){
          packageLocalBaseURL = currentLocalBaseURLForExportedFiles;
        }
      }
    }

    if(logger.isDebugEnabled()){
      logger.debug("Relocate context in map. Package local base url is: " + packageLocalBaseURL);
    }
    return packageLocalBaseURL;
  }
  
  /**
   * Export DITA map to tempDir. The map uploaded to server is this one.
   *
   * @param progressUpdater Progress updater object.
   * @param contextMapURL Context map URL.
   * @param packageDir Folder where all files will be.
   */
  private static void exportContextDitaMap(
      final PackagerProgressUpdater progressUpdater, 
      URL contextMapURL, 
      File packageDir) {
    //Export the context map if it is available
    if(contextMapURL != null){
      // The export runs asynchronously. This thread blocks on the monitor until done() sets the
      // flag, so relocation never sees a partial export.
      final Object monitor = new Object();
      // Set when the export is done, guarded by the monitor.
      final boolean[] exportDone = {false};

      if(logger.isDebugEnabled()){
        logger.debug("Export dita map: " + contextMapURL);
      }
      
      // Start publishing.
      DITAAccess.exportDITAMap(
          contextMapURL, 
          packageDir, 
          false, // Cannot notify the user for each exported map.
          null, // Just packaging it 
          new ExportProgressUpdater(){

            @Override
            public void updateProgressStatus(String status) {
              // Nothing. Just packaging it.
            }

            @Override
            public void cancel() {
              logger.debug("Export dita map - canceled");
              // A cancel coming from the export is forwarded to the updater, and the remaining
              // packaging steps are skipped.
              progressUpdater.cancel();
            }

            @Override
            public void start() {
              // Called on notify thread.
              logger.debug("Export dita map - started");

              progressUpdater.updateProgressStatus(MessagesProvider.getInstance().getMessage("preparing_files"));
            }

            @Override
            public boolean isCanceled() {
              // Called on notify thread.
              return progressUpdater.isCanceled();
            }

            @Override
            public void done() {
              // Called on notify thread.
              logger.debug("Export dita map - done");

              // The flag is set under the monitor, so the notify cannot fall between the waiter's
              // check and its wait.
              synchronized(monitor){
                exportDone[0] = true;
                monitor.notify();
              }
            }
          });

      synchronized(monitor){
        // Wait to finish.
        try {
          // The flag is checked in a loop, so a done() that ran before the wait began, or a
          // spurious wakeup, does not block or release the thread wrongly. This depends on the
          // export calling done() in every outcome.
          while (!exportDone[0]) {
            monitor.wait();
          }
        } catch (InterruptedException e) {
          // An interrupt ends the wait, and packaging continues with whatever the export has
          // written.
          logger.error(e, e);
        }
      }
    } else {
      logger.debug("No context dita map set.");
    }
  }

  /**
   * Check context map URL before exporting the map. If the resource does not
   * exist, an exception is thrown.
   * 
   * @param contextMapURL Context URL.
   *
   * @throws Exception
   */
  private static void checkValidContextMap(URL contextMapURL) throws Exception {
    // Only maps on a local drive are checked for existence. Other maps go straight to export.
    if (URLUtil.isFromLocalDrive(contextMapURL)) {
      TaskPackagerUtil.checkIfResourceExists(contextMapURL, true);
    }
  }
  
  /**
   * @param operationType Operation type.
   * 
   * @return Create temporary directory that will act as package directory.
   * @throws ServerOperationException
   */
  private static File createTaskPackageTempDir(OperationType operationType) throws ServerOperationException{
    // The temporary task package directory.
    File packageDir = new File(ServerRequestHandlerUtil.getTasksSourcesTempDir(operationType), "task");

    // The directory is emptied because leftover files would be reported as already packaged and
    // would be moved during relocation.
    if (packageDir.exists()) {
      // Clean old content and put only the current task.
      TaskPackagerUtil.clearDirectoryContent(packageDir);
    } else {
      boolean mkdirs = packageDir.mkdirs();
      if(!mkdirs){
        logger.error("The task package cannot be created. The following temporary directory cannot be created: " + packageDir.getAbsolutePath());
        // Reaches packageFailed through the packaging thread's catch.
        throw new ServerOperationException(operationType, MessagesProvider.getInstance().getMessage("temp_dir_for_task_cannot_be_created"));
      }
    }
    // Under java.io.File rules, deleteOnExit removes the directory only if it is empty when the
    // JVM exits.
    packageDir.deleteOnExit();
    if(logger.isDebugEnabled()){
      logger.debug("The temporary task directory is: " + packageDir.getAbsolutePath());
    }
    return packageDir;
  }
}
