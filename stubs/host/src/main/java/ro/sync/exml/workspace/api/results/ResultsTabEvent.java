/* Editor stand-in: an event in a results tab. */
package ro.sync.exml.workspace.api.results;

import ro.sync.document.DocumentPositionedInfo;

/**
 * An event on an entry of a results tab.
 */
public class ResultsTabEvent {

  /**
   * The event type.
   */
  public enum ResultsTabEventType {
    /** The entry was activated (double click or Enter). */
    DEFAULT_ACTION
  }

  /**
   * The type.
   */
  private final ResultsTabEventType type;
  /**
   * The entry.
   */
  private final DocumentPositionedInfo item;

  /**
   * Constructor.
   *
   * @param type The type.
   * @param item The entry.
   */
  public ResultsTabEvent(ResultsTabEventType type, DocumentPositionedInfo item) {
    this.type = type;
    this.item = item;
  }

  /**
   * @return The type.
   */
  public ResultsTabEventType getEventType() {
    return type;
  }

  /**
   * @return The entry.
   */
  public DocumentPositionedInfo getResultItem() {
    return item;
  }
}
