/* Editor stand-in: the map open in the DITA maps view, shown as a tree of its elements. */
package ro.sync.standin;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.Reader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ro.sync.ecss.extensions.api.AuthorDocumentController;
import ro.sync.ecss.extensions.api.node.AuthorDocument;
import ro.sync.ecss.extensions.api.node.AuthorElement;
import ro.sync.ecss.extensions.api.node.AuthorNode;
import ro.sync.exml.workspace.api.editor.page.ditamap.WSDITAMapEditorPage;

/**
 * The editor of the DITA maps editing area: a tree of the map's elements.
 */
public class MapEditor extends StandinEditor
    implements WSDITAMapEditorPage, AuthorDocumentController, AuthorDocument {

  /**
   * The logger.
   */
  private static final Logger logger = LogManager.getLogger(MapEditor.class);
  /**
   * The name of the data flavor of nodes dragged from the tree.
   */
  private static final String TREE_PATH_FLAVOR_NAME = "DITAMapOutlinerTreePath";
  /**
   * The elements not shown in the tree.
   */
  private static final List<String> HIDDEN = Arrays.asList("topicmeta", "title", "booktitle", "bookmeta");

  /**
   * The tree.
   */
  private final JTree tree = new JTree();
  /**
   * The component of the view.
   */
  private final JScrollPane component = new JScrollPane(tree);
  /**
   * The map text.
   */
  private String text;
  /**
   * The root element.
   */
  private MapNode root;

  /**
   * Constructor. Reads the map.
   *
   * @param location The map.
   * @param popupCustomizer Fills the tree popup before it shows.
   * @param opener Opens a location in the editing area.
   * @throws Exception When the map cannot be read.
   */
  public MapEditor(URL location, BiConsumer<JPopupMenu, MapEditor> popupCustomizer, Consumer<URL> opener)
      throws Exception {
    super(location);
    load(read(location));
    tree.setDragEnabled(true);
    tree.setTransferHandler(new TransferHandler() {
      private static final long serialVersionUID = 1L;

      @Override
      public int getSourceActions(JComponent c) {
        return COPY;
      }

      @Override
      protected Transferable createTransferable(JComponent c) {
        return createPathsTransferable(tree.getSelectionPaths());
      }
    });
    tree.addMouseListener(new MouseAdapter() {
      @Override
      public void mousePressed(MouseEvent e) {
        handle(e);
      }

      @Override
      public void mouseReleased(MouseEvent e) {
        handle(e);
      }

      /**
       * Opens the reference on double click, shows the popup on the popup trigger.
       *
       * @param e The event.
       */
      private void handle(MouseEvent e) {
        TreePath path = tree.getPathForLocation(e.getX(), e.getY());
        if (e.isPopupTrigger()) {
          if (path != null && !tree.isPathSelected(path)) {
            tree.setSelectionPath(path);
          }
          JPopupMenu popup = new JPopupMenu();
          popup.add("Open").addActionListener(a -> openSelected(opener));
          popup.addSeparator();
          popup.add("Expand all").addActionListener(a -> expandAll());
          popupCustomizer.accept(popup, MapEditor.this);
          popup.show(tree, e.getX(), e.getY());
        } else if (e.getID() == MouseEvent.MOUSE_PRESSED && e.getClickCount() == 2 && path != null) {
          openSelected(opener);
        }
      }
    });
  }

  /**
   * Opens the targets of the selected nodes.
   *
   * @param opener Opens a location.
   */
  private void openSelected(Consumer<URL> opener) {
    for (AuthorNode node : getSelectedNodes(false)) {
      URL target = ((MapNode) node).resolveReference();
      if (target != null) {
        opener.accept(target);
      }
    }
  }

  /**
   * @param paths Tree paths, may be null.
   * @return The transferable of dragged map nodes.
   */
  private static Transferable createPathsTransferable(TreePath[] paths) {
    DataFlavor flavor = new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType
        + ";class=\"[Ljavax.swing.tree.TreePath;\"", TREE_PATH_FLAVOR_NAME);
    return new Transferable() {
      @Override
      public DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[] {flavor};
      }

      @Override
      public boolean isDataFlavorSupported(DataFlavor f) {
        return flavor.equals(f);
      }

      @Override
      public Object getTransferData(DataFlavor f) throws UnsupportedFlavorException, IOException {
        if (!flavor.equals(f)) {
          throw new UnsupportedFlavorException(f);
        }
        return paths;
      }
    };
  }

  /**
   * Parses the map text and shows its tree.
   *
   * @param content The map text.
   * @throws Exception When it is no well-formed XML.
   */
  private void load(String content) throws Exception {
    MapNode newRoot = new MapNode(XmlReferences.parse(location, content).getDocumentElement(), null, location);
    text = content;
    root = newRoot;
    tree.setModel(new MapTreeModel(newRoot));
    expandAll();
  }

  /**
   * Expands every node of the tree.
   */
  private void expandAll() {
    for (int i = 0; i < tree.getRowCount(); i++) {
      tree.expandRow(i);
    }
  }

  /**
   * @return The component of the view.
   */
  public JScrollPane getComponent() {
    return component;
  }

  /**
   * @return The map text.
   * @see ro.sync.standin.StandinEditor#getText()
   */
  @Override
  public String getText() {
    return text;
  }

  /**
   * @see ro.sync.exml.workspace.api.editor.page.ditamap.WSDITAMapEditorPage#getSelectedNodes(boolean)
   */
  @Override
  public AuthorNode[] getSelectedNodes(boolean minimizeSelection) {
    List<AuthorNode> nodes = new ArrayList<>();
    TreePath[] paths = tree.getSelectionPaths();
    if (paths != null) {
      for (TreePath path : paths) {
        nodes.add((AuthorNode) path.getLastPathComponent());
      }
    }
    return nodes.toArray(new AuthorNode[0]);
  }

  /**
   * @see ro.sync.exml.workspace.api.editor.page.ditamap.WSDITAMapEditorPage#getDocumentController()
   */
  @Override
  public AuthorDocumentController getDocumentController() {
    return this;
  }

  /**
   * @see ro.sync.ecss.extensions.api.AuthorDocumentController#getAuthorDocumentNode()
   */
  @Override
  public AuthorDocument getAuthorDocumentNode() {
    return this;
  }

  /**
   * @see ro.sync.ecss.extensions.api.node.AuthorDocument#getRootElement()
   */
  @Override
  public AuthorElement getRootElement() {
    return root;
  }

  /**
   * The map becomes modified and its tree is rebuilt.
   *
   * @see ro.sync.exml.workspace.api.editor.WSEditor#reloadContent(java.io.Reader, boolean)
   */
  @Override
  public void reloadContent(Reader content, boolean discardUndoableEdits) {
    StandinWorkspace.onEdt(() -> {
      try {
        load(read(content));
        modified = true;
      } catch (Exception e) {
        logger.error(e, e);
      }
    });
  }

  /**
   * The tree model over the map nodes, so that tree paths hold the nodes themselves.
   */
  private static class MapTreeModel implements TreeModel {

    /**
     * The root element.
     */
    private final MapNode root;

    /**
     * Constructor.
     *
     * @param root The root element.
     */
    MapTreeModel(MapNode root) {
      this.root = root;
    }

    /**
     * @param parent A node.
     * @return Its children shown in the tree.
     */
    private static List<AuthorNode> children(Object parent) {
      List<AuthorNode> shown = new ArrayList<>();
      for (AuthorNode child : ((MapNode) parent).getContentNodes()) {
        if (!HIDDEN.contains(((MapNode) child).getName())) {
          shown.add(child);
        }
      }
      return shown;
    }

    /**
     * @see javax.swing.tree.TreeModel#getRoot
     */
    @Override
    public Object getRoot() {
      return root;
    }

    /**
     * @see javax.swing.tree.TreeModel#getChild
     */
    @Override
    public Object getChild(Object parent, int index) {
      return children(parent).get(index);
    }

    /**
     * @see javax.swing.tree.TreeModel#getChildCount
     */
    @Override
    public int getChildCount(Object parent) {
      return children(parent).size();
    }

    /**
     * @see javax.swing.tree.TreeModel#isLeaf
     */
    @Override
    public boolean isLeaf(Object node) {
      return getChildCount(node) == 0;
    }

    /**
     * @see javax.swing.tree.TreeModel#valueForPathChanged
     */
    @Override
    public void valueForPathChanged(TreePath path, Object newValue) {
      // Not editable.
    }

    /**
     * @see javax.swing.tree.TreeModel#getIndexOfChild
     */
    @Override
    public int getIndexOfChild(Object parent, Object child) {
      return children(parent).indexOf(child);
    }

    /**
     * @see javax.swing.tree.TreeModel#addTreeModelListener
     */
    @Override
    public void addTreeModelListener(TreeModelListener l) {
      // The model does not change.
    }

    /**
     * @see javax.swing.tree.TreeModel#removeTreeModelListener
     */
    @Override
    public void removeTreeModelListener(TreeModelListener l) {
      // The model does not change.
    }
  }
}
