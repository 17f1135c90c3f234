/* Editor stand-in: an entry of the editor's results panel. */
package ro.sync.document;

/**
 * A message shown in the results panel.
 */
public class DocumentPositionedInfo {

  /** Information severity. */
  public static final int SEVERITY_INFO = 0;
  /** Warning severity. */
  public static final int SEVERITY_WARN = 1;
  /** Error severity. */
  public static final int SEVERITY_ERROR = 2;
  /** Fatal error severity. */
  public static final int SEVERITY_FATAL = 3;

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
   * The system ID of the document the message is about, may be null.
   */
  private final String systemID;

  /**
   * Constructor.
   *
   * @param severity The severity.
   * @param message The message.
   */
  public DocumentPositionedInfo(int severity, String message) {
    this(severity, message, null);
  }

  /**
   * Constructor.
   *
   * @param severity The severity.
   * @param message The message.
   * @param systemID The system ID of the document, may be null.
   */
  public DocumentPositionedInfo(int severity, String message, String systemID) {
    this.severity = severity;
    this.message = message;
    this.systemID = systemID;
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

  /**
   * @return The system ID of the document, may be null.
   */
  public String getSystemID() {
    return systemID;
  }
}
