/* Editor stand-in: the results panel, one tab per results key. */
package ro.sync.standin;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import ro.sync.document.DocumentPositionedInfo;
import ro.sync.exml.workspace.api.results.ResultsManager;
import ro.sync.exml.workspace.api.results.ResultsTabEvent;
import ro.sync.exml.workspace.api.results.ResultsTabEventHandler;

/**
 * The results panel at the bottom of the main frame.
 */
public class StandinResults extends JPanel implements ResultsManager {

  /** Serial version. */
  private static final long serialVersionUID = 1L;

  /**
   * The results of each tab, in insertion order.
   */
  private final Map<String, List<DocumentPositionedInfo>> results = new HashMap<>();
  /**
   * The handlers of each tab.
   */
  private final Map<String, List<ResultsTabEventHandler>> handlers = new HashMap<>();
  /**
   * The list shown for each tab.
   */
  private final Map<String, JList<DocumentPositionedInfo>> lists = new HashMap<>();
  /**
   * The tabs.
   */
  private final JTabbedPane tabs = new JTabbedPane();

  /**
   * Constructor.
   */
  public StandinResults() {
    super(new BorderLayout());
    add(tabs, BorderLayout.CENTER);
  }

  /**
   * @see ro.sync.exml.workspace.api.results.ResultsManager#addEventHandler(java.lang.String, ro.sync.exml.workspace.api.results.ResultsTabEventHandler)
   */
  @Override
  public synchronized void addEventHandler(String tabKey, ResultsTabEventHandler handler) {
    handlers.computeIfAbsent(tabKey, k -> new ArrayList<>()).add(handler);
  }

  /**
   * @see ro.sync.exml.workspace.api.results.ResultsManager#getAllResults(java.lang.String)
   */
  @Override
  public synchronized List<DocumentPositionedInfo> getAllResults(String tabKey) {
    List<DocumentPositionedInfo> list = results.get(tabKey);
    return list == null ? new ArrayList<>() : new ArrayList<>(list);
  }

  /**
   * @see ro.sync.exml.workspace.api.results.ResultsManager#addResult(java.lang.String, ro.sync.document.DocumentPositionedInfo, ro.sync.exml.workspace.api.results.ResultsManager.ResultType, boolean, boolean)
   */
  @Override
  public void addResult(String tabKey, DocumentPositionedInfo result, ResultType type,
      boolean selectTab, boolean selectResult) {
    // The result type argument is ignored in this stub, so every tab shows the same plain list of
    // messages, unlike the editor, which lays out problem results with their severity apart from
    // generic ones.
    synchronized (this) {
      results.computeIfAbsent(tabKey, k -> new ArrayList<>()).add(result);
    }
    refresh(tabKey, selectTab, selectResult ? result : null);
  }

  /**
   * @see ro.sync.exml.workspace.api.results.ResultsManager#selectResult(java.lang.String, ro.sync.document.DocumentPositionedInfo)
   */
  @Override
  public void selectResult(String tabKey, DocumentPositionedInfo result) {
    refresh(tabKey, true, result);
  }

  /**
   * @see ro.sync.exml.workspace.api.results.ResultsManager#setResults(java.lang.String, java.util.List, ro.sync.exml.workspace.api.results.ResultsManager.ResultType)
   */
  @Override
  public void setResults(String tabKey, List<? extends DocumentPositionedInfo> newResults,
      ResultType type) {
    synchronized (this) {
      if (newResults == null) {
        results.remove(tabKey);
      } else {
        results.put(tabKey, new ArrayList<>(newResults));
      }
    }
    refresh(tabKey, false, null);
  }

  /**
   * @see ro.sync.exml.workspace.api.results.ResultsManager#removeResult(java.lang.String, ro.sync.document.DocumentPositionedInfo)
   */
  @Override
  public void removeResult(String tabKey, DocumentPositionedInfo result) {
    synchronized (this) {
      List<DocumentPositionedInfo> list = results.get(tabKey);
      if (list != null) {
        list.remove(result);
      }
    }
    refresh(tabKey, false, null);
  }

  /**
   * Shows the current results of a tab, on the event thread.
   *
   * @param tabKey The tab.
   * @param selectTab true to select the tab.
   * @param toSelect The result to select, may be null.
   */
  private void refresh(String tabKey, boolean selectTab, DocumentPositionedInfo toSelect) {
    SwingUtilities.invokeLater(() -> {
      List<DocumentPositionedInfo> current = getAllResults(tabKey);
      JList<DocumentPositionedInfo> list = lists.get(tabKey);
      if (list == null) {
        list = createList(tabKey);
        lists.put(tabKey, list);
        tabs.addTab(tabKey, new JScrollPane(list));
      }
      DefaultListModel<DocumentPositionedInfo> model = (DefaultListModel<DocumentPositionedInfo>) list.getModel();
      model.clear();
      current.forEach(model::addElement);
      int index = tabs.indexOfTab(tabKey);
      if (selectTab && index != -1) {
        tabs.setSelectedIndex(index);
      }
      if (toSelect != null) {
        list.setSelectedValue(toSelect, true);
      }
    });
  }

  /**
   * @param tabKey The tab.
   * @return The list of the tab; double click or Enter runs the tab's handlers.
   */
  private JList<DocumentPositionedInfo> createList(String tabKey) {
    JList<DocumentPositionedInfo> list = new JList<>(new DefaultListModel<>());
    list.setCellRenderer(new DefaultListCellRenderer() {
      private static final long serialVersionUID = 1L;

      @Override
      public Component getListCellRendererComponent(JList<?> l, Object value, int index,
          boolean selected, boolean focused) {
        JLabel label = (JLabel) super.getListCellRendererComponent(l, value, index, selected, focused);
        DocumentPositionedInfo dpi = (DocumentPositionedInfo) value;
        label.setText(dpi.getHtmlMessageFragment() != null
            ? "<html>" + dpi.getHtmlMessageFragment() + "</html>" : dpi.getMessage());
        return label;
      }
    });
    Runnable activate = () -> {
      DocumentPositionedInfo selected = list.getSelectedValue();
      List<ResultsTabEventHandler> tabHandlers;
      synchronized (this) {
        tabHandlers = new ArrayList<>(handlers.getOrDefault(tabKey, new ArrayList<>()));
      }
      // When no handler returns true, nothing more happens in this stub, unlike the editor, which
      // then runs its own default action of opening the result's document at its position.
      if (selected != null) {
        ResultsTabEvent event = new ResultsTabEvent(ResultsTabEvent.ResultsTabEventType.DEFAULT_ACTION, selected);
        for (ResultsTabEventHandler handler : tabHandlers) {
          if (handler.handle(event)) {
            break;
          }
        }
      }
    };
    list.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        if (e.getClickCount() == 2) {
          activate.run();
        }
      }
    });
    list.addKeyListener(new KeyAdapter() {
      @Override
      public void keyPressed(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_ENTER) {
          activate.run();
        }
      }
    });
    return list;
  }
}
