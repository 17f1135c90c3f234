/*
 * Swing panel that shows a local task while it uploads: its title, an indeterminate progress bar,
 * an italic status text and a cancel button, stacked in one column with GridBagLayout. The
 * constructor builds the layout once by reusing one constraints object and moving gridy down one
 * row per component. Afterwards, update refreshes only the two texts. Cancel goes to the handler
 * passed in at construction.
 */
package com.valtevik.tasks.view.task.renderer.local.panels;

import com.valtevik.tasks.controller.TasksOperationsHandler;
import com.valtevik.tasks.ui.MessagesProvider;
import com.valtevik.tasks.ui.constants.Colors;
import com.valtevik.tasks.ui.swing.layout.SwingUtil;
import com.valtevik.tasks.view.task.LocalTask;
import com.valtevik.tasks.view.task.Task;
import com.valtevik.tasks.view.task.renderer.local.LocalTaskRendererPanel;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;

/**
 * Upload panel.
 */
public class UploadingTaskPanel extends LocalTaskRendererPanel {

  /**
   * Task title.
   */
  private final JTextArea titleTextArea = new JTextArea();
  /**
   * Upload progress bar.
   */
  private final JProgressBar progressBar = new JProgressBar();
  /**
   * Progress status textual description.
   */
  private final JTextArea progressStatusArea = new JTextArea();

  /**
   * Constructor.
   */
  public UploadingTaskPanel(TasksOperationsHandler tasksOperationsHandler) {

    // The outer line border frames the task, and the inner empty border adds the container margin
    // inside it.
    setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Colors.TASK_BORDER),
        SwingUtil.createContainerRootMarginEmptyBorder()));
    // Add content
    setLayout(new GridBagLayout());
    // One constraints object is reused for every row. GridBagLayout stores a copy on each add, so
    // later changes do not alter rows already added.
    GridBagConstraints mainConstr = new GridBagConstraints();

    titleTextArea.setLineWrap(true);
    titleTextArea.setWrapStyleWord(true);
    titleTextArea.setEditable(false);
    // Being non-opaque lets the panel background show through, so the read-only text looks like a
    // wrapped label.
    titleTextArea.setOpaque(false);

    // Add content
    mainConstr.gridx = 0;
    mainConstr.gridy = 0;
    mainConstr.gridwidth = 1;
    mainConstr.gridheight = 1;
    mainConstr.weightx = 1;
    mainConstr.weighty = 0;
    mainConstr.fill = GridBagConstraints.HORIZONTAL;
    mainConstr.anchor = GridBagConstraints.WEST;
    mainConstr.insets = new Insets(0, 0, 0, 0);
    add(titleTextArea, mainConstr);

    // It stays indeterminate because no code here sets a progress value.
    progressBar.setIndeterminate(true);
    mainConstr.gridy++;
    // Fill, anchor and weights carry over from the title row; only the 7-pixel top gap changes.
    mainConstr.insets = new Insets(7, 0, 0, 0);
    this.add(progressBar, mainConstr);

    progressStatusArea.setLineWrap(true);
    progressStatusArea.setWrapStyleWord(true);
    progressStatusArea.setEditable(false);
    progressStatusArea.setOpaque(false);
    // The minimum size keeps the status text from collapsing to nothing when the panel gets too
    // little space.
    progressStatusArea.setMinimumSize(new Dimension(50, 50));
    progressStatusArea.setFont(progressStatusArea.getFont().deriveFont(Font.ITALIC));
    progressStatusArea.setForeground(Colors.INACTIVE_TEXT_COLOR);
    mainConstr.gridy++;
    add(progressStatusArea, mainConstr);

    // Add action buttons to task
    mainConstr.gridy++;
    // With NONE and EAST, the button keeps its preferred size and sits at the right edge.
    mainConstr.fill = GridBagConstraints.NONE;
    mainConstr.anchor = GridBagConstraints.EAST;
    mainConstr.insets = new Insets(16, 0, 0, 0);
    // Create cancel button.
    final JButton cancelButton = new JButton(MessagesProvider.getInstance().getMessage("cancel"));
    cancelButton.addActionListener(x -> tasksOperationsHandler.cancelTaskUpload());
    add(cancelButton, mainConstr);
  }

  @Override
  public void update(Task task) {
    // Any other Task type is ignored, so the previous texts remain shown.
    if (task instanceof LocalTask) {
      LocalTask localTask = (LocalTask) task;
      this.titleTextArea.setText(localTask.getTitle());
      this.progressStatusArea.setText(localTask.getUploadStatus());
    }
  }

}
