/* Editor stand-in: handles events of a results tab. */
package ro.sync.exml.workspace.api.results;

/**
 * Handles the events of a results tab.
 */
@FunctionalInterface
public interface ResultsTabEventHandler {

  /**
   * @param event The event.
   * @return true when handled.
   */
  boolean handle(ResultsTabEvent event);
}
