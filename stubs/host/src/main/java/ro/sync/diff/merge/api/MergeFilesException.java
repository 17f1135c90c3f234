/* Editor stand-in: the merge tool's failure, part of the editor API the plug-in calls. */
package ro.sync.diff.merge.api;

/**
 * Thrown when the merge application cannot run.
 */
public class MergeFilesException extends Exception {

  /**
   * Serial version.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Constructor.
   *
   * @param message The message.
   * @param cause The cause, may be null.
   */
  public MergeFilesException(String message, Throwable cause) {
    super(message, cause);
  }
}
