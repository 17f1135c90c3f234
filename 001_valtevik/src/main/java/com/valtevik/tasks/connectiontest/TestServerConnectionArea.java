package com.valtevik.tasks.connectiontest;

import com.valtevik.tasks.connection.BrowserOpener;
import com.valtevik.tasks.ui.IconsProvider;
import com.valtevik.tasks.view.task.renderer.local.ExplanationMessageWithLinkWord;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * <p>
 * Status area for test connection to server.
 */
public class TestServerConnectionArea extends ExplanationMessageWithLinkWord {

  /**
   * Serial version UID.
   */
  private static final long serialVersionUID = 0L;
  /**
   * <code>StringBuilder</code> for storing the final connection status
   * messages.
   */
  private StringBuilder finalTestConnStatus = new StringBuilder();
  /**
   * <code>String</code> status icons.
   */
  private final Map<Integer, String> icons = new LinkedHashMap<>();

  /**
   * Constructor.
   */
  public TestServerConnectionArea() {
    super("", null, false, false);
    setHighlighter(null);
  }

  @Override
  protected void clicked(String link) {
    String urlStr = link;
    // Links without a scheme are opened over http, the same default the checker applies.
    if (!urlStr.startsWith(TestServerConnectionChecker.HTTP_PROTOCOL_PREFIX)
        && !urlStr.startsWith(TestServerConnectionChecker.HTTPS_PROTOCOL_PREFIX)) {
      // set the protocol
      urlStr = TestServerConnectionChecker.HTTP_PROTOCOL_PREFIX + urlStr;
    }

    BrowserOpener.openWebpage(urlStr);
  }

  /**
   * Update the status.
   * 
   * @param status         The new status message.
   * @param isUpdatable    <code>true</code> if current displayed status can be
   *                       updated.
   * @param icon           The icon.
   * @param renderStatus   <code>true</code> If must be rendered the status.
   */
  public void updateStatus(String status, boolean isUpdatable, String icon, boolean renderStatus) {
    // An updatable status is built on a copy, so the next call drops it; otherwise it is appended
    // to finalTestConnStatus for good.
    StringBuilder statusDescriptionTemp = isUpdatable ? new StringBuilder(finalTestConnStatus.toString())
        : finalTestConnStatus;

    // insert icon in status position if the message must be updated.
    int iconPosition = -1;
    if (icon != null) {
      String temp = statusDescriptionTemp.toString();
      // Offsets skip '[' and ']' and count one character per stored icon. Example: "ab\n[h]\n"
      // gives 5 plus 2 icons, so position 7.
      temp = temp.replaceAll("\\[", "");
      temp = temp.replaceAll("\\]", "");
      // compute position where icon must appear
      iconPosition = temp.length() + icons.size();

      // These spaces follow the icon inserted at iconPosition and keep it apart from the status
      // text.
      statusDescriptionTemp.append("   ");
    }
    statusDescriptionTemp.append(status);
    String descriptionText = statusDescriptionTemp.toString();
    // Update dialog width.
    FontMetrics fontMetrics = getFontMetrics(getFont());
    // The width is that of the widest line, plus 20 pixels of padding below.
    int width = 0;
    StringTokenizer tokenizer = new StringTokenizer(descriptionText, "\n");
    while (tokenizer.hasMoreTokens()) {
      String row = tokenizer.nextToken();
      width = Math.max(width, fontMetrics.stringWidth(row));
    }
    // Render icons and add the message.
    if (renderStatus) {
      // setText replaces the whole content, so every stored icon is inserted again. Ascending
      // insertion order keeps the offsets valid, because each offset already counts the earlier
      // icons.
      setText(descriptionText);
      setMinimumSize(new Dimension(width + 20, 10));
      Set<Integer> iconsPositions = icons.keySet();
      for (Integer pos : iconsPositions) {
        String iconPath = icons.get(pos);
        addStatusIcon(pos, iconPath);
      }
      if (icon != null) {
        addStatusIcon(iconPosition, icon);
      }
    }
    // Only icons of non-updatable statuses are remembered; a transient icon such as the spinner
    // disappears on the next render.
    if (icon != null && !isUpdatable) {
      icons.put(iconPosition, icon);
    }
  }

  /**
   * 
   * @param pos      Icon position in status message.
   * @param iconPath Icon path.
   */
  private void addStatusIcon(Integer pos, String iconPath) {
    setCaretPosition(pos);
    // The spinner path gets an animated icon; all others get a static one.
    insertIcon(iconPath.equals("/Spinner16.gif") ? IconsProvider.getInstance().getAnimatedIcon(iconPath)
        : IconsProvider.getInstance().getIcon(iconPath));
  }

  /**
   * Reset the status.
   */
  public void clear() {
    finalTestConnStatus = new StringBuilder();
    icons.clear();
    setText("");
  }
}
