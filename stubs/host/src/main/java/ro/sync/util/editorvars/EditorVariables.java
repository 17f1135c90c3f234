/* Editor stand-in: the editor's editor variables, such as ${pdu}. */
package ro.sync.util.editorvars;

/**
 * Editor variables: references of the form <code>${name}</code> that the editor expands.
 */
public class EditorVariables {

  /**
   * Only static helpers.
   */
  private EditorVariables() {
  }

  /**
   * @param s A text, may be <code>null</code>.
   *
   * @return <code>true</code> when it holds an editor variable reference <code>${...}</code>.
   */
  public static boolean containsEditorVariable(String s) {
    return s != null && s.matches("(?s).*\\$\\{[^}]+\\}.*");
  }
}
