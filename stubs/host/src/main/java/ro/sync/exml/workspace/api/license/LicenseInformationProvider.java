/* Editor stand-in: licence information, shown only. */
package ro.sync.exml.workspace.api.license;

/**
 * Information about the editor's licence.
 */
public interface LicenseInformationProvider {

  /**
   * @return The registration name, may be null.
   */
  String getLicenseRegistrationName();
}
