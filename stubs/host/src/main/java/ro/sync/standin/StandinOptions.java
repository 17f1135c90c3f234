/* Editor stand-in: the options storage, kept in a properties file of the preferences folder. */
package ro.sync.standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ro.sync.exml.workspace.api.options.WSOptionChangedEvent;
import ro.sync.exml.workspace.api.options.WSOptionListener;
import ro.sync.exml.workspace.api.options.WSOptionsStorage;

/**
 * Stores the plug-in options in "options.properties" of the preferences folder.
 */
public class StandinOptions implements WSOptionsStorage {

  /**
   * The logger.
   */
  private static final Logger logger = LogManager.getLogger(StandinOptions.class);

  /**
   * The properties file.
   */
  private final File file;
  /**
   * The stored options, keys with their prefix.
   */
  private final Properties properties = new Properties();
  /**
   * The listeners.
   */
  private final List<WSOptionListener> listeners = new ArrayList<>();
  /**
   * The prefix of the keys.
   */
  private String prefix = "";

  /**
   * Constructor. Loads the stored options.
   *
   * @param preferencesDir The preferences folder.
   */
  public StandinOptions(File preferencesDir) {
    file = new File(preferencesDir, "options.properties");
    if (file.exists()) {
      try (InputStream in = new FileInputStream(file)) {
        properties.load(in);
      } catch (IOException e) {
        logger.error(e, e);
      }
    }
  }

  /**
   * @see ro.sync.exml.workspace.api.options.WSOptionsStorage#setOptionsDoctypePrefix(java.lang.String)
   */
  @Override
  public synchronized void setOptionsDoctypePrefix(String prefix) {
    this.prefix = prefix + ".";
  }

  /**
   * @see ro.sync.exml.workspace.api.options.WSOptionsStorage#getOption(java.lang.String, java.lang.String)
   */
  @Override
  public synchronized String getOption(String key, String defaultValue) {
    return properties.getProperty(prefix + key, defaultValue);
  }

  /**
   * @see ro.sync.exml.workspace.api.options.WSOptionsStorage#setOption(java.lang.String, java.lang.String)
   */
  @Override
  public void setOption(String key, String value) {
    String old;
    synchronized (this) {
      old = properties.getProperty(prefix + key);
      if (value == null) {
        properties.remove(prefix + key);
      } else {
        properties.setProperty(prefix + key, value);
      }
      save();
    }
    if (!Objects.equals(old, value)) {
      fire(key, value);
    }
  }

  /**
   * @see ro.sync.exml.workspace.api.options.WSOptionsStorage#addOptionListener(ro.sync.exml.workspace.api.options.WSOptionListener)
   */
  @Override
  public synchronized void addOptionListener(WSOptionListener listener) {
    listeners.add(listener);
  }

  /**
   * Resets all options to their defaults, notifying the listeners of those that were set.
   */
  public void reset() {
    List<String> keys = new ArrayList<>();
    synchronized (this) {
      for (String name : properties.stringPropertyNames()) {
        if (name.startsWith(prefix)) {
          keys.add(name.substring(prefix.length()));
        }
      }
    }
    for (String key : keys) {
      setOption(key, null);
    }
  }

  /**
   * Notifies the listeners of a key, on the caller's thread.
   *
   * @param key The key.
   * @param value The new value.
   */
  private void fire(String key, String value) {
    List<WSOptionListener> copy;
    synchronized (this) {
      copy = new ArrayList<>(listeners);
    }
    WSOptionChangedEvent event = new WSOptionChangedEvent(value);
    for (WSOptionListener listener : copy) {
      if (key.equals(listener.getKey())) {
        listener.optionValueChanged(event);
      }
    }
  }

  /**
   * Writes the properties file.
   */
  private void save() {
    file.getParentFile().mkdirs();
    try (OutputStream out = new FileOutputStream(file)) {
      properties.store(out, "Editor stand-in options");
    } catch (IOException e) {
      logger.error(e, e);
    }
  }
}
