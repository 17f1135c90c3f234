package com.valtevik.tasks.view;

import com.valtevik.tasks.ui.MessagesProvider;
import com.valtevik.tasks.ui.MultilineLabel;
import com.valtevik.tasks.ui.constants.Colors;
import com.valtevik.tasks.ui.constants.Tags;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.Border;

/**
 * Panel for choosing the server to connect to: the public server or a custom (Enterprise) server
 * whose address the user types.
 */
public class PublicAndEnterpriseAddressPanel extends JPanel {

  /**
   * Serial version ID.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Address of the public server. The tasks view shows this panel when it is the stored server
   * address.
   */
  public static final String PUBLIC_SERVER_URL = "https://fusion.valtevik.com";

  /**
   * Chooses the public server.
   */
  private final JRadioButton publicServerRadio;

  /**
   * Chooses the custom server.
   */
  private final JRadioButton customServerRadio;

  /**
   * Custom server field.
   */
  private final JTextField customServerField = new JTextField();

  /**
   * Normal border for the custom server field.
   */
  private final Border customServerFieldNormalBorder;

  /**
   * Error border for the custom server field.
   */
  private final Border customServerFieldErrorBorder;

  /**
   * Constructor.
   * 
   * @param onSubmit Runs when the user presses Enter in the panel.
   */
  public PublicAndEnterpriseAddressPanel(Runnable onSubmit) {
    super(new GridBagLayout());

    MessagesProvider messages = MessagesProvider.getInstance();
    publicServerRadio = new JRadioButton(messages.getMessage(Tags.EVALUATION), true);
    customServerRadio = new JRadioButton(messages.getMessage(Tags.ENTERPRISE));
    ButtonGroup group = new ButtonGroup();
    group.add(publicServerRadio);
    group.add(customServerRadio);
    publicServerRadio.setOpaque(false);
    customServerRadio.setOpaque(false);

    // Each choice has its description under it, indented like the radio button text; the custom
    // server field comes last.
    Icon radioIcon = UIManager.getIcon("RadioButton.icon");
    int indent = customServerRadio.getInsets().left + customServerRadio.getIconTextGap()
        + (radioIcon == null ? 0 : radioIcon.getIconWidth());
    GridBagConstraints constr = new GridBagConstraints();
    constr.gridx = 0;
    constr.gridy = 0;
    constr.gridwidth = 1;
    constr.gridheight = 1;
    constr.weightx = 1.0;
    constr.weighty = 0.0;
    constr.fill = GridBagConstraints.HORIZONTAL;
    constr.anchor = GridBagConstraints.WEST;
    constr.insets = new Insets(0, 0, 0, 0);
    add(publicServerRadio, constr);

    constr.gridy++;
    constr.insets = new Insets(0, indent, 0, 0);
    add(createDescription(messages.getMessage(Tags.EVALUATION_SERVER_INFO)), constr);

    constr.gridy++;
    constr.insets = new Insets(7, 0, 0, 0);
    add(customServerRadio, constr);

    constr.gridy++;
    constr.insets = new Insets(0, indent, 0, 0);
    add(createDescription(messages.getMessage(Tags.ENTERPRISE_SERVER_INFO)), constr);

    constr.gridy++;
    constr.insets = new Insets(5, indent, 0, 0);
    add(customServerField, constr);
    customServerFieldNormalBorder = customServerField.getBorder();
    customServerFieldErrorBorder = BorderFactory.createLineBorder(Colors.ERROR_COLOR, 2);

    // The field is used only for the custom server.
    publicServerRadio.addItemListener(e -> updateCustomServerFieldState());
    customServerRadio.addItemListener(e -> updateCustomServerFieldState());
    updateCustomServerFieldState();

    KeyAdapter submitOnEnter = new KeyAdapter() {
      @Override
      public void keyPressed(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_ENTER) {
          onSubmit.run();
        }
      }
    };
    customServerField.addKeyListener(submitOnEnter);
    publicServerRadio.addKeyListener(submitOnEnter);
    customServerRadio.addKeyListener(submitOnEnter);
  }

  /**
   * Creates the description of a server choice.
   * 
   * @param text The description.
   * 
   * @return The component showing it.
   */
  private static MultilineLabel createDescription(String text) {
    MultilineLabel description = new MultilineLabel(text);
    description.setForeground(Colors.INACTIVE_TEXT_COLOR);
    return description;
  }

  /**
   * Enables the custom server field only while the custom server is chosen.
   */
  private void updateCustomServerFieldState() {
    customServerField.setEnabled(customServerRadio.isSelected());
  }

  /**
   * Focuses the custom server field when the custom server is chosen, else the public server choice.
   */
  public void focus() {
    if (customServerRadio.isSelected()) {
      customServerField.requestFocus();
    } else {
      publicServerRadio.requestFocus();
    }
  }

  /**
   * @return The address of the chosen server: the public server's, or the text of the custom server
   *         field.
   */
  public String getServerAddress() {
    return customServerRadio.isSelected() ? customServerField.getText() : PUBLIC_SERVER_URL;
  }

  /**
   * Chooses the custom server or the public one.
   * 
   * @param selected <code>true</code> to choose the custom server.
   */
  public void setCustomServerSelected(boolean selected) {
    if (selected) {
      customServerRadio.setSelected(true);
    } else {
      publicServerRadio.setSelected(true);
    }
  }

  /**
   * Sets the text of the custom server field.
   * 
   * @param text The custom server address.
   */
  public void setCustomServerFieldText(String text) {
    customServerField.setText(text);
  }

  /**
   * Shows error border around the custom server field.
   */
  public void showErrorBorder() {
    customServerField.setBorder(customServerFieldErrorBorder);
  }

  /**
   * Hide error border around the custom server field.
   */
  public void hideErrorBorder() {
    customServerField.setBorder(customServerFieldNormalBorder);
  }
}
