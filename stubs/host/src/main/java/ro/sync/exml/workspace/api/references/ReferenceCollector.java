/* Editor stand-in: collects the references of a document. */
package ro.sync.exml.workspace.api.references;

import java.util.Set;

/**
 * Collects the references of one document.
 */
public interface ReferenceCollector {

  /**
   * @param errorHandler Receives the errors.
   */
  void setErrorHandler(ErrorHandler errorHandler);

  /**
   * @return The references found, empty when none.
   */
  Set<Reference> collectReferences();
}
