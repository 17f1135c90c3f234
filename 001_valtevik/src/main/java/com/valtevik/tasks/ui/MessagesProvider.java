package com.valtevik.tasks.ui;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Gives the user-facing texts of the plug-in, read from the messages file next to this class.
 */
public class MessagesProvider {
  /**
   * Logger for logging.
   */
  private static final Logger logger = LogManager.getLogger(MessagesProvider.class.getName());

  /**
   * The messages file, relative to this class.
   */
  private static final String MESSAGES_FILE = "messages.properties";

  /**
   * Singleton instance.
   */
  private static MessagesProvider instance;

  /**
   * The texts by key.
   */
  private final Properties messages = new Properties();

  /**
   * Constructor. Loads the messages file.
   */
  private MessagesProvider() {
    try (InputStream in = MessagesProvider.class.getResourceAsStream(MESSAGES_FILE)) {
      if (in != null) {
        messages.load(new InputStreamReader(in, StandardCharsets.UTF_8));
      } else {
        logger.error("Messages file not found: " + MESSAGES_FILE);
      }
    } catch (IOException e) {
      logger.error(e, e);
    }
  }

  /**
   * @return The singleton instance.
   */
  public static synchronized MessagesProvider getInstance() {
    if (instance == null) {
      instance = new MessagesProvider();
    }
    return instance;
  }

  /**
   * @param key The message key.
   * 
   * @return The text of the key, "" for an empty key, or the key itself when it has no text.
   */
  public String getMessage(String key) {
    if (key == null || key.isEmpty()) {
      return "";
    }
    String message = messages.getProperty(key);
    if (message == null) {
      logger.warn("No message for key: " + key);
      message = key;
    }
    return message;
  }
}
