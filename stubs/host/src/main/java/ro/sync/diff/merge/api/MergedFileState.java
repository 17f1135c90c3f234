/* Editor stand-in: the outcome of a three-way merge for one file. */
package ro.sync.diff.merge.api;

import java.io.File;

/**
 * The merge outcome for one file of the "my" directory.
 */
public class MergedFileState {

  /**
   * The merge outcome.
   */
  public enum MergeStatus {
    /** The file was added. */
    ADDED,
    /** The file was deleted. */
    DELETED,
    /** The file content changed. */
    MODIFIED,
    /** The file is unchanged. */
    UNMODIFIED
  }

  /**
   * The file in the "my" directory.
   */
  private final File file;
  /**
   * The outcome.
   */
  private final MergeStatus status;

  /**
   * Constructor.
   *
   * @param file The file in the "my" directory.
   * @param status The outcome.
   */
  public MergedFileState(File file, MergeStatus status) {
    this.file = file;
    this.status = status;
  }

  /**
   * @return The file in the "my" directory holding the merged content.
   */
  public File getFile() {
    return file;
  }

  /**
   * @return The outcome of the merge for the file.
   */
  public MergeStatus getFileModifiedStatus() {
    return status;
  }

  /**
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    return status + " " + file;
  }
}
