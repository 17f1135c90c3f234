/* Editor stand-in: the diff and merge tool, a plain three-way merge of three folders without a dialog. */
package ro.sync.standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import ro.sync.diff.merge.api.MergedFileState;
import ro.sync.diff.merge.api.MergedFileState.MergeStatus;

/**
 * Merges into the "my" folder the changes made from the base folder to the "their" folder.
 */
public final class ThreeWayMerge {

  /**
   * The most line pairs compared for a line merge; larger files that both sides changed take
   * their side.
   */
  private static final long MAX_LINE_PAIRS = 4_000_000L;

  /**
   * Private constructor.
   */
  private ThreeWayMerge() {
  }

  /**
   * @param baseDir The base folder.
   * @param myDir The "my" folder, receives the merge.
   * @param theirDir The "their" folder.
   * @return The state of each file of the "my" folder the merge changed.
   * @throws IOException When a file cannot be read or written.
   */
  public static List<MergedFileState> merge(File baseDir, File myDir, File theirDir) throws IOException {
    TreeSet<String> paths = new TreeSet<>();
    list(baseDir, "", paths);
    list(myDir, "", paths);
    list(theirDir, "", paths);
    List<MergedFileState> states = new ArrayList<>();
    for (String path : paths) {
      byte[] base = read(new File(baseDir, path));
      byte[] mine = read(new File(myDir, path));
      byte[] theirs = read(new File(theirDir, path));
      File target = new File(myDir, path);
      if (Arrays.equals(base, theirs) || Arrays.equals(mine, theirs)) {
        continue;
      }
      byte[] merged = Arrays.equals(base, mine) ? theirs : mergeLines(base, mine, theirs);
      if (Arrays.equals(merged, mine)) {
        continue;
      } else if (merged == null) {
        Files.deleteIfExists(target.toPath());
        states.add(new MergedFileState(target, MergeStatus.DELETED));
      } else {
        MergeStatus status = mine == null ? MergeStatus.ADDED : MergeStatus.MODIFIED;
        target.getParentFile().mkdirs();
        Files.write(target.toPath(), merged);
        states.add(new MergedFileState(target, status));
      }
    }
    return states;
  }

  /**
   * Both sides changed the file: merges their line changes; overlapping changes keep both sides
   * between conflict markers.
   *
   * @param base The base content, may be null.
   * @param mine My content, may be null.
   * @param theirs Their content, may be null.
   * @return The merged content, null to delete.
   */
  private static byte[] mergeLines(byte[] base, byte[] mine, byte[] theirs) {
    if (mine == null || theirs == null || base == null) {
      return theirs == null ? mine : theirs;
    }
    String[] b = lines(base);
    String[] m = lines(mine);
    String[] t = lines(theirs);
    if ((long) b.length * Math.max(m.length, t.length) > MAX_LINE_PAIRS) {
      return theirs;
    }
    int[] toMine = match(b, m);
    int[] toTheirs = match(b, t);
    StringBuilder out = new StringBuilder();
    int bi = 0;
    int mi = 0;
    int ti = 0;
    while (true) {
      // The next base line kept by both sides ends the current chunk.
      int next = bi;
      while (next < b.length && (toMine[next] < 0 || toTheirs[next] < 0)) {
        next++;
      }
      int mEnd = next < b.length ? toMine[next] : m.length;
      int tEnd = next < b.length ? toTheirs[next] : t.length;
      List<String> bc = Arrays.asList(b).subList(bi, next);
      List<String> mc = Arrays.asList(m).subList(mi, mEnd);
      List<String> tc = Arrays.asList(t).subList(ti, tEnd);
      if (mc.equals(bc) || mc.equals(tc)) {
        tc.forEach(out::append);
      } else if (tc.equals(bc)) {
        mc.forEach(out::append);
      } else {
        out.append("<<<<<<< mine\n");
        mc.forEach(out::append);
        out.append("=======\n");
        tc.forEach(out::append);
        out.append(">>>>>>> theirs\n");
      }
      if (next >= b.length) {
        break;
      }
      out.append(b[next]);
      bi = next + 1;
      mi = mEnd + 1;
      ti = tEnd + 1;
    }
    return out.toString().getBytes(StandardCharsets.UTF_8);
  }

  /**
   * @param a The base lines.
   * @param c The changed lines.
   * @return For each base line, the index of the changed line matched by their longest common
   * subsequence, -1 when removed.
   */
  private static int[] match(String[] a, String[] c) {
    int[][] lcs = new int[a.length + 1][c.length + 1];
    for (int i = a.length - 1; i >= 0; i--) {
      for (int j = c.length - 1; j >= 0; j--) {
        lcs[i][j] = a[i].equals(c[j]) ? lcs[i + 1][j + 1] + 1 : Math.max(lcs[i + 1][j], lcs[i][j + 1]);
      }
    }
    int[] result = new int[a.length];
    Arrays.fill(result, -1);
    int i = 0;
    int j = 0;
    while (i < a.length && j < c.length) {
      if (a[i].equals(c[j])) {
        result[i++] = j++;
      } else if (lcs[i + 1][j] >= lcs[i][j + 1]) {
        i++;
      } else {
        j++;
      }
    }
    return result;
  }

  /**
   * @param content UTF-8 text.
   * @return Its lines, each with its line end.
   */
  private static String[] lines(byte[] content) {
    String text = new String(content, StandardCharsets.UTF_8);
    return text.isEmpty() ? new String[0] : text.split("(?<=\n)");
  }

  /**
   * @param file A file.
   * @return Its content, null when it does not exist.
   * @throws IOException When it cannot be read.
   */
  private static byte[] read(File file) throws IOException {
    return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
  }

  /**
   * @param dir A folder.
   * @param prefix The relative path of the folder.
   * @param paths Receives the relative paths of its files.
   */
  private static void list(File dir, String prefix, TreeSet<String> paths) {
    File[] children = dir.listFiles();
    if (children != null) {
      for (File child : children) {
        if (child.isDirectory()) {
          list(child, prefix + child.getName() + "/", paths);
        } else {
          paths.add(prefix + child.getName());
        }
      }
    }
  }
}
