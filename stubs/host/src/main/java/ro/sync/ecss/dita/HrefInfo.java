/* Editor stand-in: how a topic reference resolves. */
package ro.sync.ecss.dita;

import java.net.URL;

/**
 * The resolution of a topic reference.
 */
public class HrefInfo {

  /**
   * The absolute target.
   */
  private final URL referenceURL;

  /**
   * Constructor.
   *
   * @param referenceURL The absolute target.
   */
  public HrefInfo(URL referenceURL) {
    this.referenceURL = referenceURL;
  }

  /**
   * @return The absolute URL the reference points to.
   */
  public URL getReferenceURL() {
    return referenceURL;
  }
}
