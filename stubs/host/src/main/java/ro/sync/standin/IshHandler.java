/* Editor stand-in: a plain stand-in for the editor's content-management connector, "ish" URLs over one folder. */
package ro.sync.standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Arrays;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ro.sync.basic.util.URLUtil;

/**
 * A plain stand-in for the editor's connector to a content-management system: the "ish" URL
 * protocol, backed by one local folder (the setting "standin.ish.dir", default the current
 * folder). "ish:///NAME" is the file NAME of the folder, and "ish:///GUID-X", the canonical form,
 * is the file of the folder whose name holds "GUID-X". Reading and writing both work.
 */
public class IshHandler extends URLStreamHandler {

  /**
   * The logger.
   */
  private static final Logger logger = LogManager.getLogger(IshHandler.class);
  /**
   * The protocol.
   */
  private static final String PROTOCOL = "ish";
  /**
   * true once the protocol is known to every URL of the program.
   */
  private static boolean installed;

  /**
   * Makes the protocol known to every URL of the program; done once, as a program can have only
   * one URL handler factory.
   */
  static synchronized void install() {
    if (!installed) {
      URL.setURLStreamHandlerFactory(protocol -> PROTOCOL.equals(protocol) ? new IshHandler() : null);
      installed = true;
    }
  }

  /**
   * @param url An "ish" URL.
   * @return The file of the folder it names: the file of that name, else the first one whose name
   * holds it.
   */
  static File toFile(URL url) {
    File folder = new File(System.getProperty("standin.ish.dir", "."));
    String name = URLUtil.uncorrect(url.getPath().substring(url.getPath().lastIndexOf('/') + 1));
    File file = new File(folder, name);
    File[] holders = file.exists() ? null : folder.listFiles((dir, n) -> n.contains(name));
    if (holders != null && holders.length > 0) {
      Arrays.sort(holders);
      file = holders[0];
    }
    if (logger.isDebugEnabled()) {
      logger.debug(url + " is " + file);
    }
    return file;
  }

  /**
   * @see java.net.URLStreamHandler#openConnection(java.net.URL)
   */
  @Override
  protected URLConnection openConnection(URL url) {
    return new URLConnection(url) {
      @Override
      public void connect() {
        connected = true;
      }

      @Override
      public InputStream getInputStream() throws IOException {
        return new FileInputStream(toFile(url));
      }

      @Override
      public OutputStream getOutputStream() throws IOException {
        return new FileOutputStream(toFile(url));
      }
    };
  }
}
