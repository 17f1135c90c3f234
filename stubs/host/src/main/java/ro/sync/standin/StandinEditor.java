/* Editor stand-in: what its editors share, a location read as text, a modified state and saving. */
package ro.sync.standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ro.sync.exml.workspace.api.editor.WSEditor;
import ro.sync.exml.workspace.api.editor.page.WSEditorPage;

/**
 * An editor of a location, with a single page: itself.
 */
public abstract class StandinEditor implements WSEditor, WSEditorPage {

  /**
   * The logger.
   */
  private static final Logger logger = LogManager.getLogger(StandinEditor.class);
  /**
   * The location.
   */
  protected final URL location;
  /**
   * true when there are unsaved changes.
   */
  protected volatile boolean modified;

  /**
   * Constructor.
   *
   * @param location The location.
   */
  protected StandinEditor(URL location) {
    this.location = location;
  }

  /**
   * @param location A location.
   * @return Its content, as UTF-8 text.
   * @throws IOException When it cannot be read.
   */
  static String read(URL location) throws IOException {
    try (InputStream in = location.openStream()) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  /**
   * @param content A reader, read to its end.
   * @return All its text.
   * @throws IOException When it cannot be read.
   */
  static String read(Reader content) throws IOException {
    StringWriter text = new StringWriter();
    content.transferTo(text);
    return text.toString();
  }

  /**
   * @return The current text.
   */
  public abstract String getText();

  /**
   * Writes the current text to a local file or through an "ish" URL and marks the editor saved.
   */
  public void save() {
    if ("file".equals(location.getProtocol()) || "ish".equals(location.getProtocol())) {
      try (OutputStream out = "file".equals(location.getProtocol())
          ? Files.newOutputStream(new File(location.toURI()).toPath())
          : location.openConnection().getOutputStream()) {
        out.write(getText().getBytes(StandardCharsets.UTF_8));
        modified = false;
      } catch (Exception e) {
        logger.error(e, e);
      }
    }
  }

  /**
   * @see ro.sync.exml.workspace.api.editor.WSEditor#getEditorLocation()
   */
  @Override
  public URL getEditorLocation() {
    return location;
  }

  /**
   * @see ro.sync.exml.workspace.api.editor.WSEditor#isNewDocument()
   */
  @Override
  public boolean isNewDocument() {
    return false;
  }

  /**
   * @see ro.sync.exml.workspace.api.editor.WSEditor#isModified()
   */
  @Override
  public boolean isModified() {
    return modified;
  }

  /**
   * @see ro.sync.exml.workspace.api.editor.WSEditor#getCurrentPage()
   */
  @Override
  public WSEditorPage getCurrentPage() {
    return this;
  }

  /**
   * @see ro.sync.exml.workspace.api.editor.page.WSEditorPage#getParentEditor()
   */
  @Override
  public WSEditor getParentEditor() {
    return this;
  }
}
