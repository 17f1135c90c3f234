package com.valtevik.tasks.options;

import com.valtevik.tasks.ReviewContributeTasksPluginExtension;
import com.valtevik.tasks.connectiontest.TestServerConnectionDialog;
import com.valtevik.tasks.ui.MessagesProvider;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * The options page panel containing a text field for the URL of the 
 * Fusion server and a button for connecting to it.
 *
 */
public class OptionsPagePanel extends JPanel {
	
	/**
	 * Text field for the URL of the Fusion server.
	 */
	private final JTextField serverURLField = new JTextField();
	
  /**
	 * Test connection button to add the button and listeners.
	 */
	private JButton checkConnectionButton = new JButton();
	
	
	

	/**
	 * Constructor. Creates the panel
	 */
	public OptionsPagePanel() {
		super(new GridBagLayout());

		GridBagConstraints constr = new GridBagConstraints();
		
		constr.gridx = 0;
		constr.gridy = 0;
		constr.gridwidth = 1;
		constr.gridheight = 1;
		constr.weightx = 0;
		constr.weighty = 0;
		constr.fill = GridBagConstraints.NONE; 
		constr.anchor = GridBagConstraints.WEST; 
		constr.insets = new Insets(0, 0, 0, 0); 

		// Server URL label.
		add(new JLabel(MessagesProvider.getInstance().getMessage("server_address") + ":"), constr);
		
		// Text field.
		constr.gridx++;
		constr.weightx = 1;
		constr.fill = GridBagConstraints.HORIZONTAL;
		constr.ipadx = 1; 
		// This changes the shared Insets object, so the button added later also gets the 5 pixel
		// left gap. The filler panel gets a fresh Insets instead.
		constr.insets.left = 5;
		this.add(serverURLField, constr);
		
		// check connection button.
		constr.gridx++;
		// Weight and fill are reset so only the text field stretches horizontally.
		constr.weightx = 0;
		constr.fill = GridBagConstraints.NONE;
	
	  // Registered before init() sets the text, so a non-empty initial URL already runs this
	  // check. All three document events share the same rule.
	  serverURLField.getDocument().addDocumentListener(new DocumentListener() {
      @Override
      public void changedUpdate(DocumentEvent e) {
        changed();
      }

      @Override
      public void removeUpdate(DocumentEvent e) {
        changed();
      }

      @Override
      public void insertUpdate(DocumentEvent e) {
        changed();
      }

      private void changed() {
        checkConnectionButton.setEnabled(!serverURLField.getText().trim().isEmpty());
      }
    });
	  
	  serverURLField.addKeyListener(new KeyAdapter() {
      @Override
      public void keyPressed(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_ENTER) {
          // Hitting ENTER triggers the test connection button if it's enabled
          if (checkConnectionButton.isEnabled()) {
            checkConnectionButton.doClick();
            // Consumed so no other listener acts on the same Enter press.
            e.consume();
          }
        }
      }
    });
	  
	  // setAction also sets the button's label from the action name.
	  checkConnectionButton.setAction(new AbstractAction(
	      MessagesProvider.getInstance().getMessage("test_connection") + "...") {
      private static final long serialVersionUID = 1L;

      @Override
      public void actionPerformed(ActionEvent e) {
        TestServerConnectionDialog testDialog = new TestServerConnectionDialog();
        String newServerURL = testDialog.showDialog(serverURLField.getText().trim());
        // A null result leaves the field unchanged. Otherwise the dialog's URL replaces it.
        if (newServerURL != null) {
          serverURLField.setText(newServerURL);
        }
      }
    });
    this.add(checkConnectionButton, constr);

		// Add an empty panel with weights to fill the extra space.
		constr.gridx = 0;
		constr.gridy++;
		// The filler row takes all the vertical weight so the controls stay at the top.
		constr.weighty = 1;
		constr.fill = GridBagConstraints.BOTH; 
		constr.insets = new Insets(0, 0, 0, 0); 
		this.add(new JPanel(), constr);
		
		// Set the server URL from options.
		init();
	}
	
	
	/**
   * Get the set server's URL.
   * 
   * @return Fusion server URL.
   */
  public String getServerURL()  {
    // Delete the last '/' if the URL ends with multiple
   return OptionsUtils.removeLastSlashesFromServerURL(serverURLField.getText());
  }
	
	
	/**
	 * Sets the new Fusion server URL.
	 * 
	 * @param url New server URL.
	 */
	public void setServerURL(String url) {
	  String imposedServerURL = ReviewContributeTasksPluginExtension.getImposedServerURL();
	  // An imposed URL overrides the given one. A null url is written as null, and any other url
	  // is trimmed.
	  if(imposedServerURL == null){
	    serverURLField.setText(url != null? url.trim() : url);
	  } else {
	    serverURLField.setText(imposedServerURL);
	  }
	  
	  // Prevent editing by the user in case there is an imposed URL.
	  serverURLField.setEnabled(imposedServerURL == null);
	}
	
	
	/**
   * Get the text field for Fusion server.
   * 
   * @return Server URL text field.
   */
	JTextField getServerURLField() {
		return serverURLField;
	}

	/**
	 * Sets the server URL in the text box.
	 */
	public void init() {
		  // Falls back to the SERVER_URL default when nothing is stored.
		  setServerURL(OptionsManager.getInstance().getStringProperty(OptionTag.SERVER_URL));
	}
}
