/* Editor stand-in: a reference from one document to a resource. */
package ro.sync.exml.workspace.api.references;

/**
 * A reference found in a document.
 */
public class Reference {

  /**
   * The absolute URL of the target.
   */
  private final String url;
  /**
   * The kind, the attribute that holds it.
   */
  private final String type;

  /**
   * Constructor.
   *
   * @param url The absolute URL of the target.
   * @param type The kind of reference.
   */
  public Reference(String url, String type) {
    this.url = url;
    this.type = type;
  }

  /**
   * @return The absolute URL of the target.
   */
  public String getURL() {
    return url;
  }

  /**
   * @return The kind of reference.
   */
  public String getType() {
    return type;
  }
}
