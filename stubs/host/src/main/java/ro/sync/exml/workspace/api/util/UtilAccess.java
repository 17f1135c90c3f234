/* Editor stand-in: utilities the workspace offers. */
package ro.sync.exml.workspace.api.util;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Utilities of the workspace.
 */
public interface UtilAccess {

  /**
   * @param plain The text.
   * @return The encrypted text.
   */
  String encrypt(String plain);

  /**
   * @param encrypted Text given by encrypt.
   * @return The plain text, null when it cannot be decrypted.
   */
  String decrypt(String encrypted);

  /**
   * @param fileUrl A file URL.
   * @return The local file.
   */
  File locateFile(URL fileUrl);

  /**
   * @param pattern Text with editor variables.
   * @param currentEditedFile The file the variables refer to, may be null.
   * @return The expanded text.
   */
  String expandEditorVariables(String pattern, URL currentEditedFile);

  /**
   * @param file A file.
   * @return Its URL.
   * @throws MalformedURLException When no URL can be made.
   */
  URL convertFileToURL(File file) throws MalformedURLException;
}
