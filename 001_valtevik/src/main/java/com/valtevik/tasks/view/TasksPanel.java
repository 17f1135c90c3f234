/*
 * Builds and drives the tasks view, a Swing panel with a card-switched header and a card-switched
 * body. The body shows an introductory presentation, a connection form with waiting and
 * server-test states, or the scrolling list of task panels. User input is forwarded to a
 * TasksPanelController created in the constructor: connect, cancel, disconnect, refresh, and
 * per-task actions from hover buttons and the context menu. The controller calls back through the
 * TasksView methods to switch cards, show statuses and rebuild the list. The list keeps the local
 * task panel at index 0, then one remote panel per task in the controller's order, then a vertical
 * glue, and the mouse, popup and selection code rely on that order. Most callbacks run their Swing
 * work on the event thread, either waiting for it or queueing it.
 */
package com.valtevik.tasks.view;

import com.google.common.annotations.VisibleForTesting;
import com.valtevik.tasks.PluginConstants;
import com.valtevik.tasks.ReviewContributeTasksPlugin;
import com.valtevik.tasks.ReviewContributeTasksPluginExtension;
import com.valtevik.tasks.connection.BrowserOpener;
import com.valtevik.tasks.connection.ServerRequestsHandler;
import com.valtevik.tasks.connection.ServerRequestsHandlerImpl;
import com.valtevik.tasks.connection.operation.exception.ServerOperationException;
import com.valtevik.tasks.connectiontest.TestServerConnectionArea;
import com.valtevik.tasks.connectiontest.TestServerConnectionInfo;
import com.valtevik.tasks.controller.ErrorHandler;
import com.valtevik.tasks.controller.TasksPanelController;
import com.valtevik.tasks.options.OptionTag;
import com.valtevik.tasks.options.OptionsManager;
import com.valtevik.tasks.options.OptionsUtils;
import com.valtevik.tasks.ui.AWTUtil;
import com.valtevik.tasks.ui.ComponentsNames;
import com.valtevik.tasks.ui.ErrorButton;
import com.valtevik.tasks.ui.IconsProvider;
import com.valtevik.tasks.ui.MessagesProvider;
import com.valtevik.tasks.ui.MultilineLabel;
import com.valtevik.tasks.ui.UserInteractionHelper;
import com.valtevik.tasks.ui.constants.Colors;
import com.valtevik.tasks.ui.swing.layout.SwingUtil;
import com.valtevik.tasks.view.task.LocalTask;
import com.valtevik.tasks.view.task.RemoteTask;
import com.valtevik.tasks.view.task.Task;
import com.valtevik.tasks.view.task.renderer.RemoteTaskRenderer;
import com.valtevik.tasks.view.task.renderer.TaskComponentCreator;
import com.valtevik.tasks.view.task.renderer.TaskRendererPanel;
import com.valtevik.tasks.view.task.renderer.local.ConnectExceptionArea;
import com.valtevik.tasks.view.task.renderer.local.LocalTaskRenderer;
import com.valtevik.tasks.view.task.renderer.resources.TopicReferenceInfo;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ro.sync.basic.util.Equaler;
import ro.sync.document.TextUtil;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;
import ro.sync.exml.workspace.api.options.WSOptionChangedEvent;
import ro.sync.exml.workspace.api.options.WSOptionListener;
import ro.sync.exml.workspace.api.standalone.DiffAndMergeTools;
import ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace;
import ro.sync.exml.workspace.api.standalone.ui.PopupMenu;
import ro.sync.exml.workspace.api.standalone.ui.SplitMenuButton;
import ro.sync.ui.application.HelpPageProvider;

/**
 * The Tasks view. 
 */
public class TasksPanel extends JPanel implements HelpPageProvider, TasksView {

  /**
   * Error message for null local task the component.
   */
  private static final String NULL_LOCAL_TASK_ERROR_MSG =
      "The local task component should not be null at this point!";

  /**
   * Logging.
   */
  private static final Logger logger = LogManager.getLogger(TasksPanel.class.getName());

  /**
   * Layout for the main panel of the view.
   */
  private final CardLayout viewCardLayout = new CardLayout();

  /**
   * <code>true</code> if the Content Fusion presentation panel needs to be shown.
   */
  private boolean showCFPresentation = OptionsManager.getInstance().getBooleanProperty(OptionTag.SHOW_CF_PRESENTATION_PANEL);
  
  /**
   * ID of the panel that presents Content Fusion.
   */
  private static final String MAIN_PANEL_CF_PRESENTATION_ID = "mainPanelCFPresentationID";

  /**
   * ID of the panel with the connection information. 
   */
  private static final String MAIN_PANEL_CONNECTION_INFO_ID = "mainPanelConnectionInfoID";

  /**
   * ID of the panel displaying tasks. 
   */
  private static final String MAIN_PANEL_TASKS_ID = "mainPanelTasksID";

  /**
   * Layout for the connection info panel.
   */
  private final CardLayout connectionInfoCardLayout = new CardLayout();

  /**
   * Connection view card ID.
   */
  private static final String CONNECTION_INFO_CONNECT_PANEL_ID = "connectionInfoConnectPanelID";

  /**
   * Authorization wait info card ID.
   */
  private static final String CONNECTION_INFO_AUTH_PANEL_ID =   "connectionInfoAuthPanelID";
  
  /**
   * Test server panel ID.
   */
  private static final String CONNECTION_TEST_PANEL_ID = "connectionTestPanelID";

  /**
   * Connection info panel.
   */
  private final JPanel connectionInfoPanel = new JPanel(connectionInfoCardLayout);

  /**
   * The panel that contains all the task panels.
   */
  private final JPanel tasksPanelsList = new JPanel(new GridBagLayout());
  
  /**
   * The controller.
   */
  private final TasksPanelController controller;

  /**
   * Error message area from the connect panel.
   */
  private ConnectExceptionArea errorMessageArea;

  /**
   * The selected remote task panel component.
   */
  private TaskRendererPanel hoveredTaskPanel;
  /**
   * The last known mouse pressed location.
   */
  private Point mousePressedLocation;

  /**
   * The last found layout constraint for the tasks panel.
   */
  private GridBagConstraints tasksPanelConstraints;
  
  /**
   * The icon that signals that the tasks are in refresh state (due to server request).
   */
  private final JLabel refreshTasksInProgressIcon = 
      new JLabel(IconsProvider.getInstance().getAnimatedIcon("/Spinner16.gif"));

  /**
   * Displays the errors from requesting the refresh of tasks.
   */
  private ErrorButton refreshTasksErrorsButton;
  
  /**
   * Message area from the authorization wait panel.
   */
  private JTextArea waitingMessageArea;

  /**
   * ID for ALL TASKS option. 
   */
  public static final String ALL_TASKS_ID = "review.all.tasks.id";

  /**
   * Errors handler.
   */
  private final ErrorHandler errorsHandler = new ServerRequestsErrorsUtil(this);
  
  /**
   * User drop down button.
   */
  private SplitMenuButton userDropDownButton;

  /**
   * Refresh action.
   */
  private AbstractAction refreshTasksAction;

  /**
   * Go to my account action.
   */
  private AbstractAction goToMyAccountAction;
  
  /**
   * Help action.
   */
  private AbstractAction helpAction;

  /**
   * Show plugin options action.
   */
  private AbstractAction showPluginOptionsAction;

  /**
   * Disconnect action.
   */
  private AbstractAction disconnectAction;

  /**
   * Panel with address information (public server, enterprise server etc).
   */
  private JPanel serverAddressPanel;
  
  /**
   * Layout of this panel.
   */
  private final CardLayout serverAddressPanelCardLayout = new CardLayout();
  
  /**
   * Layout of the header panel.
   */
  private final CardLayout headerPanelCardLayout = new CardLayout();
  
  /**
   * ID of the panel displaying the content fusion presentation header.
   */
  private static final String DISCONNECTED_HEADER_ID = "disconnectedHeaderID";

  /**
   * ID of the panel displaying the connection status.
   */
  private static final String CONNECTED_HEADER_ID = "connectedHeaderID";
  
  /**
   * The id of the panel containing the public and enterprise options.
   */
  private static final String SERVER_ADDRESS_PUBLIC_AND_ENTERPRISE_PANEL_ID = 
      "serverAddressPublicAndEnterprisePanelID";

  /**
   * The id of the panel containing only the enterprise option.
   */
  private static final String SERVER_ADDRESS_ENTERPRISE_PANEL_ID = 
      "serverAddressEnterprisePanelID";


  /**
   * Text area displaying the connect message.
   */
  private JTextArea connectTextArea; 

  /**
   * Connect button.
   */
  private JButton connectButton;

  /**
   * Action to see connection status.
   */
  private AbstractAction troubleshootConnectionAction;

  /**
   * Test server connection area.
   */
  private TestServerConnectionArea testServerConnectionArea;

  /**
   * Change server button displayed during connection testing.
   */
  private JButton changeServerButton;

  /**
   * Cancel test server button.
   */
  private JButton cancelTestServerButton;

  /**
   * Contains the public server and enterprise panel options.
   */
  private PublicAndEnterpriseAddressPanel publicAndEnterprisePanel;

  /**
   * Contains only the enterprise option.
   */
  private EnterpriseAddressPanel enterprisePanel;

  /**
   * <code>true</code> if the current set up server is the public one.
   */
  private Boolean startedAppWithPublicServer = null;

  /**
   * Body container switched by viewCardLayout between the connection form, the task list and the
   * presentation pane; updateView decides which card is shown.
   */
  private JPanel cardPanel;

  /**
   * Header container switched by headerPanelCardLayout: the connection-status bar when connected,
   * the product header when disconnected.
   */
  private JPanel headerPanel;

  /**
   * Presentation card; its close callback clears showCFPresentation, so later disconnected states
   * show the connection form instead.
   */
  private CFPresentationPane presentationPane;
  
  /**
   * Constructor.
   * @param mergeTools The diff and merge tools.
   */
  public TasksPanel(DiffAndMergeTools mergeTools) {
    // The controller is created first because the listeners and actions built below call into it;
    // createController is public and marked for testing, so a subclass can return another
    // controller.
    this.controller = createController(mergeTools);

    // With this Swing default set to false, the mouse click that closes an open popup menu is not
    // swallowed and still reaches the component under the pointer.
    UIManager.put("PopupMenu.consumeEventOnClose", false); //NOSONAR

    if (logger.isDebugEnabled()) {
      logger.debug("Tasks panel created.");
    }

    setBackground(Colors.PANELS_BG);

    tasksPanelsList.setName(ComponentsNames.TASKS_LIST_PANEL_NAME.toString());
    tasksPanelsList.setBackground(Colors.PANELS_BG);

    // The workspace may be null, in which case no frame activation tracking is installed.
    StandalonePluginWorkspace pluginWorkspaceAccess = 
        ReviewContributeTasksPluginExtension.getPluginWorkspaceAccess();
    if (pluginWorkspaceAccess != null) {
      // The parent frame is cast to JFrame and the listener goes on it, so activation changes of
      // the whole application window reach the controller.
      final JFrame oxygenFrame = (JFrame) pluginWorkspaceAccess.getParentFrame();
      oxygenFrame.addWindowListener(new WindowAdapter() {
        @Override
        public void windowActivated(WindowEvent e) {
          // A null opposite window means activation moved to or from another application rather
          // than another window of this one, so only such switches are reported, and only while
          // this view is showing.
          if(e.getOppositeWindow() == null && TasksPanel.this.isShowing()) {
            controller.windowActivated(false);
          }
        }

        @Override
        public void windowDeactivated(WindowEvent e) {
          if(e.getOppositeWindow() == null && TasksPanel.this.isShowing()) {
            controller.windowDeactivated();
          }
        }
      });
    }

    // Only SHOWING_CHANGED events pass the flag test below; being shown activates the controller,
    // being hidden deactivates it.
    this.addHierarchyListener(new HierarchyListener() {
      @Override
      public void hierarchyChanged(final HierarchyEvent e) {
        if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0) { 
          if(logger.isDebugEnabled()) {
            logger.debug("View showing state changed. Showing: " + TasksPanel.this.isShowing());
          }
          if(TasksPanel.this.isShowing()) {
            // Once this view has been shown, the option that shows the info panel in the map view
            // is turned off.
            OptionsManager.getInstance().setBooleanProperty(OptionTag.SHOW_INFO_PANEL_IN_DITAMAP_VIEW, false);
            controller.windowActivated(true);
          } else {
            controller.windowDeactivated();
          }
        }
      }
    });   

    // When a server URL is imposed the user cannot change it, so no listener for the server URL
    // option is registered.
    if (ReviewContributeTasksPluginExtension.getImposedServerURL() == null) {
      OptionsManager
        .getInstance()
        .addOptionListener(new WSOptionListener(OptionTag.SERVER_URL.getTag()) {
          @Override
          public void optionValueChanged(final WSOptionChangedEvent event) {
            // Erase the stored tasks and force a refresh on next connect, because we
            // are connecting to another server.
            OptionsManager.getInstance().setStringProperty(OptionTag.TASKS_INFO, null);
            // The address panel is refreshed from the new URL first, then the connection is
            // dropped with view reconfiguration and error clearing.
            reconfigureServerAddressPanel();
            disconnect(/* reconfigure view */ true, /* clear errors */ true);
          }
        });
    }

    addComponentListener(new ComponentAdapter() {
      // Width seen at the previous resize event, starting at 0; only width changes trigger the
      // work below, so height-only resizes do nothing.
      private int lastPanelWidth;

      @Override
      public void componentResized(ComponentEvent e) {
        int currentPanelWidth = getWidth();
        // Example: resizing from 400x600 to 400x800 keeps width 400 and does nothing; going from
        // width 400 to 450 runs the relayout.
        if (currentPanelWidth != lastPanelWidth) {
          lastPanelWidth = currentPanelWidth;

          // Hidden panels skip the relayout but still record the new width, so becoming visible at
          // the same width does not trigger it.
          if (isVisible()) {
            if (TasksPanel.this.controller.isConnected()) {
              LocalTaskRenderer localTaskComponent = getLocalTaskComponent();
              if (localTaskComponent != null) {
                localTaskComponent.componentResized();
              }
              TasksPanel.this.controller.viewResized();
              // User info is set again so displayUserInformationInPanel recomputes the drop-down
              // button's maximum size from its preferred size.
              displayUserInformationInPanel(TasksPanel.this.controller.getUserName(), 
                  TasksPanel.this.controller.getUserEmail());
            } else {
              // Disconnected: the presentation pane relays itself out when visible, and invalidate
              // plus doLayout lays out this panel right away instead of waiting for a later
              // validation.
              if (presentationPane != null && presentationPane.isVisible()) {
                presentationPane.componentResized();
              }
              TasksPanel.this.invalidate();
              TasksPanel.this.doLayout();
            }
          }
        }
      }
    });

    // Context menu for the task list; it holds no items until it opens, is filled for the task
    // under the press, and is emptied again on close.
    final PopupMenu tasksPopupMenu = new PopupMenu() {
      @Override
      public void show(Component invoker, int x, int y) {
        // The press that opens this menu is consumed by it and never reaches the list's mouse
        // listener, so the list gets that press here: it selects the task and the menu is filled
        // for it.
        Point point = SwingUtilities.convertPoint(invoker, x, y, tasksPanelsList);
        // The synthetic event is a right-button press with popupTrigger true at the menu point
        // converted to list coordinates; the list's MouseAdapter below stores it in
        // mousePressedLocation and updates selection.
        for (MouseListener listener : tasksPanelsList.getMouseListeners()) {
          listener.mousePressed(new MouseEvent(tasksPanelsList, MouseEvent.MOUSE_PRESSED,
              System.currentTimeMillis(), 0, point.x, point.y, 1, true, MouseEvent.BUTTON3));
        }
        super.show(invoker, x, y);
      }
    };
    tasksPopupMenu.addPopupMenuListener(new PopupMenuListener() {
      @Override
      public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
        // Without a stored press location there is no target task, so the menu stays empty.
        if (mousePressedLocation != null) {
          // The component index doubles as the controller's task index, because the list holds one
          // panel per task in the same order.
          int index = indexOfTaskPanelAt(mousePressedLocation);
          Task task = null;
          if (index != -1) {
            task = controller.getTaskInformation(index);
          }
          // Only remote tasks get items; over the local task or empty space the menu is left with
          // no items.
          if (task instanceof RemoteTask) {
            final RemoteTask remoteTask = (RemoteTask) task;
            List<Action> actions = getActions(remoteTask);

            // Items in order: open task, copy link, separator, the task actions from getActions
            // (get changes, delete), separator, refresh.
            tasksPopupMenu.add(new AbstractAction(MessagesProvider.getInstance().getMessage("open_task")) {
              @Override
              public void actionPerformed(ActionEvent e) {
                controller.openInBrowser(remoteTask);
              }
            });

            tasksPopupMenu.add(new AbstractAction(MessagesProvider.getInstance().getMessage("copy_task_link")) {
              @Override
              public void actionPerformed(ActionEvent e) {
                controller.copyTaskLink(remoteTask);
              }
            });

            tasksPopupMenu.addSeparator();
            for (Action action : actions) {
              tasksPopupMenu.add(action);
            }
            tasksPopupMenu.addSeparator();
            tasksPopupMenu.add(getRefreshTasksAction());
          }
        }
      }

      @Override
      public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
        // Emptying on both close paths stops items from piling up, since
        // popupMenuWillBecomeVisible adds a full set on every opening.
        tasksPopupMenu.removeAll();
      }

      @Override
      public void popupMenuCanceled(PopupMenuEvent e) {
        tasksPopupMenu.removeAll();
      }
    });

    tasksPanelsList.setComponentPopupMenu(tasksPopupMenu);

    // Hover handling: the panel under the pointer gets its task's action buttons and the
    // previously hovered panel loses them.
    tasksPanelsList.addMouseMotionListener(new MouseMotionAdapter() {
      @Override
      public void mouseMoved(MouseEvent e) {
        // While the context menu is open with items, hover buttons are removed so only the menu
        // offers actions.
        if (tasksPopupMenu.isVisible() && tasksPopupMenu.getMenuComponentCount() > 0) {
          clearHoveredTaskPanel();
        } else {
          // The screen location is converted to list coordinates, which indexOfTaskPanelAt
          // expects.
          Point mousePoint = e.getLocationOnScreen();
          SwingUtilities.convertPointFromScreen(mousePoint, tasksPanelsList);
          int index = indexOfTaskPanelAt(mousePoint);

          TaskRendererPanel taskPanel = null;
          Task task = null;
          if (index != -1) {
            taskPanel = (TaskRendererPanel) tasksPanelsList.getComponent(index);
            task = controller.getTaskInformation(index);
          }

          if (taskPanel != null && task instanceof RemoteTask) {
            // Actions are rebuilt only when the pointer moves onto a different panel, not on each
            // move within the same panel.
            if (!Equaler.verifyEquals(hoveredTaskPanel, taskPanel) ) {
              clearHoveredTaskPanel();
              hoveredTaskPanel = taskPanel;
              RemoteTask remoteTask = (RemoteTask) task;
              // getActions reads the task state at this moment, so the buttons' labels and enabled
              // states reflect the task as it was when hovered.
              taskPanel.setActions(getActions(remoteTask));
              tasksPanelsList.repaint();
            }
          } else {
            // Pointer over the local task, the glue or the border: no hover buttons are shown.
            clearHoveredTaskPanel();
          }
        }
      }
    });

    tasksPanelsList.addMouseListener(new MouseAdapter() {
      @Override
      public void mousePressed(MouseEvent e) {
        // Stored in list coordinates; the popup listener reads it to find which task was clicked.
        mousePressedLocation = e.getPoint();

        // Selection is single: every task panel's selected flag is set from whether it contains
        // the press point.
        Component[] components = tasksPanelsList.getComponents();
        for (Component component : components) {
          if (component instanceof TaskRendererPanel) {
            TaskRendererPanel panel = (TaskRendererPanel) component;
            Rectangle bounds = component.getBounds();
            // The point is shifted into the panel's own coordinates: a panel at x=11, y=50 pressed
            // at (20, 60) tests (9, 10).
            boolean containsClickPoint = component.contains(
                new Point((int) (mousePressedLocation.getX() - bounds.getX()),
                          (int) (mousePressedLocation.getY() - bounds.getY())));

            // Ctrl-press on the already selected panel deselects it, leaving nothing selected; the
            // other panels are deselected as usual.
            if (containsClickPoint && panel.isSelected() && e.isControlDown()) {
              panel.setSelected(false);
            } else {
              panel.setSelected(containsClickPoint);
            }
          }
        }
      }

      @Override
      public void mouseExited(MouseEvent e) {
        // The list can report an exit while the pointer is still over a child that takes its own
        // mouse events, so hover is cleared only when the pointer is really outside the hovered
        // panel.
        if (hoveredTaskPanel != null) {
          Point p = e.getLocationOnScreen();
          SwingUtilities.convertPointFromScreen(p, hoveredTaskPanel);
          Rectangle panelBounds = hoveredTaskPanel.getBounds();
          // The bounds are rebuilt at origin 0,0 because p was converted into the hovered panel's
          // own coordinates.
          Rectangle bounds = new Rectangle(0, 0, (int) panelBounds.getWidth(), (int) panelBounds.getHeight());
          if (!bounds.contains(p)) {
            clearHoveredTaskPanel();
          }
        }
      }
    });

    setLayout(new BorderLayout());

    headerPanel = new JPanel(headerPanelCardLayout);
    // A one-pixel bottom line is wrapped around whatever border the header panel already has.
    headerPanel.setBorder(BorderFactory.createCompoundBorder(
        BorderFactory.createMatteBorder(0, 0, 1, 0, Colors.INFO_PANEL_TOP_BORDER), headerPanel.getBorder()));

    // Add header panels.
    createConnectionStatusPanel();
    // createConnectionStatusPanel assigns refreshTasksErrorsButton and userDropDownButton, so it
    // has to run before updateView or displayUserInformationInPanel touch them.
    headerPanel.add(createConnectionStatusPanel(), CONNECTED_HEADER_ID);
    headerPanel.add(createCFPresentationHeader(), DISCONNECTED_HEADER_ID);
    add(headerPanel, BorderLayout.NORTH);

    // CardLayout shows the first card added, the connection info panel, until updateView picks
    // another.
    cardPanel = new JPanel(viewCardLayout);

    // Add connection panel.
    createConnectionInfoPanel();
    // createConnectionInfoPanel fills connectionInfoPanel and creates the connect button, address
    // panels and error area that reconfigureServerAddressPanel and the connect flow use.
    cardPanel.add(connectionInfoPanel, MAIN_PANEL_CONNECTION_INFO_ID);
    
    // Add task panel. 
    cardPanel.add(createTasksPanel(), MAIN_PANEL_TASKS_ID);

    // presentation panel.
    presentationPane = new CFPresentationPane(() -> {
      // Hide the CF presentation only if the user intentionally triggered the hide.
      showCFPresentation = false;
      // With the flag now false, updateView(false) shows the connection form card.
      updateView(false);
    });
    cardPanel.add(presentationPane, MAIN_PANEL_CF_PRESENTATION_ID);

    add(cardPanel, BorderLayout.CENTER);

    // Add drop support.
    new DropTarget(this, DnDConstants.ACTION_COPY_OR_MOVE, new DropTargetAdapter() {
      // Drops are not handled here; this drop target only reacts to drags entering or moving over
      // the view.
      @Override
      public void drop(DropTargetDropEvent dtde) {}

      // While connected, dragging over the view scrolls the list so the local task panel at the
      // top comes into view.
      @Override
      public void dragOver(DropTargetDragEvent dtde) {
        if(controller.isConnected()) {
          scrollToLocalTaskVisible();
        }
      }

      @Override
      public void dragEnter(DropTargetDragEvent dtde) {
        if(controller.isConnected()) {
          scrollToLocalTaskVisible();
        }
      }
    });
  }

  /**
   * Offers a scroll pane functionality for the given panel. The panel will not resize on both axes.  
   * 
   * @param panel The panel to scroll.
   * 
   * @return A container panel offering scroll margins for the panel(content).
   */
  private ScrollablePanel createScrollablePanel(JPanel panel) {
    // The content panel goes into a ScrollablePanel built with the scroll pane, that
    // ScrollablePanel is made the viewport view, and the ScrollablePanel is returned to the
    // caller.
    JScrollPane sp = createScrollPane();
    ScrollablePanel scrollablePanel = new ScrollablePanel(sp);
    scrollablePanel.add(panel);
    sp.setViewportView(scrollablePanel);
  
    return scrollablePanel;
  }
  
  /**
   * @return The Content Fusion presentation header panel.
   */
  private JPanel createCFPresentationHeader() {
    // Single row: the enlarged name label on the left, an 11-pixel strut, then the website link,
    // which takes all extra width and sits at the right edge.
    JPanel headerPanel = new JPanel(new GridBagLayout());
    
    GridBagConstraints c = new GridBagConstraints();
    c.gridx = 0;
    c.gridy = 0;
    c.gridwidth = 1;
    c.gridheight = 1;
    c.weightx = 0.0;
    c.weighty = 0.0;
    c.fill = GridBagConstraints.NONE;
    c.anchor = GridBagConstraints.WEST;
    c.insets = new Insets(0, 9, 3, 0);
    JLabel cfNameLabel = new JLabel(PluginConstants.SERVER_NAME, IconsProvider.getInstance().getIcon("/ReviewContribute24.png"), SwingConstants.CENTER);
    Font initialFont = cfNameLabel.getFont();
    // Same font family and style as the label's default, two points larger.
    cfNameLabel.setFont(new Font(initialFont.getName(), initialFont.getStyle(), initialFont.getSize() + 2));
    headerPanel.add(cfNameLabel, c);
    c.gridx ++;
    c.insets = new Insets(0, 0, 0, 0);
    headerPanel.add(Box.createHorizontalStrut(11), c);
    
    c.gridx ++;
    c.weightx = 1.0;
    c.anchor = GridBagConstraints.EAST;
    c.insets = new Insets(0, 0, 3, 9);
    // Clicking the link opens the product web page in the system browser.
    headerPanel.add(new LinkLabel(MessagesProvider.getInstance().getMessage("visit_website")) {
      @Override
      protected void performAction() {
        BrowserOpener.openWebpage("https://www.valtevik.com/content_fusion.html");
      }
    }, c);
    
    return headerPanel;
  }

  /**
   * Clears the hovered task panel.
   */
  private void clearHoveredTaskPanel() {
    // Removing the actions before dropping the reference takes the buttons off that panel; a null
    // field means no panel is hovered.
    if(hoveredTaskPanel != null) {
      hoveredTaskPanel.removeActions();
      hoveredTaskPanel = null;
    }
  }

  /**
   * Creates the controller.
   * 
   * @param mergeTools The diff and merge tools.
   * 
   * @return The controller.
   */
  @VisibleForTesting
  public TasksPanelController createController(DiffAndMergeTools mergeTools) {
    // The controller gets this view and a new server requests handler; subclasses can override
    // createServerRequestHandler to supply another handler.
    return new TasksPanelController(this, createServerRequestHandler(mergeTools));
  }

  /**
   * Creates and returns the server requests handler.
   * 
   * @return the server requests handler.
   */
  protected ServerRequestsHandler createServerRequestHandler(DiffAndMergeTools mergeTools) {
    return new ServerRequestsHandlerImpl(mergeTools);
  }

  /**
   * Finds the index of the task panel covering the specified point.
   * 
   * @param mousePoint the point
   * 
   * @return the index of the task panel which covers the point or -1 if none found
   */
  private int indexOfTaskPanelAt(Point mousePoint) {
    // Linear scan in component order returning the first task panel that contains the point, so -1
    // means the point is on the border, the glue or below the last panel.
    int index = -1;
    Component[] components = tasksPanelsList.getComponents();
    int tasksCount = components.length;
    for (int i = 0; i < tasksCount; i++) {
      Component component = components[i];
      if (component instanceof TaskRendererPanel) {
        Rectangle bounds = component.getBounds();
        if (component.contains(new Point((int) (mousePoint.getX() - bounds.getX()),
                                         (int) (mousePoint.getY() - bounds.getY())))) {
          index = i;
          break;
        }
      }
    }
    return index;
  }

  @Override
  public void displayUserInformationInPanel(final String userName, final String userEmail) {
    // The tooltip is the name followed by the address in angle brackets, for example U<E>; a null,
    // empty or blank address leaves just the name.
    String tooltip = userName;
    if (userEmail != null && userEmail.trim().length() > 0) {
      tooltip += "<" + userEmail + ">";
    }
    userDropDownButton.setToolTipText(tooltip);
    userDropDownButton.setText(userName);
    // The maximum size follows the new preferred size, which changes with the length of the
    // displayed name.
    userDropDownButton.setMaximumSize(userDropDownButton.getPreferredSize());
  }

  /**
   * Gives the actions available for the received remote task.
   * 
   * @param remoteTask
   *          The remote task.
   * 
   * @return The available actions for the received task.
   */
  private List<Action> getActions(final RemoteTask remoteTask) {
    List<Action> actions = new ArrayList<>();

    // Get changes is enabled when the task reports changes, or always when the
    // skip-activity-checks option is on; otherwise the label switches to the no-changes text.
    final boolean activateGetChanges = OptionsManager.getInstance().getBooleanProperty(OptionTag.SKIP_ACTIVITY_CHECKS)
        || remoteTask.hasChanges();
    final boolean canBeDeleted = remoteTask.canBeDeleted();
    AbstractAction getChangesAction = new AbstractAction(
    		MessagesProvider.getInstance().getMessage(
            activateGetChanges ?
                "get_changes" : "no_changes")) {

      @Override
      public void actionPerformed(ActionEvent e) {
        controller.getChanges(remoteTask);
      }

      // isEnabled returns the value captured when the action was built, so it never changes for
      // this instance; fresh actions are built on every hover and popup.
      @Override
      public boolean isEnabled() {
        return activateGetChanges;
      }
    };
    getChangesAction.putValue(Action.SHORT_DESCRIPTION,
    		MessagesProvider.getInstance().getMessage("get_changes_tooltip"));

    actions.add(getChangesAction);
    // Delete is built with askUser true, so deleting from the hover buttons or the context menu
    // always goes through a confirmation dialog.
    actions.add(getDeleteTaskAction(canBeDeleted, true, remoteTask));

    return actions;
  }

  /**
   * Gives the delete task action.
   * 
   * @param canBeDeleted
   *          <code>true</code> if the task can be deleted.
   * @param askUser
   *          <code>true</code> to ask user before deleting.
   * @param taskToRemove
   *          The task to remove.
   * 
   * @return The delete task action.
   */
  public AbstractAction getDeleteTaskAction(final boolean canBeDeleted, final boolean askUser, final RemoteTask taskToRemove) {
    AbstractAction deleteTaskAction = new AbstractAction(
    		MessagesProvider.getInstance().getMessage("delete_task")) {
      @Override
      public void actionPerformed(ActionEvent ev) {
        // The summary is shortened to about 60 characters so the confirmation question stays
        // readable.
        String trimmedSummary = getSummaryTrimmedRepresentation(taskToRemove, 60);
        String question = "<html><body><p>" + MessagesProvider.getInstance().getMessage("can_delete_remote_task_question")
            + "<br/><p>" + MessageFormat.format(MessagesProvider.getInstance().getMessage("are_you_sure_delete_task"), trimmedSummary)
            + "</p></p></body></html>";
        String deleteTask = MessagesProvider.getInstance().getMessage("delete_task");
        // Without askUser the task is deleted with no dialog; with it, deletion only happens when
        // the dialog returns true.
        final boolean delete = askUser ? UserInteractionHelper.showConfirmDialog(question, deleteTask, deleteTask) : true;
        if (delete) {
          TasksPanel.this.controller.deleteTask(taskToRemove);
        }
      }

      // Fixed at creation like get changes: it returns the canBeDeleted value passed in.
      @Override
      public boolean isEnabled() {
        return canBeDeleted;
      }
    };
    deleteTaskAction.putValue(Action.SHORT_DESCRIPTION,
    		MessagesProvider.getInstance().getMessage("delete_task_tooltip"));

    return deleteTaskAction;
  }

  /**
   * Clears the tasks panel list.
   */
  private void clearTasksPanelList() {
    // Resetting the constraints to null makes the next created panel start again at grid row 0
    // with fresh weights.
    tasksPanelsList.removeAll();
    tasksPanelConstraints = null;
  }

  /**
   * Gives a user-friendly trimmed summary.
   * 
   * @param contextTask
   *          The task.
   * @param trimSize
   *          The trim size.
   * 
   * @return A user-friendly trimmed summary.
   */
  private String getSummaryTrimmedRepresentation(RemoteTask contextTask, final int trimSize) {
    String trimmedSummary = contextTask.getSummary();
    // Only summaries over trimSize characters are shortened. If no word-bounded excerpt is found,
    // the text is cut at trimSize and "..." is added.
    if (trimmedSummary.length() > trimSize) {
      // Example with trimSize 60: an 80-character summary gives TextUtil's word-bounded excerpt,
      // or the first 60 characters plus "..." if that excerpt is null or empty; a 60-character
      // summary is kept whole.
      String someText = TextUtil.getSomeTextConsideringWordBounds(contextTask.getSummary(), trimSize);
      if (someText == null || someText.isEmpty()) {
        trimmedSummary = trimmedSummary.substring(0, trimSize) + "...";
      } else {
        trimmedSummary = someText;
      }
    }
    return trimmedSummary;
  }

  /**
   * Creates a simple {@link JScrollPane}.
   * 
   * @return The scroll pane.
   */
  private static JScrollPane createScrollPane() {
    // Borderless scroll pane whose own and viewport backgrounds match the panels, so it blends
    // into the view.
    JScrollPane sp = new JScrollPane();
    sp.setBorder(BorderFactory.createEmptyBorder());
    sp.setBackground(Colors.PANELS_BG);
    sp.getViewport().setBackground(Colors.PANELS_BG);
    return sp;
  }

  /**
   * Creates a panel that displays information about the connection to the server.
   */
  private void createConnectionInfoPanel() {
    // Three cards: the connect form, the waiting-for-authorization panel and the server test
    // panel; the first two are wrapped by createScrollablePanel.
    connectionInfoPanel.setBorder(SwingUtil.createContainerRootMarginEmptyBorder());
    connectionInfoPanel.setBackground(Colors.PANELS_BG);
    JPanel connectPanel = new JPanel(new BorderLayout(0, 11));
    // Each time the connect form is shown, focus goes to whichever address card is currently
    // showing.
    connectPanel.addComponentListener(new ComponentAdapter() {
      @Override
      public void componentShown(ComponentEvent e) {
        if(publicAndEnterprisePanel.isShowing()) {
          publicAndEnterprisePanel.focus();
        } else if(enterprisePanel.isShowing()) {
          enterprisePanel.focus();
        }
      }
    });
    connectPanel.setBackground(Colors.PANELS_BG);
    connectionInfoPanel.add(createScrollablePanel(connectPanel), CONNECTION_INFO_CONNECT_PANEL_ID);
    
    // Hidden until a validation or info message is written into it.
    errorMessageArea = new ConnectExceptionArea();
    connectPanel.add(errorMessageArea, BorderLayout.NORTH);
    errorMessageArea.setVisible(false);

    JPanel connectionSetupPanel = new JPanel(new BorderLayout());
    connectionSetupPanel.setBackground(Colors.PANELS_BG);
    connectPanel.add(connectionSetupPanel, BorderLayout.CENTER);
    connectTextArea = new MultilineLabel(
        MessageFormat.format(MessagesProvider.getInstance().getMessage("choose_server_connect_message"),
            PluginConstants.SERVER_NAME));
    connectionSetupPanel.add(connectTextArea, BorderLayout.NORTH);

    JPanel connectionDataPanel = new JPanel(new GridBagLayout());
    connectionDataPanel.setBackground(Colors.PANELS_BG);
    connectionSetupPanel.add(connectionDataPanel, BorderLayout.CENTER);

    GridBagConstraints constr = new GridBagConstraints();
    constr.gridx = 0;
    constr.gridy = 0;
    constr.gridwidth = 1;
    constr.gridheight = 1;
    constr.weightx = 1.0;
    constr.weighty = 0;
    constr.fill = GridBagConstraints.BOTH;
    constr.anchor = GridBagConstraints.WEST;
    constr.insets = new Insets(5, 0, 0, 0);

    // Card panel switching between the public-or-enterprise choice and the enterprise-only field.
    serverAddressPanel = new JPanel(serverAddressPanelCardLayout);
    serverAddressPanel.setOpaque(false);
    connectionDataPanel.add(serverAddressPanel, constr);
    
    // Submitting from either address panel clicks the connect button, but only while that button
    // is visible and enabled.
    Runnable onSubmit = () -> {
      if(connectButton.isVisible() && connectButton.isEnabled()) {
        connectButton.doClick();
      }
    };
    publicAndEnterprisePanel = new PublicAndEnterpriseAddressPanel(onSubmit);
    enterprisePanel = new EnterpriseAddressPanel(onSubmit);
    
    publicAndEnterprisePanel.setBackground(Colors.PANELS_BG);
    enterprisePanel.setBackground(Colors.PANELS_BG);
    serverAddressPanel.setBackground(Colors.PANELS_BG);
    
    serverAddressPanel.add(publicAndEnterprisePanel, SERVER_ADDRESS_PUBLIC_AND_ENTERPRISE_PANEL_ID);
    // The enterprise panel is wrapped with weighty 1 and a NORTH anchor, so it keeps its own
    // height at the top of the card instead of being stretched to fill it.
    JPanel enterpriseToTopPanel = new JPanel(new GridBagLayout());
    enterpriseToTopPanel.setBackground(Colors.PANELS_BG);
    GridBagConstraints enterpriseConstr = new GridBagConstraints();
    enterpriseConstr.gridx = 0;
    enterpriseConstr.gridy = 0;
    enterpriseConstr.gridwidth = 1;
    enterpriseConstr.gridheight = 1;
    enterpriseConstr.weightx = 1.0;
    enterpriseConstr.weighty = 1.0;
    enterpriseConstr.fill = GridBagConstraints.HORIZONTAL;
    enterpriseConstr.anchor = GridBagConstraints.NORTH;
    enterpriseConstr.insets = new Insets(0, 0, 0, 0);
    enterpriseToTopPanel.add(enterprisePanel, enterpriseConstr);
    serverAddressPanel.add(enterpriseToTopPanel, SERVER_ADDRESS_ENTERPRISE_PANEL_ID);

    // Needs connectTextArea and both address panels, all created above.
    reconfigureServerAddressPanel();

    connectButton = new JButton(MessagesProvider.getInstance().getMessage("connect_button_text"));
    connectButton.setName(ComponentsNames.CONNECT_BUTTON_NAME.toString());
    connectButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent arg0) {
        // Starts true so that when the address fields are hidden because the server is imposed,
        // the controller connects without reading any field.
        boolean serverURLValid = true;
        
        //If server address fields are not imposed(hidden) then check custom server address.
        if(serverAddressPanel.isShowing()) {
          // The address is read from whichever card is showing: the public-or-enterprise choice or
          // the enterprise-only field.
          String newServerURL;
          if(publicAndEnterprisePanel.isShowing()) {
            newServerURL = publicAndEnterprisePanel.getServerAddress();
          } else {
            newServerURL = enterprisePanel.getEnterpriseAddress();
          }
          
          // A null, empty or whitespace-only address blocks connecting, puts an error border on
          // both panels and shows a message in the error area.
          if(newServerURL == null || newServerURL.trim().isEmpty()) {
            serverURLValid = false;
          } else {
            // Remove the trailing slashes from whatever address the user typed.
            OptionsManager.getInstance().setStringProperty(OptionTag.SERVER_URL, OptionsUtils.removeLastSlashesFromServerURL(newServerURL));
          }
        }
        
        if(serverURLValid) {
          controller.connectToServer();
        } else {
          publicAndEnterprisePanel.showErrorBorder();
          enterprisePanel.showErrorBorder();
          errorMessageArea.setVisible(true);
          errorMessageArea.setText(MessagesProvider.getInstance().getMessage("server_address_cannot_be_empty"));
          errorMessageArea.setForeground(Colors.ERROR_COLOR);
        }
      }
    });
    // Second row: the connect button at its natural size, seven pixels below the address panel.
    constr.gridy++;
    constr.fill = GridBagConstraints.NONE;
    constr.insets.top = 7;
    connectionDataPanel.add(connectButton, constr);

    SwingUtil.addFillerPanel(connectionDataPanel, constr, 1);

    // Waiting card: spinner and message on the first row, cancel button spanning both columns
    // below.
    JPanel waitingForAuthPanel = new JPanel(new GridBagLayout());
    waitingForAuthPanel.setBackground(Colors.PANELS_BG);
    waitingForAuthPanel.setName(ComponentsNames.WAITING_FOR_AUTH_PANEL_NAME.toString());
    connectionInfoPanel.add(createScrollablePanel(waitingForAuthPanel), CONNECTION_INFO_AUTH_PANEL_ID);
    JLabel spinnerIconLabel = new JLabel(
        " ",
        IconsProvider.getInstance().getAnimatedIcon("/Spinner.gif"),
        SwingConstants.LEADING);

    constr = new GridBagConstraints();
    constr.gridx = 0;
    constr.gridy = 0;
    constr.gridwidth = 1;
    constr.gridheight = 1;
    constr.weightx = 0.0;
    constr.weighty = 0.0;
    constr.fill = GridBagConstraints.NONE;
    constr.anchor = GridBagConstraints.BASELINE_LEADING;
    constr.insets = new Insets(0, 0, 0, 0);
    waitingForAuthPanel.add(spinnerIconLabel, constr);
    waitingMessageArea = new MultilineLabel(
    MessageFormat.format(MessagesProvider.getInstance().getMessage("waiting_for_authorization_message"),
        PluginConstants.SERVER_NAME));
    constr.gridx++;
    constr.weightx = 1.0;
    constr.fill = GridBagConstraints.BOTH;
    waitingForAuthPanel.add(waitingMessageArea, constr);
    JButton cancelButton = new JButton(MessagesProvider.getInstance().getMessage("cancel_button_text"));
    cancelButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent arg0) {
        // Cancels through the controller only; unlike the test cancel below, this listener does
        // not itself show the connect card again.
        controller.cancelConnect();
      }
    });

    constr.gridx = 0;
    constr.gridy ++;
    constr.gridwidth = 2;
    constr.fill = GridBagConstraints.NONE;
    constr.anchor = GridBagConstraints.WEST;
    constr.insets = new Insets(7, 0, 0, 0);
    waitingForAuthPanel.add(cancelButton, constr);

    SwingUtil.addFillerPanel(waitingForAuthPanel, constr, 2);

    JPanel testConnectionPanel = new JPanel(new BorderLayout());
    testConnectionPanel.setBackground(Colors.PANELS_BG);
    testConnectionPanel.setName(ComponentsNames.WAITING_FOR_TEST_CONNECTION_PANEL_NAME.toString());
    connectionInfoPanel.add(testConnectionPanel, CONNECTION_TEST_PANEL_ID);

    // Each status update is followed by validate on the whole view so new lines are laid out; the
    // area follows the viewport width, wrapping instead of scrolling sideways, but not its height,
    // so long content scrolls vertically.
    testServerConnectionArea = new TestServerConnectionArea() {
      @Override
      public void updateStatus(String status, boolean temporary, String icon, boolean renderStatus) {
        super.updateStatus(status, temporary, icon, renderStatus);
        TasksPanel.this.validate();
      }

      @Override
      public boolean getScrollableTracksViewportWidth() {
        return true;
      }

      @Override
      public boolean getScrollableTracksViewportHeight() {
        return false;
      }
    };
    JScrollPane testScrollPane = createScrollPane();
    testScrollPane.setViewportView(testServerConnectionArea);
    testConnectionPanel.add(testScrollPane, BorderLayout.NORTH);
    
    JPanel buttonsPanel = new JPanel(new GridBagLayout());
    testConnectionPanel.add(buttonsPanel, BorderLayout.CENTER);
    // Labelled yes and hidden until a test finds an alternate server; updateForEndTestConnection
    // gives it its listener.
    changeServerButton = new JButton(MessagesProvider.getInstance().getMessage("yes"));
    changeServerButton.setVisible(false);
    buttonsPanel.setOpaque(false);

    constr = new GridBagConstraints();
    constr.gridx = 0;
    constr.gridy = 0;
    constr.gridwidth = 1;
    constr.gridheight = 1;
    constr.weightx = 0.0;
    constr.weighty = 0.0;
    constr.fill = GridBagConstraints.NONE;
    constr.anchor = GridBagConstraints.WEST;
    constr.insets = new Insets(7, 0, 0, 7);

    buttonsPanel.add(changeServerButton, constr);
    cancelTestServerButton = new JButton(MessagesProvider.getInstance().getMessage("cancel_button_text"));
    // Cancelling a test stops the pending connect and returns to the connect form with refreshed
    // address fields.
    cancelTestServerButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent arg0) {
        controller.cancelConnect();
        refreshConnectionPanel();
      }
    });
    constr.gridx ++;
    constr.weightx = 1.0;
    constr.insets = new Insets(7, 0, 0, 0);
    buttonsPanel.add(cancelTestServerButton, constr);

    SwingUtil.addFillerPanel(buttonsPanel, constr, 2);
  }

  /**
   * @return <code>true</code> an not null imposed server URL exists.
   */
  private boolean isServerImposed() {
    return ReviewContributeTasksPluginExtension.getImposedServerURL() != null;
  }
  
  /**
   * Reconfigure the server address panel at startup. 
   */
  private void reconfigureServerAddressPanel() {
    // The current URL is compared with the public server URL to pick the address card and the
    // fields' contents.
    final String currentServerURL = ReviewContributeTasksPluginExtension.getCurrentServerURL();
    
    boolean serverImposed = isServerImposed();
    // With an imposed server the address fields are hidden and only the please-connect text is
    // set.
    serverAddressPanel.setVisible(!serverImposed);
    if(!serverImposed) {
      //The field where user introduces server address is not imposed(hidden). Let's see what we display.
      boolean defaultServerIsSet = PublicAndEnterpriseAddressPanel.PUBLIC_SERVER_URL.equals(currentServerURL);
      
      // startedAppWithPublicServer is set only on the first call, so it records the server in use
      // when the view was built.
      if(startedAppWithPublicServer == null) {
        //This flag is in order to be used when disconnect to know what to display.
        startedAppWithPublicServer =  defaultServerIsSet;
      }
      // Example: started on the public server, user switched to an enterprise URL; before any
      // connection the public-or-enterprise card stays, after one the enterprise-only card follows
      // the current URL.
      if(controller.hasConnectedOnce()) {
        //Display the panel that corresponds to current set up server.
        serverAddressPanelCardLayout.show(serverAddressPanel, defaultServerIsSet ? SERVER_ADDRESS_PUBLIC_AND_ENTERPRISE_PANEL_ID : SERVER_ADDRESS_ENTERPRISE_PANEL_ID);
      } else {
        //Display the panel that corresponds to started server.
        serverAddressPanelCardLayout.show(serverAddressPanel, startedAppWithPublicServer ? SERVER_ADDRESS_PUBLIC_AND_ENTERPRISE_PANEL_ID : SERVER_ADDRESS_ENTERPRISE_PANEL_ID);
      }
      // isShowing is true only while the view is on screen and the enterprise card is current; in
      // every other case the choose-server text is set.
      if(enterprisePanel.isShowing()) {
        connectTextArea.setText(
            MessageFormat.format(MessagesProvider.getInstance().getMessage("please_connect_message"),
                PluginConstants.SERVER_NAME));
      } else {
        connectTextArea.setText(
        MessageFormat.format(MessagesProvider.getInstance().getMessage("choose_server_connect_message"),
            PluginConstants.SERVER_NAME));
      }
      //We need to set the enterprise server address field in case it is displayed after disconnect.
      publicAndEnterprisePanel.setCustomServerSelected(!defaultServerIsSet);
      // The custom field is blank for the public server and holds the URL otherwise, while the
      // enterprise field always receives the current URL.
      publicAndEnterprisePanel.setCustomServerFieldText(((defaultServerIsSet) ? "" : currentServerURL));
      enterprisePanel.setEnterpriseAddress(currentServerURL);
      // Error borders left by an earlier empty-address attempt are removed.
      publicAndEnterprisePanel.hideErrorBorder();
      enterprisePanel.hideErrorBorder();
    } else {
      connectTextArea.setText(
          MessageFormat.format(MessagesProvider.getInstance().getMessage("please_connect_message"),
              PluginConstants.SERVER_NAME));
    }
  }

  /**
   * Creates a panel that contains all the task panels.
   * 
   * @return the tasks panel.
   */
  private JPanel createTasksPanel() {
    JPanel tasksPanel = new JPanel(new BorderLayout());

    // Empty border of 11 pixels on the left, bottom and right; the top gap comes from each task
    // panel's 11-pixel top inset.
    tasksPanelsList.setBorder(BorderFactory.createEmptyBorder(0, 11, 11, 11));

    JScrollPane listScrollParent = createScrollPane();
    listScrollParent.setViewportView(tasksPanelsList);
    // Ten pixels per scroll-arrow step or wheel unit.
    listScrollParent.getVerticalScrollBar().setUnitIncrement(10);

    tasksPanel.add(listScrollParent);

    return tasksPanel;
  }

  /**
   * @return The connection status panel.
   */
  private JPanel createConnectionStatusPanel() {
    // Single row: refresh spinner, error button, an 11-pixel strut, then the user drop-down, which
    // takes the extra width and sits at the right.
    JPanel statusPanel = new JPanel(new GridBagLayout());
    statusPanel.setBorder(BorderFactory.createEmptyBorder(0, 9, 3, 9));

    GridBagConstraints c = new GridBagConstraints();
    c.gridx = 0;
    c.gridy = 0;
    c.gridwidth = 1;
    c.gridheight = 1;
    c.weightx = 0.0;
    c.weighty = 0.0;
    c.fill = GridBagConstraints.NONE;
    c.anchor = GridBagConstraints.WEST;
    c.insets = new Insets(0, 0, 0, 0);

    // The spinner starts hidden; setRefreshTasksInProgressIcon toggles it.
    setRefreshTasksInProgressIcon(false);

    statusPanel.add(refreshTasksInProgressIcon, c);
    refreshTasksErrorsButton = new ErrorButton(errorsHandler);
    c.gridx ++;
    // The gap before the error button equals the button's own icon-text gap.
    c.insets.left = refreshTasksErrorsButton.getIconTextGap();
    statusPanel.add(refreshTasksErrorsButton, c);
    c.gridx ++;
    c.insets = new Insets(0, 0, 0, 0);
    statusPanel.add(Box.createHorizontalStrut(11), c);
    
    userDropDownButton = new SplitMenuButton("   ", IconsProvider.getInstance().getIcon("/User.png"), 
        true, false, true, false);
    userDropDownButton.setFocusable(false);
    // The minimum size is taken while the text is three spaces, so the button keeps at least that
    // width.
    userDropDownButton.setMinimumSize(userDropDownButton.getPreferredSize());

    c.gridx ++;
    c.weightx = 1.0;
    c.anchor = GridBagConstraints.EAST;
    statusPanel.add(userDropDownButton, c);

    return statusPanel;
  }

  /**
   * Add all the action to the dropdown for connected state.
   */
  private void showConnectedActionsInDropdown() {
    // Items are removed first so repeated connected updates do not duplicate them; the lazily
    // cached actions mean the same action objects are added each time.
    userDropDownButton.removeAll();
    JMenuItem refreshItem = userDropDownButton.add(getRefreshTasksAction());
    refreshItem.setName(ComponentsNames.REFRESH_TASKS_LINK.toString());
    userDropDownButton.addSeparator();
    userDropDownButton.add(getGoToMyAccountAction());
    userDropDownButton.addSeparator();
    userDropDownButton.add(getConnectionStatusConnAction());
    userDropDownButton.add(getHelpAction());
    userDropDownButton.add(getPluginOptionsAction());
    userDropDownButton.addSeparator();
    JMenuItem disconnectMenuItem = userDropDownButton.add(getDisconnectAction());
    disconnectMenuItem.setName(ComponentsNames.DISCONNECT_COMPONENT_NAME.toString());
  }
  
  /**
   * @return Action to get the connection status.
   */
  private Action getConnectionStatusConnAction() {
    // Created on first request and reused afterwards.
    if (troubleshootConnectionAction  == null) {
      troubleshootConnectionAction = new AbstractAction(MessagesProvider.getInstance().getMessage("connection_status")) {
        @Override
        public void actionPerformed(ActionEvent e) {
          // The dialog text comes from the supplier via getConnectionStatus, which adds the second
          // server's status only when connected.
          UserInteractionHelper.showInfoWithCopy(
              MessagesProvider.getInstance().getMessage("connection_status"),
              MessagesProvider.getInstance().getMessage("troubleshooting_connection") + "...",
              () -> getConnectionStatus());
        }
      };
    }
    return troubleshootConnectionAction;
  }

  /**
   * Gives the action for disconnecting.
   * 
   * @return The disconnect action.
   */
  public AbstractAction getDisconnectAction() {
    if (disconnectAction == null) {
      disconnectAction = new AbstractAction(
      MessagesProvider.getInstance().getMessage("disconnect")) {
        @Override
        public void actionPerformed(ActionEvent e) {
          // The action's own name is the dialog title; disconnecting goes ahead only if no task in
          // progress would be lost or the user agrees.
          String dialogTitle = (String) getValue(Action.NAME);
          boolean discardCurrentTask = askIfCurrentTaskCanBeDiscarded(dialogTitle);
          if (discardCurrentTask) {
            disconnect(/* reconfigure view */ true, /* clear errors */ true);
          }
        }
      };
      disconnectAction.putValue(Action.LONG_DESCRIPTION,
      		MessagesProvider.getInstance().getMessage("disconnect_tooltip"));
    }
    return disconnectAction;
  }

  /**
   * Gives the help action.
   * 
   * @return The help action.
   */
  private AbstractAction getHelpAction() {
    if (helpAction == null) {
      helpAction = new AbstractAction(
      MessagesProvider.getInstance().getMessage("help")) {
        @Override
        public void actionPerformed(ActionEvent e) {
          BrowserOpener.openWebpage("https://www.valtevik.com/doc/help.php?product=content-fusion&pageId=");
        }
      };
    }
    return helpAction;
  }

  private AbstractAction getPluginOptionsAction() {
    if (showPluginOptionsAction == null) {
      showPluginOptionsAction = new AbstractAction(
      MessagesProvider.getInstance().getMessage("Preferences")) {
        private static final long serialVersionUID = 1L;

        @Override
        public void actionPerformed(final ActionEvent e) {
          // The preferences page key is the plugin descriptor name plus _PLUGIN_KEY, and that page
          // is both the only page listed and the one selected.
          final String pageKey = ReviewContributeTasksPlugin.getInstance().getDescriptor().getName() + "_PLUGIN_KEY";
          PluginWorkspaceProvider.getPluginWorkspace().showPreferencesPages(new String[] {pageKey}, pageKey, true);
        }
      };
    }
    return showPluginOptionsAction;
  }

  /**
   * Gives the action for navigating to the my account page.
   * 
   * @return The navigate to account action.
   */
  private AbstractAction getGoToMyAccountAction() {
    if (goToMyAccountAction == null) {
      goToMyAccountAction = new AbstractAction(
      MessagesProvider.getInstance().getMessage("go_to_my_account")) {
        @Override
        public void actionPerformed(ActionEvent e) {
          try {
            // Fetching the profile URL can throw a server error, which goes to the shared errors
            // handler instead of opening a page.
            BrowserOpener.openWebpage(controller.getUserProfileURL());
          } catch (ServerOperationException ex) {
            errorsHandler.handleServerRequestException(ex, null, null, true);
          }
        }
      };
    }
    return goToMyAccountAction;
  }

  /**
   * Gives the refresh tasks action.
   * 
   * @return The refresh tasks action.
   */
  public AbstractAction getRefreshTasksAction() {
    if (refreshTasksAction == null) {
      refreshTasksAction = new AbstractAction(
      MessagesProvider.getInstance().getMessage("refresh_tasks")) {
        @Override
        public void actionPerformed(ActionEvent e) {
          // The merge-in-progress flag is cleared before the controller is asked to reconfigure
          // the tasks view with true.
          controller.setMergeOperationInProgress(false);
          controller.reconfigureTasksView(true);
        }
      };
    }
    return refreshTasksAction;
  }

  /**
   * Asks the user if he agrees discarding the current task.
   * 
   * @param dialogTitle The title for the dialog.
   * 
   * @return <code>true</code> if the current task can be discarded.
   */
  public boolean askIfCurrentTaskCanBeDiscarded(String dialogTitle) {
    // Defaults to true: with no task in progress, or no local panel to show, nothing is asked and
    // discarding is allowed.
    boolean discard = true;
    
    if (controller.isTaskInProgress()) {
      TaskRendererPanel localTaskComponent = getLocalTaskComponent();
      if (localTaskComponent == null) {
        logger.error(NULL_LOCAL_TASK_ERROR_MSG);
      } else {
        // The background is saved so the finally block can restore it even if the dialog throws.
        Color initialBackground = localTaskComponent.getBackground();
        try {
          // Only the local task panel is left selected and the list scrolls to it, so the user
          // sees which task would be lost; this selection stays after the dialog.
          Component[] components = tasksPanelsList.getComponents();
          for (Component component : components) {
            if (component instanceof TaskRendererPanel) {
              ((TaskRendererPanel) component).setSelected(component == localTaskComponent);
            }
          }
          scrollToLocalTaskVisible();
          // OK returns true; cancel or closing the dialog returns false.
          discard =
              UserInteractionHelper.showConfirmDialog(
                  "<html> <body>   <p>"
                      + MessagesProvider.getInstance().getMessage("task_discarded") + " <br/>"
                      + MessagesProvider.getInstance().getMessage("are_you_sure") + "</p>  </body></html>",
                  dialogTitle,
                  false /* Keep hidden the do not ask again button */,
                  JOptionPane.OK_CANCEL_OPTION
                  );
        } finally {
          if (initialBackground != null) {
            localTaskComponent.setBackground(initialBackground);
          }
        }
      }
    }
    
    return discard;
  }

  @Override
  public void relayoutTasks(final String taskIDToSelect, final boolean recreateTasksPanels, final List<Task> tasks) {
    // Queued on the event thread, so the caller returns before the list changes.
    AWTUtil.invokeLater(new Runnable() {
      @Override
      public void run() {
        // Repaints are ignored while panels are removed and added; revalidate and repaint in
        // finally then run once for the whole update.
        TasksPanel.this.tasksPanelsList.setIgnoreRepaint(true);
        try {
          // An empty task list leaves the existing panels untouched.
          if (!tasks.isEmpty()) {
            if (recreateTasksPanels) {
              // After a full clear the list is empty, so the code below creates every panel anew.
              clearTasksPanelList();
            }

            // The list holds the local panel, the remote panels and one glue, so components minus
            // 2 is the number of reusable remote panels and tasks minus 1 is the number of remote
            // tasks.
            int tasksCount = tasks.size();
            int initialPanelsCount = TasksPanel.this.tasksPanelsList.getComponentCount();
            int toReuseTasksCount = initialPanelsCount - 2;
            int remoteTasksCount = tasksCount - 1;
            // Only the local task is left: remote panels at indexes count-2 down to 1 are removed,
            // keeping local and glue. Example: 5 components (local, 3 remote, glue) and 1 task
            // removes 3, 2, 1.
            if (toReuseTasksCount > 0 && remoteTasksCount == 0) {
              for(int i = initialPanelsCount - 2; i >= 1; i--) {
                TasksPanel.this.tasksPanelsList.remove(i);
              }
            } else {
              // Panels are reused only when there are at least as many old remote panels as remote
              // tasks; glue is initially planned only for an empty list.
              boolean reusePanels = remoteTasksCount > 0 && toReuseTasksCount > 0 && toReuseTasksCount >= remoteTasksCount;
              boolean addVerticalGlue = initialPanelsCount == 0;

              // Too few panels to reuse means a full rebuild. Example: 3 components (local, 1
              // remote, glue) and 4 tasks gives 1 reusable for 3 remote tasks, so the list is
              // cleared.
              if (remoteTasksCount > 0 && !reusePanels) {
                clearTasksPanelList();
                addVerticalGlue = true;
              } else if (reusePanels && toReuseTasksCount > remoteTasksCount) {
                for(int i = initialPanelsCount - 1; i >= tasksCount; i--) {
                  TasksPanel.this.tasksPanelsList.remove(i);
                }
                addVerticalGlue = true;
              }

              for (int i = 0; i < tasksCount; i++) {
                Task currentTask = tasks.get(i);
                if (i == 0) {
                  // Create the local task LocalTaskPanel.
                  if (TasksPanel.this.tasksPanelsList.getComponentCount() == 0) {
                    // The local panel is created only for an empty list; an existing one is not
                    // updated here, relayoutLocalTask does that.
                    createPanelForTask(currentTask, taskIDToSelect != null && taskIDToSelect.equals(currentTask.getID()));
                  }
                } else if (reusePanels) { // Reuse the existing RemoteTaskRenderer components
                  // Index i matches task i because the local panel sits at 0 and remote panels
                  // follow in task order.
                  Component comp = TasksPanel.this.tasksPanelsList.getComponent(i);
                  if (comp instanceof RemoteTaskRenderer) {
                    RemoteTaskRenderer remoteTaskRenderer = (RemoteTaskRenderer) comp;
                    remoteTaskRenderer.update(currentTask);
                    // If the reused panel is the hovered one, its hover buttons are rebuilt for
                    // the updated task.
                    if (TasksPanel.this.hoveredTaskPanel != null && Equaler.verifyEquals(TasksPanel.this.hoveredTaskPanel, remoteTaskRenderer)) {
                      TasksPanel.this.hoveredTaskPanel.setActions(TasksPanel.this.getActions((RemoteTask)currentTask));
                    }
                    // Reused panels are only ever selected here, never deselected.
                    if (taskIDToSelect != null && taskIDToSelect.equals(currentTask.getID())) {
                      remoteTaskRenderer.setSelected(true);
                    }
                  }
                } else {
                  // Create the RemoteTaskRenderer
                  createPanelForTask(currentTask, taskIDToSelect != null && taskIDToSelect.equals(currentTask.getID()));
                }
              }
              if (addVerticalGlue) {
                // Push the task panels to the top.
                Component vGlue = Box.createVerticalGlue();
                // The shared constraints get weighty 1 for the glue row, so the glue absorbs
                // leftover height; clearTasksPanelList nulls them before the next fresh panel is
                // made.
                TasksPanel.this.tasksPanelConstraints.weighty = 1.0;
                TasksPanel.this.tasksPanelConstraints.fill = GridBagConstraints.HORIZONTAL;
                TasksPanel.this.tasksPanelsList.add(vGlue, TasksPanel.this.tasksPanelConstraints);
              }
            }
          }
        } finally {
          TasksPanel.this.tasksPanelsList.setIgnoreRepaint(false);
          TasksPanel.this.tasksPanelsList.revalidate();
          TasksPanel.this.tasksPanelsList.repaint();
        }
      }

      /**
       * Creates a panel for a task.
       *
       * @param currentTask The task
       * @param select <code>true</code> if the panel must be selected.
       */
      private void createPanelForTask(Task currentTask, boolean select) {
        // TaskComponentCreator picks the renderer for the task; the constraints are created on
        // first use and advanced one row per panel, so panels stack in call order.
        TaskRendererPanel panel = TaskComponentCreator.createTaskRendererComponent(currentTask, TasksPanel.this.controller);
        panel.setSelected(select);
        if (TasksPanel.this.tasksPanelConstraints == null) {
          TasksPanel.this.tasksPanelConstraints = new GridBagConstraints();
          TasksPanel.this.tasksPanelConstraints.gridx = 0;
          TasksPanel.this.tasksPanelConstraints.gridy = 0;
          TasksPanel.this.tasksPanelConstraints.gridwidth = 1;
          TasksPanel.this.tasksPanelConstraints.gridheight = 1;
          TasksPanel.this.tasksPanelConstraints.weightx = 1.0;
          TasksPanel.this.tasksPanelConstraints.weighty = 0.0;
          TasksPanel.this.tasksPanelConstraints.fill = GridBagConstraints.HORIZONTAL;
          TasksPanel.this.tasksPanelConstraints.anchor = GridBagConstraints.WEST;
          TasksPanel.this.tasksPanelConstraints.insets = new Insets(11, 0, 0, 0);
        }

        TasksPanel.this.tasksPanelsList.add(panel, TasksPanel.this.tasksPanelConstraints);
        //Modify the gridy to get in next panel from grid.
        TasksPanel.this.tasksPanelConstraints.gridy++;
      }
    });
  }
  
  @Override
  public void relayoutLocalTask(final LocalTask localTask) {
    // Runs on the event thread and waits, so the local panel is updated before the caller
    // continues.
    AWTUtil.invokeSynchronously(new Runnable() {
      @Override
      public void run() {
        TaskRendererPanel taskComponent = getLocalTaskComponent();
        if (taskComponent != null) {
          taskComponent.update(localTask);
          // doLayout lays out the list right away so the changed local panel size takes effect
          // before the repaint.
          tasksPanelsList.doLayout();
          repaint();
        }
      }
    });
  }

  /**
   * @return The local task component.
   */
  public LocalTaskRenderer getLocalTaskComponent() {
    // Index 0 holds the local task panel; null when the list is empty or its first component is
    // another type.
    LocalTaskRenderer taskComponent = null;
    if (tasksPanelsList.getComponentCount() > 0) {
      Component comp = tasksPanelsList.getComponent(0);
      if (comp instanceof LocalTaskRenderer) {
        taskComponent = (LocalTaskRenderer) comp;
      }
    }
    return taskComponent;
  }

  /**
   * Adds files to the current task.
   * 
   * @param reviewFiles
   *          The files to review.
   * @param ignoredResources
   *          All the ignored resources.
   */
  public void addToTask(List<URL> reviewFiles, List<TopicReferenceInfo> ignoredResources) {
    controller.addToTask(reviewFiles, ignoredResources);
  }

  /**
   * Show information message in the connection form.
   * 
   * @param errorMessage
   *          Message.
   */
  public void showInfoMessageNoConnection(String errorMessage) {
    // Uses the same area as errors, but in the inactive text colour to mark the message as
    // informational.
    errorMessageArea.setText(errorMessage);
    errorMessageArea.setForeground(Colors.INACTIVE_TEXT_COLOR);
    errorMessageArea.setVisible(true);
  }

  /**
   * @return <code>true</code> if currently there is an in-progress task.
   */
  public boolean isTaskInProgress() {
    return controller.isTaskInProgress();
  }

  @Override
  public void askEditorsForSave() {}

  @Override
  public void focusLocalTask(List<URL> reviewFilesToHighlight) {
    LocalTaskRenderer localTaskComponent = getLocalTaskComponent();
    if (localTaskComponent == null) {
      logger.error(NULL_LOCAL_TASK_ERROR_MSG);
    } else {
      // Focus goes to the local panel, which then highlights the given files.
      localTaskComponent.requestFocus();
      localTaskComponent.highlightReviewFiles(reviewFilesToHighlight);
    }
  }

  @Override
  public void scrollToLocalTaskVisible() {
    LocalTaskRenderer localTaskComponent = getLocalTaskComponent();
    if (localTaskComponent == null) {
      logger.error(NULL_LOCAL_TASK_ERROR_MSG);
    } else {
      Rectangle localTaskBounds = localTaskComponent.getBounds();
      // The local panel is at the top, so when it lies outside the visible area the list scrolls
      // to a 10x10 rectangle at the origin. Example: visible y 400 to 700 and local panel y 0 to
      // 150 do not intersect, so the list scrolls up.
      Rectangle visibleRect = tasksPanelsList.getVisibleRect();
      if (localTaskBounds != null && visibleRect != null) {
        if(!visibleRect.intersects(localTaskBounds)) {
          tasksPanelsList.scrollRectToVisible(new Rectangle(0, 0, 10, 10));
        }
      }
    }
  }

  /**
   * Disconnects from server.
   * 
   * @param reconfigureView
   *          <code>true</code> if the view must be reconfigured.
   * @param clearErrors
   *          <code>true</code> if the errors must be removed.
   */
  public void disconnect(boolean reconfigureView, boolean clearErrors) {
    // Both flags are forwarded, clearErrors first and reconfigureView second.
    controller.disconnect(clearErrors, reconfigureView);
  }

  @Override
  public void delegateMouseEventToTasksList(MouseEvent e) {
    // Child components forward their mouse events here; the event is converted to list coordinates
    // and dispatched so the list's selection, hover and popup listeners handle it.
    Component source = (Component)e.getSource();
    MouseEvent parentEvent = SwingUtilities.convertMouseEvent(source, e, tasksPanelsList);
    tasksPanelsList.dispatchEvent(parentEvent);
  }

  @VisibleForTesting
  public List<Task> getTasks() {
    return controller.getTasksForTesting();
  }

  /**
   * Sets the selected task.
   * 
   * @param taskId the task id.
   */
  public void setSelectedTask(String taskId) {
    // Relies on task index i matching component i: the matching remote panel is selected and
    // scrolled into view, and every other task panel is deselected.
    List<Task> tasks = getTasks();
    int tasksCount = tasks.size();
    for (int i = 0; i < tasksCount; i++) {
      Task task = tasks.get(i);
      // A matching local task is not selected, because this branch only handles RemoteTaskRenderer
      // panels.
      if (task.getID().equals(taskId)) {
        Component taskPanel = getTasksPanelsList().getComponent(i);
        if (taskPanel instanceof RemoteTaskRenderer) {
          ((RemoteTaskRenderer) taskPanel).setSelected(true);
          getTasksPanelsList().scrollRectToVisible(taskPanel.getBounds());
        }
      } else {
        Component taskPanel = getTasksPanelsList().getComponent(i);
        if (taskPanel instanceof TaskRendererPanel) {
          ((TaskRendererPanel) taskPanel).setSelected(false);
        }
      }
    }
    repaint();
  }

  /**
   * @return The panel that contains all the task panels.
   */
  public JPanel getTasksPanelsList() {
    return tasksPanelsList;
  }

  /**
   * @return The user drop down button.
   */
  public SplitMenuButton getUserDropDownButton() {
    return userDropDownButton;
  }

  @Override
  public String getHelpPageID() {
    // Returns a full web address rather than a page id: the help pages when connected, the product
    // page otherwise.
    String helpURL;
    //The getHelpPageID() from TasksPanel is used for the help menu which appears on the main menu and also on the toolbar.
    if(controller.isConnected()) {
      helpURL = "https://www.valtevik.com/doc/help.php?product=content-fusion&pageId=";
    } else {
      helpURL = "https://www.valtevik.com/content_fusion.html";
    }
    return helpURL;
  }

  @Override
  public void setRefreshTasksInProgressIcon(boolean visible) {
    refreshTasksInProgressIcon.setVisible(visible);
  }

  /**
   * @return Displays the errors from requesting the refresh of tasks.
   */
  public ErrorButton getRefreshTasksErrorsButton() {
    return refreshTasksErrorsButton;
  }

  /**
   * @return Error message area from the connect panel.
   */
  public ConnectExceptionArea getErrorMessageArea() {
    return errorMessageArea;
  }

  @Override
  public ErrorHandler getErrorsHandler() {
    return errorsHandler;
  }
  
  @Override
  public Optional<String> getSelectedTaskId() {
    // The first selected remote panel wins; a selected local panel is never reported.
    Optional<String> toReturn = Optional.empty();
    int componentCount = tasksPanelsList.getComponentCount();
    for (int i = 0; i < componentCount; i++) {
      Component comp = tasksPanelsList.getComponent(i);
      if (comp instanceof RemoteTaskRenderer && ((RemoteTaskRenderer) comp).isSelected()) {
        toReturn = Optional.of(((RemoteTaskRenderer) comp).getTaskId());
        break;
      }
    }
    return toReturn;
  }

  @Override
  public void clearUserInformation() {
    // A null tooltip makes updateView fetch the user info again on the next connected update.
    userDropDownButton.setToolTipText(null);
    userDropDownButton.setText(null);
  }
  
  /**
   * To be called when connected or disconnected changes.
   * 
   * @param connected <code>true</code> if connected <code>false</code> otherwise
   */
  @Override
  public void updateView(boolean connected) {
    String visiblePanel;

    // Connecting turns the presentation off for good, in the stored option too, so later
    // disconnects show the connection form.
    if (connected) {
      visiblePanel = MAIN_PANEL_TASKS_ID;
      showCFPresentation = false;
      OptionsManager.getInstance().setBooleanProperty(OptionTag.SHOW_CF_PRESENTATION_PANEL, false);
    } else {
      // Disconnected: the presentation card while the flag holds, the connection form once it has
      // been dismissed.
      if (showCFPresentation) {
        visiblePanel = MAIN_PANEL_CF_PRESENTATION_ID;
      } else {
        visiblePanel = MAIN_PANEL_CONNECTION_INFO_ID;
      }
    }


    final String effectiveVisiblePanel = visiblePanel;
    // Card switches and drop-down changes run on the event thread, and the caller waits for them.
    AWTUtil.invokeSynchronously(() -> {
      viewCardLayout.show(cardPanel, effectiveVisiblePanel);
      headerPanelCardLayout.show(headerPanel, connected ? CONNECTED_HEADER_ID : DISCONNECTED_HEADER_ID);

      if (connected) {
        String userInfo = userDropDownButton.getToolTipText();
        // User info is fetched from the controller only when the button has none yet.
        if (userInfo == null || userInfo.isEmpty()) {
          displayUserInformationInPanel(controller.getUserName(), controller.getUserEmail());
        }

        showConnectedActionsInDropdown();
      } else {
        clearUserInformation();
      }
    });
  }

  @Override
  public void switchToWaitingForAuthorization() {
    // Both waiting states share one card and differ only in the message.
    AWTUtil.invokeSynchronously(() -> {
      waitingMessageArea.setText(
          MessageFormat.format(MessagesProvider.getInstance().getMessage("waiting_for_authorization_message"),
              PluginConstants.SERVER_NAME));
      connectionInfoCardLayout.show(connectionInfoPanel, CONNECTION_INFO_AUTH_PANEL_ID);
    });
  }
  
  @Override
  public void switchToWaitingForConnection() {
    AWTUtil.invokeSynchronously(() -> {
      waitingMessageArea.setText(
          MessageFormat.format(MessagesProvider.getInstance().getMessage("waiting_for_connection_message"),
              PluginConstants.SERVER_NAME));
      connectionInfoCardLayout.show(connectionInfoPanel, CONNECTION_INFO_AUTH_PANEL_ID);
    });
  }

  @Override
  public void switchToWaitingForTestServerConnection() {
    AWTUtil.invokeSynchronously(() -> {
      // Resets the test card: alternate-server button hidden, cancel text restored, earlier
      // statuses cleared.
      changeServerButton.setVisible(false);
      cancelTestServerButton.setText(MessagesProvider.getInstance().getMessage("cancel_button_text"));
      testServerConnectionArea.clear();
      connectionInfoCardLayout.show(connectionInfoPanel, CONNECTION_TEST_PANEL_ID);
    });
  }

  @Override
  public void updateTestConnectionStatus(String status, boolean temporaryStatus, String icon, boolean renderStatus) {
    AWTUtil.invokeSynchronously(() ->
        testServerConnectionArea.updateStatus(status, temporaryStatus, icon, renderStatus));
  }

  @Override
  public void updateForEndTestConnection(TestServerConnectionInfo testResult) {
    AWTUtil.invokeSynchronously(() -> {
      // Only a 200 result changes the view; any other code or a null result leaves the test card
      // as it is.
      if(testResult != null && testResult.getStatusCode() == HttpURLConnection.HTTP_OK) {
        if(testResult.isAlternateServer()) {
          // Old listeners are removed so a click triggers only the switch for this result, not for
          // earlier tests.
          ActionListener[] actionListeners = changeServerButton.getActionListeners();
          for (ActionListener actionListener : actionListeners) {
            changeServerButton.removeActionListener(actionListener);
          }
          changeServerButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
              // Yes stores the alternate URL as the server option and connects; cancel, relabelled
              // no, cancels and returns to the connect form.
              OptionsManager.getInstance().setStringProperty(OptionTag.SERVER_URL, testResult.getServerUrl());
              controller.connectToServer();
            }
          });
          changeServerButton.setVisible(true);
          cancelTestServerButton.setText(MessagesProvider.getInstance().getMessage("no"));
        } else {
          // A 200 from the configured server itself moves on to the waiting-for-connection
          // message.
          switchToWaitingForConnection();
        }
      }
    });
  }

  @Override
  public void clearErrorMessageArea() {
    errorMessageArea.setText("");
    errorMessageArea.setVisible(false);
  }

  @Override
  public void refreshConnectionPanel() {
    AWTUtil.invokeSynchronously(new Runnable() {
      @Override
      public void run() {
        // The address fields are refreshed before the connect card is shown, so they reflect the
        // current URL.
        reconfigureServerAddressPanel();
        connectionInfoCardLayout.show(connectionInfoPanel, CONNECTION_INFO_CONNECT_PANEL_ID);
      }
    });
  }
  
  @Override
  public void openInEditor(URL toOpen) {}

  /**
   * @return <code>true</code> if currently there is a connection to the HTTP server.
   */
  public boolean isConnected() {
    return controller.isConnected();
  }

  /**
   * @return <code>true</code> if currently there is a connection to the WS server.
   */
  public boolean isConnectedToNotifServer() {
    return controller.isConnectedToNotifServer();
  }
  
  /**
   * @return The connection status displayed to the user as a readable string.
   */
  public String getConnectionStatus() {
    // HTTP server status, followed by a blank line and the second server's status when connected.
    String toReturn = controller.getConnectionStatusHttpServer();
    if(controller.isConnected()) {
      toReturn += "\n\n" + controller.getConnectionStatusWsServer();
    }
    return toReturn;
  }

  /**
   * @return Panel with address information (public server, enterprise server etc).
   */
  public JPanel getServerAddressPanel() {
    return serverAddressPanel;
  }

  /**
   * @return The area displaying the connect message.
   */
  public JTextArea getConnectInfoArea() {
    return connectTextArea;
  }

  /**
   * @return Connect button.
   */
  public JButton getConnectButton() {
    return connectButton;
  }

  /**
   * @return Connection info panel.
   */
  public JPanel getConnectionInfoPanel() {
    return connectionInfoPanel;
  }

  /**
   * @return the test server connection info panel.
   */
  public TestServerConnectionArea getTestServerConnectionArea() {
    return testServerConnectionArea;
  }

  /**
   * @return the connection info card layout.
   */
  public CardLayout getConnectionInfoCardLayout() {
    return connectionInfoCardLayout;
  }

  /**
   * @return the change server button.
   */
  public JButton getChangeServerButton() {
    return changeServerButton;
  }
}
