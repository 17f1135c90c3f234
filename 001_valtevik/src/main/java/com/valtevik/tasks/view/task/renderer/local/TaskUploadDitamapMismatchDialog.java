package com.valtevik.tasks.view.task.renderer.local;

import com.google.common.escape.Escaper;
import com.google.common.html.HtmlEscapers;
import com.valtevik.tasks.DocumentationLinksConstants;
import com.valtevik.tasks.ReviewContributeTasksPluginExtension;
import com.valtevik.tasks.ui.AWTUtil;
import com.valtevik.tasks.ui.MessagesProvider;
import com.valtevik.tasks.ui.OptionPaneWithLink;
import com.valtevik.tasks.ui.constants.Tags;

import java.awt.Component;
import java.net.URL;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JOptionPane;

import ro.sync.basic.util.URLUtil;
import ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace;

/**
 * Warns, during an upload, that no review file is referenced in the context map, and asks whether
 * to upload anyway. The message links to the documentation about the context map.
 */
public class TaskUploadDitamapMismatchDialog {

  /**
   * The user's answer.
   */
  public enum Result {
    /**
     * Upload the task anyway.
     */
    UPLOAD_ANYWAY,
    /**
     * Cancel the upload, also when the dialog is closed.
     */
    CANCEL
  }

  /**
   * The context map.
   */
  private final URL ditaMapURL;

  /**
   * Constructor.
   * 
   * @param ditaMapURL The context map that references no review file.
   */
  public TaskUploadDitamapMismatchDialog(URL ditaMapURL) {
    this.ditaMapURL = ditaMapURL;
  }

  /**
   * Shows the dialog on the AWT thread and waits for the answer. Can be called from any thread.
   * 
   * @return {@link Result#UPLOAD_ANYWAY} or {@link Result#CANCEL}.
   */
  public Result showDialog() {
    AtomicReference<Result> result = new AtomicReference<>(Result.CANCEL);
    AWTUtil.invokeSynchronously(() -> {
      MessagesProvider messages = MessagesProvider.getInstance();
      Escaper escaper = HtmlEscapers.htmlEscaper();
      String mapDescription = ditaMapURL == null ? "" : URLUtil.getDescription(ditaMapURL);
      String message = "<html><body><p>" + escaper.escape(messages.getMessage(Tags.UPLOAD_WARNING_MESSAGE)) + "</p>"
          + "<p>" + escaper.escape(mapDescription) + "</p>"
          + "<p><a href=\"" + DocumentationLinksConstants.UPLOAD_TASK_DITAMAP_MISMATCH_DOCUMENTATION_LINK + "\">"
          + escaper.escape(messages.getMessage(Tags.READ_MORE)) + "</a></p></body></html>";
      String uploadAnyway = messages.getMessage(Tags.UPLOAD_ANYWAY);
      String cancel = messages.getMessage(Tags.CANCEL);
      StandalonePluginWorkspace workspace = ReviewContributeTasksPluginExtension.getPluginWorkspaceAccess();
      int option = JOptionPane.showOptionDialog(
          workspace == null ? null : (Component) workspace.getParentFrame(),
          new OptionPaneWithLink(message),
          messages.getMessage(Tags.UPLOAD_WARNING_TITLE),
          JOptionPane.OK_CANCEL_OPTION,
          JOptionPane.WARNING_MESSAGE,
          null,
          new Object[] {uploadAnyway, cancel},
          cancel);
      if (option == 0) {
        result.set(Result.UPLOAD_ANYWAY);
      }
    });
    return result.get();
  }
}
