package ro.sync.basic.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The archive and file rules the plug-in's upload and Get changes rest on.
 */
public class FileSystemUtilTest {

  /**
   * Temporary folder.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * A folder zipped as the upload does it has '/' entry names relative to the folder, and unzips
   * to the same files; the folder is then deleted.
   *
   * @throws Exception If it fails.
   */
  @Test
  public void testZipUnzipRoundTrip() throws Exception {
    File packageDir = tmp.newFolder("package");
    write(new File(packageDir, "map.ditamap"), "map");
    write(new File(packageDir, "topics/sub/a b.dita"), "topic");
    File zip = new File(tmp.getRoot(), "task.zip");

    FileSystemUtil.zip(zip, packageDir, null, true, false);

    List<String> names = new ArrayList<>();
    try (ZipFile zf = new ZipFile(zip)) {
      zf.stream().map(ZipEntry::getName).sorted().forEach(names::add);
    }
    assertEquals(Arrays.asList("map.ditamap", "topics/sub/a b.dita"), names);

    File extractDir = tmp.newFolder("extract");
    FileSystemUtil.unzip(zip, extractDir, null);
    List<File> extracted = new ArrayList<>();
    FileSystemUtil.listRecursively(new File[] {extractDir}, false, null, extracted);
    assertEquals(2, extracted.size());
    assertEquals("topic", new String(Files.readAllBytes(new File(extractDir, "topics/sub/a b.dita").toPath()), StandardCharsets.UTF_8));
    assertEquals("topics" + File.separator + "sub" + File.separator + "a b.dita",
        FileSystemUtil.getRelativePath(extractDir.toString(), extracted.get(1).toString()));
    assertNull(FileSystemUtil.getRelativePath(extractDir.toString(), packageDir.toString()));

    FileSystemUtil.deleteRecursivelly(packageDir);
    assertFalse(packageDir.exists());
  }

  /**
   * Writes a file, creating its folders.
   *
   * @param file The file.
   * @param content The content.
   *
   * @throws Exception If it fails.
   */
  private static void write(File file, String content) throws Exception {
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
  }
}
