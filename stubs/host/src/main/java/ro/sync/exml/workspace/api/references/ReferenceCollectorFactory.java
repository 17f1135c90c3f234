/* Editor stand-in: gives reference collectors. */
package ro.sync.exml.workspace.api.references;

import java.net.URL;
import java.util.Set;

import ro.sync.standin.XmlReferences;

/**
 * Creates reference collectors.
 */
public interface ReferenceCollectorFactory {

  /**
   * @param documentUrl The document.
   * @return A collector of the document's references, never null.
   */
  static ReferenceCollector getCollector(URL documentUrl) {
    return new ReferenceCollector() {
      /**
       * Receives the errors.
       */
      private ErrorHandler errorHandler;

      @Override
      public void setErrorHandler(ErrorHandler errorHandler) {
        this.errorHandler = errorHandler;
      }

      @Override
      public Set<Reference> collectReferences() {
        return XmlReferences.collect(documentUrl, errorHandler);
      }
    };
  }
}
