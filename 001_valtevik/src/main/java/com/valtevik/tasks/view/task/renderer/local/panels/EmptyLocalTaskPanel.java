package com.valtevik.tasks.view.task.renderer.local.panels;

import com.valtevik.tasks.controller.TasksOperationsHandler;
import com.valtevik.tasks.ui.MessagesProvider;
import com.valtevik.tasks.ui.MultilineLabel;
import com.valtevik.tasks.ui.constants.Colors;
import com.valtevik.tasks.ui.constants.Tags;
import com.valtevik.tasks.view.task.Task;
import com.valtevik.tasks.view.task.renderer.local.LocalTaskRendererPanel;
import com.valtevik.tasks.view.task.renderer.local.panels.LocalTaskPanelParts.ReviewFilesDrop;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.JLabel;

/**
 * The local task before anything is added to it: the "new task" title, a drop area and a link that
 * opens a file chooser. Files and maps-view topic references dropped on it become review files.
 */
public class EmptyLocalTaskPanel extends LocalTaskRendererPanel {

  /**
   * Serial version ID.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Takes the drops of review files.
   */
  private final ReviewFilesDrop drop;

  /**
   * Constructor.
   * 
   * @param tasksOperationsHandler The handler of the task operations.
   */
  public EmptyLocalTaskPanel(TasksOperationsHandler tasksOperationsHandler) {
    GridBagConstraints constr = LocalTaskPanelParts.frame(this);

    JLabel titleLabel = new JLabel(MessagesProvider.getInstance().getMessage(Tags.NEW_TASK));
    titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD));
    add(titleLabel, constr);

    MultilineLabel dropMessage = new MultilineLabel(
        MessagesProvider.getInstance().getMessage(Tags.DRAG_AND_DROP_HERE_MESSAGE));
    dropMessage.setForeground(Colors.INACTIVE_TEXT_COLOR);
    constr.gridy++;
    constr.insets = new Insets(7, 0, 0, 0);
    add(dropMessage, constr);

    // Opens a file chooser.
    constr.gridy++;
    constr.weightx = 0;
    constr.fill = GridBagConstraints.NONE;
    add(LocalTaskPanelParts.link(Tags.ADD,
        () -> chooseMoreReviewFiles(tasksOperationsHandler.getLocalTaskHandler())), constr);

    drop = new ReviewFilesDrop(this, tasksOperationsHandler.getLocalTaskHandler());
    drop.install(this, dropMessage);
  }

  @Override
  public void update(Task task) {
    // The empty task shows no task data.
  }

  @Override
  protected void paintComponent(Graphics g) {
    super.paintComponent(g);
    drop.paintDropRectangle(g);
  }
}
