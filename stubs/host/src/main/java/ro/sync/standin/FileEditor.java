/* Editor stand-in: a tab of the editing area showing a file as text. */
package ro.sync.standin;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.Reader;
import java.net.URL;
import java.util.function.Consumer;

import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ro.sync.ecss.extensions.api.AuthorAccess;
import ro.sync.ecss.extensions.api.access.AuthorEditorAccess;
import ro.sync.exml.workspace.api.editor.page.text.WSTextEditorPage;

/**
 * An editor of the main editing area: the file's text, editable and savable.
 */
public class FileEditor extends StandinEditor implements WSTextEditorPage, AuthorAccess, AuthorEditorAccess {

  /**
   * The logger.
   */
  private static final Logger logger = LogManager.getLogger(FileEditor.class);

  /**
   * The text.
   */
  private final JTextArea textArea = new JTextArea();
  /**
   * The component of the tab.
   */
  private final JScrollPane component = new JScrollPane(textArea);
  /**
   * true while the text is set by the editor itself.
   */
  private boolean loading;

  /**
   * Constructor. Reads the content.
   *
   * @param location The location.
   * @param popupCustomizer Fills the popup menu before it shows.
   * @param modifiedListener Told of the modified state changes.
   * @throws IOException When the location cannot be read.
   */
  public FileEditor(URL location, Consumer<JPopupMenu> popupCustomizer, Consumer<FileEditor> modifiedListener)
      throws IOException {
    super(location);
    setText(read(location));
    textArea.getDocument().addDocumentListener(new DocumentListener() {
      @Override
      public void insertUpdate(DocumentEvent e) {
        changed();
      }

      @Override
      public void removeUpdate(DocumentEvent e) {
        changed();
      }

      @Override
      public void changedUpdate(DocumentEvent e) {
        // Attributes only.
      }

      /**
       * Marks the editor modified.
       */
      private void changed() {
        if (!loading && !modified) {
          modified = true;
          modifiedListener.accept(FileEditor.this);
        }
      }
    });
    textArea.addMouseListener(new MouseAdapter() {
      @Override
      public void mousePressed(MouseEvent e) {
        showPopup(e);
      }

      @Override
      public void mouseReleased(MouseEvent e) {
        showPopup(e);
      }

      /**
       * @param e A mouse event, shows the popup when it is the popup trigger.
       */
      private void showPopup(MouseEvent e) {
        if (e.isPopupTrigger()) {
          JPopupMenu popup = new JPopupMenu();
          popup.add("Copy").addActionListener(a -> textArea.copy());
          popup.add("Paste").addActionListener(a -> textArea.paste());
          popupCustomizer.accept(popup);
          popup.show(textArea, e.getX(), e.getY());
        }
      }
    });
  }

  /**
   * Shows the file as it is now, unless the editor has unsaved changes: what the editor does when
   * another program, such as a merge, changed an open file.
   *
   * @throws IOException When the file cannot be read.
   */
  void reloadIfUnmodified() throws IOException {
    if (!modified) {
      setText(read(location));
    }
  }

  /**
   * @param text The new text, set without marking the editor modified.
   */
  private void setText(String text) {
    loading = true;
    textArea.setText(text);
    textArea.setCaretPosition(0);
    loading = false;
  }

  /**
   * @return true when the popup is the XML (author) one.
   */
  public boolean isXml() {
    return XmlReferences.isXml(location);
  }

  /**
   * @return The component of the tab.
   */
  public JScrollPane getComponent() {
    return component;
  }

  /**
   * @see ro.sync.standin.StandinEditor#getText()
   */
  @Override
  public String getText() {
    return textArea.getText();
  }

  /**
   * @see ro.sync.ecss.extensions.api.AuthorAccess#getEditorAccess()
   */
  @Override
  public AuthorEditorAccess getEditorAccess() {
    return this;
  }

  /**
   * The editor becomes modified.
   *
   * @see ro.sync.exml.workspace.api.editor.WSEditor#reloadContent(java.io.Reader, boolean)
   */
  @Override
  public void reloadContent(Reader content, boolean discardUndoableEdits) {
    String text;
    try {
      text = read(content);
    } catch (IOException e) {
      logger.error(e, e);
      return;
    }
    StandinWorkspace.onEdt(() -> textArea.setText(text));
  }
}
