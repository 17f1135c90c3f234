/*
 * Integrates a review-and-contribute tasks view into the editor workspace and supplies its options
 * page. At startup, applicationStarted stores the workspace in a static field and hooks up the
 * options storage. It then reads imposed options from a properties file and registers customizers
 * for the toolbar, the main menu, the views and the context menus. All of these route files and
 * commands into the single static tasks panel. The options page methods create and read a panel
 * through init, and apply and restoreDefaults change the server URL only when no imposed URL
 * exists. The static getters expose the workspace, the panel and the effective server URL, and
 * they return null until applicationStarted has run.
 */
package com.valtevik.tasks;

import com.valtevik.tasks.options.ImposedOptions;
import com.valtevik.tasks.options.OptionTag;
import com.valtevik.tasks.options.OptionsManager;
import com.valtevik.tasks.options.OptionsPagePanel;
import com.valtevik.tasks.ui.DitaMapsManagerInfoPanel;
import com.valtevik.tasks.ui.IconsProvider;
import com.valtevik.tasks.ui.MessagesProvider;
import com.valtevik.tasks.ui.UserInteractionHelper;
import com.valtevik.tasks.ui.constants.Colors;
import com.valtevik.tasks.view.TasksPanel;
import com.valtevik.tasks.view.task.renderer.local.AddReviewFilesFromDMMUtil;
import com.valtevik.tasks.view.task.renderer.resources.ReviewFilesList;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ro.sync.basic.util.Equaler;
import ro.sync.basic.util.URLUtil;
import ro.sync.ecss.extensions.api.AuthorAccess;
import ro.sync.ecss.extensions.api.node.AuthorNode;
import ro.sync.exml.plugin.PluginDescriptor;
import ro.sync.exml.plugin.option.OptionPagePluginExtension;
import ro.sync.exml.plugin.workspace.WorkspaceAccessPluginExtension;
import ro.sync.exml.workspace.api.PluginWorkspace;
import ro.sync.exml.workspace.api.editor.WSEditor;
import ro.sync.exml.workspace.api.editor.page.author.actions.ActionPerformedListener;
import ro.sync.exml.workspace.api.editor.page.ditamap.WSDITAMapEditorPage;
import ro.sync.exml.workspace.api.editor.page.text.WSTextEditorPage;
import ro.sync.exml.workspace.api.options.WSOptionChangedEvent;
import ro.sync.exml.workspace.api.options.WSOptionListener;
import ro.sync.exml.workspace.api.standalone.MenuBarCustomizer;
import ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace;
import ro.sync.exml.workspace.api.standalone.ToolbarComponentsCustomizer;
import ro.sync.exml.workspace.api.standalone.ToolbarInfo;
import ro.sync.exml.workspace.api.standalone.ViewComponentCustomizer;
import ro.sync.exml.workspace.api.standalone.ViewInfo;
import ro.sync.exml.workspace.api.standalone.actions.MenusAndToolbarsContributorCustomizer;
import ro.sync.exml.workspace.api.standalone.ui.ToolbarButton;

/**
 * Plugin extension used to load Review/Contribute tasks.
 */
public class ReviewContributeTasksPluginExtension extends OptionPagePluginExtension implements WorkspaceAccessPluginExtension {
  
  /**
   * Localized label of the submenu that addReviewActionToEditorPopupMenu looks for in editor
   * pop-ups; it stays null until applicationStarted reads it.
   */
  private String otherActionsMenuText; 
  /**
   * The logger.
   */
  private static final Logger logger = LogManager.getLogger(ReviewContributeTasksPluginExtension.class.getName());
  /**
   * The main panel that contains the task selection and task management.
   */
  protected static TasksPanel tasksPanel;
  /**
   * Plugin workspace access
   */
  private static StandalonePluginWorkspace pluginWorkspaceAccess;
  /**
   * The Show View button.
   */
  protected ToolbarButton showViewButton;
  /**
   * The options imposed at startup time via a properties file.
   */
  private static ImposedOptions imposedOptions;
  /**
   * The panel from "options" dialog box.
   */
  private OptionsPagePanel optionsPanel;
  
  /**
   * 
   * @see ro.sync.exml.plugin.workspace.WorkspaceAccessPluginExtension#applicationStarted(ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace)
   */
  @Override
  public void applicationStarted(final StandalonePluginWorkspace pluginWorkspaceAccess) {
    // The guard skips building the log call when debug output is off.
    if (logger.isDebugEnabled()) {
      logger.debug("Start Plugin");
    }
    
    // Kept static so that showView, createTasksPanel, the anonymous customizers and the static
    // getters all reach the same workspace.
    ReviewContributeTasksPluginExtension.pluginWorkspaceAccess = pluginWorkspaceAccess;
    
    // Give an optionsStorage to the OptionsManager
    OptionsManager.getInstance().setOptionsStorage(
          pluginWorkspaceAccess.getOptionsStorage(), 
          pluginWorkspaceAccess);

    // Refresh the colors for the current theme
    Colors.updateColorsByTheme(pluginWorkspaceAccess.getColorTheme());
    
    // The label is read once at startup, and every later pop-up customization compares submenu
    // texts against this value.
    otherActionsMenuText = MessagesProvider.getInstance().getMessage("Other_actions");
    
    // Reset before starting the plugin ui
    imposedOptions = null;
    // These fields are static and keep their values across instances, so they are cleared here. A
    // missing or unreadable properties file then leaves imposedOptions null and
    // getImposedServerURL returns null.
    tasksPanel = null;
    
    // Read the imposed options used for customization
    PluginDescriptor descriptor = getPluginDescriptor();
    // The plugin base directory is tried first, and the preferences directory is tried only when
    // no file exists there.
    File imposedOptionsFile = new File(descriptor.getBaseDir(), 
        PluginConstants.IMPOSED_OPTIONS_FILE);
    if (!imposedOptionsFile.exists()) {
      String preferencesDirectory = pluginWorkspaceAccess.getPreferencesDirectory();
      if (preferencesDirectory != null) {
        // When the preferences directory is null, the file stays the missing base-directory one,
        // so no imposed options are loaded.
        imposedOptionsFile = new File(preferencesDirectory, PluginConstants.IMPOSED_OPTIONS_FILE);
      }
    }
    if (imposedOptionsFile.exists()) {
      Properties imposedProps = new Properties();
      FileInputStream is = null;
      try {
        is = new FileInputStream(imposedOptionsFile);
        // If loading throws, imposedOptions stays null and the server URL remains user-editable.
        imposedProps.load(is);
        imposedOptions = new ImposedOptions(imposedProps);
      } catch (IOException e1) {
        // Ignore, no imposed options
      } finally {
        // The stream is closed in finally whether the load succeeded or not, and a failure while
        // closing is ignored.
        if (is != null) {
          try {
            is.close();
          } catch (IOException e1) {
            // Ignore
          }
        }
      }
    }
    
    // Create and add the Show View button.
    pluginWorkspaceAccess.addToolbarComponentsCustomizer(new ToolbarComponentsCustomizer() {
      @Override
      public void customizeToolbar(ToolbarInfo toolbarInfo) {
        // The customizer runs for every toolbar, and only the toolbar with the plugin ID receives
        // a new Show View button.
        if (PluginConstants.TOOLBAR_ID.equals(toolbarInfo.getToolbarID())) {
          showViewButton = new ToolbarButton(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
              pluginWorkspaceAccess.showView(PluginConstants.VIEW_ID, true);
            }
          }, false);
          showViewButton.setToolTipText(MessageFormat.format(
              MessagesProvider.getInstance().getMessage("show_tasks_button_tooltip"),
              MessagesProvider.getInstance().getMessage("view_name")));
          ImageIcon icon = IconsProvider.getInstance().getIcon("/ReviewContribute24.png");
          // A missing icon resource leaves the button without an icon, with only its tooltip.
          if (icon != null) {
            showViewButton.setIcon(icon);
          }
          
          // Replaces the toolbar's component list with this one button.
          toolbarInfo.setComponents(new JComponent[] {showViewButton});
          toolbarInfo.setTitle(MessagesProvider.getInstance().getMessage("view_name"));
        }
      }
    });
    
    // Registered only when the URL is not imposed, because only then can the reset change the
    // user's server URL.
    if (getImposedServerURL() == null) {
      // Disconnect when resetting the global options changes the server URL
      pluginWorkspaceAccess.addMenuBarCustomizer(new MenuBarCustomizer() {
        @Override
        public void customizeMainMenu(JMenuBar mainMenu) {
          // Scans every item of every top-level menu to find the Reset global options action by
          // its action ID.
          int menuCount = mainMenu.getMenuCount();
          for (int i = 0; i < menuCount; i++) {
            JMenu menu = mainMenu.getMenu(i);
            // JMenu.getItem returns null for entries that are not menu items, such as separators,
            // so null entries are skipped.
            int itemCount = menu.getItemCount();
            for (int j = 0; j < itemCount; j++) {
              JMenuItem item = menu.getItem(j);
              if (item != null) {
                Action action = item.getAction();
                if (action != null) {
                  String actionID = pluginWorkspaceAccess.getActionsProvider().getActionID(action);
                  // The break below leaves only the inner loop, so the remaining top-level menus
                  // are still scanned.
                  if ("Options/Reset_global_options".equals(actionID)) {
                    pluginWorkspaceAccess.getActionsProvider().addActionPerformedListener(action, 
                        new ActionPerformedListener() {
                      
                      // Holds the URL captured just before the reset runs, so that
                      // afterActionPerformed can compare it with the URL after the reset.
                      private String lastServerURL = null;
                      
                      @Override
                      public boolean beforeActionPerformed(Object actionEvent) {
                        lastServerURL = OptionsManager.getInstance().getStringProperty(OptionTag.SERVER_URL);
                        return super.beforeActionPerformed(actionEvent);
                      }
                      
                      @Override
                      public void afterActionPerformed(Object actionEvent) {
                        String currentServerURL = OptionsManager.getInstance().getStringProperty(OptionTag.SERVER_URL);
                        boolean disconnect = false;
                        // A changed or removed URL triggers a disconnect. For example, "a" then
                        // "b" disconnects and "a" then null disconnects, while "a" then "a" and
                        // null then null do not.
                        if (currentServerURL != null) {
                          if (!currentServerURL.equals(lastServerURL)) {
                            disconnect = true;
                          }
                        } else if (lastServerURL != null) {
                          disconnect = true;
                        }
                        
                        if (disconnect) {
                          // Uses the static panel created later in applicationStarted. The reset
                          // can only be triggered after startup.
                          tasksPanel.disconnect(true, true);
                        }
                        // Cleared so that a stale value is never compared on the next reset.
                        lastServerURL = null;
                      }
                    });

                    // Done
                    break;
                  }
                }
              }
              
            }
          }
        }
      });
    }
    
    // Created after the imposed options are read and before the view customizer is registered,
    // because that customizer installs this panel as the view component.
    tasksPanel = createTasksPanel();
    
    // Info panel added at the bottom of the DITA maps manager view
    final DitaMapsManagerInfoPanel infoPanel = new DitaMapsManagerInfoPanel() {
      @Override
      public void showTasksView() {
        // The info panel's request is routed to the same showView used by the context-menu
        // actions.
        ReviewContributeTasksPluginExtension.this.showView();
      }
    };
    
    // Show or hide the DITA maps manager info panel
    OptionsManager.getInstance().addOptionListener(new WSOptionListener(
        OptionTag.SHOW_INFO_PANEL_IN_DITAMAP_VIEW.getTag()) {
      @Override
      public void optionValueChanged(WSOptionChangedEvent event) {
        String newValue = event.getNewValue();
        // Boolean.valueOf yields true only for "true" in any case; null or any other text hides
        // the panel.
        infoPanel.setVisible(Boolean.valueOf(newValue));
      }
    });
    
    // View customizer
    pluginWorkspaceAccess.addViewComponentCustomizer(new ViewComponentCustomizer() {
      @Override
      public void customizeView(ViewInfo viewInfo) {
        // The plugin's own view gets the tasks panel, and the DITA maps manager view is wrapped so
        // the info panel sits below it.
        if (PluginConstants.VIEW_ID.equals(viewInfo.getViewID())) {
          viewInfo.setComponent(tasksPanel);
          viewInfo.setTitle(PluginConstants.VIEW_TITLE);
          // Set icon in UI for the view.
          ImageIcon icon = IconsProvider.getInstance().getIcon("/ReviewContribute16.png");
          if (icon != null) {
            viewInfo.setIcon(icon);
          }
        } else if ("DITA_Maps_Manager".equals(viewInfo.getViewID())) {
          // Add the info panel in the DITA maps manager view
          JPanel ditamapPanel = new JPanel();
          // The original view goes in row 0 and takes all extra space. The info panel goes in row
          // 1 with weighty 0, so it keeps its preferred height and only stretches horizontally.
          ditamapPanel.setLayout(new GridBagLayout());
          GridBagConstraints constr = new GridBagConstraints();
          constr.gridx = 0;
          constr.gridy = 0;
          constr.anchor = GridBagConstraints.FIRST_LINE_START;
          constr.weightx = 1.0;
          constr.weighty = 1.0;
          constr.fill = GridBagConstraints.BOTH;
          constr.insets = new Insets(0, 0, 0, 0);
          ditamapPanel.add(viewInfo.getComponent(), constr);
          constr.gridy ++;
          constr.weightx = 1.0;
          constr.weighty = 0.0;
          constr.fill = GridBagConstraints.HORIZONTAL;
          ditamapPanel.add(infoPanel, constr);
          
          viewInfo.setComponent(ditamapPanel);
          
          // Sets the initial visibility from the option, and the listener registered above applies
          // later changes.
          infoPanel.setVisible(OptionsManager.getInstance().getBooleanProperty(
              OptionTag.SHOW_INFO_PANEL_IN_DITAMAP_VIEW));
        }
      }
    });
    
    // Add the "add to review task" actions to the contextual menus
    pluginWorkspaceAccess.addMenusAndToolbarsContributorCustomizer(new MenusAndToolbarsContributorCustomizer() {
      @Override
      public void customizeDITAMapPopUpMenu(JPopupMenu popUp, WSDITAMapEditorPage ditaMapEditorPage) {
        // The action is added only when the current map selection can provide review files.
        if (AddReviewFilesFromDMMUtil.canAddSelectedNodesAsReviewFiles()) {
          // The insert index is just after the first separator, or 0 when there is none. For
          // example, with [A, B, separator, C] the index becomes 3.
          int index = 0;
          int componentCount = popUp.getComponentCount();
          for (int i = 0; i < componentCount; i++) {
            if (popUp.getComponent(i) instanceof JSeparator) {
              index = i + 1;
              break;
            }
          }
          
          JMenuItem addToTaskMenuItem = new JMenuItem();
          addToTaskMenuItem.setAction(new AbstractAction(
              MessagesProvider.getInstance().getMessage("add_to_review_task"), 
              IconsProvider.getInstance().getIcon("/ReviewContribute16.png")) {
		    @Override
		    public void actionPerformed(ActionEvent e) {
              // Child topics are included only when the user confirms the dialog below.
              boolean deep = false;
              // The cast assumes the current page of the DITA maps editor is a map page; when no
              // map editor is open, deep stays false.
              WSEditor ditaMapEditor = getPluginWorkspaceAccess().getCurrentEditorAccess(PluginWorkspace.DITA_MAPS_EDITING_AREA);
              if (ditaMapEditor != null) {
                WSDITAMapEditorPage edPage = (WSDITAMapEditorPage) ditaMapEditor.getCurrentPage();
                AuthorNode[] selectedNodes = edPage.getSelectedNodes(false);
                // The question is asked only when the selection has topic nodes whose children
                // could also be added.
                if (AddReviewFilesFromDMMUtil.canAddAlsoChildrenOfTopicNodes(Arrays.asList(selectedNodes))) {
                  deep = UserInteractionHelper.showConfirmDialog(
                      MessagesProvider.getInstance().getMessage("do_you_want_to_add_child_topics"), 
                      MessagesProvider.getInstance().getMessage("add_to_review_task"));
                }
              }
              
              // The view is brought up first so that the result or error is visible next to the
              // tasks panel.
              ReviewContributeTasksPluginExtension.this.showView();
              ReviewFilesList reviewFilesList = AddReviewFilesFromDMMUtil.getReviewFilesFromSelectedNodes(deep);
              // A null or empty list shows an error instead of changing the task.
              if (reviewFilesList != null && !reviewFilesList.isEmpty()) {
                tasksPanel.addToTask(reviewFilesList.getReviewFiles(), reviewFilesList.getIgnoredTopicReferences());
              } else {
                UserInteractionHelper.showErrorDialog(
                    MessagesProvider.getInstance().getMessage("no_file_detected_from_dmm_selection"),
                    MessagesProvider.getInstance().getMessage("add_to_review_task"));
              }
              // Files are added to the task even while disconnected, and an informational message
              // is also shown in that case.
              if (!tasksPanel.isConnected()) {
                tasksPanel.showInfoMessageNoConnection(MessagesProvider.getInstance().getMessage("view_tasks_allowed_only_if_connected"));
              }
		    }
          });
         
          // Both inserts use the same index, so the menu item pushes the separator down. With
          // index 3 the order becomes A, B, separator, item, new separator, C.
          popUp.add(new JPopupMenu.Separator(), index);
          popUp.add(addToTaskMenuItem,      index);
        }
      }
      
      @Override
      public void customizeTextPopUpMenu(JPopupMenu popUp, final WSTextEditorPage textPage) {
        // In text mode the action is offered only for files with a .md or .markdown extension,
        // compared case-insensitively; an editor with no location gets no action.
        final URL editorLocation = textPage.getParentEditor().getEditorLocation();
        if (editorLocation != null) {
          String extension = URLUtil.getExtension(editorLocation.toExternalForm());
          if ("markdown".equalsIgnoreCase(extension) || "md".equalsIgnoreCase(extension)) {
            // The location is captured when the menu is built, while isNewDocument is queried from
            // the editor each time.
            addReviewActionToEditorPopupMenu(popUp, new EditorInformationProvider() {
              
              @Override
              public boolean isNewDocument() {
                return textPage.getParentEditor().isNewDocument();
              }
              
              @Override
              public URL getEditorLocation() {
                return editorLocation;
              }
            });
          }
        }
      }
      
      @Override
      public void customizeAuthorOutlinePopUpMenu(JPopupMenu popUp, AuthorAccess authorAccess) {
        // Nothing
      }
      
      @Override
      public void customizeAuthorBreadcrumbPopUpMenu(JPopupMenu popUp, AuthorAccess authorAccess, AuthorNode currentNode) {
        // Nothing
      }
      
      @Override
      public void customizeAuthorPopUpMenu(JPopupMenu popUp, final AuthorAccess authorAccess) {
        // Every Author-mode document gets the action, and both values are read from the editor
        // access on each call.
        addReviewActionToEditorPopupMenu(popUp, new EditorInformationProvider() {
          
          @Override
          public boolean isNewDocument() {
            return authorAccess.getEditorAccess().isNewDocument();
          }
          
          @Override
          public URL getEditorLocation() {
            return authorAccess.getEditorAccess().getEditorLocation();
          }
        });
      }

      // Shared by the text and Author pop-ups; the provider hides how each mode reports its
      // location and new-document state.
      private void addReviewActionToEditorPopupMenu(JPopupMenu popUp, final EditorInformationProvider editorInformationProvider) {
        JPopupMenu popUpMenu = popUp;
        Action addToTaskAction = new AbstractAction(MessagesProvider.getInstance().getMessage(
                "add_file_to_review_task"), 
            IconsProvider.getInstance().getIcon("/ReviewContribute16.png")) {
          @Override
          public void actionPerformed(ActionEvent e) {
            ReviewContributeTasksPluginExtension.this.showView();
            
            List<URL> reviewFiles = new ArrayList<URL>();
            // A single-file list is passed with no ignored topic references.
            reviewFiles.add(editorInformationProvider.getEditorLocation());
            
            tasksPanel.addToTask(reviewFiles, null);
            if (!tasksPanel.isConnected()) {
              tasksPanel.showInfoMessageNoConnection(MessagesProvider.getInstance().getMessage("view_tasks_allowed_only_if_connected"));
            }
          }
          
          // The action is disabled while the editor reports a new document.
          @Override
          public boolean isEnabled() {
            return !editorInformationProvider.isNewDocument();
          }
        };

        // The action goes into the submenu whose text matches the localized label; when several
        // match, the last one wins, and when none match it stays in the top-level pop-up.
        if (otherActionsMenuText != null) {
          Component[] components = popUpMenu.getComponents();
          for (Component component : components) {
            if (component instanceof JMenu && otherActionsMenuText.equals(((JMenu) component).getText())) {
              popUpMenu = ((JMenu) component).getPopupMenu();
            }
          }
        }
        
        // JPopupMenu.add(Action) appends a menu item for the action and returns it.
        JMenuItem addToTaskMenuItem = popUpMenu.add(addToTaskAction);
        if (addToTaskMenuItem != null) {
          // Instead of appending at the end we move the action as first.
          popUpMenu.remove(addToTaskMenuItem);
          popUpMenu.add(addToTaskMenuItem, 0);
          popUpMenu.add(new JPopupMenu.Separator(), 1);
        }
      }
    });
  }
  
  /**
   * @return Create the tasks panel.
   */
  protected TasksPanel createTasksPanel() {
    // The anonymous subclass supplies the editor operations the panel needs, through the same
    // static workspace.
    return new TasksPanel(pluginWorkspaceAccess) {
      @Override
      public void openInEditor(URL toOpen) {
        pluginWorkspaceAccess.open(toOpen);
      }
      @Override
      public void askEditorsForSave() {
        // The DITA maps area is checked first. The main area is scanned only if no map is
        // modified. The user is asked at most once.
        boolean askForSave = false;
        
        // The scans decide only whether to ask; a yes answer saves every open editor through
        // saveAll, not just the modified one that was found.
        URL[] allEditorLocations = pluginWorkspaceAccess.getAllEditorLocations(PluginWorkspace.DITA_MAPS_EDITING_AREA);
        for (URL editorLocation : allEditorLocations) {
          WSEditor editorAccess = pluginWorkspaceAccess.getEditorAccess(editorLocation, PluginWorkspace.DITA_MAPS_EDITING_AREA);
          if (editorAccess.isModified()) {
            askForSave = true;
            break;
          }
        }
        
        if (!askForSave) {
          allEditorLocations = pluginWorkspaceAccess.getAllEditorLocations(PluginWorkspace.MAIN_EDITING_AREA);
          for (URL editorLocation : allEditorLocations) {
            WSEditor editorAccess = pluginWorkspaceAccess.getEditorAccess(editorLocation, PluginWorkspace.MAIN_EDITING_AREA);
            if (editorAccess.isModified()) {
              askForSave = true;
              break;
            }
          }
        }
        
        if (askForSave) {
          boolean saveFiles = UserInteractionHelper.showConfirmDialog(
              MessagesProvider.getInstance().getMessage("do_you_want_to_save_all_opened_files"), 
              MessagesProvider.getInstance().getMessage("save_files"));
          if (saveFiles) {
            pluginWorkspaceAccess.saveAll();
          }
        }
      }
    };
  }

  /**
   * @return The plugin descriptor.
   */
  protected PluginDescriptor getPluginDescriptor() {
    // The descriptor comes from the shared plugin instance, and both the imposed-options lookup
    // and getTitle use it.
    return ReviewContributeTasksPlugin.getInstance().getDescriptor();
  }
        
  /**
   * 
   * @see ro.sync.exml.plugin.workspace.WorkspaceAccessPluginExtension#applicationClosing()
   */
  @Override
  public boolean applicationClosing() {
    boolean canClose = true;
    // If startup never ran or no task is in progress, closing is allowed without asking.
    if (tasksPanel != null && pluginWorkspaceAccess != null && tasksPanel.isTaskInProgress()) {
      showView();
      // The user's answer is returned, and false stops the application from closing.
      canClose = tasksPanel.askIfCurrentTaskCanBeDiscarded(MessagesProvider.getInstance().getMessage("close"));
    }
    
    return canClose;
  }

  /**
   * Show view to user.
   */
  public void showView() {
    // showView is called on the workspace only when the view is not already showing.
    boolean isViewShowing = pluginWorkspaceAccess.isViewShowing(PluginConstants.VIEW_ID);
    if (!isViewShowing) {
      pluginWorkspaceAccess.showView(PluginConstants.VIEW_ID, true);
    }
  }

  /**
   * 
   * @see ro.sync.exml.plugin.option.OptionPagePluginExtension#apply(ro.sync.exml.workspace.api.PluginWorkspace)
   */
  @Override
  public void apply(PluginWorkspace pluginWorkspace) {
    // An imposed URL cannot be overridden from the options page, so apply does nothing in that
    // case.
    if (getImposedServerURL() == null) {
      String initialURL = OptionsManager.getInstance().getStringProperty(OptionTag.SERVER_URL);
      String actualURL = optionsPanel.getServerURL();
      // Only a value that differs from the stored one is written back to the options.
      if (!Equaler.verifyEquals(initialURL, actualURL)) {
        OptionsManager.getInstance().setStringProperty(OptionTag.SERVER_URL, optionsPanel.getServerURL());
      }
    }
  }

  /**
   * 
   * @see ro.sync.exml.plugin.option.OptionPagePluginExtension#restoreDefaults()
   */
  @Override
  public void restoreDefaults() {
    // Restoring defaults changes only the panel field, and the value is stored later by apply.
    if (getImposedServerURL() == null) {
      // Only if it is not imposed.
      optionsPanel.setServerURL(OptionTag.SERVER_URL.getDefaultValue());
    }
  }

  /**
   * 
   * @see ro.sync.exml.plugin.option.OptionPagePluginExtension#getTitle()
   */
  @Override
  public String getTitle() {
    PluginDescriptor descriptor = getPluginDescriptor();
    // The page title is the plugin name taken from the descriptor.
    return descriptor.getName();
  }

  /**
   * 
   * @see ro.sync.exml.plugin.option.OptionPagePluginExtension#init(ro.sync.exml.workspace.api.PluginWorkspace)
   */
  @Override
  public JComponent init(PluginWorkspace pluginWorkspace) {
    // The first call creates the panel and registers a single listener, and later calls reuse and
    // reinitialize the same panel so no listeners are duplicated.
    if (optionsPanel == null) {
      optionsPanel = new OptionsPagePanel();
      
      OptionsManager.getInstance().addOptionListener(new WSOptionListener(
          OptionTag.SERVER_URL.getTag()) {
        @Override
        public void optionValueChanged(WSOptionChangedEvent event) {
          // The listener keeps the page in sync when the stored URL changes elsewhere, for example
          // after a global options reset.
          if (optionsPanel != null) {
            String newValue = event.getNewValue();
            optionsPanel.setServerURL(newValue);
          }
        }
      });
    } else {
      optionsPanel.init();
    }
    return optionsPanel;
  }

  /**
   * @return Plugin workspace access.
   */
  public static StandalonePluginWorkspace getPluginWorkspaceAccess() {
    return pluginWorkspaceAccess;
  }

  /**
   * @return The task panel.
   */
  public static TasksPanel getTasksPanel() {
    return tasksPanel;
  }
  
  /**
   * @return The server URL imposed using a properties file.
   */
  public static String getImposedServerURL() {
    // Returns null both when no properties file was loaded and when the file has no server
    // address.
    return imposedOptions == null ? null : imposedOptions.getServerAddress();
  }

  /**
   * @return The current server URL. It returns the imposed server URL or the user defined value for server URL.
   */
  public static String getCurrentServerURL() {
    String imposedServerURL = getImposedServerURL();
    // An imposed URL takes precedence. For example, an imposed "x" with a stored "y" returns "x",
    // and no imposed URL with a stored "y" returns "y".
    return imposedServerURL == null ? OptionsManager.getInstance().getStringProperty(OptionTag.SERVER_URL) : imposedServerURL;
  }
  
  /**
   * @return The options page panel.
   */
  public OptionsPagePanel getOptionsPanel() {
    return optionsPanel;
  }
  
  /**
   * Lets the text and Author pop-ups share one action, which reads the location when run and the
   * new-document state when asked whether it is enabled.
   */
  private interface EditorInformationProvider {
    URL getEditorLocation();
    boolean isNewDocument();
  }
}
