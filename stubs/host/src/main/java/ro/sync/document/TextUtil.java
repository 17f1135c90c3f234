/* Editor stand-in: the editor's text helpers. */
package ro.sync.document;

/**
 * Text helpers.
 */
public class TextUtil {

  /**
   * Only static helpers.
   */
  private TextUtil() {
  }

  /**
   * Shortens a text at a word boundary.
   *
   * @param text The text.
   * @param maxLength The most characters kept.
   *
   * @return The text when it is short enough; else its words that fit in
   * <code>maxLength</code> characters followed by "...", or "" when not even the first word fits.
   */
  public static String getSomeTextConsideringWordBounds(String text, int maxLength) {
    String result = text;
    if (text.length() > maxLength) {
      int cut = maxLength;
      while (cut > 0 && !Character.isWhitespace(text.charAt(cut))) {
        cut--;
      }
      String kept = text.substring(0, cut).trim();
      result = kept.isEmpty() ? "" : kept + "...";
    }
    return result;
  }
}
