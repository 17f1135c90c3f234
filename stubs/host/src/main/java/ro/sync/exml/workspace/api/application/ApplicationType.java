/* Editor stand-in: the editor's edition. */
package ro.sync.exml.workspace.api.application;

/**
 * The application edition.
 */
public enum ApplicationType {
  /** The author edition. */
  XML_AUTHOR,
  /** The developer edition. */
  XML_DEVELOPER,
  /** The full editor. */
  XML_EDITOR
}
