/* Editor stand-in: the editor's icon loader. The editor's own images are not part of the stand-in. */
package ro.sync.ui;

import java.awt.image.BufferedImage;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Loads icons from a URL string or from a path of the editor's images, such as
 * "/images/InlineHelp16.png". An image that cannot be loaded gets a blank placeholder of the size
 * its name ends with (16 when none).
 */
public class Icons {

  /**
   * Logger for logging.
   */
  private static final Logger logger = LogManager.getLogger(Icons.class);

  /**
   * The size at the end of an image name, as in "CloseDatePicker12.png".
   */
  private static final Pattern SIZE_IN_NAME = Pattern.compile("(\\d{1,3})\\.\\w+$");

  /**
   * The icons already loaded, by path or URL.
   */
  private static final Map<String, ImageIcon> cache = new HashMap<>();

  /**
   * Only static helpers.
   */
  private Icons() {
  }

  /**
   * @param pathOrUrl A URL string, or a class path of the editor's images.
   *
   * @return The icon, or a blank placeholder when the image is not there.
   */
  public static synchronized ImageIcon getIcon(String pathOrUrl) {
    ImageIcon icon = cache.get(pathOrUrl);
    if (icon == null) {
      URL url;
      try {
        url = new URL(pathOrUrl);
      } catch (MalformedURLException e) {
        url = Icons.class.getResource(pathOrUrl);
      }
      if (url != null) {
        icon = new ImageIcon(url);
      }
      if (icon == null || icon.getIconWidth() <= 0) {
        logger.debug("Blank placeholder for the icon: " + pathOrUrl);
        Matcher m = SIZE_IN_NAME.matcher(pathOrUrl);
        int size = m.find() ? Integer.parseInt(m.group(1)) : 16;
        icon = new ImageIcon(new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB));
      }
      cache.put(pathOrUrl, icon);
    }
    return icon;
  }
}
