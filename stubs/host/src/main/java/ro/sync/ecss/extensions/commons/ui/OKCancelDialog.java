/* Editor stand-in: the editor's dialog with OK and Cancel buttons. */
package ro.sync.ecss.extensions.commons.ui;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

/**
 * A dialog with a content area above an OK / Cancel button row.
 */
public class OKCancelDialog extends JDialog {

  /** Serial version. */
  private static final long serialVersionUID = 1L;

  /** The result after OK. */
  public static final int RESULT_OK = 1;
  /** The result after Cancel or close. */
  public static final int RESULT_CANCEL = 0;

  /**
   * The content area above the buttons.
   */
  private JPanel contentArea;
  /**
   * The OK button.
   */
  private final JButton okButton = new JButton("OK");
  /**
   * The Cancel button.
   */
  private final JButton cancelButton = new JButton("Cancel");
  /**
   * The result.
   */
  private int result = RESULT_CANCEL;

  /**
   * Constructor.
   *
   * @param parent The parent frame, may be null.
   * @param title The title.
   * @param modal true for a modal dialog.
   */
  public OKCancelDialog(Frame parent, String title, boolean modal) {
    super(parent, title, modal);
    JPanel main = new JPanel(new BorderLayout());
    contentArea = new JPanel();
    main.add(contentArea, BorderLayout.CENTER);
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    buttons.add(okButton);
    buttons.add(cancelButton);
    main.add(buttons, BorderLayout.SOUTH);
    setContentPane(main);
    okButton.addActionListener(e -> doOK());
    cancelButton.addActionListener(e -> doCancel());
    setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent e) {
        doCancel();
      }
    });
  }

  /**
   * @return The content area above the buttons.
   */
  @Override
  public Container getContentPane() {
    return contentArea != null ? contentArea : super.getContentPane();
  }

  /**
   * @return The OK button.
   */
  public JButton getOkButton() {
    return okButton;
  }

  /**
   * @return The Cancel button.
   */
  public JButton getCancelButton() {
    return cancelButton;
  }

  /**
   * @param text The OK button text.
   */
  public void setOkButtonText(String text) {
    okButton.setText(text);
  }

  /**
   * @param text The Cancel button text.
   */
  public void setCancelButtonText(String text) {
    cancelButton.setText(text);
  }

  /**
   * @return 1 after OK, otherwise 0.
   */
  public int getResult() {
    return result;
  }

  /**
   * Run by the OK button: keeps the OK result and hides the dialog.
   */
  protected void doOK() {
    result = RESULT_OK;
    setVisible(false);
  }

  /**
   * Run by the Cancel button and by closing the window: hides the dialog.
   */
  protected void doCancel() {
    result = RESULT_CANCEL;
    setVisible(false);
  }
}
