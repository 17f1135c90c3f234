/* Editor stand-in: the editor's HTTPS (SSL, certificate) failure. */
package ro.sync.net.protocol.https;

import java.io.IOException;

/**
 * A secure connection that could not be established.
 */
public class HttpsException extends IOException {

  /**
   * Serial version.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Constructor.
   *
   * @param message The message.
   * @param cause The cause, may be <code>null</code>.
   */
  public HttpsException(String message, Throwable cause) {
    super(message, cause);
  }
}
