/* Editor stand-in: an entry of the editor's results panel. */
package ro.sync.document;

/**
 * A message shown in the results panel.
 */
public class DocumentPositionedInfo {

  /** Warning severity. */
  public static final int SEVERITY_WARN = 1;

  /**
   * The severity.
   */
  private final int severity;
  /**
   * The plain message.
   */
  private String message;
  /**
   * The HTML message, may be null.
   */
  private String htmlMessageFragment;

  /**
   * Constructor.
   *
   * @param severity The severity.
   * @param message The message.
   */
  public DocumentPositionedInfo(int severity, String message) {
    this.severity = severity;
    this.message = message;
  }

  /**
   * @return The severity.
   */
  public int getSeverity() {
    return severity;
  }

  /**
   * @return The plain message.
   */
  public String getMessage() {
    return message;
  }

  /**
   * @param message The plain message.
   */
  public void setMessage(String message) {
    this.message = message;
  }

  /**
   * @return The HTML message, may be null.
   */
  public String getHtmlMessageFragment() {
    return htmlMessageFragment;
  }

  /**
   * @param htmlMessageFragment The HTML message shown instead of the plain one.
   */
  public void setHtmlMessageFragment(String htmlMessageFragment) {
    this.htmlMessageFragment = htmlMessageFragment;
  }
}
