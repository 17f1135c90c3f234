package com.valtevik.tasks.view.task.renderer.local.panels;

import com.valtevik.tasks.controller.LocalTaskHandler;
import com.valtevik.tasks.controller.TasksOperationsHandler;
import com.valtevik.tasks.ui.AWTUtil;
import com.valtevik.tasks.ui.MessagesProvider;
import com.valtevik.tasks.ui.MultilineLabel;
import com.valtevik.tasks.ui.constants.Tags;
import com.valtevik.tasks.view.task.LocalTask;
import com.valtevik.tasks.view.task.Task;
import com.valtevik.tasks.view.task.renderer.local.LocalTaskRendererPanel;
import com.valtevik.tasks.view.task.renderer.local.panels.LocalTaskPanelParts.LocalTaskErrorArea;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * The local task before upload: its title, review files and the referenced files detected in them,
 * with Back (edit), Upload and Cancel. A task without a title or without review files is not
 * uploaded.
 */
public class PreviewTaskPanel extends LocalTaskRendererPanel {

  /**
   * Serial version ID.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Task title.
   */
  private final MultilineLabel titleLabel = new MultilineLabel("");

  /**
   * The review files, one a line.
   */
  private final MultilineLabel reviewFilesLabel = new MultilineLabel("");

  /**
   * The referenced files, one a line, or the detection status.
   */
  private final MultilineLabel referencesLabel = new MultilineLabel("");

  /**
   * The error of the local task, or why it is not uploaded.
   */
  private final LocalTaskErrorArea errorArea;

  /**
   * The handler of the local task.
   */
  private final LocalTaskHandler localTaskHandler;

  /**
   * The task shown.
   */
  private LocalTask localTask;

  /**
   * The review files whose references were (or are being) detected.
   */
  private List<URL> detectedFor;

  /**
   * <code>true</code> when the references of {@link #detectedFor} are known.
   */
  private boolean detected;

  /**
   * The referenced files detected, <code>null</code> if none.
   */
  private Set<URL> referenceFiles;

  /**
   * Why the last upload was refused, <code>null</code> if it was not.
   */
  private String refusal;

  /**
   * Constructor.
   * 
   * @param tasksOperationsHandler The handler of the task operations.
   */
  public PreviewTaskPanel(TasksOperationsHandler tasksOperationsHandler) {
    this.localTaskHandler = tasksOperationsHandler.getLocalTaskHandler();
    GridBagConstraints constr = LocalTaskPanelParts.frame(this);

    titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD));
    add(titleLabel, constr);

    addSection(Tags.REVIEW_FILES, reviewFilesLabel, constr);
    addSection(Tags.REFERENCES_FILES, referencesLabel, constr);

    errorArea = new LocalTaskErrorArea(tasksOperationsHandler);
    constr.gridy++;
    constr.insets = new Insets(11, 0, 0, 0);
    add(errorArea, constr);

    LocalTaskPanelParts.addButtonsRow(this, constr,
        LocalTaskPanelParts.button(Tags.BACK, e -> tasksOperationsHandler.editLocalTask()),
        LocalTaskPanelParts.button(Tags.UPLOAD, e -> upload(tasksOperationsHandler)),
        LocalTaskPanelParts.button(Tags.CANCEL, e -> tasksOperationsHandler.cancelLocalTask()));
  }

  /**
   * Adds a titled section as the next two rows.
   * 
   * @param titleTag The key of the section title.
   * @param content  The content of the section.
   * @param constr   The constraints of the previous row.
   */
  private void addSection(String titleTag, JComponent content, GridBagConstraints constr) {
    constr.gridy++;
    constr.insets = new Insets(11, 0, 0, 0);
    add(new JLabel(MessagesProvider.getInstance().getMessage(titleTag) + ":"), constr);
    constr.gridy++;
    constr.insets = new Insets(3, 0, 0, 0);
    add(content, constr);
  }

  /**
   * Uploads the task with the detected referenced files, unless it has no title or no review file.
   * 
   * @param tasksOperationsHandler The handler of the task operations.
   */
  private void upload(TasksOperationsHandler tasksOperationsHandler) {
    String title = localTask == null ? null : localTask.getTitle();
    refusal = null;
    if (title == null || title.trim().isEmpty()) {
      refusal = MessagesProvider.getInstance().getMessage(Tags.ENTER_TASK_TITLE_MESSAGE);
    } else if (localTaskHandler.getLocalTaskReviewFilesCount() == 0) {
      refusal = MessagesProvider.getInstance().getMessage(Tags.CANNOT_UPLOAD_TASK_NO_REVIEW_FILE);
    }

    if (refusal != null) {
      errorArea.setError(refusal);
      revalidate();
      repaint();
    } else {
      // References still being detected are detected again by the packaging thread.
      final boolean known = detected;
      final Set<URL> knownReferences = referenceFiles;
      tasksOperationsHandler.uploadLocalTask(
          () -> known ? knownReferences : localTaskHandler.detectReferenceFiles(true));
    }
  }

  @Override
  public void update(Task task) {
    if (task instanceof LocalTask) {
      localTask = (LocalTask) task;
      titleLabel.setText(localTask.getTitle() == null ? "" : localTask.getTitle());
      titleLabel.setVisible(localTask.getTitle() != null);
      reviewFilesLabel.setText(LocalTaskPanelParts.toLines(localTask.getReviewFiles()));
      detectReferences();
      errorArea.setError(refusal != null ? refusal : localTask.getErrorMessage());
      revalidate();
      repaint();
    }
  }

  /**
   * Detects in the background the files referenced from the review files, when these changed.
   */
  private void detectReferences() {
    final List<URL> reviewFiles = new ArrayList<>(localTask.getReviewFiles());
    if (!reviewFiles.equals(detectedFor)) {
      detectedFor = reviewFiles;
      detected = false;
      referenceFiles = null;
      MessagesProvider messages = MessagesProvider.getInstance();
      if (!localTask.isIncludeReferences()) {
        detected = true;
        referencesLabel.setText(messages.getMessage(Tags.NO_REFERENCES_FILES_WILL_BE_UPLOADED));
      } else {
        referencesLabel.setText(messages.getMessage(Tags.DETECTING_REFERENCES_FILES));
        Thread detection = new Thread(() -> {
          Set<URL> references = localTaskHandler.detectReferenceFiles(true);
          AWTUtil.invokeLater(() -> {
            // A later change of the review files started another detection.
            if (reviewFiles == detectedFor) {
              referenceFiles = references;
              detected = true;
              referencesLabel.setText(references == null || references.isEmpty()
                  ? messages.getMessage(Tags.NO_REFERENCES_FILES_DETECTED) : LocalTaskPanelParts.toLines(references));
              revalidate();
              repaint();
            }
          });
        }, "Detect referenced files");
        detection.setDaemon(true);
        detection.start();
      }
    }
  }
}
