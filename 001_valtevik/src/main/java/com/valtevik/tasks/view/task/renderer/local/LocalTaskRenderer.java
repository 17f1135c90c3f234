/*
 * Shows a local task by choosing one of four content panels from the task's state (empty,
 * uploading, in progress, otherwise preview) and passing each update on to that panel. The panel
 * is rebuilt only when the state calls for a different panel type. Focus, selection, background,
 * review-file highlighting, the updating flag and title saving are all forwarded to the current
 * panel. Until the first update call there is no content panel, so these calls fall back to this
 * panel or do nothing.
 */
package com.valtevik.tasks.view.task.renderer.local;

import com.valtevik.tasks.controller.TasksOperationsHandler;
import com.valtevik.tasks.view.task.LocalTask;
import com.valtevik.tasks.view.task.Task;
import com.valtevik.tasks.view.task.renderer.TaskRendererPanel;
import com.valtevik.tasks.view.task.renderer.local.panels.EmptyLocalTaskPanel;
import com.valtevik.tasks.view.task.renderer.local.panels.InProgressTaskPanel;
import com.valtevik.tasks.view.task.renderer.local.panels.PreviewTaskPanel;
import com.valtevik.tasks.view.task.renderer.local.panels.UploadingTaskPanel;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.net.URL;
import java.util.List;

import javax.swing.Action;

public class LocalTaskRenderer extends TaskRendererPanel {
  private TasksOperationsHandler handler;
  private TaskRendererPanel contentPanel;

  public LocalTaskRenderer(TasksOperationsHandler handler) {
    this.handler = handler;
    this.setOpaque(false);
    this.setLayout(new GridBagLayout());
  }

  @Override
  public void update(Task task) {
    // The task must be a LocalTask; any other Task type makes this cast throw.
    LocalTask localTask = (LocalTask) task;
    
    // Rebuilding only on a change of panel type lets an existing panel and its field values
    // survive repeated updates in the same state.
    if(contentMustBeChanged(localTask)) {
      removeAll();
      
      GridBagConstraints mainConstr = new GridBagConstraints();
      mainConstr.gridx = 0;
      mainConstr.gridy = 0;
      mainConstr.gridwidth = 1;
      mainConstr.gridheight = 1;
      mainConstr.weightx = 1;
      mainConstr.weighty = 1;
      mainConstr.fill = GridBagConstraints.BOTH;
      mainConstr.anchor = GridBagConstraints.CENTER;
      mainConstr.insets = new Insets(0, 0, 0, 0);
      
      // The checks run in the same order as in contentMustBeChanged. For example, a task that
      // reports both empty and uploading gets the empty panel in both places, so the two methods
      // agree.
      if(localTask.isEmpty()) {
        contentPanel = new EmptyLocalTaskPanel(handler);
      } else if(localTask.isUploading()) {
        contentPanel = new UploadingTaskPanel(handler);
      } else if(localTask.isInProgress()){
        contentPanel = new InProgressTaskPanel(handler);
      } else {
        contentPanel = new PreviewTaskPanel(handler);
      }
      
      add(contentPanel, mainConstr);
    }
    
    // The panel is never null here. On the first call the instanceof test sees null, so
    // contentMustBeChanged returns true and a panel is created.
    contentPanel.update(localTask);
    
    revalidate();
    doLayout();
    repaint();
  }

  /**
   * @param localTask The local task to check.
   * @return <code>true</code> if the panel must be changed.
   */
  private boolean contentMustBeChanged(LocalTask localTask) {
    boolean addPanel = false;
    if(localTask.isEmpty()) {
      addPanel = !(contentPanel instanceof EmptyLocalTaskPanel);
    } else if(localTask.isUploading()) {
      addPanel = !(contentPanel instanceof UploadingTaskPanel);
    } else if(localTask.isInProgress()){
      addPanel = !(contentPanel instanceof InProgressTaskPanel);
    } else {
      addPanel = !(contentPanel instanceof PreviewTaskPanel);
    }
    return addPanel;
  }

  @Override
  public void requestFocus() {
    if (contentPanel instanceof InProgressTaskPanel) {
      ((InProgressTaskPanel) contentPanel).requestFocusInTitleIfEmpty();
    } else {
      super.requestFocus();
    }
  }
  
  /**
   * When the content is not the in-progress panel, the files are not selected and this panel takes
   * focus instead.
   */
  public void highlightReviewFiles(List<URL> reviewFiles) {
    if (contentPanel instanceof InProgressTaskPanel) {
      ((InProgressTaskPanel) contentPanel).selectReviewFiles(reviewFiles);
    } else {
      super.requestFocus();
    }
  }

  @Override
  public void setBackground(Color bg) {
    // The content panel is null before the first update, so only this panel's own background is
    // set.
    if(contentPanel != null) {
      contentPanel.setBackground(bg);
    }
    super.setBackground(bg);
  }

  @Override
  public void setActions(List<Action> actions) {
    // Actions are not shown by this renderer.
  }

  @Override
  public void removeActions() {
  }

  @Override
  public void setSelected(boolean isSelected) {
    if(contentPanel != null) {
      contentPanel.setSelected(isSelected);
    }
  }

  public boolean isUpdating() {
    boolean updating = false;
    if(contentPanel instanceof InProgressTaskPanel) {
      updating = ((InProgressTaskPanel) contentPanel).isUpdating();
    }
    return updating;
  }

  /**
   * Saves the title through the handler only while the in-progress panel is shown.
   */
  public void componentResized() {
    if (contentPanel instanceof InProgressTaskPanel && handler != null) {
      ((InProgressTaskPanel) contentPanel).saveTaskTitle(handler);
    }
  }
}
