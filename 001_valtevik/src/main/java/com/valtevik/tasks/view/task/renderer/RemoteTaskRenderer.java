/*
 * Renders one remote task as a bordered panel on a GridBagLayout with three rows: a right-aligned
 * toolbar of new-message and changed-file links, a full-width summary link, then the creation time
 * beside a toolbar of task actions. The constructor builds the components once, and update(Task)
 * refills them from a RemoteTask. update also installs a fresh open-in-browser action, which the
 * summary link and the activity links all call. setActions and removeActions toggle the action
 * buttons and whether the summary link is active. paint fills the background when the entry is
 * selected or has activity, and each child forwards popup-trigger mouse events to the tasks list
 * through the handler.
 */
package com.valtevik.tasks.view.task.renderer;

import com.valtevik.tasks.controller.TasksOperationsHandler;
import com.valtevik.tasks.ui.ComponentsNames;
import com.valtevik.tasks.ui.MessagesProvider;
import com.valtevik.tasks.ui.constants.Colors;
import com.valtevik.tasks.ui.swing.layout.SwingUtil;
import com.valtevik.tasks.view.HoverButtonsToolbar;
import com.valtevik.tasks.view.LinkTextArea;
import com.valtevik.tasks.view.task.RemoteTask;
import com.valtevik.tasks.view.task.Task;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JLabel;

/**
 * Renderer for remote tasks.
 */
public class RemoteTaskRenderer extends TaskRendererPanel {

  /**
   * Patterns chosen by formatDateInCurrentContext: time alone for today, weekday, day and time for
   * another day of the current month, month and day for another month of the current year, and
   * month, day and year otherwise.
   */
  private static final String DAY_HOUR_MIN_DATE_FORMAT = "EEE dd H:mm";
  private static final String MONTH_DAY_DATE_FORMAT = "MMM dd";
  private static final String HOUR_MIN_DATE_FORMAT = "H:mm";
  private static final String EXTENDED_DATE_FORMAT = "MMM dd yyyy";

  /**
   * Formatters shared by every renderer, keyed by pattern and filled lazily; the map has no
   * synchronization.
   */
  private static final Map<String, DateFormat> dateFormatters = new HashMap<>();

  /**
   * Task summary text area.
   */
  private final LinkTextArea summaryLinkTextArea;
  
  /**
   * For displaying task creation time.
   */
  private final JLabel creationTimeLabel = new JLabel();
  
  /**
   * For displaying offered task actions (like 'Pick', 'Done', ...).
   */
  private final HoverButtonsToolbar actionsToolbar;


  /**
   * Top-row toolbar whose links are rebuilt on each update from the task's new-message and
   * changed-file counts.
   */
  private final HoverButtonsToolbar messagesAndChangesToolbar;
  
  /**
   * The action for the open in browser button.
   */
  private AbstractAction openTaskInBrowserAction = null;
  
  /**
   * The tasks operations handler.
   */
  private final TasksOperationsHandler handler;

  /**
   * <code>true</code> to indicate that the task has activity.
   */
  private boolean hasActivity;

  /**
   * ID of the task last passed to update; stays null until a RemoteTask has been shown.
   */
  private String taskId = null;
  
  /**
   * Adjustment for the link text area top to match with other components. 
   */
  private static int LINK_TOP_ADJUSTMENT = 6;

  /**
   * Constructor.
   */
  public RemoteTaskRenderer(TasksOperationsHandler handler) {
    this.handler = handler;
    
    setName(ComponentsNames.REMOTE_TASK.toString());
    
    this.setBorder(
        BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(Colors.TASK_BORDER),
            SwingUtil.createContainerMarginEmptyBorder()));
    
    this.setLayout(new GridBagLayout());
    
    // One constraints object is reused for every row, so a field keeps its value until it is
    // reset; for example, the WEST anchor set for the summary still applies to the creation time
    // label.
    GridBagConstraints mainConstr = new GridBagConstraints();
    mainConstr.gridx      = 0;
    mainConstr.gridy      = 0;
    mainConstr.gridwidth  = 2;
    mainConstr.gridheight = 1;
    mainConstr.weightx    = 1;
    mainConstr.weighty    = 0;
    mainConstr.fill       = GridBagConstraints.NONE;
    mainConstr.anchor     = GridBagConstraints.EAST;
    mainConstr.insets     = new Insets(0, 0, 0, 0);
    
    
    // Row 0 spans both columns, anchored EAST without fill, so the activity links sit at the right
    // edge.
    this.messagesAndChangesToolbar = new HoverButtonsToolbar(0, 0) {
      @Override
      public void delegatePopupTriggerEvent(MouseEvent e) {
        handler.delegateMouseEventToTasksList(e);
      }
    };
    this.add(messagesAndChangesToolbar, mainConstr);


    mainConstr.gridx = 0;
    mainConstr.gridy++;
    mainConstr.gridwidth  = 2;
    mainConstr.weightx    = 1;
    mainConstr.fill       = GridBagConstraints.HORIZONTAL;
    mainConstr.anchor     = GridBagConstraints.WEST;
    // Top gap of 11 - 6 = 5 pixels, with the remaining 6 supplied by the LINK_TOP_ADJUSTMENT
    // handed to the components themselves.
    mainConstr.insets = new Insets(11 - LINK_TOP_ADJUSTMENT, 0, 0, 0);
    this.summaryLinkTextArea = new LinkTextArea(
        null, 
        MessagesProvider.getInstance().getMessage("summary_tooltip"), 
        false, 
        true, LINK_TOP_ADJUSTMENT, 0) {
      @Override
      public void performAction() {
        // A click opens the task only while the link is active, which setActions turns on and
        // removeActions turns off; before the first update the action is still null, so nothing
        // happens.
        if (summaryLinkTextArea.isLinkActive()) {
          if (openTaskInBrowserAction != null) {
            openTaskInBrowserAction.actionPerformed(null);
          }
        }
      }
      
      @Override
      public void delegatePopupTriggerEvent(MouseEvent e) {
        handler.delegateMouseEventToTasksList(e);
      }
    };
    this.add(summaryLinkTextArea, mainConstr);
    
    
    // Row 2 splits into two columns: the label keeps its natural width (weightx 0, no fill) and
    // the actions toolbar in column 1 takes the rest.
    mainConstr.gridy++;
    mainConstr.gridwidth  = 1;
    mainConstr.weightx    = 0;
    mainConstr.fill       = GridBagConstraints.NONE;
    mainConstr.insets     = new Insets(11 - LINK_TOP_ADJUSTMENT, 0, 0, 0);
    creationTimeLabel.setForeground(Colors.INACTIVE_TEXT_COLOR);
    // The 6-pixel empty top border plus the 5-pixel inset give the time text an 11-pixel offset
    // from the summary.
    creationTimeLabel.setBorder(BorderFactory.createEmptyBorder(LINK_TOP_ADJUSTMENT, 0, 0, 0));
    this.add(creationTimeLabel, mainConstr);
    
    
    mainConstr.gridx ++;
    mainConstr.weightx   = 1;
    mainConstr.fill      = GridBagConstraints.HORIZONTAL;
    mainConstr.anchor    = GridBagConstraints.EAST;
    // Extra left inset of 11 separates the action buttons from the time text.
    mainConstr.insets    = new Insets(11 - LINK_TOP_ADJUSTMENT, 11, 0, 0);
    this.actionsToolbar = new HoverButtonsToolbar(LINK_TOP_ADJUSTMENT, 0) {
      @Override
      public void delegatePopupTriggerEvent(MouseEvent e) {
        handler.delegateMouseEventToTasksList(e);
      }
    };
    this.add(actionsToolbar, mainConstr);
  }
  
  @Override
  public void update(final Task task) {
    // A task that is not a RemoteTask leaves every field as it was; only the opacity is reset.
    if (task instanceof RemoteTask) {
      this.taskId = task.getID();
      RemoteTask remoteTask = (RemoteTask) task;

      // Activity makes paint draw the highlight background even when the entry is not selected.
      hasActivity = remoteTask.getNewMessagesCount() > 0 || remoteTask.getFilesChangedCount() > 0;

      summaryLinkTextArea.setText(remoteTask.getSummary());
      
      Date date = new Date(remoteTask.getTimestamp());
      creationTimeLabel.setText(formatDateInCurrentContext(date));
      
      // A new action per update, capturing remoteTask, so the summary and the activity links open
      // the task most recently shown.
      this.openTaskInBrowserAction = new AbstractAction() {
        @Override
        public void actionPerformed(ActionEvent e) {
          handler.openInBrowser(remoteTask);
        }
      };
      
      // Empty text for zero, the singular message for one, otherwise the x_new_messages pattern
      // with the count as MessageFormat argument 0, e.g. 3 fills in "3".
      StringBuilder info = new StringBuilder();
      int newMessagesCount = remoteTask.getNewMessagesCount();
      if (newMessagesCount > 0) {
        if (newMessagesCount == 1) {
          info.append(MessagesProvider.getInstance().getMessage("one_new_message"));
        } else {
          info.append(
              MessageFormat.format(
                  MessagesProvider.getInstance().getMessage("x_new_messages"),
                  newMessagesCount));
        }
      }

      String newMessagesInfo = info.toString();
      
      
      // Same rule for changed files: empty for zero, singular for one, the formatted pattern for
      // more.
      info = new StringBuilder();
      int filesChangedCount = remoteTask.getFilesChangedCount();
      if (filesChangedCount > 0) {
        if (filesChangedCount == 1) {
          info.append(MessagesProvider.getInstance().getMessage("one_file_changed"));
        } else {
          info.append(
              MessageFormat.format(
                  MessagesProvider.getInstance().getMessage("x_files_changed"),
                  filesChangedCount));
        }
      }

      String newChangesInfo = info.toString();
      
      
      List<Action> actions = new ArrayList<>();

      // Only non-empty texts become link actions, so a task without activity passes an empty list,
      // and one with both lists messages before changes.
      if (!newMessagesInfo.isEmpty()) {
        AbstractAction newMessagesAction = new AbstractAction(newMessagesInfo) {
          @Override
          public void actionPerformed(ActionEvent e) {
            openTaskInBrowserAction.actionPerformed(null);
          }
        };
        newMessagesAction.putValue(Action.SHORT_DESCRIPTION, MessagesProvider.getInstance().getMessage("new_messages_tooltip"));
        actions.add(newMessagesAction);
      }
      
      if (!newChangesInfo.isEmpty()) {
        AbstractAction newChangesAction = new AbstractAction(newChangesInfo) {
          @Override
          public void actionPerformed(ActionEvent e) {
            openTaskInBrowserAction.actionPerformed(null);
          }
        };
        newChangesAction.putValue(Action.SHORT_DESCRIPTION, MessagesProvider.getInstance().getMessage("new_changes_tooltip"));
        actions.add(newChangesAction);
      }

      // Each link area the toolbar returns becomes active only while the mouse is over it.
      List<LinkTextArea> linkTextAreas = messagesAndChangesToolbar.setActions(actions, false, Colors.INACTIVE_TEXT_COLOR, false);
      for (final LinkTextArea linkTextArea : linkTextAreas) {
        linkTextArea.addMouseListener(new MouseAdapter() {
          @Override
          public void mouseEntered(MouseEvent e) {
            linkTextArea.setLinkActive(true);
          }

          @Override
          public void mouseExited(MouseEvent e) {
            linkTextArea.setLinkActive(false);
          }
        });
      }
    }
    
    // Transparent so that, unless paint fills a highlight, the list behind shows through.
    this.setOpaque(false);
  }

  /**
   * Builds a string for the timestamp received.
   * 
   * @param date the date to detect.
   * 
   * @return A string for the timestamp received.
   */
  public static String formatDateInCurrentContext(Date date) {
    // Starts from the fullest pattern, which dates in other years keep, and narrows it as year,
    // month and day match the current time in the default time zone; e.g. same year and month but
    // another day gives weekday, day and time.
    String dateFormat = EXTENDED_DATE_FORMAT;

    GregorianCalendar calendar = new GregorianCalendar();
    calendar.setTime(date);

    GregorianCalendar currentCalendar = new GregorianCalendar();
    if (calendar.get(Calendar.YEAR) == currentCalendar.get(Calendar.YEAR)) {
      if (calendar.get(Calendar.MONTH) == currentCalendar.get(Calendar.MONTH)) {
        if (calendar.get(Calendar.DAY_OF_MONTH) == currentCalendar.get(Calendar.DAY_OF_MONTH)) {
          dateFormat = HOUR_MIN_DATE_FORMAT;
        } else {
          dateFormat = DAY_HOUR_MIN_DATE_FORMAT;
        }
      } else {
        dateFormat = MONTH_DAY_DATE_FORMAT;
      }
    }

    // Each pattern's formatter is created on first use and reused afterwards.
    DateFormat df = dateFormatters.get(dateFormat);
    if (df == null) {
      df = new SimpleDateFormat(dateFormat);
      dateFormatters.put(dateFormat, df);
    }
    return df.format(date);
  }
  
  
  /**
   * Sets the task actions.
   * 
   * @param actions list of actions shown for a selected entry.
   * 
   */
  @Override
  public void setActions(List<Action> actions) {
    // Old buttons are removed before the new ones are added, and the summary becomes an active
    // link that opens the task.
    actionsToolbar.removeAll();
    actionsToolbar.setActions(actions, true, null, true);
    summaryLinkTextArea.setLinkActive(true);
    // The toolbar's children changed, so layout and painting are redone.
    revalidate();
    repaint();
  }
  
  /**
   * Clears the task actions.
   */
  @Override
  public void removeActions() {
    // Empties the toolbar and deactivates the summary link, so summary clicks do nothing until
    // setActions is called again.
    actionsToolbar.removeAll();
    summaryLinkTextArea.setLinkActive(false);
    revalidate();
    repaint();
  }

  @Override
  public void paint(Graphics g) {
    // Highlight the selected entry or the one with activity.
    if (isSelected() || hasActivity) {
      // The fill is drawn before super.paint so the children draw over it; the selection color
      // takes precedence over the activity color.
      Graphics2D gg = (Graphics2D) g;
      gg.setColor(isSelected() ? Colors.SELECTION_COLOR_FOR_PAINT : Colors.TASK_WITH_CHANGES_COLOR_FOR_PAINT);
      gg.fillRect(0, 0, getWidth(), getHeight());
    }
    
    super.paint(g);
  }
  
  /**
   * @return The summary text area.
   */
  public LinkTextArea getSummaryLinkTextArea() {
    return summaryLinkTextArea;
  }
  
  /**
   * @return The creation time label.
   */
  public JLabel getCreationTimeLabel() {
    return creationTimeLabel;
  }
  
  /**
   * @return The new messages and changes toolbar.
   */
  public HoverButtonsToolbar getMessagesAndChangesToolbar() {
    return messagesAndChangesToolbar;
  }
  
  /**
   * @return The task ID.
   */
  public String getTaskId() {
    return taskId;
  }
}
