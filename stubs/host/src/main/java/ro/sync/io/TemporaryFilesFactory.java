/* Editor stand-in: the editor's factory of temporary files. */
package ro.sync.io;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.UUID;

/**
 * Creates temporary files and folders in the system temporary folder.
 */
public class TemporaryFilesFactory {

  /**
   * Only static helpers.
   */
  private TemporaryFilesFactory() {
  }

  /**
   * Creates a new, empty folder with a unique name in the system temporary folder.
   *
   * @param prefix The start of the name.
   * @param suffix The end of the name.
   *
   * @return The new folder.
   *
   * @throws IOException When it cannot be created.
   */
  public static File createTempDir(String prefix, String suffix) throws IOException {
    File dir = new File(System.getProperty("java.io.tmpdir"), prefix + UUID.randomUUID() + suffix);
    return Files.createDirectory(dir.toPath()).toFile();
  }
}
