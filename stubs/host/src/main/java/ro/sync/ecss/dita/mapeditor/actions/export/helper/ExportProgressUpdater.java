/* Editor stand-in: progress callbacks of the DITA map export. */
package ro.sync.ecss.dita.mapeditor.actions.export.helper;

/**
 * Receives the progress of a DITA map export.
 */
public interface ExportProgressUpdater {

  /**
   * @param status The current status.
   */
  void updateProgressStatus(String status);

  /**
   * The export was canceled.
   */
  void cancel();

  /**
   * The export starts.
   */
  void start();

  /**
   * @return true to stop the export.
   */
  boolean isCanceled();

  /**
   * The export ended, in every outcome.
   */
  void done();
}
