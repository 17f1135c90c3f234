/* Editor stand-in: a profiling condition set of the editor's options. */
package ro.sync.ecss.conditions;

/**
 * A named profiling condition set with its DITAVAL file.
 */
public class ProfileConditionsSetInfoPO {

  /**
   * The set name.
   */
  private final String name;
  /**
   * The DITAVAL path or URL, may hold editor variables.
   */
  private final String ditavalFile;

  /**
   * Constructor.
   *
   * @param name The set name.
   * @param ditavalFile The DITAVAL path or URL, may be null.
   */
  public ProfileConditionsSetInfoPO(String name, String ditavalFile) {
    this.name = name;
    this.ditavalFile = ditavalFile;
  }

  /**
   * @return The set name.
   */
  public String getConditionSetName() {
    return name;
  }

  /**
   * @return The DITAVAL path or URL, may be null.
   */
  public String getDITAVALFile() {
    return ditavalFile;
  }
}
