package com.valtevik.tasks.connectiontest;

import com.valtevik.tasks.ReviewContributeTasksPluginExtension;
import com.valtevik.tasks.ui.AWTUtil;
import com.valtevik.tasks.ui.MessagesProvider;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicReference;

import ro.sync.ecss.extensions.commons.ui.OKCancelDialog;
import ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace;

/**
 * Dialog for testing server URL.
 */
public class TestServerConnectionDialog extends OKCancelDialog {
  /**
   * Status.
   */
  private final TestServerConnectionArea statusArea;

  /**
   * Testing connection listener.
   */
  private final TestServerConnectionStatusListener testConnectionListener = new TestServerConnectionStatusListener() {
    @Override
    public void updateTestConnectionStatus(String status, boolean isUpdatable, String icon, boolean renderStatus) {
      // Updates come from the checking thread. The area change and pack() go through
      // AWTUtil.invokeSynchronously, and pack() lets the dialog grow to the area's minimum width.
      AWTUtil.invokeSynchronously(() -> {
        statusArea.updateStatus(status, isUpdatable, icon, renderStatus);
        pack();
      });
    }

    @Override
    public void startTestServerConnection() {
      // This runs on the checking thread, so the area is cleared on the event thread.
      AWTUtil.invokeSynchronously(statusArea::clear);
    }

    @Override
    public void endTestServerConnection(TestServerConnectionInfo testResult) {
      // Nothing to do.
    }
  };

  /**
   * Constructor.
   */
  public TestServerConnectionDialog() {
    super(getParentFrame(), MessagesProvider.getInstance().getMessage("test_connection"), true);
    // The width is fixed at 600 at least; the height follows pack().
    setMinimumSize(new Dimension(600, 10));

    // Content panel.
    getContentPane().setLayout(new GridBagLayout());
    GridBagConstraints mainConstr = new GridBagConstraints();
    mainConstr.gridx = 0;
    mainConstr.gridy = 0;
    mainConstr.anchor = GridBagConstraints.FIRST_LINE_START;
    mainConstr.fill = GridBagConstraints.BOTH;
    mainConstr.weightx = 1;
    mainConstr.weighty = 1;
    mainConstr.insets = new Insets(10, 10, 10, 10);
    
    // Test connection status area.
    statusArea = new TestServerConnectionArea();
    getContentPane().add(statusArea, mainConstr);
  }
  
  /**
   * @return The parent frame for the current dialog.
   */
  private static Frame getParentFrame() {
    StandalonePluginWorkspace pluginWorkspaceAccess = ReviewContributeTasksPluginExtension.getPluginWorkspaceAccess();
    return pluginWorkspaceAccess == null ? null : (Frame) pluginWorkspaceAccess.getParentFrame();
  }

  /**
   * Display dialog.
   * 
   * @param serverUrl Initial URL to test.
   * @return The alternative server URL accepted by the user, or <code>null</code>.
   */
  public String showDialog(String serverUrl) {
    String newServerURL = null;
    // OK stays hidden unless an alternate server answers.
    getOkButton().setVisible(false);
    AtomicReference<TestServerConnectionInfo> successConnInfoRef = new AtomicReference<>();
    statusArea.clear();

    // The check runs on its own thread because setVisible(true) below blocks while the modal
    // dialog is shown.
    new Thread(() -> {
      // Test connection.
      TestServerConnectionInfo connInfo = TestServerConnectionChecker.checkConnectionToCFServer(
          serverUrl,
          testConnectionListener);
      
      // Only status 200 counts as success; other codes keep the reference empty.
      if (connInfo != null && connInfo.getStatusCode() == HttpURLConnection.HTTP_OK) {
        // OK status code is only for valid servers.
        successConnInfoRef.set(connInfo);            
      }

      // Yes/No is offered only for an alternate URL that answered 200; otherwise only Close is
      // shown. The buttons are changed on the event thread.
      AWTUtil.invokeSynchronously(() -> {
        if (connInfo != null
            && connInfo.isAlternateServer()
            && connInfo.getStatusCode() == HttpURLConnection.HTTP_OK) {
          // Valid connection to alternate server.
          getRootPane().setDefaultButton(getOkButton());
          getOkButton().setVisible(true);

          setOkButtonText(MessagesProvider.getInstance().getMessage("yes"));
          setCancelButtonText(MessagesProvider.getInstance().getMessage("no"));
        } else {
          // Connection test result.
          getRootPane().setDefaultButton(getCancelButton());

          getOkButton().setVisible(false);
          getCancelButton().setVisible(true);
          setCancelButtonText(MessagesProvider.getInstance().getMessage("close"));
          getCancelButton().requestFocus();
        }
      });
    })
    .start();
    pack();
    
    Frame parentFrame = getParentFrame();
    if (parentFrame != null) {
      setLocationRelativeTo(parentFrame);
    }
    setVisible(true);
    
    // A result of 1 means OK (Yes) was pressed. In all other cases, including when the original
    // URL worked, null is returned.
    if (getResult() == RESULT_OK) {
      // Returning value if user selected OK button.
      TestServerConnectionInfo successConnInfo = successConnInfoRef.get();
      // The reference can hold a non-alternate success, so the condition is checked again.
      if (successConnInfo != null
          && successConnInfo.isAlternateServer()
          && successConnInfo.getStatusCode() == HttpURLConnection.HTTP_OK) {
        // Valid connection to an alternative server.
        newServerURL = successConnInfo.getServerUrl();
      }
    }
    return newServerURL;
  }

  public String getHelpPageID() {
    return "https://www.valtevik.com/doc/help.php?product=content-fusion&pageId=connect-to-enterprise-server";
  }
}
