/* Editor stand-in: the workspace of the standalone editor, given to applicationStarted. */
package ro.sync.exml.workspace.api.standalone;

import java.io.File;
import java.net.URL;

import ro.sync.exml.workspace.api.PluginWorkspace;
import ro.sync.exml.workspace.api.application.ApplicationType;
import ro.sync.exml.workspace.api.editor.WSEditor;
import ro.sync.exml.workspace.api.license.LicenseInformationProvider;
import ro.sync.exml.workspace.api.listeners.WSEditorChangeListener;
import ro.sync.exml.workspace.api.options.WSOptionsStorage;
import ro.sync.exml.workspace.api.results.ResultsManager;
import ro.sync.exml.workspace.api.standalone.actions.ActionsProvider;
import ro.sync.exml.workspace.api.standalone.actions.MenusAndToolbarsContributorCustomizer;
import ro.sync.exml.workspace.api.standalone.proxy.ProxyDetailsProvider;
import ro.sync.exml.workspace.api.util.ColorTheme;
import ro.sync.exml.workspace.api.util.UtilAccess;

/**
 * The workspace of the standalone application: frame, views, toolbars, editors and options.
 */
public interface StandalonePluginWorkspace extends PluginWorkspace, DiffAndMergeTools {

  /**
   * @return The options storage of the plug-ins.
   */
  WSOptionsStorage getOptionsStorage();

  /**
   * @return The colour theme.
   */
  ColorTheme getColorTheme();

  /**
   * @return The preferences folder, may be null.
   */
  String getPreferencesDirectory();

  /**
   * @param customizer Called for each toolbar.
   */
  void addToolbarComponentsCustomizer(ToolbarComponentsCustomizer customizer);

  /**
   * @param customizer Called with the main menu.
   */
  void addMenuBarCustomizer(MenuBarCustomizer customizer);

  /**
   * @param customizer Called for each view.
   */
  void addViewComponentCustomizer(ViewComponentCustomizer customizer);

  /**
   * @param customizer Called before popup menus show.
   */
  void addMenusAndToolbarsContributorCustomizer(MenusAndToolbarsContributorCustomizer customizer);

  /**
   * @param viewID The view.
   * @param requestFocus true to focus it.
   */
  void showView(String viewID, boolean requestFocus);

  /**
   * @param viewID The view.
   * @return true when the view is showing.
   */
  boolean isViewShowing(String viewID);

  /**
   * @return The actions of the application.
   */
  ActionsProvider getActionsProvider();

  /**
   * @param editingArea MAIN_EDITING_AREA or DITA_MAPS_EDITING_AREA.
   * @return The selected editor of the area, null when none.
   */
  WSEditor getCurrentEditorAccess(int editingArea);

  /**
   * Opens, or selects, a location in its editing area.
   *
   * @param url The location.
   * @return true when opened.
   */
  boolean open(URL url);

  /**
   * @param editingArea The editing area.
   * @return The locations of the open editors, never null.
   */
  URL[] getAllEditorLocations(int editingArea);

  /**
   * @param location The location.
   * @param editingArea The editing area.
   * @return The editor of the location, null when not open there.
   */
  WSEditor getEditorAccess(URL location, int editingArea);

  /**
   * Saves all modified editors.
   *
   * @return true when all were saved.
   */
  boolean saveAll();

  /**
   * @return The main frame.
   */
  Object getParentFrame();

  /**
   * @return The results panel.
   */
  ResultsManager getResultsManager();

  /**
   * @return The application version.
   */
  String getVersion();

  /**
   * @return The application name.
   */
  String getApplicationName();

  /**
   * @return The application edition.
   */
  ApplicationType getApplicationType();

  /**
   * @return Licence information.
   */
  LicenseInformationProvider getLicenseInformationProvider();

  /**
   * @return The utilities.
   */
  UtilAccess getUtilAccess();

  /**
   * @param listener The listener.
   * @param editingArea The editing area.
   */
  void addEditorChangeListener(WSEditorChangeListener listener, int editingArea);

  /**
   * @param listener The listener.
   * @param editingArea The editing area.
   */
  void removeEditorChangeListener(WSEditorChangeListener listener, int editingArea);

  /**
   * @param currentDir The folder to start in, may be null.
   * @param title The title.
   * @param extensions The accepted extensions, null for all.
   * @param filterDescription The filter description.
   * @return The chosen files, null when canceled.
   */
  File[] chooseFiles(File currentDir, String title, String[] extensions, String filterDescription);

  /**
   * @param currentDir The folder to start in, may be null.
   * @param title The title.
   * @param extensions The accepted extensions, null for all.
   * @param filterDescription The filter description.
   * @param usedForSaving true for a save chooser.
   * @return The chosen file, null when canceled.
   */
  File chooseFile(File currentDir, String title, String[] extensions, String filterDescription,
      boolean usedForSaving);

  /**
   * @return The chosen folder, null when canceled.
   */
  File chooseDirectory();

  /**
   * @return The proxy settings.
   */
  ProxyDetailsProvider getProxyDetailsProvider();
}
