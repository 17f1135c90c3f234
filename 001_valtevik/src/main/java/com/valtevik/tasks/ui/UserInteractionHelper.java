package com.valtevik.tasks.ui;

import com.valtevik.tasks.ReviewContributeTasksPluginExtension;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.function.Supplier;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

import ro.sync.ui.Icons;

/**
 * User interaction helper class for dialogs.
 *
 */
public class UserInteractionHelper {

  /**
   * Constructor.
   */
  private UserInteractionHelper() {
  }

  /**
   * Show an error dialog.
   * 
   * @param message The message to be displayed
   * @param title The title string
   */
  public static void showErrorDialog(String message, String title) {
    // Every dialog here uses the workspace parent frame as owner, so the workspace must be
    // available before any of these calls.
    JOptionPane.showMessageDialog(
        (Component) ReviewContributeTasksPluginExtension.getPluginWorkspaceAccess().getParentFrame(),
        message, title, JOptionPane.ERROR_MESSAGE);
  }

  /**
   * Show info dialog with update content and copy instruments.
   * 
   * @param title Dialog title.
   * @param initialMessage Initial dialog message content.
   * @param finalMessageSupplier Update message supplier.
   */
  public static void showInfoWithCopy(String title, String initialMessage, Supplier<String> finalMessageSupplier) {
    // Modal; returns after the user closes the dialog. Choosing the copy option copies the message
    // shown at that moment. That is still the initial message if the supplier has not finished.
    Component parentComponent = (Component) ReviewContributeTasksPluginExtension.getPluginWorkspaceAccess().getParentFrame();
    String close = MessagesProvider.getInstance().getMessage("close");
    String copy = MessagesProvider.getInstance().getMessage("close_and_close");
    JOptionPane pane = new JOptionPane(initialMessage, JOptionPane.INFORMATION_MESSAGE, JOptionPane.YES_NO_OPTION, null, new String[] {copy, close}, close);
    pane.setComponentOrientation(parentComponent.getComponentOrientation());
    JDialog dialog = pane.createDialog(parentComponent, title);
    // The supplier runs on its own thread, started before the modal setVisible blocks, so a slow
    // supplier does not freeze the dialog. The message is swapped on the event thread and the
    // dialog resized to fit.
    new Thread(() -> {
      String message = finalMessageSupplier.get();
      AWTUtil.invokeSynchronously(() -> {
        pane.setMessage(message);
        pane.repaint();
        dialog.pack();
      });
    }).start();
    dialog.setVisible(true);
    // Identity comparison works because the pane reports the same String instance given in the
    // options array. Closing the window matches nothing and copies nothing.
    if (pane.getValue() == copy) {
      StringSelection selection = new StringSelection(pane.getMessage().toString());
      Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
      clipboard.setContents(selection, selection);
    }
  }
  
  /**
   * Show a pop-up with internationalized message and title.
   * 
   * @param title Popup title.
   * @param message Message to be displayed.
   */
  public static void showInfo(String title, String message) {
    Component parentComponent = (Component) ReviewContributeTasksPluginExtension.getPluginWorkspaceAccess().getParentFrame();
    String ok = MessagesProvider.getInstance().getMessage("Ok");
  
    // A wrapping text area keeps long messages readable. 60 columns set the width and words are
    // not split. It is read-only and transparent so it looks like a label.
    JTextArea label = new JTextArea(message);
    label.setOpaque(false);
    label.setText(message);
    label.setColumns(60);
    label.setLineWrap(true);
    label.setWrapStyleWord(true);
    label.setMargin(new Insets(5, 5, 5, 5));
    label.setBorder(new EmptyBorder(2, 2, 2, 2));
    label.setEditable(false);

    // A single option, the localized "Ok".
    JOptionPane pane = new JOptionPane(label, JOptionPane.INFORMATION_MESSAGE, JOptionPane.DEFAULT_OPTION, null, null, ok);

    JDialog dialog = pane.createDialog(parentComponent, fixLeftSpace(title));
    pane.setSize(new Dimension(400, 100));
    dialog.pack();
    dialog.setVisible(true);
  }

  /**
   * Create an info button that displays a popup with a title and message.
   * 
   * @param title The title of the popup.
   * @param message The message of the popup.
   * @return A JLabel info button.
   */
  public static JLabel buildInfoButton(String title, String message) {
    JLabel comp = new JLabel();
    comp.setIcon(Icons.getIcon("/images/InlineHelp16.png"));
    comp.setBorder(new EmptyBorder(5, 10, 5, 10));
    comp.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseReleased(MouseEvent e) {
        // Releases that are popup triggers, the context-menu click on some platforms, do not open
        // the popup.
        if (!e.isPopupTrigger()) {
          UserInteractionHelper.showInfo(title, message);
        }
      }
    });

    return comp;
  }

  /**
   * Show a confirn dialog for the specified parent and with a question message.
   * 
   * @param message The confirmation message.
   * @param title The dialog title.
   * @return true if confirmed.
   */
  public static boolean showConfirmDialog(String message, String title) {
    return showConfirmDialog(message, title, false, JOptionPane.QUESTION_MESSAGE);
  }

  /**
   * Show a confirn dialog for the specified parent.
   * 
   * @param message The confirmation message.
   * @param title The dialog title.
   * @param htmlWithLink <code>true</code> if the message contain links.
   * @param messageType the type of the message be displayed: 
   * {@link javax.swing.JOptionPane#ERROR_MESSAGE}, {@link javax.swing.JOptionPane#INFORMATION_MESSAGE},
   * {@link javax.swing.JOptionPane#WARNING_MESSAGE}, {@link javax.swing.JOptionPane#QUESTION_MESSAGE},
   * or {@link javax.swing.JOptionPane#PLAIN_MESSAGE}.
   * @return true if confirmed.
   */
  public static boolean showConfirmDialog(String message, String title, boolean htmlWithLink, int messageType) {
    return showConfirmDialog(message, title, htmlWithLink, JOptionPane.YES_NO_OPTION, messageType);
  }

  /**
   * Show a confirn dialog for the specified parent.
   * 
   * @param message The confirmation message.
   * @param title The dialog title.
   * @param htmlWithLink <code>true</code> if the message contain links.
   * @param optionType an int designating the options available on the dialog: <code>YES_NO_OPTION</code>, 
   * <code>YES_NO_CANCEL_OPTION</code>, or <code>OK_CANCEL_OPTION</code>, <code>JOptionPane.DEFAULT_OPTION</code>
   * @param messageType the type of the message be displayed: 
   * {@link javax.swing.JOptionPane#ERROR_MESSAGE}, {@link javax.swing.JOptionPane#INFORMATION_MESSAGE},
   * {@link javax.swing.JOptionPane#WARNING_MESSAGE}, {@link javax.swing.JOptionPane#QUESTION_MESSAGE},
   * or {@link javax.swing.JOptionPane#PLAIN_MESSAGE}.
   * @return true if confirmed.
   */
  public static boolean showConfirmDialog(String message, String title, boolean htmlWithLink, int optionType, int messageType) {
    // Only YES counts as confirmation; No, Cancel and closing the dialog all yield false.
    return JOptionPane.showConfirmDialog(
        (Component) ReviewContributeTasksPluginExtension.getPluginWorkspaceAccess().getParentFrame(),
        htmlWithLink ? new OptionPaneWithLink(message) : message,
        fixLeftSpace(title), 
        optionType, 
        messageType) == JOptionPane.YES_OPTION;
  }
  
  /**
   * Show a message dialog.
   * 
   * @param message The confirmation message.
   * @param title The dialog title
   * @param messageType the kind of icon to be displayed: 
   * {@link javax.swing.JOptionPane#ERROR_MESSAGE}, {@link javax.swing.JOptionPane#INFORMATION_MESSAGE},
   * {@link javax.swing.JOptionPane#WARNING_MESSAGE}, {@link javax.swing.JOptionPane#QUESTION_MESSAGE},
   * or {@link javax.swing.JOptionPane#PLAIN_MESSAGE}
   */
  public static void showMessageDialog(String message, String title, int messageType) 
  {
    JOptionPane.showMessageDialog(
        (Component) ReviewContributeTasksPluginExtension.getPluginWorkspaceAccess().getParentFrame(),
        message, 
        title,
        messageType);
  }

  /**
   * Show a confirmation dialog for the specified parent
   * @param message The confirmation message
   * @param title The dialog title
   * @param action The action which must be confirmed
   * @return true if confirmed
   */
  public static boolean showConfirmDialog(String message, String title, String action) {
    return showConfirmDialog(message, title, action, 
        MessagesProvider.getInstance().getMessage("cancel_button_text"), JOptionPane.QUESTION_MESSAGE);
  }

  /**
   * Show a confirmation dialog for the specified parent
   * 
   * @param message The confirmation message.
   * @param title The dialog title.
   * @param okActionName The action which must be confirmed.
   * @param cancelActionName The cancel action name.
   * 
   * @return <code>true</code> if confirmed the ok action.
   */
  public static boolean showConfirmDialog(
      String message, String title, String okActionName, String cancelActionName, int messageType) {
    // showOptionDialog returns the index of the chosen option. Index 0, okActionName, equals
    // YES_OPTION (0) and means confirmed. Cancel is 1 and closing is CLOSED_OPTION (-1).
    Object[] options = new Object[]{
        okActionName, 
        cancelActionName,
    };

    Component parentComponent = (Component) ReviewContributeTasksPluginExtension.getPluginWorkspaceAccess().getParentFrame();
    return JOptionPane.showOptionDialog(
        parentComponent,
        message, 
        fixLeftSpace(title),
        JOptionPane.OK_CANCEL_OPTION, 
        messageType, 
        null, 
        options, 
        okActionName) == JOptionPane.YES_OPTION;
  }

  /**
   * Show an options dialog for the specified parent.
   * 
   * @param message The message.
   * @param title The dialog title.
   * @param optionType The option type.
   * @param messageType The message type.
   * @param options The option names. The first one is the initial selection.
   * 
   * @return <code>true</code> if the first option was chosen.
   */
  public static boolean showOptionsDialog(
      String message, String title, int optionType, int messageType, String[] options) {

    int result = JOptionPane.showOptionDialog(
        (Component) ReviewContributeTasksPluginExtension.getPluginWorkspaceAccess().getParentFrame(), 
        message, 
        fixLeftSpace(title),
        optionType, 
        messageType, 
        null, 
        options, 
        options[0]);

    // OK_OPTION is 0, the index of options[0], so only the first option returns true. An empty
    // options array fails on options[0] before any dialog opens.
    return result == JOptionPane.OK_OPTION;
  }

  /**
   * Open files dialog.
   * 
   * @param filesExtension Files extension.
   * @param filterName Filter name.
   * 
   * @return Chosen files.
   */
  public static File[] chooseFiles(String filesExtension, String filterName, File currentDirectory) {
    // A null extension passes no filter array to the chooser.
    return ReviewContributeTasksPluginExtension.getPluginWorkspaceAccess().chooseFiles(
        currentDirectory, 
        MessagesProvider.getInstance().getMessage("open"),
        filesExtension == null ? null : new String[] {filesExtension},
        filterName);
  }

  /**
   * Choose a file, using the default root directory.
   * 
   * @param filesExtension File extension.
   * @param filterName Filter name.
   * @param title The title of the dialog.
   *
   * @return The selected file or <code>null</code> if canceled.
   */
  public static File chooseFile(String filesExtension, String filterName, File currentDirectory, String title) {
    return ReviewContributeTasksPluginExtension.getPluginWorkspaceAccess().chooseFile(
        currentDirectory,
        title,
        new String[] {filesExtension}, 
        filterName, 
        false);
  }

  /**
   * Choose a directory.
   * 
   * @return The selected directory or <code>null</code> if canceled.
   */
  public static File chooseDirectory() {
    return ReviewContributeTasksPluginExtension.getPluginWorkspaceAccess().chooseDirectory();
  }
  
  /**
   * Prefixes the given title with spaces.
   * 
   * @param title Text to be displayed.
   * @return The fixed text.
   */
  private static String fixLeftSpace(String title) {
    // Titles get two leading spaces, e.g. "Confirm" becomes "  Confirm". showErrorDialog,
    // showInfoWithCopy and showMessageDialog do not apply this.
    return "  " + title;
  }
}
