/* Editor stand-in: the editor's results panel. */
package ro.sync.exml.workspace.api.results;

import java.util.List;

import ro.sync.document.DocumentPositionedInfo;

/**
 * Manages the tabs of the results panel.
 */
public interface ResultsManager {

  /**
   * The kind of results.
   */
  enum ResultType {
    /** Problems. */
    PROBLEM
  }

  /**
   * @param tabKey The tab.
   * @param handler Handles the events of the tab.
   */
  void addEventHandler(String tabKey, ResultsTabEventHandler handler);

  /**
   * @param tabKey The tab.
   * @return A copy of the tab's results, empty for an unknown tab.
   */
  List<DocumentPositionedInfo> getAllResults(String tabKey);

  /**
   * @param tabKey The tab, created when needed.
   * @param result The result.
   * @param type The kind.
   * @param selectTab true to select the tab.
   * @param selectResult true to select the result.
   */
  void addResult(String tabKey, DocumentPositionedInfo result, ResultType type, boolean selectTab,
      boolean selectResult);

  /**
   * @param tabKey The tab.
   * @param result The result to select.
   */
  void selectResult(String tabKey, DocumentPositionedInfo result);

  /**
   * @param tabKey The tab.
   * @param results The results, null to clear the tab.
   * @param type The kind.
   */
  void setResults(String tabKey, List<? extends DocumentPositionedInfo> results, ResultType type);

  /**
   * @param tabKey The tab.
   * @param result The result to remove.
   */
  void removeResult(String tabKey, DocumentPositionedInfo result);
}
