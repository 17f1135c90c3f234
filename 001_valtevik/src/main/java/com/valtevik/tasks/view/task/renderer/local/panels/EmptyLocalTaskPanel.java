package com.valtevik.tasks.view.task.renderer.local.panels;

import com.valtevik.tasks.controller.TasksOperationsHandler;
import com.valtevik.tasks.ui.MessagesProvider;
import com.valtevik.tasks.ui.MultilineLabel;
import com.valtevik.tasks.ui.constants.Colors;
import com.valtevik.tasks.ui.constants.Tags;
import com.valtevik.tasks.ui.swing.layout.SwingUtil;
import com.valtevik.tasks.view.LinkLabel;
import com.valtevik.tasks.view.task.Task;
import com.valtevik.tasks.view.task.renderer.local.LocalTaskDropTargetListener;
import com.valtevik.tasks.view.task.renderer.local.LocalTaskRendererPanel;
import com.valtevik.tasks.view.task.renderer.resources.TopicReferenceInfo;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.net.URL;
import java.util.List;

import javax.swing.BorderFactory;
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
   * <code>true</code> while an accepted drag is over the panel.
   */
  private boolean paintDropRectangle;

  /**
   * Constructor.
   * 
   * @param tasksOperationsHandler The handler of the task operations.
   */
  public EmptyLocalTaskPanel(TasksOperationsHandler tasksOperationsHandler) {
    setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Colors.TASK_BORDER),
        SwingUtil.createContainerRootMarginEmptyBorder()));
    setLayout(new GridBagLayout());
    GridBagConstraints constr = new GridBagConstraints();
    constr.gridx = 0;
    constr.gridy = 0;
    constr.weightx = 1;
    constr.fill = GridBagConstraints.HORIZONTAL;
    constr.anchor = GridBagConstraints.WEST;
    constr.insets = new Insets(0, 0, 0, 0);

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
    LinkLabel addLink = new LinkLabel(MessagesProvider.getInstance().getMessage(Tags.ADD)) {
      private static final long serialVersionUID = 1L;

      @Override
      protected void performAction() {
        chooseMoreReviewFiles(tasksOperationsHandler.getLocalTaskHandler());
      }
    };
    constr.gridy++;
    constr.weightx = 0;
    constr.fill = GridBagConstraints.NONE;
    add(addLink, constr);

    LocalTaskDropTargetListener dropListener = new LocalTaskDropTargetListener() {
      @Override
      public void setPaintDropRectangle(boolean paint, DropTargetDragEvent dtde) {
        paintDropRectangle = paint;
        repaint();
      }

      @Override
      public boolean isDropOverDITAContext() {
        // The empty task shows no DITA context to drop on.
        return false;
      }

      @Override
      public void addReviewInfo(List<URL> reviewFiles, List<TopicReferenceInfo> ignoredTopicReferences) {
        tasksOperationsHandler.getLocalTaskHandler().addReviewFiles(reviewFiles, ignoredTopicReferences, false);
      }
    };
    new DropTarget(this, DnDConstants.ACTION_COPY_OR_MOVE, dropListener);
    new DropTarget(dropMessage, DnDConstants.ACTION_COPY_OR_MOVE, dropListener);
  }

  @Override
  public void update(Task task) {
    // The empty task shows no task data.
  }

  @Override
  protected void paintComponent(Graphics g) {
    super.paintComponent(g);
    if (paintDropRectangle) {
      InProgressTaskPanel.paintDropRectangle(this, g);
    }
  }
}
