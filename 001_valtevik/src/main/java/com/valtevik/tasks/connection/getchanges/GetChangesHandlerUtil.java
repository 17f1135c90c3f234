package com.valtevik.tasks.connection.getchanges;

import com.valtevik.tasks.ReviewContributeTasksPluginExtension;
import com.valtevik.tasks.UserInformationPresenterUtil;
import com.valtevik.tasks.sdl.SDLGetChangesHandler;
import com.valtevik.tasks.sdl.SDLUrlHandlerUtil;
import com.valtevik.tasks.ui.MessagesProvider;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.MessageFormat;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ro.sync.basic.io.FileSystemUtil;
import ro.sync.diff.merge.api.MergedFileState;
import ro.sync.diff.merge.api.MergedFileState.MergeStatus;
import ro.sync.exml.workspace.api.PluginWorkspace;
import ro.sync.exml.workspace.api.editor.WSEditor;
import ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace;

/**
 * 
 * Handles the 'Get Changes' operation.
 *
 */
public class GetChangesHandlerUtil {

  private GetChangesHandlerUtil() {
    // Prevents instantiation.
  }


  private static final Logger logger = LogManager.getLogger(GetChangesHandlerUtil.class.getName());

  /**
   * Apply the changes to the external source.
   */
  public static boolean applyChangesToExternalResource(MergedFileState state, File newContentFile, URL externalResourceURL) throws GetChangesOperationException {
    // Only a MODIFIED status returns true. UNMODIFIED and any other status return false and change
    // nothing.
    boolean updateExternalResourceContent = false;
    MergeStatus fileModifiedStatus = state.getFileModifiedStatus();
    
    if(logger.isDebugEnabled()) {
      logger.debug("Apply \"Get Changes\" for external resource: " + UserInformationPresenterUtil.getURLRepresentation(externalResourceURL) 
      + " status: " + fileModifiedStatus);
    }
    
    // An external resource can only have its content replaced. Creating or deleting it fails with
    // an exception before anything is touched.
    switch (fileModifiedStatus) {
    case ADDED:
      throw new CannotCreateExternalResourceException(externalResourceURL);
    case DELETED:
      throw new GetChangesOperationException(getFileCannotBeDeletedExceptionMsg(UserInformationPresenterUtil.
          getURLRepresentation(externalResourceURL)));
    case MODIFIED:
      updateExternalResourceContent(newContentFile, externalResourceURL);
      updateExternalResourceContent = true;
      break;
    default:
      break;
    }
    
    return updateExternalResourceContent;
  }
  
  /**
   * Update the external resource content with the content from a local file.
   * 
   * @param newContentFile         Merged results file which contains the updated resource data.
   * @param externalResourceURL    Absolute URL of the external resource.
   * 
   * @throws GetChangesOperationException
   */
  private static void updateExternalResourceContent(File newContentFile, URL externalResourceURL) throws GetChangesOperationException {
   
    if(logger.isDebugEnabled()) {
      logger.debug("Update. New content file: " + newContentFile.getPath());
    }
    
    EditorContentUpdater editorContentUpdater = new EditorContentUpdater(newContentFile);
    SDLGetChangesHandler sdlHandler = new SDLGetChangesHandler();
    
    // SDL URLs go through their own handler. Any other URL is opened in the workspace and updated
    // through its editor.
    if(SDLUrlHandlerUtil.isSDLUrl(externalResourceURL)) {
      logger.debug("Handled by specific SDL handler");
      sdlHandler.updateEditorContent(externalResourceURL, editorContentUpdater);
    } else { 
      logger.debug("Handled by default handler");
      StandalonePluginWorkspace workspaceAccess = ReviewContributeTasksPluginExtension.getPluginWorkspaceAccess();
      boolean open = workspaceAccess.open(externalResourceURL);
      
      WSEditor editorAccess = null;
      // If the workspace cannot open the URL, no editor lookup is tried.
      if(!open) {
        throw new GetChangesOperationException(editorContentUpdater.getEditorCannotBeOpenedExceptionMessage(externalResourceURL));
      } else {
        // Main editing area first.
        editorAccess = workspaceAccess.getEditorAccess(externalResourceURL, PluginWorkspace.MAIN_EDITING_AREA);
        // If neither area has an editor for the URL, editorAccess stays null and
        // setModifiedContent throws.
        if (editorAccess == null) {
          // Then the DITA Maps Manager area.
          editorAccess = workspaceAccess.getEditorAccess(externalResourceURL, PluginWorkspace.DITA_MAPS_EDITING_AREA);
          logger.debug("Opened in DMM");
        } else {
          logger.debug("Opened in Editor");
        }
      }
      
      // The new content is loaded into the opened editor. The resource itself is not written here.
      editorContentUpdater.setModifiedContent(editorAccess, externalResourceURL);  
    }
    
    
  }

  /**
   * Overwrite the content from the file.
   * 
   * @param state                  Object containing the result of the merge operation.
   * @param newContentFile         File containing the new content.
   * @param changedFileURL         URL of the file that needs to be updated.
   * 
   * @return true, if the file was created or updated and can be opened.
   * 
   * @throws GetChangesOperationException
   */
  public static boolean applyChangesToFile(MergedFileState state, File newContentFile, URL changedFileURL) throws GetChangesOperationException {
    // Returns true only for ADDED once the file is created, and for MODIFIED when the file exists.
    // DELETED and UNMODIFIED return false.
    boolean canBeOpened = false;
    StandalonePluginWorkspace workspaceAccess = ReviewContributeTasksPluginExtension.getPluginWorkspaceAccess();
    File changedFile = workspaceAccess.getUtilAccess().locateFile(changedFileURL);
    MergeStatus fileModifiedStatus = state.getFileModifiedStatus();

    if(logger.isDebugEnabled()) {
      logger.debug("Apply \"Get Changes\" for file: " + changedFile.getPath() + " status: " + fileModifiedStatus);
    }
    
    switch (fileModifiedStatus) {
    case ADDED:
      canBeOpened = createFile(newContentFile, changedFile);
      break;
    case DELETED:
      deleteFile(changedFile);
      break;
    case MODIFIED:
      // A MODIFIED file that is missing on disk is not recreated. It fails with a "file not found"
      // note instead.
      if (changedFile.exists()) {
        updateFileContent(newContentFile, changedFile);
        canBeOpened = true;
        // The break is inside the if, and the else branch throws, so control never falls through
        // into UNMODIFIED.
        break;
      } else {
        throw new GetChangesOperationException(getFileCannotBeUpdatedExceptionMsg(changedFile, true));
      }
    case UNMODIFIED:
      break;
    default:
      break;
    }
           
    return canBeOpened;
  }

  /**
   * Create a new file, together with its missing parent folders, and copy the content into it.
   * 
   * @param fileToCopyContentFrom Merged results file which contains the created file data.
   * @param fileToCreate          The file to create.
   * @return true, if the file was created and its content was copied.
   * 
   * @throws GetChangesOperationException
   */
  private static boolean createFile(File fileToCopyContentFrom, File fileToCreate) throws GetChangesOperationException {
    boolean success = false;
    try {
      // If the file already exists it is reused and overwritten rather than treated as an error.
      if (!fileToCreate.exists()) {
        File parentFile = fileToCreate.getParentFile();
        if(!parentFile.exists()) {
          logger.debug("Create parent folders.");
          parentFile.mkdirs();
        }
        boolean createNewFile = fileToCreate.createNewFile();
        
        // createNewFile returns false when the file appeared after the exists() check or could not
        // be made. Either way, creation fails.
        if (!createNewFile) {
          throw new GetChangesOperationException(getFileCannotBeCreatedExceptionMsg(fileToCreate));
        }
      } else {
        logger.debug("File already created.");
      }
      
      try {
        updateFileContent(fileToCopyContentFrom, fileToCreate);
        success = true;
        logger.debug("File updated successfuly.");
      } catch (GetChangesOperationException e) {
        // When the copy fails, the target is deleted before the original error is rethrown. This
        // also applies to a file that already existed before this call. If the delete itself
        // fails, its exception replaces the copy error.
        deleteFile(fileToCreate);
        throw e;
      }

    } catch (IOException e) {
      // An IOException from createNewFile is wrapped so that callers only deal with
      // GetChangesOperationException.
      logger.error(e, e);
      throw new GetChangesOperationException(getFileCannotBeCreatedExceptionMsg(fileToCreate), e);

    }
    
    // Every failure path throws, so this is always true when the method returns.
    return success;
  }

  /**
   * Update the content of the specified file.
   * 
   * @param fileWithNewContent    File which contains the new data.
   * @param fileToUpdate          File whose content will be updated.
   * 
   * @throws GetChangesOperationException
   */
  private static void updateFileContent(File fileWithNewContent, File fileToUpdate) throws GetChangesOperationException {
    try {
      FileSystemUtil.copyFile(fileWithNewContent, fileToUpdate, true);
      logger.debug("File content updated successfuly.");
    } catch (IOException e) {
      logger.error(e, e);
      throw new GetChangesOperationException(getFileCannotBeUpdatedExceptionMsg(fileToUpdate, false), e);
    }
  }
  
  
  /**
   * Deletes a file.
   * 
   * @param file The file to delete.
   * 
   * @throws GetChangesOperationException
   */
  private static void deleteFile(File file) throws GetChangesOperationException {
    // File.delete also returns false for a file that does not exist, so deleting a missing file
    // throws.
    if (!file.delete()) {
      throw new GetChangesOperationException(getFileCannotBeDeletedExceptionMsg(file.getPath()));
    }
    logger.debug("File deleted successfuly.");
  }
 
  /**
   * @param file
   *          File whose path is used in the message.
   * @param fileNotFound
   *          true to add a "file not found" note to the message.
   * @return Message for a file that may no longer be updated.
   */
  private static String getFileCannotBeUpdatedExceptionMsg(File file, boolean fileNotFound) {
    // For example, with the path "/a/b.xml" and fileNotFound true, the argument is "/a/b.xml."
    // followed by the "file_not_found" message. That argument is then inserted into the
    // "file_cannot_be_updated" pattern.
    StringBuilder message = new StringBuilder(file.getPath());
    if (fileNotFound) {
      message.append(".").append(MessagesProvider.getInstance().getMessage("file_not_found"));
    }
    return MessageFormat.format(MessagesProvider.getInstance().getMessage("file_cannot_be_updated"), message.toString());
  }

  /**
   * @param filePath
   *          The path of the file used in the message.
   * @return The message to be displayed when a file cannot be delete.
   */
  private static String getFileCannotBeDeletedExceptionMsg(String filePath) {
    return MessageFormat.format(MessagesProvider.getInstance().getMessage("file_cannot_be_deleted"), filePath);
  }

  /**
   * @param file
   *          The file whose path is used in the message.
   * @return A message which indicates that a file cannot be created.
   */
  private static String getFileCannotBeCreatedExceptionMsg(File file) {
    return MessageFormat.format(MessagesProvider.getInstance().getMessage("file_cannot_be_created"), file.getPath());
  }

}
