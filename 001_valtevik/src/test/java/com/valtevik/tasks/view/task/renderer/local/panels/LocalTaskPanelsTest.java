package com.valtevik.tasks.view.task.renderer.local.panels;

import static com.valtevik.tasks.PluginTestFixture.button;
import static com.valtevik.tasks.PluginTestFixture.find;
import static com.valtevik.tasks.PluginTestFixture.message;
import static com.valtevik.tasks.PluginTestFixture.onEdt;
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
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * The local task panels in the tasks view of the plug-in, started in the editor's stand-in and
 * connected to the server replacement: adding and removing review files, and uploading.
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
   * Empties the local task: a task left in progress would ask before the editor closes.
   */
  @After
  public void tearDown() {
    if (view != null) {
      localTask().clear();
    }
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
      find(content(), JTextField.class).get(0).setText("Review two files");
      button(content(), message(Tags.NEXT)).doClick();
      button(content(), message(Tags.UPLOAD)).doClick();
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
      button(content(), message(Tags.UPLOAD)).doClick();
    });
    String title = message(Tags.UPLOAD_WARNING_TITLE);
    JDialog dialog = waitFor(() -> {
      for (Window window : Window.getWindows()) {
        if (window instanceof JDialog && window.isShowing() && title.equals(((JDialog) window).getTitle())) {
          return (JDialog) window;
        }
      }
      return null;
    });
    assertNotNull("No warning before the upload", dialog);
    onEdt(() -> button(dialog, message(Tags.UPLOAD_ANYWAY)).doClick());
    RemoteTask uploaded = waitFor(() -> view.getTasks().size() > 1 ? (RemoteTask) view.getTasks().get(1) : null);
    assertNotNull("The task was not uploaded", uploaded);
    assertEquals("Outside the map", uploaded.getSummary());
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
}
