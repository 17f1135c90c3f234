package com.valtevik.tasks.view.task.renderer.local.panels;

import static com.valtevik.tasks.PluginTestFixture.button;
import static com.valtevik.tasks.PluginTestFixture.find;
import static com.valtevik.tasks.PluginTestFixture.message;
import static com.valtevik.tasks.PluginTestFixture.onEdt;
import static com.valtevik.tasks.PluginTestFixture.uploadLocalTask;
import static com.valtevik.tasks.PluginTestFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.valtevik.tasks.PluginTestFixture;
import com.valtevik.tasks.ui.constants.Tags;
import com.valtevik.tasks.view.LinkLabel;
import com.valtevik.tasks.view.TasksPanel;
import com.valtevik.tasks.view.task.LocalTask;
import com.valtevik.tasks.view.task.RemoteTask;

import java.awt.Component;
import java.awt.Point;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.JTextComponent;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import ro.sync.exml.workspace.api.PluginWorkspace;
import ro.sync.standin.FileEditor;

/**
 * The local task panels in the tasks view of the plug-in, started in the editor's stand-in and
 * connected to the server replacement: adding review files (by the view, the maps view's and the
 * editor's menus), removing them, discarding the task, closing the editor with it, and uploading.
 */
public class LocalTaskPanelsTest {

  /**
   * Starts and stops the server and the editor stand-in; holds the review files.
   */
  @Rule
  public PluginTestFixture fixture = new PluginTestFixture();

  /**
   * The tasks view.
   */
  private TasksPanel view;

  /**
   * Starts the server and the plug-in, signed in, with its view showing the empty local task.
   *
   * @throws Exception If it fails.
   */
  @Before
  public void setUp() throws Exception {
    fixture.startServer(false);
    fixture.signIn();
    view = fixture.startSignedIn();
    assertNotNull("The view did not connect", waitFor(() -> view.isConnected() ? content() : null));
    assertTrue(content() instanceof EmptyLocalTaskPanel);
  }

  /**
   * Files added to the task show in the in-progress panel; Remove takes the selected one out of the
   * task, Remove all empties it.
   *
   * @throws Exception If it fails.
   */
  @Test
  public void testAddAndRemoveReviewFiles() throws Exception {
    URL a = file("a.xml", "<doc/>");
    URL b = file("b.xml", "<doc/>");
    onEdt(() -> {
      view.addToTask(Arrays.asList(a, b), null);
      InProgressTaskPanel panel = (InProgressTaskPanel) content();
      @SuppressWarnings("unchecked")
      JList<URL> list = find(panel, JList.class).get(0);
      assertEquals(Arrays.asList(a, b), listed(list));

      list.setSelectedValue(b, false);
      click(link(panel, Tags.REMOVE));
      assertEquals(Arrays.asList(a), new ArrayList<>(localTask().getReviewFiles()));
      assertEquals(Arrays.asList(a), listed(list));

      click(link(content(), Tags.REMOVE_ALL));
      assertTrue(localTask().isEmpty());
      assertTrue(content() instanceof EmptyLocalTaskPanel);
    });
  }

  /**
   * Files dropped on the empty task become its review files.
   *
   * @throws Exception If it fails.
   */
  @Test
  public void testDropFiles() throws Exception {
    File a = new File(file("a.xml", "<doc/>").toURI());
    File b = new File(file("b.xml", "<doc/>").toURI());
    onEdt(() -> {
      DropTarget target = content().getDropTarget();
      Transferable files = new Transferable() {
        @Override
        public DataFlavor[] getTransferDataFlavors() {
          return new DataFlavor[] {DataFlavor.javaFileListFlavor};
        }

        @Override
        public boolean isDataFlavorSupported(DataFlavor flavor) {
          return DataFlavor.javaFileListFlavor.equals(flavor);
        }

        @Override
        public Object getTransferData(DataFlavor flavor) {
          return Arrays.asList(a, b);
        }
      };
      target.drop(new DropTargetDropEvent(target.getDropTargetContext(), new Point(5, 5),
          DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY) {
        private static final long serialVersionUID = 1L;

        @Override
        public Transferable getTransferable() {
          return files;
        }

        @Override
        public DataFlavor[] getCurrentDataFlavors() {
          return files.getTransferDataFlavors();
        }

        @Override
        public void acceptDrop(int dropAction) {
          // No drag source.
        }

        @Override
        public void dropComplete(boolean success) {
          // No drag source.
        }
      });
      assertTrue(content() instanceof InProgressTaskPanel);
      assertEquals(2, localTask().getReviewFiles().size());
    });
  }

  /**
   * Without a title, Upload is refused with its message and nothing reaches the server. With a
   * title, the task and its referenced file are uploaded and the new task is listed first.
   *
   * @throws Exception If it fails.
   */
  @Test
  public void testUpload() throws Exception {
    URL a = file("a.xml", "<doc><ref href=\"c.xml\"/></doc>");
    URL b = file("b.xml", "<doc/>");
    file("c.xml", "<doc/>");
    onEdt(() -> {
      view.addToTask(Arrays.asList(a, b), null);
      button(content(), message(Tags.NEXT)).doClick();
      assertTrue(content() instanceof PreviewTaskPanel);
      button(content(), message(Tags.UPLOAD)).doClick();
    });
    String refusal = message(Tags.ENTER_TASK_TITLE_MESSAGE);
    onEdt(() -> {
      assertTrue(content() instanceof PreviewTaskPanel);
      assertTrue(texts(content()).contains(refusal));
      assertFalse(localTask().isUploading());
    });
    assertEquals(0, fixture.serverTasks().size());

    // The referenced file is detected in the background.
    String referenced = new File(fixture.getTemp().getRoot(), "c.xml").getPath();
    assertNotNull(waitFor(() -> texts(content()).contains(referenced) ? "" : null));
    onEdt(() -> {
      button(content(), message(Tags.BACK)).doClick();
      uploadLocalTask(view, "Review two files");
    });
    RemoteTask uploaded = waitFor(() -> view.getTasks().size() > 1 ? (RemoteTask) view.getTasks().get(1) : null);
    assertNotNull("The task was not uploaded", uploaded);
    assertEquals("Review two files", uploaded.getSummary());
    JsonNode tasks = fixture.serverTasks();
    assertEquals(1, tasks.size());
    assertEquals(uploaded.getID(), tasks.get(0).get("id").asText());
    assertNotNull(waitFor(() -> content() instanceof EmptyLocalTaskPanel ? "" : null));
    assertTrue(localTask().isEmpty());
  }

  /**
   * A task whose review file is not in the context map asks before the upload; Upload anyway
   * uploads it.
   *
   * @throws Exception If it fails.
   */
  @Test
  public void testUploadAnywayWhenNotInContextMap() throws Exception {
    file("t.dita", "<topic id=\"t\"><title>T</title></topic>");
    URL map = file("m.ditamap", "<map><topicref href=\"t.dita\"/></map>");
    URL other = file("other.dita", "<topic id=\"o\"><title>O</title></topic>");
    onEdt(() -> {
      fixture.getWorkspace().open(map);
      view.addToTask(Arrays.asList(other), null);
      assertEquals(map, localTask().getRootMap());
      find(content(), JTextField.class).get(0).setText("Outside the map");
      button(content(), message(Tags.NEXT)).doClick();
    });
    answer(() -> button(content(), message(Tags.UPLOAD)).doClick(), message(Tags.UPLOAD_WARNING_TITLE),
        message(Tags.UPLOAD_ANYWAY));
    RemoteTask uploaded = waitFor(() -> view.getTasks().size() > 1 ? (RemoteTask) view.getTasks().get(1) : null);
    assertNotNull("The task was not uploaded", uploaded);
    assertEquals("Outside the map", uploaded.getSummary());
  }

  /**
   * Cancel on the task in progress asks; Yes discards the task and shows the empty one again.
   *
   * @throws Exception If it fails.
   */
  @Test
  public void testDiscardTask() throws Exception {
    URL a = file("a.xml", "<doc/>");
    onEdt(() -> view.addToTask(Arrays.asList(a), null));
    answer(() -> button(content(), message(Tags.CANCEL)).doClick(), message(Tags.CANCEL_TASK),
        UIManager.getString("OptionPane.yesButtonText"));
    assertNotNull(waitFor(() -> content() instanceof EmptyLocalTaskPanel ? "" : null));
    assertTrue(localTask().isEmpty());
  }

  /**
   * Closing the editor's window while the local task holds files asks whether to discard it; No
   * keeps the editor open and the task as it was.
   *
   * @throws Exception If it fails.
   */
  @Test
  public void testCloseEditorAsksAndNoKeepsTask() throws Exception {
    URL a = file("a.xml", "<doc/>");
    onEdt(() -> view.addToTask(Arrays.asList(a), null));
    Window frame = (Window) fixture.getWorkspace().getParentFrame();
    answer(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)), message(Tags.CLOSE),
        UIManager.getString("OptionPane.noButtonText"));
    onEdt(() -> {
      assertTrue(frame.isShowing());
      assertEquals(Arrays.asList(a), listedReviewFiles());
    });
  }

  /**
   * In the maps view, the right-click "Add to review task" on a topic reference with a child topic
   * asks whether to add the child topics; Yes adds both, and the non-DITA reference selected with
   * them shows among the ignored resources.
   *
   * @throws Exception If it fails.
   */
  @Test
  public void testAddFromMapsView() throws Exception {
    URL a = file("a.dita", "<topic id=\"a\"><title>A</title></topic>");
    URL b = file("b.dita", "<topic id=\"b\"><title>B</title></topic>");
    URL png = file("pic.png", "");
    fixture.getWorkspace().open(file("m.ditamap", "<map><topicref href=\"a.dita\"><topicref href=\"b.dita\"/>"
        + "</topicref><topicref href=\"pic.png\" format=\"png\"/></map>"));
    fixture.getWorkspace().showView("DITA_Maps_Manager", false);
    JTree tree = onEdt(() -> find(fixture.getWorkspace().getViewComponent("DITA_Maps_Manager"), JTree.class).get(0));
    JMenuItem add = onEdt(() -> {
      tree.setSelectionRows(new int[] {1, 3});
      return popupItem(tree, tree.getRowBounds(1).getLocation(), message(Tags.ADD_TO_REVIEW_TASK));
    });
    answer(add::doClick, message(Tags.ADD_TO_REVIEW_TASK), UIManager.getString("OptionPane.yesButtonText"));
    String ignored = new File(png.toURI()).getPath();
    onEdt(() -> {
      assertEquals(Arrays.asList(a, b), listedReviewFiles());
      assertTrue(find(content(), JTextComponent.class).stream()
          .anyMatch(text -> text.isShowing() && text.getText().contains(ignored)));
    });
  }

  /**
   * The editor's right-click "Add file to review task" on a Markdown file adds the file to the task.
   *
   * @throws Exception If it fails.
   */
  @Test
  public void testAddMarkdownFromEditor() throws Exception {
    URL md = file("readme.md", "# Read me");
    fixture.getWorkspace().open(md);
    onEdt(() -> {
      JTextArea text = find(((FileEditor) fixture.getWorkspace().getEditorAccess(md, PluginWorkspace.MAIN_EDITING_AREA)).getComponent(),
          JTextArea.class).get(0);
      popupItem(text, new Point(5, 5), message(Tags.ADD_FILE_TO_REVIEW_TASK)).doClick();
      assertEquals(Arrays.asList(md), listedReviewFiles());
    });
  }

  /**
   * @return The panel showing the local task, or null.
   */
  private Component content() {
    return onEdt(() -> view.getLocalTaskComponent() != null && view.getLocalTaskComponent().getComponentCount() > 0
        ? view.getLocalTaskComponent().getComponent(0) : null);
  }

  /**
   * @return The local task of the view.
   */
  private LocalTask localTask() {
    return (LocalTask) view.getTasks().get(0);
  }

  /**
   * @param name The file name.
   * @param content The file content.
   * @return The URL of the new file in the temporary folder.
   * @throws Exception If it fails.
   */
  private URL file(String name, String content) throws Exception {
    File file = new File(fixture.getTemp().getRoot(), name);
    Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    return file.toURI().toURL();
  }

  /**
   * @return The review files listed in the task in progress.
   */
  @SuppressWarnings("unchecked")
  private List<URL> listedReviewFiles() {
    return listed(find(content(), JList.class).get(0));
  }

  /**
   * @param list A list.
   * @return Its items.
   */
  private static List<URL> listed(JList<URL> list) {
    List<URL> items = new ArrayList<>();
    for (int i = 0; i < list.getModel().getSize(); i++) {
      items.add(list.getModel().getElementAt(i));
    }
    return items;
  }

  /**
   * @param root A panel.
   * @return The texts of its labels and text components, one a line.
   */
  private static String texts(Component root) {
    StringBuilder texts = new StringBuilder();
    for (Component c : find(root, Component.class)) {
      if (c.isVisible() && c instanceof JLabel) {
        texts.append(((JLabel) c).getText()).append('\n');
      } else if (c.isVisible() && c instanceof JTextComponent) {
        texts.append(((JTextComponent) c).getText()).append('\n');
      }
    }
    return texts.toString();
  }

  /**
   * @param root A panel.
   * @param tag The key of the link text.
   * @return The link.
   */
  private static LinkLabel link(Component root, String tag) {
    String text = message(tag);
    for (LinkLabel link : find(root, LinkLabel.class)) {
      if (text.equals(link.getText()) && link.isShowing()) {
        return link;
      }
    }
    throw new AssertionError("No link " + text);
  }

  /**
   * Clicks a link as the mouse does.
   *
   * @param link The link.
   */
  private static void click(LinkLabel link) {
    link.dispatchEvent(new MouseEvent(link, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 1, 1, 1,
        false, MouseEvent.BUTTON1));
  }

  /**
   * Does a user step that may open a modal question, answers it, and waits for the step to end.
   *
   * @param step The step, run later on the event thread.
   * @param title The question's title (the plug-in may add leading spaces).
   * @param answer The text of the button to click.
   * @throws Exception If it fails, or no such question shows within 30 seconds.
   */
  private static void answer(Runnable step, String title, String answer) throws Exception {
    FutureTask<Object> done = new FutureTask<>(step, null);
    SwingUtilities.invokeLater(done);
    JDialog dialog = waitFor(() -> onEdt(() -> {
      for (Window window : Window.getWindows()) {
        if (window instanceof JDialog && window.isShowing() && title.equals(((JDialog) window).getTitle().trim())) {
          return (JDialog) window;
        }
      }
      return null;
    }));
    assertNotNull("No question " + title, dialog);
    onEdt(() -> button(dialog, answer).doClick());
    done.get(30, TimeUnit.SECONDS);
  }

  /**
   * Right-clicks a component as the mouse does and finds an item of the menu that opens. Runs on
   * the event thread.
   *
   * @param target The component.
   * @param at The point clicked in it.
   * @param text The item text.
   * @return The item.
   */
  private static JMenuItem popupItem(Component target, Point at, String text) {
    target.dispatchEvent(new MouseEvent(target, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
        InputEvent.BUTTON3_DOWN_MASK, at.x + 1, at.y + 1, 1, true, MouseEvent.BUTTON3));
    MenuElement[] shown = MenuSelectionManager.defaultManager().getSelectedPath();
    for (JMenuItem item : find(shown[0].getComponent(), JMenuItem.class)) {
      if (text.equals(item.getText())) {
        return item;
      }
    }
    throw new AssertionError("No menu item " + text);
  }
}
