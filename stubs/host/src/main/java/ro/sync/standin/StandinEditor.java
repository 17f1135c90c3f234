/* Editor stand-in: what its editors share, a location read as text and a modified state. */
package ro.sync.standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import ro.sync.exml.workspace.api.editor.WSEditor;
import ro.sync.exml.workspace.api.editor.page.WSEditorPage;

/**
 * An editor of a location, with a single page: itself.
 */
public abstract class StandinEditor implements WSEditor, WSEditorPage {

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
    StringBuilder text = new StringBuilder();
    char[] buffer = new char[8192];
    for (int n = content.read(buffer); n != -1; n = content.read(buffer)) {
      text.append(buffer, 0, n);
    }
    return text.toString();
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
