package com.valtevik.tasks.view;

import static com.valtevik.tasks.PluginTestFixture.find;
import static com.valtevik.tasks.PluginTestFixture.onEdt;
import static com.valtevik.tasks.PluginTestFixture.openedPage;
import static com.valtevik.tasks.PluginTestFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.valtevik.server.ReviewServer;
import com.valtevik.tasks.PluginTestFixture;
import com.valtevik.tasks.options.OptionTag;
import com.valtevik.tasks.view.task.LocalTask;
import com.valtevik.tasks.view.task.renderer.local.panels.EmptyLocalTaskPanel;

import java.awt.Component;
import java.awt.Point;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JTree;

import org.junit.Rule;
import org.junit.Test;

/**
 * The plug-in's view in the editor's stand-in, against the server replacement: the view's page
 * from the stand-in's Help menu, and dropping a topic reference from the DITA maps view on it.
 */
public class StandinHelpAndDropTest {

  /**
   * Starts and stops the server, the editor stand-in and its dialogs.
   */
  @Rule
  public PluginTestFixture fixture = new PluginTestFixture();

  /**
   * The plug-in's view, or null.
   */
  private TasksPanel view;

  /**
   * Help in the stand-in's main menu opens the view's page: the site while disconnected, the help
   * page once connected.
   *
   * @throws Exception If it fails.
   */
  @Test
  public void testHelpMenuOpensViewPage() throws Exception {
    ReviewServer server = fixture.startServer(false);
    fixture.signIn();
    fixture.startPlugin(Map.of(OptionTag.SERVER_URL, server.getBaseUrl(),
        OptionTag.SHOW_CF_PRESENTATION_PANEL, "false"));
    view = fixture.showView();
    assertNotNull("The view is not shown", waitFor(() -> onEdt(() -> view.isShowing() ? view : null)));
    onEdt(this::pressHelp);
    assertEquals("https://www.valtevik.com/content_fusion.html", openedPage(1));

    fixture.storeSignIn();
    onEdt(() -> view.getConnectButton().doClick());
    assertNotNull("The view did not connect", waitFor(() -> view.isConnected() ? view : null));
    onEdt(this::pressHelp);
    assertEquals("https://www.valtevik.com/doc/help.php?product=content-fusion&pageId=", openedPage(2));
  }

  /**
   * With a map open, the maps view and the plug-in's view show together, and a topic reference
   * dragged from the maps tree and dropped on the new task becomes its review file.
   *
   * @throws Exception If it fails.
   */
  @Test
  public void testDropTopicReferenceFromMapsView() throws Exception {
    fixture.startServer(false);
    fixture.signIn();
    view = fixture.startSignedIn();
    File topic = new File(fixture.getTemp().getRoot(), "t.dita");
    Files.writeString(topic.toPath(), "<topic id=\"t\"><title>T</title></topic>");
    File map = new File(fixture.getTemp().getRoot(), "m.ditamap");
    Files.writeString(map.toPath(), "<map><topicref href=\"t.dita\"/></map>");
    fixture.getWorkspace().open(map.toURI().toURL());
    URL topicURL = topic.toURI().toURL();
    JTree tree = onEdt(() -> find(fixture.getWorkspace().getViewComponent("DITA_Maps_Manager"), JTree.class).get(0));
    Component newTask = waitFor(() -> onEdt(() -> {
      List<EmptyLocalTaskPanel> empty = find(view, EmptyLocalTaskPanel.class);
      return tree.isShowing() && !empty.isEmpty() && empty.get(0).isShowing() ? empty.get(0) : null;
    }));
    assertNotNull("The maps view and the new task are not shown together", newTask);
    onEdt(() -> {
      // The drag: the tree's transfer handler exports the selected topic reference.
      tree.setSelectionRow(1);
      Clipboard drag = new Clipboard("drag");
      tree.getTransferHandler().exportToClipboard(tree, drag, DnDConstants.ACTION_COPY);
      Transferable dragged = drag.getContents(null);
      DropTarget target = newTask.getDropTarget();
      target.drop(new DropTargetDropEvent(target.getDropTargetContext(), new Point(5, 5),
          DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY) {
        private static final long serialVersionUID = 1L;

        @Override
        public Transferable getTransferable() {
          return dragged;
        }

        @Override
        public DataFlavor[] getCurrentDataFlavors() {
          return dragged.getTransferDataFlavors();
        }

        @Override
        public void dropComplete(boolean success) {
          // No drag source.
        }
      });
      List<URL> reviewFiles = new ArrayList<>(((LocalTask) view.getTasks().get(0)).getReviewFiles());
      assertEquals(List.of(topicURL), reviewFiles);
    });
  }

  /**
   * Clicks Help in the Help menu of the stand-in's main menu.
   */
  private void pressHelp() {
    JFrame frame = (JFrame) fixture.getWorkspace().getParentFrame();
    for (int i = 0; i < frame.getJMenuBar().getMenuCount(); i++) {
      JMenu menu = frame.getJMenuBar().getMenu(i);
      if ("Help".equals(menu.getText())) {
        menu.getItem(0).doClick();
        return;
      }
    }
    throw new AssertionError("No Help menu");
  }
}
