/*
 * Builds an info strip with a question label, a button that calls the abstract showTasksView, a
 * close button and a "read more" link that opens the plugin introduction page in a browser.
 * Closing hides the panel and stores SHOW_INFO_PANEL_IN_DITAMAP_VIEW as false. A GridBagLayout
 * places the label and close button on row 0 and the create button and link on row 1.
 */
package com.valtevik.tasks.ui;

import com.valtevik.tasks.PluginConstants;
import com.valtevik.tasks.connection.BrowserOpener;
import com.valtevik.tasks.options.OptionTag;
import com.valtevik.tasks.options.OptionsManager;
import com.valtevik.tasks.ui.constants.Colors;
import com.valtevik.tasks.view.LinkTextArea;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.text.MessageFormat;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.ToolTipManager;

import ro.sync.exml.workspace.api.standalone.ui.ToolbarButton;
import ro.sync.ui.Icons;

/**
 * Subclasses decide what showTasksView does. The panel only wires it to the create-review button.
 */
public abstract class DitaMapsManagerInfoPanel extends JPanel {
  /**
   * Constructor.
   */
  public DitaMapsManagerInfoPanel() {
    // Top border (and none left, bottom and right).
    this.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Colors.INFO_PANEL_TOP_BORDER));
    
    this.setLayout(new GridBagLayout());
    // Info message.
    JLabel questionLabel = new JLabel(MessagesProvider.getInstance().getMessage("dita_map_info_panel_question"));
    
    // Create review button.
    JButton createReviewButton = new JButton();
    createReviewButton.setAction(new AbstractAction(MessagesProvider.getInstance().getMessage("create_review_task_button_text")) {
      @Override
      public void actionPerformed(ActionEvent e) {
        showTasksView();
      }
    });
    
    // Create close button.
    JButton closeButton = new ToolbarButton(new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // Only this panel is hidden here. The stored option is the persisted record that it was
        // dismissed.
        DitaMapsManagerInfoPanel.this.setVisible(false);
        // Do not show the info panel again.
        OptionsManager.getInstance().setBooleanProperty(OptionTag.SHOW_INFO_PANEL_IN_DITAMAP_VIEW, false);
      }
    }, false);
    closeButton.setToolTipText(MessagesProvider.getInstance().getMessage("close"));
    closeButton.setIcon(Icons.getIcon("/images/CloseDatePicker12.png"));
    closeButton.setFocusable(false);
    
    // Read more about the content fusion.
    LinkTextArea readMoreLink = new LinkTextArea(
        MessagesProvider.getInstance().getMessage("read_more"),
        MessageFormat.format(MessagesProvider.getInstance().getMessage("read_more_tooltip"), PluginConstants.VIEW_TITLE), 
        true, false) {

      @Override
      public void performAction() {
        BrowserOpener.openWebpage(PluginConstants.PLUGIN_INTRODUCTION_DOC_LINK);
      }

      // Left empty, so popup-trigger mouse events on the link do nothing.
      @Override
      public void delegatePopupTriggerEvent(MouseEvent e) {
      }
    };
    
    // Layout the components.
    
    GridBagConstraints constraints = new GridBagConstraints();
    // One constraints object is reused for all four components. GridBagLayout stores a copy on
    // each add, including the Insets, so later edits affect only the components added after them.
    constraints.gridx = 0;
    constraints.gridy = 0;
    
    constraints.gridwidth = 2;
    constraints.gridheight = 1;
    
    constraints.weightx = 0;
    constraints.weighty = 0;
    
    constraints.fill = GridBagConstraints.NONE;
    
    constraints.anchor = GridBagConstraints.WEST;
    
    constraints.insets = new Insets(9, 9, 0, 0);
    add(questionLabel, constraints);
    
    // The close button goes to column 2 because the label spans columns 0 and 1. Its weightx of 1
    // gives column 2 all the spare width, and NORTHEAST pins the button to the top-right corner.
    constraints.gridx+=2;
    constraints.gridwidth = 1;
    constraints.weightx = 1;
    constraints.anchor = GridBagConstraints.NORTHEAST;
    constraints.insets = new Insets(3, 11, 0, 3);
    add(closeButton, constraints);
 
    // Row 1 resets weightx to 0, so only column 2 grows when the panel widens.
    constraints.gridx = 0;
    constraints.gridy ++;
    constraints.weightx = 0;
    constraints.anchor = GridBagConstraints.WEST;
    constraints.insets = new Insets(7, 9, 9, 0);
    
    add(createReviewButton, constraints);
    
    constraints.gridx ++;
    constraints.anchor = GridBagConstraints.EAST;
    // Changes only the left inset of the copy stored for the link. The create button keeps its
    // left inset of 9.
    constraints.insets.left = 7;
    
    add(readMoreLink, constraints);
    
    ToolTipManager.sharedInstance().registerComponent(this);
  }

  /**
   * Shows the tasks view.
   */
  public abstract void  showTasksView();
}
