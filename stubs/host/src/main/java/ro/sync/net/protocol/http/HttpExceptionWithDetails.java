/* Editor stand-in: the editor's HTTP failure with the response details. */
package ro.sync.net.protocol.http;

import java.io.IOException;

/**
 * An HTTP request answered with an error status.
 */
public class HttpExceptionWithDetails extends IOException {

  /**
   * Serial version.
   */
  private static final long serialVersionUID = 1L;

  /**
   * The HTTP status code.
   */
  private final int reasonCode;

  /**
   * The reason the server gave, may be <code>null</code>.
   */
  private final String reason;

  /**
   * Constructor.
   *
   * @param message The message.
   * @param reasonCode The HTTP status code.
   * @param reason The reason the server gave (its response body), may be <code>null</code>.
   */
  public HttpExceptionWithDetails(String message, int reasonCode, String reason) {
    super(message);
    this.reasonCode = reasonCode;
    this.reason = reason;
  }

  /**
   * @return The HTTP status code.
   */
  public int getReasonCode() {
    return reasonCode;
  }

  /**
   * @return The reason the server gave, may be <code>null</code>.
   */
  public String getReason() {
    return reason;
  }
}
