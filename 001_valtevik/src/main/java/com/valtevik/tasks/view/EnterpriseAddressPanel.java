package com.valtevik.tasks.view;

import com.valtevik.tasks.ui.constants.Colors;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.Border;

/**
 * Panel for gathering the oXygen Enterprise address from user
 */
public class EnterpriseAddressPanel extends JPanel {
  /**
   * Serial version ID.
   */
  private static final long serialVersionUID = 1L;
  /**
   * Name of the text field where the custom server is set.
   */
  public static final String ENTERPRISE_ADDRESS_FIELD = "ENT_ADR_F";
  
  /**
   * Custom server field.
   */
  private JTextField enterpriseAddressField;

  /**
   * Normal border for the custom server field.
   */
  private Border customServerFieldNormalBorder;

  /**
   * Error border for the custom server field.
   */
  private Border customServerFieldErrorBorder;
  
  /**
   * Constructor.
   * 
   * @param onSubmit                  Callback used when for performing an action on submit.
   */
  public EnterpriseAddressPanel(Runnable onSubmit) {
    super(new GridBagLayout());

    
    // A single cell with weight 1.0 and horizontal fill, so the field spans the whole panel width.
    GridBagConstraints serverConstr = new GridBagConstraints();
    serverConstr.gridx = 0;
    serverConstr.gridy = 0;
    serverConstr.gridwidth = 1;
    serverConstr.gridheight = 1;
    serverConstr.weightx = 1.0;
    serverConstr.weighty = 0.0;
    serverConstr.fill = GridBagConstraints.HORIZONTAL;
    serverConstr.anchor = GridBagConstraints.WEST;
    serverConstr.insets = new Insets(0, 0, 0, 0);
    enterpriseAddressField = new JTextField();
    // The fixed name lets other code find this field by name.
    enterpriseAddressField.setName(ENTERPRISE_ADDRESS_FIELD);
    add(enterpriseAddressField, serverConstr);
    // Captures the look-and-feel border before any error border is set; hideErrorBorder restores
    // exactly this instance.
    customServerFieldNormalBorder = enterpriseAddressField.getBorder();

    // While shown, the 2 px error line replaces the normal border entirely rather than wrapping
    // it.
    customServerFieldErrorBorder = BorderFactory.createLineBorder(Colors.ERROR_COLOR, 2);
    enterpriseAddressField.addKeyListener(new KeyAdapter() {
      @Override
      public void keyPressed(KeyEvent e) {
        // Only Enter submits. The key is not consumed, and the callback runs on every press with
        // no check of the field's contents.
        if (e.getKeyCode() == KeyEvent.VK_ENTER) {
          onSubmit.run();
        }
      }
    });
  }

  /**
   * Focuses the connection field.
   */
  public void focus() {
    enterpriseAddressField.requestFocus();
  }
  
  /**
   * Set the enterprise address.
   * 
   * @param enterpriseAddress The address.
   */
  public void setEnterpriseAddress(String enterpriseAddress) {
    enterpriseAddressField.setText(enterpriseAddress);
  }
  
  /**
   * Get the enterprise address.
   * 
   * @return The enterprise address.
   */
  public String getEnterpriseAddress() {
    // Raw field text, with no trimming or validation here.
    return enterpriseAddressField.getText();
  }
  
  /**
   * Shows error border around the custom server field.
   */
  public void showErrorBorder() {
    enterpriseAddressField.setBorder(customServerFieldErrorBorder);
  }

  /**
   * Hide error border around the custom server field.
   */
  public void hideErrorBorder() {
    enterpriseAddressField.setBorder(customServerFieldNormalBorder);
  }
}
