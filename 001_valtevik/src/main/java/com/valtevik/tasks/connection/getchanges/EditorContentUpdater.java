package com.valtevik.tasks.connection.getchanges;

import com.valtevik.tasks.UserInformationPresenterUtil;
import com.valtevik.tasks.ui.MessagesProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ro.sync.exml.workspace.api.editor.WSEditor;

/**
 * 
 * Updates the content in the editor, by replacing the current editor content with
 * the content from a local file.
 *
 */
public class EditorContentUpdater {

  private static final Logger logger = LogManager.getLogger(EditorContentUpdater.class.getName());
  
  private File modifiedContentFile;


  /**
   * The file is read again on each call to setModifiedContent, so it has to stay on disk until the
   * update is done.
   */
  public EditorContentUpdater(File modifiedContentFile) {
    this.modifiedContentFile = modifiedContentFile;
  }

  /**
   * Updates the content from the editor. 
   * 
   * @param editorAccess   The editor that will be updated.
   * @param resourceToUpdateURL The URL of the resource from the editor.
   * 
   * @throws GetChangesOperationException When there is no editor to update, or its content
   * cannot be replaced.
   */
  public void setModifiedContent(WSEditor editorAccess, URL resourceToUpdateURL) throws GetChangesOperationException {
    
    // This logs the editor's own location, which may differ from the URL passed in.
    if(logger.isDebugEnabled() && editorAccess != null) {
      logger.debug("Set modified content in editor: " + UserInformationPresenterUtil.getURLRepresentation(editorAccess.getEditorLocation()));
    }
    
    if (editorAccess != null) {
      // The merged file is decoded as UTF-8, the encoding of the task files.
      try(FileInputStream fileInputStream = new FileInputStream(modifiedContentFile);
          InputStreamReader reader = new InputStreamReader(fileInputStream, StandardCharsets.UTF_8);){

        editorAccess.reloadContent(reader, false);
        
      } catch (Exception exception) {
        logger.error(exception, exception);
        throw new GetChangesOperationException(MessageFormat.format(
            MessagesProvider.getInstance().getMessage("file_cannot_be_updated"), resourceToUpdateURL.getPath()), exception);
      }

    } else {
      if(logger.isDebugEnabled()) {
        logger.debug("Cannot open an editor for: " + UserInformationPresenterUtil.getURLRepresentation(resourceToUpdateURL));
      }
      
      throw new GetChangesOperationException(getEditorCannotBeOpenedExceptionMessage(resourceToUpdateURL));
    }
  }
  
  /**
   * @param resourceURL The URL of the resource that cannot be updated.
   * 
   * @return A message saying that the resource cannot be updated because
   *         no editor could be opened for it.
   */
  public String getEditorCannotBeOpenedExceptionMessage(URL resourceURL) {
    String fileCannotBeUpdatedMessage = MessageFormat.format(MessagesProvider.getInstance().getMessage("file_cannot_be_updated"), 
        resourceURL.getPath());

    String cannotOpenEditorMessage = MessagesProvider.getInstance().getMessage("cannot_open_editor");
    // The result is "file message(editor message)", with no space before the parenthesis.
    return fileCannotBeUpdatedMessage + "(" + cannotOpenEditorMessage + ")";
  }

}
