package com.valtevik.tasks.view.task.renderer.local.panels;

import com.valtevik.tasks.PluginConstants;
import com.valtevik.tasks.ReviewContributeTasksPluginExtension;
import com.valtevik.tasks.controller.LocalTaskHandler;
import com.valtevik.tasks.controller.TasksOperationsHandler;
import com.valtevik.tasks.ui.IconsProvider;
import com.valtevik.tasks.ui.MessagesProvider;
import com.valtevik.tasks.ui.MultilineLabel;
import com.valtevik.tasks.ui.constants.Colors;
import com.valtevik.tasks.ui.swing.layout.SwingUtil;
import com.valtevik.tasks.view.LinkLabel;
import com.valtevik.tasks.view.dpi.ResultsViewDPI;
import com.valtevik.tasks.view.task.LocalTask;
import com.valtevik.tasks.view.task.renderer.local.LocalTaskDropTargetListener;
import com.valtevik.tasks.view.task.renderer.resources.TopicReferenceInfo;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.util.Collection;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import ro.sync.basic.util.URLUtil;
import ro.sync.document.DocumentPositionedInfo;
import ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace;

/**
 * What the local task panels share: their frame and one-column layout, links, the buttons row, the
 * list of files as text, the drop of review files, and the error area.
 */
final class LocalTaskPanelParts {

  /**
   * Only static members.
   */
  private LocalTaskPanelParts() {
  }

  /**
   * Gives a local task panel its frame and a one-column grid bag layout.
   * 
   * @param panel The panel.
   * 
   * @return The constraints of its first row.
   */
  static GridBagConstraints frame(JComponent panel) {
    panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Colors.TASK_BORDER),
        SwingUtil.createContainerRootMarginEmptyBorder()));
    panel.setLayout(new GridBagLayout());
    return firstRow();
  }

  /**
   * @return The constraints of the first row of a one-column grid bag layout: full width, left
   *         aligned, no insets.
   */
  static GridBagConstraints firstRow() {
    GridBagConstraints constr = new GridBagConstraints();
    constr.gridx = 0;
    constr.gridy = 0;
    constr.weightx = 1;
    constr.fill = GridBagConstraints.HORIZONTAL;
    constr.anchor = GridBagConstraints.WEST;
    constr.insets = new Insets(0, 0, 0, 0);
    return constr;
  }

  /**
   * @param tag    The key of the link text.
   * @param action What a click on the link does.
   * 
   * @return The link.
   */
  static LinkLabel link(String tag, Runnable action) {
    return new LinkLabel(MessagesProvider.getInstance().getMessage(tag)) {
      private static final long serialVersionUID = 1L;

      @Override
      protected void performAction() {
        action.run();
      }
    };
  }

  /**
   * @param tag    The key of the button text.
   * @param action What a press of the button does.
   * 
   * @return The button.
   */
  static JButton button(String tag, ActionListener action) {
    JButton button = new JButton(MessagesProvider.getInstance().getMessage(tag));
    button.addActionListener(action);
    return button;
  }

  /**
   * Adds the buttons, right aligned, as the next row of a panel.
   * 
   * @param panel   The panel.
   * @param constr  The constraints of its previous row.
   * @param buttons The buttons.
   */
  static void addButtonsRow(JComponent panel, GridBagConstraints constr, JButton... buttons) {
    JPanel buttonsPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 7, 0));
    buttonsPanel.setOpaque(false);
    for (JButton button : buttons) {
      buttonsPanel.add(button);
    }
    constr.gridy++;
    constr.insets = new Insets(16, 0, 0, 0);
    panel.add(buttonsPanel, constr);
  }

  /**
   * @param urls Files.
   * 
   * @return Their descriptions, one a line.
   */
  static String toLines(Collection<URL> urls) {
    StringBuilder lines = new StringBuilder();
    for (URL url : urls) {
      if (lines.length() > 0) {
        lines.append('\n');
      }
      lines.append(URLUtil.getDescription(url));
    }
    return lines.toString();
  }

  /**
   * Makes the files and maps-view topic references dropped on a panel review files of the local
   * task, and frames the panel while an accepted drag is over it.
   */
  static class ReviewFilesDrop extends LocalTaskDropTargetListener {

    /**
     * The panel.
     */
    private final JComponent panel;

    /**
     * The handler of the local task.
     */
    private final LocalTaskHandler localTaskHandler;

    /**
     * <code>true</code> while an accepted drag is over the panel.
     */
    private boolean paintDropRectangle;

    /**
     * Constructor.
     * 
     * @param panel            The panel.
     * @param localTaskHandler The handler of the local task.
     */
    ReviewFilesDrop(JComponent panel, LocalTaskHandler localTaskHandler) {
      this.panel = panel;
      this.localTaskHandler = localTaskHandler;
    }

    /**
     * Takes the drops on the given components.
     * 
     * @param targets The panel and those of its components that take drops themselves.
     */
    void install(Component... targets) {
      for (Component target : targets) {
        new DropTarget(target, DnDConstants.ACTION_COPY_OR_MOVE, this);
      }
    }

    /**
     * Remembers whether to frame the panel, and repaints it.
     */
    @Override
    public void setPaintDropRectangle(boolean paint, DropTargetDragEvent dtde) {
      paintDropRectangle = paint;
      panel.repaint();
    }

    /**
     * @return <code>false</code>: a drop here is no DITA context.
     */
    @Override
    public boolean isDropOverDITAContext() {
      // The panel shows no DITA context to drop on.
      return false;
    }

    /**
     * Adds the dropped files as review files of the local task.
     */
    @Override
    public void addReviewInfo(List<URL> reviewFiles, List<TopicReferenceInfo> ignoredTopicReferences) {
      localTaskHandler.addReviewFiles(reviewFiles, ignoredTopicReferences, false);
    }

    /**
     * Paints the frame that shows a drop will be accepted, while it will.
     * 
     * @param g The graphics of the panel.
     */
    void paintDropRectangle(Graphics g) {
      if (paintDropRectangle) {
        g.setColor(Colors.LINK_COLOR);
        g.drawRect(0, 0, panel.getWidth() - 1, panel.getHeight() - 1);
        g.drawRect(1, 1, panel.getWidth() - 3, panel.getHeight() - 3);
      }
    }
  }

  /**
   * The error of the local task: an error icon and the message. A click shows the error's entry in
   * the results view.
   */
  static class LocalTaskErrorArea extends JPanel {

    /**
     * Serial version ID.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The error message.
     */
    private final MultilineLabel messageLabel = new MultilineLabel("");

    /**
     * Constructor.
     * 
     * @param handler The handler of the task operations.
     */
    LocalTaskErrorArea(TasksOperationsHandler handler) {
      super(new BorderLayout(5, 0));
      setOpaque(false);
      JLabel iconLabel = new JLabel(IconsProvider.getInstance().getIcon("/Error16.png"));
      iconLabel.setVerticalAlignment(JLabel.TOP);
      add(iconLabel, BorderLayout.WEST);
      messageLabel.setForeground(Colors.ERROR_COLOR);
      add(messageLabel, BorderLayout.CENTER);
      MouseAdapter showError = new MouseAdapter() {
        @Override
        public void mouseClicked(MouseEvent e) {
          ResultsViewDPI errorDPI = findLocalTaskError();
          if (errorDPI != null) {
            handler.showError(errorDPI);
          }
        }
      };
      setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
      addMouseListener(showError);
      messageLabel.addMouseListener(showError);
      iconLabel.addMouseListener(showError);
      setVisible(false);
    }

    /**
     * Shows an error message, or hides the area.
     * 
     * @param message The message, or <code>null</code> for none.
     */
    void setError(String message) {
      messageLabel.setText(message == null ? "" : message);
      setVisible(message != null && !message.isEmpty());
    }

    /**
     * @return The latest entry of the local task in the results view, or <code>null</code>.
     */
    private static ResultsViewDPI findLocalTaskError() {
      ResultsViewDPI found = null;
      StandalonePluginWorkspace workspace = ReviewContributeTasksPluginExtension.getPluginWorkspaceAccess();
      if (workspace != null) {
        List<DocumentPositionedInfo> results =
            workspace.getResultsManager().getAllResults(PluginConstants.RESULTS_VIEW_TAB_NAME);
        for (DocumentPositionedInfo dpi : results) {
          if (dpi instanceof ResultsViewDPI
              && LocalTask.LOCAL_TASK_ID.equals(((ResultsViewDPI) dpi).getTaskID())) {
            found = (ResultsViewDPI) dpi;
          }
        }
      }
      return found;
    }
  }
}
