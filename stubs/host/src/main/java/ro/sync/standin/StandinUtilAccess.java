/* Editor stand-in: the workspace utilities (encryption, files, editor variables). */
package ro.sync.standin;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ro.sync.exml.workspace.api.util.UtilAccess;

/**
 * The utilities: AES encryption with a key kept in the preferences folder, file URLs and the
 * editor variable ${home}.
 */
public class StandinUtilAccess implements UtilAccess {

  /**
   * The logger.
   */
  private static final Logger logger = LogManager.getLogger(StandinUtilAccess.class);
  /**
   * The length of the initialisation vector.
   */
  private static final int IV_LENGTH = 12;

  /**
   * The preferences folder, holds the key.
   */
  private final File preferencesDir;

  /**
   * Constructor.
   *
   * @param preferencesDir The preferences folder.
   */
  public StandinUtilAccess(File preferencesDir) {
    this.preferencesDir = preferencesDir;
  }

  /**
   * @return The encryption key, created on first use.
   * @throws Exception When it cannot be read or written.
   */
  private SecretKeySpec key() throws Exception {
    File file = new File(preferencesDir, "standin.key");
    synchronized (StandinUtilAccess.class) {
      if (!file.exists()) {
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        preferencesDir.mkdirs();
        Files.write(file.toPath(), bytes);
      }
    }
    return new SecretKeySpec(Files.readAllBytes(file.toPath()), "AES");
  }

  /**
   * @see ro.sync.exml.workspace.api.util.UtilAccess#encrypt(java.lang.String)
   */
  @Override
  public String encrypt(String plain) {
    if (plain == null) {
      return null;
    }
    try {
      byte[] iv = new byte[IV_LENGTH];
      new SecureRandom().nextBytes(iv);
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(128, iv));
      byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
      byte[] all = new byte[iv.length + encrypted.length];
      System.arraycopy(iv, 0, all, 0, iv.length);
      System.arraycopy(encrypted, 0, all, iv.length, encrypted.length);
      return Base64.getEncoder().encodeToString(all);
    } catch (Exception e) {
      logger.error(e, e);
      return null;
    }
  }

  /**
   * @see ro.sync.exml.workspace.api.util.UtilAccess#decrypt(java.lang.String)
   */
  @Override
  public String decrypt(String encrypted) {
    if (encrypted == null) {
      return null;
    }
    try {
      byte[] all = Base64.getDecoder().decode(encrypted);
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, all, 0, IV_LENGTH));
      return new String(cipher.doFinal(all, IV_LENGTH, all.length - IV_LENGTH), StandardCharsets.UTF_8);
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * @see ro.sync.exml.workspace.api.util.UtilAccess#locateFile(java.net.URL)
   */
  @Override
  public File locateFile(URL fileUrl) {
    try {
      return new File(fileUrl.toURI());
    } catch (Exception e) {
      return new File(fileUrl.getPath());
    }
  }

  /**
   * No profiling condition set is active in the stand-in, so ${activeConditionSet} gives null.
   *
   * @see ro.sync.exml.workspace.api.util.UtilAccess#expandEditorVariables(java.lang.String, java.net.URL)
   */
  @Override
  public String expandEditorVariables(String pattern, URL currentEditedFile) {
    if (pattern == null || pattern.contains("${activeConditionSet}")) {
      return null;
    }
    return pattern.replace("${home}", System.getProperty("user.home"));
  }

  /**
   * @see ro.sync.exml.workspace.api.util.UtilAccess#convertFileToURL(java.io.File)
   */
  @Override
  public URL convertFileToURL(File file) throws MalformedURLException {
    return file.toURI().toURL();
  }
}
