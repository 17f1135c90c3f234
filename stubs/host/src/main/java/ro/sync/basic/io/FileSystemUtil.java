/* Editor stand-in: the editor's file system utilities, with the behaviour the plug-in relies on. */
package ro.sync.basic.io;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Static helpers for files and folders: copy, delete, list, zip and unzip.
 */
public class FileSystemUtil {

  /**
   * Only static helpers.
   */
  private FileSystemUtil() {
  }

  /**
   * Deletes a file, or a folder with all its content. Symbolic links are deleted, not followed.
   *
   * @param file The file or folder; a missing one is ignored.
   *
   * @return <code>true</code> when nothing is left at that place.
   */
  public static boolean deleteRecursivelly(File file) {
    if (file.isDirectory() && !Files.isSymbolicLink(file.toPath())) {
      File[] children = file.listFiles();
      if (children != null) {
        for (File child : children) {
          deleteRecursivelly(child);
        }
      }
    }
    file.delete();
    return !Files.exists(file.toPath(), LinkOption.NOFOLLOW_LINKS);
  }

  /**
   * Creates a zip archive of a folder's files.
   *
   * @param zipFile The archive to write.
   * @param sourceDir The folder to archive.
   * @param filter Keeps the files and folders it accepts; <code>null</code> keeps all.
   * @param recursive <code>true</code> to include the files of the sub-folders too.
   * @param includeSourceDirName <code>true</code> to start each entry name with the folder's own
   * name; <code>false</code> for names relative to the folder.
   *
   * @throws IOException When reading or writing fails.
   */
  public static void zip(File zipFile, File sourceDir, FileFilter filter, boolean recursive,
      boolean includeSourceDirName) throws IOException {
    List<File> files = new ArrayList<>();
    if (recursive) {
      listRecursively(new File[] {sourceDir}, false, filter, files);
    } else {
      File[] children = sourceDir.listFiles(f -> f.isFile() && (filter == null || filter.accept(f)));
      if (children != null) {
        files.addAll(Arrays.asList(children));
      }
    }
    Path base = includeSourceDirName ? sourceDir.toPath().getParent() : sourceDir.toPath();
    try (ZipOutputStream zos = new ZipOutputStream(Files.newOutputStream(zipFile.toPath()))) {
      for (File file : files) {
        String name = base == null ? file.getName() : base.relativize(file.toPath()).toString();
        zos.putNextEntry(new ZipEntry(name.replace(File.separatorChar, '/')));
        Files.copy(file.toPath(), zos);
        zos.closeEntry();
      }
    }
  }

  /**
   * Extracts all the entries of a zip archive, keeping their relative paths.
   *
   * @param zipFile The archive.
   * @param destDir The folder to extract into.
   * @param filter Extracts only the files it accepts; <code>null</code> extracts all.
   *
   * @throws IOException When reading or writing fails, or an entry would land outside the folder.
   */
  public static void unzip(File zipFile, File destDir, FileFilter filter) throws IOException {
    Path dest = destDir.getCanonicalFile().toPath();
    try (ZipInputStream zis = new ZipInputStream(Files.newInputStream(zipFile.toPath()))) {
      ZipEntry entry;
      while ((entry = zis.getNextEntry()) != null) {
        Path target = dest.resolve(entry.getName()).normalize();
        if (!target.startsWith(dest)) {
          throw new IOException("Archive entry outside of the destination folder: " + entry.getName());
        }
        if (entry.isDirectory()) {
          Files.createDirectories(target);
        } else if (filter == null || filter.accept(target.toFile())) {
          Files.createDirectories(target.getParent());
          Files.copy(zis, target, StandardCopyOption.REPLACE_EXISTING);
        }
      }
    }
  }

  /**
   * Copies a folder with all its content, creating the destination and its missing parents.
   *
   * @param src The folder to copy.
   * @param dest The new folder.
   * @param overwrite <code>true</code> to replace the files that already exist in the destination.
   * @param keepLastModified <code>true</code> to keep the modification times of the files.
   *
   * @throws IOException When a copy fails.
   */
  public static void copyDir(File src, File dest, boolean overwrite, boolean keepLastModified) throws IOException {
    Files.createDirectories(dest.toPath());
    File[] children = src.listFiles();
    if (children == null) {
      throw new IOException("Cannot list the folder: " + src);
    }
    for (File child : children) {
      File target = new File(dest, child.getName());
      if (child.isDirectory()) {
        copyDir(child, target, overwrite, keepLastModified);
      } else if (overwrite || !target.exists()) {
        copyFile(child, target, true);
        if (keepLastModified) {
          target.setLastModified(child.lastModified());
        }
      }
    }
  }

  /**
   * Copies the content of a file, creating the missing parent folders of the destination.
   *
   * @param src The file to copy.
   * @param dest The destination file.
   * @param overwrite <code>true</code> to replace the content of an existing destination.
   *
   * @throws IOException When the copy fails, or the destination exists and may not be replaced.
   */
  public static void copyFile(File src, File dest, boolean overwrite) throws IOException {
    File parent = dest.getAbsoluteFile().getParentFile();
    if (parent != null) {
      Files.createDirectories(parent.toPath());
    }
    if (overwrite) {
      // Written in place, so that the file keeps its identity for the editor that has it open.
      try (InputStream in = Files.newInputStream(src.toPath()); OutputStream out = Files.newOutputStream(dest.toPath())) {
        in.transferTo(out);
      }
    } else {
      Files.copy(src.toPath(), dest.toPath());
    }
  }

  /**
   * Adds to a list all the regular files below the given roots.
   *
   * @param roots The files and folders to list.
   * @param followSymlinks <code>false</code> not to descend into symbolic links to folders.
   * @param filter Decides which sub-folders are searched and which files are added;
   * <code>null</code> accepts all.
   * @param result Where the files are added.
   */
  public static void listRecursively(File[] roots, boolean followSymlinks, FileFilter filter, List<File> result) {
    for (File root : roots) {
      if (root.isDirectory()) {
        File[] children = root.listFiles();
        if (children != null) {
          Arrays.sort(children);
          for (File child : children) {
            boolean accepted = filter == null || filter.accept(child);
            if (accepted && child.isDirectory()) {
              if (followSymlinks || !Files.isSymbolicLink(child.toPath())) {
                listRecursively(new File[] {child}, followSymlinks, filter, result);
              }
            } else if (accepted && child.isFile()) {
              result.add(child);
            }
          }
        }
      } else if (root.isFile() && (filter == null || filter.accept(root))) {
        result.add(root);
      }
    }
  }

  /**
   * @param baseDir A folder path.
   * @param file A file path.
   *
   * @return The path of the file relative to the folder, with the platform's separators;
   * <code>null</code> when the file is not below the folder.
   */
  public static String getRelativePath(String baseDir, String file) {
    Path base = Paths.get(baseDir).toAbsolutePath().normalize();
    Path path = Paths.get(file).toAbsolutePath().normalize();
    return path.startsWith(base) ? base.relativize(path).toString() : null;
  }
}
