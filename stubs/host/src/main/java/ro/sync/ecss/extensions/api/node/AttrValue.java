/* Editor stand-in: an attribute value. */
package ro.sync.ecss.extensions.api.node;

/**
 * The value of an attribute.
 */
public class AttrValue {

  /**
   * The value.
   */
  private final String value;

  /**
   * Constructor.
   *
   * @param value The value.
   */
  public AttrValue(String value) {
    this.value = value;
  }

  /**
   * @return The value.
   */
  public String getValue() {
    return value;
  }
}
