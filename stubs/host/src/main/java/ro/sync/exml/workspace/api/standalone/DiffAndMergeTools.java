/* Editor stand-in: the editor's diff and merge tools. */
package ro.sync.exml.workspace.api.standalone;

import java.io.File;
import java.util.List;
import java.util.Map;

import ro.sync.diff.merge.api.MergeFilesException;
import ro.sync.diff.merge.api.MergedFileState;

/**
 * Diff and merge tools.
 */
public interface DiffAndMergeTools {

  /**
   * Merges the changes of the base-to-their directories into the "my" directory.
   *
   * @param baseDir The common ancestor directory.
   * @param myDir The "my" directory, receives the merge.
   * @param theirDir The "their" directory.
   * @param options Display options of the merge.
   * @return The state of each file of the "my" directory, null when canceled.
   * @throws MergeFilesException When the merge cannot run.
   */
  List<MergedFileState> openMergeApplication(File baseDir, File myDir, File theirDir,
      Map<String, String> options) throws MergeFilesException;
}
