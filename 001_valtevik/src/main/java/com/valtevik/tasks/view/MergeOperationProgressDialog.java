package com.valtevik.tasks.view;

import com.valtevik.tasks.ReviewContributeTasksPluginExtension;
import com.valtevik.tasks.ui.MessagesProvider;
import com.valtevik.tasks.ui.constants.Tags;
import com.valtevik.tasks.ui.swing.layout.SwingUtil;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.WindowConstants;

import ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace;

/**
 * Progress dialog of the Get changes operation: the current step and a Cancel button.
 */
public class MergeOperationProgressDialog extends JDialog {

  /**
   * Serial version ID.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Shows the current step of the operation.
   */
  private final JLabel statusLabel = new JLabel(
      MessagesProvider.getInstance().getMessage(Tags.PREPARING_FILES_FOR_MERGE));

  /**
   * Constructor.
   */
  public MergeOperationProgressDialog() {
    super(getParentFrame(), MessagesProvider.getInstance().getMessage(Tags.GET_CHANGES), false);

    JPanel content = new JPanel(new GridBagLayout());
    content.setBorder(SwingUtil.createContainerRootMarginEmptyBorder());
    GridBagConstraints constr = new GridBagConstraints();
    constr.gridx = 0;
    constr.gridy = 0;
    constr.weightx = 1.0;
    constr.fill = GridBagConstraints.HORIZONTAL;
    constr.anchor = GridBagConstraints.WEST;
    constr.insets = new Insets(0, 0, 0, 0);
    content.add(statusLabel, constr);

    JProgressBar progressBar = new JProgressBar();
    progressBar.setIndeterminate(true);
    constr.gridy++;
    constr.insets = new Insets(7, 0, 0, 0);
    content.add(progressBar, constr);

    JButton cancelButton = new JButton(MessagesProvider.getInstance().getMessage(Tags.CANCEL));
    cancelButton.addActionListener(e -> doCancel());
    constr.gridy++;
    constr.fill = GridBagConstraints.NONE;
    constr.anchor = GridBagConstraints.EAST;
    constr.insets = new Insets(11, 0, 0, 0);
    content.add(cancelButton, constr);
    setContentPane(content);

    // Closing the window cancels, like the Cancel button.
    setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent e) {
        doCancel();
      }
    });
    setMinimumSize(new Dimension(400, 10));
    pack();
    setLocationRelativeTo(getOwner());
  }

  /**
   * @return The frame of the application, or <code>null</code> when there is none.
   */
  private static Frame getParentFrame() {
    StandalonePluginWorkspace pluginWorkspaceAccess = ReviewContributeTasksPluginExtension.getPluginWorkspaceAccess();
    return pluginWorkspaceAccess == null ? null : (Frame) pluginWorkspaceAccess.getParentFrame();
  }

  /**
   * Shows the current step of the operation.
   * 
   * @param status The step description.
   */
  public void setStatus(String status) {
    statusLabel.setText(status);
    // A longer step description widens the dialog instead of being cut.
    if (getContentPane().getPreferredSize().width > getContentPane().getWidth()) {
      pack();
    }
  }

  /**
   * Called when the user cancels the operation; hides the dialog.
   */
  public void doCancel() {
    setVisible(false);
  }
}
