/* Editor stand-in: the workspace of the stand-in program (main frame, views, editors, options, tools). */
package ro.sync.standin;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ro.sync.basic.util.PlatformDetector;
import ro.sync.diff.merge.api.MergeFilesException;
import ro.sync.diff.merge.api.MergedFileState;
import ro.sync.exml.plugin.option.OptionPagePluginExtension;
import ro.sync.exml.plugin.workspace.WorkspaceAccessPluginExtension;
import ro.sync.exml.workspace.api.application.ApplicationType;
import ro.sync.exml.workspace.api.editor.WSEditor;
import ro.sync.exml.workspace.api.editor.page.author.actions.ActionPerformedListener;
import ro.sync.exml.workspace.api.license.LicenseInformationProvider;
import ro.sync.exml.workspace.api.listeners.WSEditorChangeListener;
import ro.sync.exml.workspace.api.options.WSOptionsStorage;
import ro.sync.exml.workspace.api.results.ResultsManager;
import ro.sync.exml.workspace.api.standalone.MenuBarCustomizer;
import ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace;
import ro.sync.exml.workspace.api.standalone.ToolbarComponentsCustomizer;
import ro.sync.exml.workspace.api.standalone.ToolbarInfo;
import ro.sync.exml.workspace.api.standalone.ViewComponentCustomizer;
import ro.sync.exml.workspace.api.standalone.ViewInfo;
import ro.sync.exml.workspace.api.standalone.actions.ActionsProvider;
import ro.sync.exml.workspace.api.standalone.actions.MenusAndToolbarsContributorCustomizer;
import ro.sync.exml.workspace.api.standalone.proxy.ProxyDetailsProvider;
import ro.sync.exml.workspace.api.util.ColorTheme;
import ro.sync.exml.workspace.api.util.UtilAccess;
import ro.sync.ui.application.HelpPageProvider;

/**
 * The workspace: a main frame with the plug-in toolbars, the DITA maps view docked at the left
 * side, the editing area above the results panel, and the plug-in views docked as tabs at the
 * right side once one is shown, so a topic reference can be dragged from the maps view onto a
 * plug-in view; Help in the main menu opens the help page of the shown view.
 */
public class StandinWorkspace implements StandalonePluginWorkspace {

  /**
   * The logger.
   */
  private static final Logger logger = LogManager.getLogger(StandinWorkspace.class);
  /**
   * The ID of the DITA maps view.
   */
  private static final String DITA_MAPS_VIEW_ID = "DITA_Maps_Manager";

  /**
   * The main frame.
   */
  private final JFrame frame = new JFrame("Editor stand-in");
  /**
   * The preferences folder.
   */
  private final File preferencesDir;
  /**
   * The options storage.
   */
  private final StandinOptions options;
  /**
   * The results panel.
   */
  private final StandinResults results = new StandinResults();
  /**
   * The editing area.
   */
  private final JTabbedPane editorTabs = new JTabbedPane();
  /**
   * The editors of the editing area, in tab order.
   */
  private final List<FileEditor> editors = new ArrayList<>();
  /**
   * The content of the DITA maps view before customization.
   */
  private final JPanel mapsHolder = new JPanel(new BorderLayout());
  /**
   * The views docked at the left side: the DITA maps view.
   */
  private final JTabbedPane sideViews = new JTabbedPane();
  /**
   * The plug-in views, docked at the right side.
   */
  private final JTabbedPane pluginViews = new JTabbedPane();
  /**
   * The component of each view, by view ID.
   */
  private final Map<String, JComponent> viewComponents = new HashMap<>();
  /**
   * The map open in the DITA maps view, null when none.
   */
  private MapEditor mapEditor;
  /**
   * The toolbar customizers.
   */
  private final List<ToolbarComponentsCustomizer> toolbarCustomizers = new CopyOnWriteArrayList<>();
  /**
   * The main menu customizers.
   */
  private final List<MenuBarCustomizer> menuCustomizers = new CopyOnWriteArrayList<>();
  /**
   * The view customizers.
   */
  private final List<ViewComponentCustomizer> viewCustomizers = new CopyOnWriteArrayList<>();
  /**
   * The popup menu customizers.
   */
  private final List<MenusAndToolbarsContributorCustomizer> popupCustomizers = new CopyOnWriteArrayList<>();
  /**
   * The editor change listeners of the two editing areas.
   */
  private final List<List<WSEditorChangeListener>> editorListeners = List.of(
      new CopyOnWriteArrayList<>(), new CopyOnWriteArrayList<>());
  /**
   * The IDs of the menu actions.
   */
  private final Map<Action, String> actionIDs = new HashMap<>();
  /**
   * The listeners run around the menu actions.
   */
  private final Map<Action, List<ActionPerformedListener>> actionListeners = new HashMap<>();
  /**
   * The option pages, by page key.
   */
  private final Map<String, OptionPagePluginExtension> optionPages = new LinkedHashMap<>();
  /**
   * The workspace access extensions.
   */
  private final List<WorkspaceAccessPluginExtension> extensions = new ArrayList<>();
  /**
   * true to end the program when the frame closes.
   */
  private boolean exitOnClose;
  /**
   * true while open() selects an editor, so the tab listener does not notify twice.
   */
  private boolean opening;

  /**
   * Constructor.
   *
   * @param preferencesDir The preferences folder, holds the options file.
   */
  public StandinWorkspace(File preferencesDir) {
    this.preferencesDir = preferencesDir;
    preferencesDir.mkdirs();
    options = new StandinOptions(preferencesDir);
    frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    frame.addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent e) {
        close();
      }
    });
    editorTabs.addChangeListener(e -> {
      WSEditor current = getCurrentEditorAccess(MAIN_EDITING_AREA);
      if (!opening && current != null) {
        fireEditorSelected(current.getEditorLocation(), MAIN_EDITING_AREA);
      }
    });
    mapsHolder.add(new JLabel("No map open. Use File > Open with a .ditamap file."), BorderLayout.NORTH);
  }

  /**
   * Runs a task on the event thread, later when called from another thread.
   *
   * @param task The task.
   */
  public static void onEdt(Runnable task) {
    if (SwingUtilities.isEventDispatchThread()) {
      task.run();
    } else {
      SwingUtilities.invokeLater(task);
    }
  }

  /**
   * @param task A task.
   * @param <T> The result type.
   * @return The task's result, computed on the event thread.
   */
  private static <T> T onEdtWait(Supplier<T> task) {
    if (SwingUtilities.isEventDispatchThread()) {
      return task.get();
    }
    AtomicReference<T> result = new AtomicReference<>();
    try {
      SwingUtilities.invokeAndWait(() -> result.set(task.get()));
    } catch (Exception e) {
      logger.error(e, e);
    }
    return result.get();
  }

  /**
   * Starts the plug-in extensions, then builds and shows the main frame: the editor's start.
   *
   * @param workspaceExtensions The workspace access extensions.
   * @param pages The option pages by page key.
   * @param viewIDs The IDs of the plug-in views.
   * @param toolbarIDs The IDs of the plug-in toolbars.
   */
  public void start(List<WorkspaceAccessPluginExtension> workspaceExtensions,
      Map<String, OptionPagePluginExtension> pages, List<String> viewIDs, List<String> toolbarIDs) {
    onEdtWait(() -> {
      optionPages.putAll(pages);
      extensions.addAll(workspaceExtensions);
      for (WorkspaceAccessPluginExtension extension : workspaceExtensions) {
        extension.applicationStarted(this);
      }
      buildFrame(viewIDs, toolbarIDs);
      return null;
    });
  }

  /**
   * Builds the toolbars, menus and views through the customizers and shows the frame.
   *
   * @param viewIDs The IDs of the plug-in views.
   * @param toolbarIDs The IDs of the plug-in toolbars.
   */
  private void buildFrame(List<String> viewIDs, List<String> toolbarIDs) {
    JPanel toolbars = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
    for (String toolbarID : toolbarIDs) {
      ToolbarInfo info = new ToolbarInfo(toolbarID, new JComponent[0], toolbarID);
      toolbarCustomizers.forEach(c -> c.customizeToolbar(info));
      JToolBar toolbar = new JToolBar(info.getTitle());
      toolbar.setName(toolbarID);
      for (JComponent component : info.getComponents()) {
        toolbar.add(component);
      }
      toolbars.add(toolbar);
    }

    JMenuBar menuBar = new JMenuBar();
    JMenu file = new JMenu("File");
    file.add(hostAction("File/Open", "Open...", () -> {
      File[] chosen = chooseFiles(null, "Open", null, null);
      if (chosen != null) {
        for (File f : chosen) {
          open(toURL(f));
        }
      }
    }));
    file.add(hostAction("File/Save_all", "Save all", this::saveAll));
    file.add(hostAction("File/Exit", "Exit", this::close));
    JMenu optionsMenu = new JMenu("Options");
    optionsMenu.add(hostAction("Options/Preferences", "Preferences...",
        () -> showPreferencesPages(null, null, true)));
    optionsMenu.add(hostAction("Options/Reset_global_options", "Reset global options", options::reset));
    JMenu helpMenu = new JMenu("Help");
    Action help = hostAction("Help/Help", "Help", this::showViewHelp);
    help.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0));
    helpMenu.add(help);
    menuBar.add(file);
    menuBar.add(optionsMenu);
    menuBar.add(helpMenu);
    menuCustomizers.forEach(c -> c.customizeMainMenu(menuBar));
    frame.setJMenuBar(menuBar);

    customizeView(DITA_MAPS_VIEW_ID, mapsHolder, "DITA Maps Manager", sideViews);
    for (String viewID : viewIDs) {
      customizeView(viewID, new JPanel(), viewID, pluginViews);
    }
    JSplitPane middle = new JSplitPane(JSplitPane.VERTICAL_SPLIT, editorTabs, results);
    middle.setResizeWeight(0.8);
    JSplitPane right = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, middle, pluginViews);
    right.setResizeWeight(1);
    JSplitPane all = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, sideViews, right);
    editorTabs.setPreferredSize(new Dimension(600, 450));
    results.setPreferredSize(new Dimension(600, 120));
    sideViews.setPreferredSize(new Dimension(420, 570));
    pluginViews.setPreferredSize(new Dimension(420, 570));
    frame.getContentPane().add(toolbars, BorderLayout.NORTH);
    frame.getContentPane().add(all, BorderLayout.CENTER);
    frame.pack();
    // The plug-in views stay hidden until one is shown.
    pluginViews.setVisible(false);
    frame.setLocationRelativeTo(null);
    frame.setVisible(true);
  }

  /**
   * Runs the view customizers for a view and adds the view as a tab of a side.
   *
   * @param viewID The view ID.
   * @param initial The initial component.
   * @param title The initial title.
   * @param side The tabs of the side where the view is docked.
   */
  private void customizeView(String viewID, JComponent initial, String title, JTabbedPane side) {
    ViewInfo info = new ViewInfo(viewID, initial, title);
    viewCustomizers.forEach(c -> c.customizeView(info));
    viewComponents.put(viewID, info.getComponent());
    side.addTab(info.getTitle(), info.getIcon(), info.getComponent());
  }

  /**
   * Opens in the browser the help page of the shown view that gives one: the page address is what
   * the view gives.
   */
  private void showViewHelp() {
    for (JComponent component : viewComponents.values()) {
      if (component instanceof HelpPageProvider && component.isShowing()) {
        String page = ((HelpPageProvider) component).getHelpPageID();
        try {
          if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            Desktop.getDesktop().browse(new URI(page));
          } else {
            new ProcessBuilder(PlatformDetector.isMacOS() ? "open"
                : PlatformDetector.isLinux() ? "xdg-open" : "explorer", page).start();
          }
        } catch (Exception e) {
          logger.error("Cannot open " + page, e);
        }
        return;
      }
    }
  }

  /**
   * @param id The action ID.
   * @param name The menu text.
   * @param task What the action does.
   * @return A menu action that runs the listeners added for it around the task.
   */
  private Action hostAction(String id, String name, Runnable task) {
    Action action = new AbstractAction(name) {
      private static final long serialVersionUID = 1L;

      @Override
      public void actionPerformed(ActionEvent e) {
        List<ActionPerformedListener> listeners = new ArrayList<>(
            actionListeners.getOrDefault(this, new ArrayList<>()));
        for (ActionPerformedListener listener : listeners) {
          if (!listener.beforeActionPerformed(e)) {
            return;
          }
        }
        task.run();
        listeners.forEach(l -> l.afterActionPerformed(e));
      }
    };
    actionIDs.put(action, id);
    return action;
  }

  /**
   * @param exit true to end the program when the frame closes.
   */
  public void setExitOnClose(boolean exit) {
    this.exitOnClose = exit;
  }

  /**
   * Closes the frame when every extension agrees.
   */
  public void close() {
    for (WorkspaceAccessPluginExtension extension : extensions) {
      if (!extension.applicationClosing()) {
        return;
      }
    }
    frame.dispose();
    if (exitOnClose) {
      System.exit(0);
    }
  }

  /**
   * @param viewID A view ID.
   * @return The component the view customizers left in the view, null when unknown.
   */
  public JComponent getViewComponent(String viewID) {
    return viewComponents.get(viewID);
  }

  /**
   * @param file A file.
   * @return Its URL.
   */
  private static URL toURL(File file) {
    try {
      return file.toURI().toURL();
    } catch (MalformedURLException e) {
      throw new IllegalArgumentException(e);
    }
  }

  /**
   * @param a A location.
   * @param b Another location.
   * @return true when both are the same resource.
   */
  private static boolean sameLocation(URL a, URL b) {
    boolean same;
    try {
      same = "file".equals(a.getProtocol()) && "file".equals(b.getProtocol())
          ? new File(a.toURI()).getCanonicalFile().equals(new File(b.toURI()).getCanonicalFile())
          : a.toExternalForm().equals(b.toExternalForm());
    } catch (Exception e) {
      same = a.toExternalForm().equals(b.toExternalForm());
    }
    return same;
  }

  /**
   * Notifies the editor change listeners of an area.
   *
   * @param location The selected editor.
   * @param area The editing area.
   */
  private void fireEditorSelected(URL location, int area) {
    for (WSEditorChangeListener listener : editorListeners.get(area)) {
      listener.editorSelected(location);
    }
  }

  /**
   * Shows the modified mark in the tab of an editor.
   *
   * @param editor The editor.
   */
  private void updateTitle(FileEditor editor) {
    onEdt(() -> {
      int index = editors.indexOf(editor);
      if (index != -1) {
        String path = editor.getEditorLocation().getPath();
        editorTabs.setTitleAt(index, path.substring(path.lastIndexOf('/') + 1) + (editor.isModified() ? "*" : ""));
      }
    });
  }

  /**
   * Opens a location on the event thread.
   *
   * @param url The location.
   * @return true when opened.
   */
  private boolean doOpen(URL url) {
    String path = url.getPath().toLowerCase();
    try {
      opening = true;
      if (path.endsWith(".ditamap") || path.endsWith(".bookmap")) {
        if (mapEditor == null || !sameLocation(mapEditor.getEditorLocation(), url)) {
          mapEditor = new MapEditor(url, (popup, page) -> popupCustomizers.forEach(
              c -> c.customizeDITAMapPopUpMenu(popup, page)), this::open);
          mapsHolder.removeAll();
          mapsHolder.add(mapEditor.getComponent(), BorderLayout.CENTER);
          mapsHolder.revalidate();
          mapsHolder.repaint();
        }
        fireEditorSelected(mapEditor.getEditorLocation(), DITA_MAPS_EDITING_AREA);
      } else {
        FileEditor editor = (FileEditor) getEditorAccess(url, MAIN_EDITING_AREA);
        if (editor == null) {
          editor = new FileEditor(url, this::customizeEditorPopup, this::updateTitle);
          editors.add(editor);
          editorTabs.addTab("", editor.getComponent());
          updateTitle(editor);
        } else {
          editor.reloadIfUnmodified();
        }
        editorTabs.setSelectedIndex(editors.indexOf(editor));
        fireEditorSelected(editor.getEditorLocation(), MAIN_EDITING_AREA);
      }
      return true;
    } catch (Exception e) {
      logger.error("Cannot open " + url, e);
      return false;
    } finally {
      opening = false;
    }
  }

  /**
   * Runs the popup customizers for the popup of the selected editor.
   *
   * @param popup The popup.
   */
  private void customizeEditorPopup(JPopupMenu popup) {
    FileEditor editor = (FileEditor) getCurrentEditorAccess(MAIN_EDITING_AREA);
    for (MenusAndToolbarsContributorCustomizer customizer : popupCustomizers) {
      if (editor.isXml()) {
        customizer.customizeAuthorPopUpMenu(popup, editor);
      } else {
        customizer.customizeTextPopUpMenu(popup, editor);
      }
    }
  }

  /**
   * @see ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace#open(java.net.URL)
   */
  @Override
  public boolean open(URL url) {
    return Boolean.TRUE.equals(onEdtWait(() -> doOpen(url)));
  }

  /**
   * @see ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace#getCurrentEditorAccess(int)
   */
  @Override
  public WSEditor getCurrentEditorAccess(int editingArea) {
    if (editingArea == DITA_MAPS_EDITING_AREA) {
      return mapEditor;
    }
    return onEdtWait(() -> {
      int index = editorTabs.getSelectedIndex();
      return index == -1 || index >= editors.size() ? null : editors.get(index);
    });
  }

  /**
   * @see ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace#getAllEditorLocations(int)
   */
  @Override
  public URL[] getAllEditorLocations(int editingArea) {
    List<URL> locations = new ArrayList<>();
    if (editingArea == DITA_MAPS_EDITING_AREA) {
      if (mapEditor != null) {
        locations.add(mapEditor.getEditorLocation());
      }
    } else {
      for (FileEditor editor : new ArrayList<>(editors)) {
        locations.add(editor.getEditorLocation());
      }
    }
    return locations.toArray(new URL[0]);
  }

  /**
   * @see ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace#getEditorAccess(java.net.URL, int)
   */
  @Override
  public WSEditor getEditorAccess(URL location, int editingArea) {
    if (editingArea == DITA_MAPS_EDITING_AREA) {
      MapEditor map = mapEditor;
      return map != null && sameLocation(map.getEditorLocation(), location) ? map : null;
    }
    for (FileEditor editor : new ArrayList<>(editors)) {
      if (sameLocation(editor.getEditorLocation(), location)) {
        return editor;
      }
    }
    return null;
  }

  /**
   * @see ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace#saveAll()
   */
  @Override
  public boolean saveAll() {
    return Boolean.TRUE.equals(onEdtWait(() -> {
      for (FileEditor editor : editors) {
        if (editor.isModified()) {
          editor.save();
          updateTitle(editor);
        }
      }
      if (mapEditor != null && mapEditor.isModified()) {
        mapEditor.save();
      }
      return true;
    }));
  }

  /**
   * @see ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace#addEditorChangeListener(ro.sync.exml.workspace.api.listeners.WSEditorChangeListener, int)
   */
  @Override
  public void addEditorChangeListener(WSEditorChangeListener listener, int editingArea) {
    editorListeners.get(editingArea).add(listener);
  }

  /**
   * @see ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace#removeEditorChangeListener(ro.sync.exml.workspace.api.listeners.WSEditorChangeListener, int)
   */
  @Override
  public void removeEditorChangeListener(WSEditorChangeListener listener, int editingArea) {
    editorListeners.get(editingArea).remove(listener);
  }

  /**
   * @see ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace#showView(java.lang.String, boolean)
   */
  @Override
  public void showView(String viewID, boolean requestFocus) {
    onEdt(() -> {
      JComponent component = viewComponents.get(viewID);
      if (component != null) {
        JTabbedPane side = (JTabbedPane) component.getParent();
        side.setSelectedComponent(component);
        if (!side.isVisible()) {
          side.setVisible(true);
          JSplitPane split = (JSplitPane) side.getParent();
          split.setDividerLocation(split.getWidth() - split.getDividerSize() - side.getPreferredSize().width);
        }
        if (requestFocus) {
          component.requestFocusInWindow();
        }
      }
    });
  }

  /**
   * @see ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace#isViewShowing(java.lang.String)
   */
  @Override
  public boolean isViewShowing(String viewID) {
    JComponent component = viewComponents.get(viewID);
    return component != null && component.isShowing();
  }

  /**
   * @see ro.sync.exml.workspace.api.PluginWorkspace#showPreferencesPages(java.lang.String[], java.lang.String, boolean)
   */
  @Override
  public void showPreferencesPages(String[] pageKeys, String pageKeyToSelect, boolean showChildren) {
    onEdt(() -> {
      JDialog dialog = new JDialog(frame, "Preferences", true);
      JTabbedPane pages = new JTabbedPane();
      List<OptionPagePluginExtension> shown = new ArrayList<>();
      for (Map.Entry<String, OptionPagePluginExtension> page : optionPages.entrySet()) {
        if (pageKeys == null || List.of(pageKeys).contains(page.getKey())) {
          shown.add(page.getValue());
          pages.addTab(page.getValue().getTitle(), page.getValue().init(this));
          if (page.getKey().equals(pageKeyToSelect)) {
            pages.setSelectedIndex(pages.getTabCount() - 1);
          }
        }
      }
      JButton restore = new JButton("Restore defaults");
      restore.addActionListener(e -> {
        if (pages.getSelectedIndex() != -1) {
          shown.get(pages.getSelectedIndex()).restoreDefaults();
        }
      });
      JButton apply = new JButton("Apply");
      apply.addActionListener(e -> shown.forEach(p -> p.apply(this)));
      JButton ok = new JButton("OK");
      ok.addActionListener(e -> {
        shown.forEach(p -> p.apply(this));
        dialog.dispose();
      });
      JButton cancel = new JButton("Cancel");
      cancel.addActionListener(e -> dialog.dispose());
      JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
      buttons.add(restore);
      buttons.add(apply);
      buttons.add(ok);
      buttons.add(cancel);
      dialog.getContentPane().add(pages, BorderLayout.CENTER);
      dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
      dialog.getRootPane().setDefaultButton(ok);
      dialog.pack();
      dialog.setSize(Math.max(dialog.getWidth(), 560), Math.max(dialog.getHeight(), 300));
      dialog.setLocationRelativeTo(frame);
      dialog.setVisible(true);
    });
  }

  /**
   * @see ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace#chooseFiles(java.io.File, java.lang.String, java.lang.String[], java.lang.String)
   */
  @Override
  public File[] chooseFiles(File currentDir, String title, String[] extensions, String filterDescription) {
    return onEdtWait(() -> {
      JFileChooser chooser = createChooser(currentDir, title, extensions, filterDescription);
      chooser.setMultiSelectionEnabled(true);
      return chooser.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFiles() : null;
    });
  }

  /**
   * @see ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace#chooseFile(java.io.File, java.lang.String, java.lang.String[], java.lang.String, boolean)
   */
  @Override
  public File chooseFile(File currentDir, String title, String[] extensions, String filterDescription,
      boolean usedForSaving) {
    return onEdtWait(() -> {
      JFileChooser chooser = createChooser(currentDir, title, extensions, filterDescription);
      int result = usedForSaving ? chooser.showSaveDialog(frame) : chooser.showOpenDialog(frame);
      return result == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile() : null;
    });
  }

  /**
   * @see ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace#chooseDirectory()
   */
  @Override
  public File chooseDirectory() {
    return onEdtWait(() -> {
      JFileChooser chooser = new JFileChooser();
      chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
      return chooser.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile() : null;
    });
  }

  /**
   * @param currentDir The folder to start in, may be null.
   * @param title The title.
   * @param extensions The accepted extensions, null for all.
   * @param filterDescription The filter description.
   * @return A file chooser.
   */
  private static JFileChooser createChooser(File currentDir, String title, String[] extensions,
      String filterDescription) {
    JFileChooser chooser = new JFileChooser(currentDir);
    chooser.setDialogTitle(title);
    if (extensions != null && extensions.length > 0) {
      chooser.setFileFilter(new FileNameExtensionFilter(
          filterDescription != null ? filterDescription : String.join(", ", extensions), extensions));
    }
    return chooser;
  }

  /**
   * A plain three-way merge of the folders, without a dialog.
   *
   * @see ro.sync.exml.workspace.api.standalone.DiffAndMergeTools#openMergeApplication(java.io.File, java.io.File, java.io.File, java.util.Map)
   */
  @Override
  public List<MergedFileState> openMergeApplication(File baseDir, File myDir, File theirDir,
      Map<String, String> mergeOptions) throws MergeFilesException {
    try {
      return ThreeWayMerge.merge(baseDir, myDir, theirDir);
    } catch (IOException e) {
      throw new MergeFilesException(e.getMessage(), e);
    }
  }

  /**
   * @see ro.sync.exml.workspace.api.options.GlobalOptionsStorage#getGlobalObjectProperty(java.lang.String)
   */
  @Override
  public Object getGlobalObjectProperty(String key) {
    return "open.merged.files".equals(key) ? Boolean.TRUE : null;
  }

  /**
   * @see ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace#getOptionsStorage()
   */
  @Override
  public WSOptionsStorage getOptionsStorage() {
    return options;
  }

  /**
   * @return A light theme.
   * @see ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace#getColorTheme()
   */
  @Override
  public ColorTheme getColorTheme() {
    return new ColorTheme() {
      @Override
      public boolean isDarkTheme() {
        return false;
      }

      @Override
      public boolean isHighContrastTheme() {
        return false;
      }

      @Override
      public boolean isHighContrastWhiteTheme() {
        return false;
      }
    };
  }

  /**
   * @see ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace#getPreferencesDirectory()
   */
  @Override
  public String getPreferencesDirectory() {
    return preferencesDir.getAbsolutePath();
  }

  /**
   * @see ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace#addToolbarComponentsCustomizer(ro.sync.exml.workspace.api.standalone.ToolbarComponentsCustomizer)
   */
  @Override
  public void addToolbarComponentsCustomizer(ToolbarComponentsCustomizer customizer) {
    toolbarCustomizers.add(customizer);
  }

  /**
   * @see ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace#addMenuBarCustomizer(ro.sync.exml.workspace.api.standalone.MenuBarCustomizer)
   */
  @Override
  public void addMenuBarCustomizer(MenuBarCustomizer customizer) {
    menuCustomizers.add(customizer);
  }

  /**
   * @see ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace#addViewComponentCustomizer(ro.sync.exml.workspace.api.standalone.ViewComponentCustomizer)
   */
  @Override
  public void addViewComponentCustomizer(ViewComponentCustomizer customizer) {
    viewCustomizers.add(customizer);
  }

  /**
   * @see ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace#addMenusAndToolbarsContributorCustomizer(ro.sync.exml.workspace.api.standalone.actions.MenusAndToolbarsContributorCustomizer)
   */
  @Override
  public void addMenusAndToolbarsContributorCustomizer(MenusAndToolbarsContributorCustomizer customizer) {
    popupCustomizers.add(customizer);
  }

  /**
   * @see ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace#getActionsProvider()
   */
  @Override
  public ActionsProvider getActionsProvider() {
    return new ActionsProvider() {
      @Override
      public String getActionID(Action action) {
        return actionIDs.get(action);
      }

      @Override
      public void addActionPerformedListener(Action action, ActionPerformedListener listener) {
        actionListeners.computeIfAbsent(action, a -> new ArrayList<>()).add(listener);
      }
    };
  }

  /**
   * @see ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace#getParentFrame()
   */
  @Override
  public Object getParentFrame() {
    return frame;
  }

  /**
   * @see ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace#getResultsManager()
   */
  @Override
  public ResultsManager getResultsManager() {
    return results;
  }

  /**
   * @return The "standin.version" system property, default "1.0".
   * @see ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace#getVersion()
   */
  @Override
  public String getVersion() {
    return System.getProperty("standin.version", "1.0");
  }

  /**
   * @see ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace#getApplicationName()
   */
  @Override
  public String getApplicationName() {
    return "Editor stand-in";
  }

  /**
   * @see ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace#getApplicationType()
   */
  @Override
  public ApplicationType getApplicationType() {
    return ApplicationType.XML_EDITOR;
  }

  /**
   * @return The user's name as registration name, for information only.
   * @see ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace#getLicenseInformationProvider()
   */
  @Override
  public LicenseInformationProvider getLicenseInformationProvider() {
    return () -> System.getProperty("user.name");
  }

  /**
   * @return No proxy: direct connections.
   * @see ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace#getProxyDetailsProvider()
   */
  @Override
  public ProxyDetailsProvider getProxyDetailsProvider() {
    return target -> null;
  }

  /**
   * @see ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace#getUtilAccess()
   */
  @Override
  public UtilAccess getUtilAccess() {
    return new StandinUtilAccess(preferencesDir);
  }
}
