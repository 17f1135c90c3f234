package com.valtevik.tasks.view.task.renderer.local.panels;

import com.valtevik.tasks.DocumentationLinksConstants;
import com.valtevik.tasks.connection.BrowserOpener;
import com.valtevik.tasks.controller.LocalTaskHandler;
import com.valtevik.tasks.controller.TasksOperationsHandler;
import com.valtevik.tasks.ui.MessagesProvider;
import com.valtevik.tasks.ui.MultilineLabel;
import com.valtevik.tasks.ui.UserInteractionHelper;
import com.valtevik.tasks.ui.constants.Colors;
import com.valtevik.tasks.ui.constants.Tags;
import com.valtevik.tasks.view.LinkLabel;
import com.valtevik.tasks.view.task.LocalTask;
import com.valtevik.tasks.view.task.Task;
import com.valtevik.tasks.view.task.renderer.local.LocalTaskRendererPanel;
import com.valtevik.tasks.view.task.renderer.local.panels.LocalTaskPanelParts.LocalTaskErrorArea;
import com.valtevik.tasks.view.task.renderer.local.panels.LocalTaskPanelParts.ReviewFilesDrop;
import com.valtevik.tasks.view.task.renderer.resources.TopicReferenceInfo;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ro.sync.basic.util.URLUtil;

/**
 * The local task while it is edited: title, review files, DITA context, references, ignored
 * resources and the last error, with Next (preview) and Cancel. Files and maps-view topic
 * references dropped on it become review files.
 */
public class InProgressTaskPanel extends LocalTaskRendererPanel {

  /**
   * Serial version ID.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Logger for logging.
   */
  private static final Logger logger = LogManager.getLogger(InProgressTaskPanel.class.getName());

  /**
   * The most review files shown without scrolling.
   */
  private static final int MAX_VISIBLE_REVIEW_FILES = 6;

  /**
   * Task title field.
   */
  private final JTextField titleField = new JTextField();

  /**
   * The review files.
   */
  private final DefaultListModel<URL> reviewFilesModel = new DefaultListModel<>();

  /**
   * The list of review files.
   */
  private final JList<URL> reviewFilesList = new JList<>(reviewFilesModel);

  /**
   * The DITA context section, shown when the task has a DITA context.
   */
  private final JPanel ditaContextPanel = new JPanel(new GridBagLayout());

  /**
   * Context map choice.
   */
  private ContextFileChoice contextMapChoice;

  /**
   * DITAVAL choice.
   */
  private ContextFileChoice ditavalChoice;

  /**
   * Include references option, shown when the task has no DITA context.
   */
  private final JCheckBox includeReferencesCheckBox =
      new JCheckBox(MessagesProvider.getInstance().getMessage(Tags.INCLUDE_REFERENCES));

  /**
   * The ignored resources section.
   */
  private final JPanel ignoredResourcesPanel = new JPanel(new GridBagLayout());

  /**
   * The ignored resources, one a line.
   */
  private final MultilineLabel ignoredResourcesLabel = new MultilineLabel("");

  /**
   * The error of the local task.
   */
  private final LocalTaskErrorArea errorArea;

  /**
   * Takes the drops of review files.
   */
  private final ReviewFilesDrop drop;

  /**
   * <code>true</code> while the task is pushed into the components, so their listeners ignore the
   * changes.
   */
  private boolean updating;

  /**
   * Constructor.
   * 
   * @param tasksOperationsHandler The handler of the task operations.
   */
  public InProgressTaskPanel(TasksOperationsHandler tasksOperationsHandler) {
    final LocalTaskHandler localTaskHandler = tasksOperationsHandler.getLocalTaskHandler();
    MessagesProvider messages = MessagesProvider.getInstance();
    GridBagConstraints constr = LocalTaskPanelParts.frame(this);

    // Title.
    add(new JLabel(messages.getMessage(Tags.TITLE) + ":"), constr);
    titleField.getDocument().addDocumentListener(new DocumentListener() {
      @Override
      public void insertUpdate(DocumentEvent e) {
        saveTitle();
      }

      @Override
      public void removeUpdate(DocumentEvent e) {
        saveTitle();
      }

      @Override
      public void changedUpdate(DocumentEvent e) {
        saveTitle();
      }

      /**
       * Keeps the task title as typed, so a rebuilt panel shows it again.
       */
      private void saveTitle() {
        if (!updating) {
          saveTaskTitle(tasksOperationsHandler);
        }
      }
    });
    constr.gridy++;
    constr.insets = new Insets(3, 0, 0, 0);
    add(titleField, constr);

    // Review files.
    constr.gridy++;
    constr.insets = new Insets(11, 0, 0, 0);
    JLabel reviewFilesLabel = new JLabel(messages.getMessage(Tags.REVIEW_FILES) + ":");
    reviewFilesLabel.setToolTipText(messages.getMessage(Tags.REVIEW_FILES_EXPLANATION));
    add(reviewFilesLabel, constr);

    reviewFilesList.setCellRenderer(new FileNameRenderer());
    reviewFilesList.addKeyListener(new KeyAdapter() {
      @Override
      public void keyPressed(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_DELETE && !reviewFilesList.isSelectionEmpty()) {
          localTaskHandler.removeReviewFiles(reviewFilesList.getSelectedValuesList());
        }
      }
    });
    reviewFilesList.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        if (e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e)) {
          URL selected = reviewFilesList.getSelectedValue();
          if (selected != null) {
            tasksOperationsHandler.openInEditor(selected);
          }
        }
      }

      @Override
      public void mousePressed(MouseEvent e) {
        showReviewFilesPopup(e, tasksOperationsHandler);
      }

      @Override
      public void mouseReleased(MouseEvent e) {
        showReviewFilesPopup(e, tasksOperationsHandler);
      }
    });
    JScrollPane reviewFilesScroll = new JScrollPane(reviewFilesList);
    constr.gridy++;
    constr.insets = new Insets(3, 0, 0, 0);
    add(reviewFilesScroll, constr);

    JPanel reviewFilesActions = createLinksRow(
        LocalTaskPanelParts.link(Tags.ADD, () -> chooseMoreReviewFiles(localTaskHandler)),
        LocalTaskPanelParts.link(Tags.REMOVE, () -> {
          if (!reviewFilesList.isSelectionEmpty()) {
            localTaskHandler.removeReviewFiles(reviewFilesList.getSelectedValuesList());
          }
        }),
        LocalTaskPanelParts.link(Tags.REMOVE_ALL, localTaskHandler::removeAllLocalTaskReviewFiles));
    constr.gridy++;
    constr.insets = new Insets(3, 0, 0, 0);
    add(reviewFilesActions, constr);

    // DITA context.
    createDITAContextPanel(localTaskHandler);
    constr.gridy++;
    constr.insets = new Insets(11, 0, 0, 0);
    add(ditaContextPanel, constr);

    // Include references.
    includeReferencesCheckBox.setOpaque(false);
    includeReferencesCheckBox.addItemListener(e -> {
      if (!updating) {
        localTaskHandler.setIncludeReferences(includeReferencesCheckBox.isSelected());
      }
    });
    constr.gridy++;
    constr.insets = new Insets(7, 0, 0, 0);
    add(includeReferencesCheckBox, constr);

    // Ignored resources.
    createIgnoredResourcesPanel(localTaskHandler);
    constr.gridy++;
    constr.insets = new Insets(11, 0, 0, 0);
    add(ignoredResourcesPanel, constr);

    // Error.
    errorArea = new LocalTaskErrorArea(tasksOperationsHandler);
    constr.gridy++;
    add(errorArea, constr);

    // Next and Cancel. The title needs no saving on Next: it is saved as typed.
    LocalTaskPanelParts.addButtonsRow(this, constr,
        LocalTaskPanelParts.button(Tags.NEXT, e -> tasksOperationsHandler.previewLocalTaskReferences()),
        LocalTaskPanelParts.button(Tags.CANCEL, e -> tasksOperationsHandler.cancelLocalTask()));

    // Drop files or maps-view topic references on the task.
    drop = new ReviewFilesDrop(this, localTaskHandler) {
      /**
       * <code>true</code> while the drag is over the DITA context section.
       */
      private boolean dragOverDITAContext;

      @Override
      public void setPaintDropRectangle(boolean paint, DropTargetDragEvent dtde) {
        if (dtde != null) {
          Point location = SwingUtilities.convertPoint(
              dtde.getDropTargetContext().getComponent(), dtde.getLocation(), InProgressTaskPanel.this);
          dragOverDITAContext = ditaContextPanel.isVisible() && ditaContextPanel.getBounds().contains(location);
        }
        super.setPaintDropRectangle(paint, dtde);
      }

      @Override
      public boolean isDropOverDITAContext() {
        return dragOverDITAContext;
      }
    };
    drop.install(this, reviewFilesList, reviewFilesScroll.getViewport());
  }

  /**
   * @param links Links.
   * 
   * @return A row of the links, left aligned, with a separator between two links.
   */
  private static JPanel createLinksRow(LinkLabel... links) {
    JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
    row.setOpaque(false);
    for (LinkLabel link : links) {
      if (row.getComponentCount() > 0) {
        row.add(createSeparatorLabel());
      }
      row.add(link);
    }
    return row;
  }

  /**
   * @return A separator between two links.
   */
  private static JLabel createSeparatorLabel() {
    JLabel separator = new JLabel("|");
    separator.setForeground(Colors.INACTIVE_TEXT_COLOR);
    separator.setBorder(BorderFactory.createEmptyBorder(0, 7, 0, 7));
    return separator;
  }

  /**
   * Shows the open/remove menu of the review files on a popup trigger.
   * 
   * @param e                      The mouse event.
   * @param tasksOperationsHandler The handler of the task operations.
   */
  private void showReviewFilesPopup(MouseEvent e, TasksOperationsHandler tasksOperationsHandler) {
    if (e.isPopupTrigger()) {
      int index = reviewFilesList.locationToIndex(e.getPoint());
      if (index >= 0 && !reviewFilesList.isSelectedIndex(index)) {
        reviewFilesList.setSelectedIndex(index);
      }
      final List<URL> selected = reviewFilesList.getSelectedValuesList();
      final LocalTaskHandler localTaskHandler = tasksOperationsHandler.getLocalTaskHandler();
      JPopupMenu popup = new JPopupMenu();
      addMenuItem(popup, Tags.OPEN_IN_EDITOR, () -> {
        for (URL url : selected) {
          tasksOperationsHandler.openInEditor(url);
        }
      }).setEnabled(!selected.isEmpty());
      addMenuItem(popup, Tags.REMOVE, () -> localTaskHandler.removeReviewFiles(selected))
          .setEnabled(!selected.isEmpty());
      addMenuItem(popup, Tags.REMOVE_ALL, localTaskHandler::removeAllLocalTaskReviewFiles);
      popup.show(reviewFilesList, e.getX(), e.getY());
    }
  }

  /**
   * Adds an item to a popup menu.
   * 
   * @param popup  The menu.
   * @param tag    The key of the item text.
   * @param action What the item does.
   * 
   * @return The item.
   */
  private static JMenuItem addMenuItem(JPopupMenu popup, String tag, Runnable action) {
    return popup.add(new AbstractAction(MessagesProvider.getInstance().getMessage(tag)) {
      private static final long serialVersionUID = 1L;

      @Override
      public void actionPerformed(ActionEvent ev) {
        action.run();
      }
    });
  }

  /**
   * Creates the DITA context section: the context map and the DITAVAL, each with None and Choose.
   * 
   * @param localTaskHandler The handler of the local task.
   */
  private void createDITAContextPanel(LocalTaskHandler localTaskHandler) {
    MessagesProvider messages = MessagesProvider.getInstance();
    ditaContextPanel.setOpaque(false);
    GridBagConstraints constr = LocalTaskPanelParts.firstRow();
    JLabel contextLabel = new JLabel(messages.getMessage(Tags.DITA_CONTEXT) + ":");
    contextLabel.setToolTipText(messages.getMessage(Tags.CONTEXT_MAP_EXPLANATION));
    ditaContextPanel.add(contextLabel, constr);

    contextMapChoice = new ContextFileChoice("ditamap", Tags.NO_CONTEXT_MAP, Tags.CHOOSE_CONTEXT_MAP,
        localTaskHandler::rootMapChangedByUser);
    ditavalChoice = new ContextFileChoice("ditaval", Tags.NO_DITAVAL, Tags.CHOOSE_DITAVAL,
        localTaskHandler::setDitaval);

    constr.gridy++;
    constr.insets = new Insets(3, 0, 0, 0);
    ditaContextPanel.add(contextMapChoice.combo, constr);
    constr.gridy++;
    ditaContextPanel.add(ditavalChoice.combo, constr);
  }

  /**
   * Shows a file by its name, with its description as tooltip; other values as they are.
   */
  private static class FileNameRenderer extends DefaultListCellRenderer {

    /**
     * Serial version ID.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Shows a file by its name and its description as tooltip.
     */
    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index,
        boolean isSelected, boolean cellHasFocus) {
      Object shown = value instanceof URL ? URLUtil.extractFileName((URL) value) : value;
      JLabel label = (JLabel) super.getListCellRendererComponent(list, shown, index, isSelected, cellHasFocus);
      label.setToolTipText(value instanceof URL ? URLUtil.getDescription((URL) value) : null);
      return label;
    }
  }

  /**
   * A DITA context file choice: a combo showing the current file, None, and Choose, which opens a
   * file chooser.
   */
  private class ContextFileChoice {

    /**
     * The combo.
     */
    private final JComboBox<Object> combo = new JComboBox<>();

    /**
     * The text of the None item.
     */
    private final String noneText;

    /**
     * The text of the Choose item.
     */
    private final String chooseText;

    /**
     * The chooser title, also the tooltip while no file is set.
     */
    private final String chooseTitle;

    /**
     * The current file.
     */
    private URL current;

    /**
     * Constructor.
     * 
     * @param extension The extension of the chosen files.
     * @param noneTag   The key of the None text.
     * @param chooseTag The key of the Choose text.
     * @param setter    Sets the chosen file, or <code>null</code> for None.
     */
    ContextFileChoice(String extension, String noneTag, String chooseTag, Consumer<URL> setter) {
      noneText = MessagesProvider.getInstance().getMessage(noneTag);
      chooseTitle = MessagesProvider.getInstance().getMessage(chooseTag);
      chooseText = chooseTitle + "...";
      combo.setRenderer(new FileNameRenderer());
      combo.addItemListener(e -> {
        if (!updating && e.getStateChange() == ItemEvent.SELECTED) {
          Object item = e.getItem();
          if (noneText.equals(item)) {
            setter.accept(null);
          } else if (chooseText.equals(item)) {
            URL chosen = chooseContextFile(extension, chooseTitle);
            if (chosen != null) {
              setter.accept(chosen);
            } else {
              // Cancelled: show the current file again.
              update(current);
            }
          }
        }
      });
    }

    /**
     * Shows the current file.
     * 
     * @param file The current file, or <code>null</code>.
     */
    void update(URL file) {
      boolean wasUpdating = updating;
      updating = true;
      try {
        current = file;
        combo.removeAllItems();
        if (file != null) {
          combo.addItem(file);
        }
        combo.addItem(noneText);
        combo.addItem(chooseText);
        combo.setSelectedIndex(0);
        combo.setToolTipText(file != null ? URLUtil.getDescription(file) : chooseTitle);
      } finally {
        updating = wasUpdating;
      }
    }
  }

  /**
   * Opens a chooser for a DITA context file, in the folder of the context map.
   * 
   * @param extension The extension of the files offered.
   * @param title     The chooser title.
   * 
   * @return The chosen file, or <code>null</code> if cancelled.
   */
  private URL chooseContextFile(String extension, String title) {
    File currentDir = null;
    URL contextMap = contextMapChoice.current;
    if (contextMap != null) {
      File mapFile = URLUtil.getCanonicalFileFromFileUrl(contextMap);
      if (mapFile != null) {
        currentDir = mapFile.getParentFile();
      }
    }
    URL chosen = null;
    File file = UserInteractionHelper.chooseFile(extension, "*." + extension, currentDir, title);
    if (file != null) {
      try {
        chosen = URLUtil.correct(file);
      } catch (MalformedURLException e) {
        logger.error(e, e);
      }
    }
    return chosen;
  }

  /**
   * Creates the ignored resources section: the resources left out of the task, Remove all, and a
   * link to the documentation.
   * 
   * @param localTaskHandler The handler of the local task.
   */
  private void createIgnoredResourcesPanel(LocalTaskHandler localTaskHandler) {
    MessagesProvider messages = MessagesProvider.getInstance();
    ignoredResourcesPanel.setOpaque(false);
    GridBagConstraints constr = LocalTaskPanelParts.firstRow();
    ignoredResourcesPanel.add(new JLabel(messages.getMessage(Tags.MANAGE_IGNORED_RESOURCES_TITLE) + ":"), constr);

    MultilineLabel info = new MultilineLabel(messages.getMessage(Tags.MANAGE_IGNORED_RESOURCES_INFO));
    info.setForeground(Colors.INACTIVE_TEXT_COLOR);
    constr.gridy++;
    constr.insets = new Insets(3, 0, 0, 0);
    ignoredResourcesPanel.add(info, constr);

    constr.gridy++;
    ignoredResourcesPanel.add(ignoredResourcesLabel, constr);

    JPanel actions = createLinksRow(
        LocalTaskPanelParts.link(Tags.REMOVE_ALL, localTaskHandler::removeAllLocalTaskIgnoredResources),
        LocalTaskPanelParts.link(Tags.READ_MORE, () -> BrowserOpener.openWebpage(
            DocumentationLinksConstants.MANAGE_IGNORED_RESOURCES_DOCUMENTATION_LINK)));
    constr.gridy++;
    ignoredResourcesPanel.add(actions, constr);
  }

  @Override
  public void update(Task task) {
    if (task instanceof LocalTask) {
      LocalTask localTask = (LocalTask) task;
      updating = true;
      try {
        String title = localTask.getTitle() == null ? "" : localTask.getTitle();
        if (!title.equals(titleField.getText())) {
          titleField.setText(title);
        }

        List<URL> selected = reviewFilesList.getSelectedValuesList();
        reviewFilesModel.clear();
        for (URL url : localTask.getReviewFiles()) {
          reviewFilesModel.addElement(url);
        }
        reviewFilesList.setVisibleRowCount(
            Math.max(1, Math.min(MAX_VISIBLE_REVIEW_FILES, reviewFilesModel.getSize())));
        selectReviewFiles(selected);

        ditaContextPanel.setVisible(localTask.hasDitaContext());
        contextMapChoice.update(localTask.getRootMap());
        ditavalChoice.update(localTask.getDitaval());

        // References are never collected for a task with a DITA context.
        includeReferencesCheckBox.setVisible(!localTask.hasDitaContext());
        includeReferencesCheckBox.setSelected(localTask.isIncludeReferences());

        Set<TopicReferenceInfo> ignored = localTask.getIgnoredReferences();
        ignoredResourcesPanel.setVisible(!ignored.isEmpty());
        List<URL> ignoredFiles = new ArrayList<>();
        for (TopicReferenceInfo reference : ignored) {
          ignoredFiles.add(reference.getReferenceURL());
        }
        ignoredResourcesLabel.setText(LocalTaskPanelParts.toLines(ignoredFiles));

        errorArea.setError(localTask.getErrorMessage());
      } finally {
        updating = false;
      }
      revalidate();
      repaint();
    }
  }

  /**
   * Gives the focus to the title when it is empty, else to the review files.
   */
  public void requestFocusInTitleIfEmpty() {
    if (titleField.getText().isEmpty()) {
      titleField.requestFocusInWindow();
    } else {
      reviewFilesList.requestFocusInWindow();
    }
  }

  /**
   * Selects the given review files in the list and scrolls to the first one.
   * 
   * @param reviewFiles The files to select.
   */
  public void selectReviewFiles(List<URL> reviewFiles) {
    if (reviewFiles != null) {
      List<Integer> indices = new ArrayList<>();
      for (URL url : reviewFiles) {
        int index = reviewFilesModel.indexOf(url);
        if (index >= 0) {
          indices.add(index);
        }
      }
      int[] toSelect = indices.stream().mapToInt(Integer::intValue).toArray();
      reviewFilesList.setSelectedIndices(toSelect);
      if (toSelect.length > 0) {
        reviewFilesList.ensureIndexIsVisible(toSelect[0]);
      }
    }
  }

  /**
   * @return <code>true</code> while the task is being shown in the panel.
   */
  public boolean isUpdating() {
    return updating;
  }

  /**
   * Saves the title typed in the panel into the local task.
   * 
   * @param handler The handler of the task operations.
   */
  public void saveTaskTitle(TasksOperationsHandler handler) {
    handler.getLocalTaskHandler().setTitle(titleField.getText());
  }

  @Override
  protected void paintComponent(Graphics g) {
    super.paintComponent(g);
    drop.paintDropRectangle(g);
  }
}
