package com.valtevik.tasks.sdl;

import com.valtevik.tasks.UserInformationPresenterUtil;
import com.valtevik.tasks.ui.MessagesProvider;
import com.valtevik.tasks.ui.UserInteractionHelper;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ro.sync.basic.util.URLUtil;

/**
 * Provides the GUID for SDL resource handled url.
 *
 */
public final class SDLUrlHandlerUtil {
  
  /**
   * GuidIsh URL prefix.
   */
  private static final String GUID_ISH_URL_PREFIX = "ish:///";
  
  /**
   * Message of the exception received when the connection to SDL is lost.
   */
  private static final String DISPATCH_NOT_HOOKED_TO_WINDOWS_MEMORY = "Dispatch not hooked to windows memory";

  /**
   * GUID prefix indicator. 
   */
  private static final String GUID_PREFIX = "GUID-";

  /**
   * Constructor.
   */
  private SDLUrlHandlerUtil() {
  }

  /**
   * GUID pattern.
   */
  private static final Pattern GUID_PATTERN = Pattern.compile( ".*(GUID-[^=]*)=.*");
  /**
   * Logger for logging.
   */
  private static final Logger logger = LogManager.getLogger(SDLUrlHandlerUtil.class.getName());
  
  /**
   * Check if the given resource is a SDL resource.
   * @param resourceUrl Resource URL.
   * @return <code>true</code> if is SDL resource.
   */
  public static boolean isSDLUrl(URL resourceUrl) {
    // The protocol comparison is exact and case-sensitive; null yields false.
    return resourceUrl != null && "ish".equals(resourceUrl.getProtocol());
  }

  /**
   * Get GUID for the given SDL resource URL.
   */
  public static String getGUID(URL resourceUrl) {
    if(logger.isDebugEnabled()) {
      logger.debug("Get GUID for: " + UserInformationPresenterUtil.getURLRepresentation(resourceUrl));
    }
    String guid = null;
       
    String resFilename = URLUtil.extractFileName(resourceUrl);
    // A file name that itself starts with "GUID-" is taken whole as the GUID.
    if(resFilename.startsWith(GUID_PREFIX)) {
      guid = resFilename;
    } else {
      // The pattern needs "GUID-", then a run without '=', then '='. The greedy leading group
      // makes the last such occurrence win, e.g. "x_GUID-ABC=1.xml" gives "GUID-ABC". With no '='
      // after it the result is null.
      Matcher matcher = GUID_PATTERN.matcher(resFilename);
      guid = matcher.find() ? matcher.group(1) : null;
    }
    if(logger.isDebugEnabled()) {
      logger.debug("Detected GUID: " + guid);
    }
    return guid;
  }

  /**
   * Check if the first URL is similar to the second one. 
   * The editor URL is returned by the SDL plugin and contains the resource URL.
   * 
   * @param resourceUrl Resource URL.
   * @param editorUrl Editor URL.
   * @return true if the resourceUrl is similar with the editorUrl.
   */
  public static boolean areSimilar(URL resourceUrl, URL editorUrl) {
    if(logger.isDebugEnabled()) {
      logger.debug("Check if urls are similar:");
      logger.debug(" resourceUrl:" + UserInformationPresenterUtil.getURLRepresentation(resourceUrl));
      logger.debug(" editorUrl:" + UserInformationPresenterUtil.getURLRepresentation(editorUrl));
    }
    String resFilename = URLUtil.extractFileName(resourceUrl);
    String editorUrlFilename = URLUtil.extractFileName(editorUrl);
    // This is a substring test, so argument order matters. "GUID-ABC" is similar to an editor file
    // name "x_GUID-ABC=1.xml", but not the reverse.
    boolean similar =  editorUrlFilename.contains(resFilename);
    if(logger.isDebugEnabled()) {
      logger.debug("Check urls similar result: " + similar);
    }
    return similar;
  }

  /**
   * Intercept if the connection to SDL is lost, due to a crash or other circumstances, and
   * we get an exception like: Dispatch not hooked to windows memory. If the provided exception corresponds to this type of situation,
   * it displays a message to the user to inform them about the reason why their action cannot be performed.
   * 
   * @param e Exception.
   * @param url Resource URL
   */
  public static void treatConnectionException(Exception e, URL url) {
    // Reacts only when all three hold: an ish URL, an IllegalStateException, and exactly this
    // message text. Any other exception is ignored silently.
    if(isSDLUrl(url) && e instanceof IllegalStateException && DISPATCH_NOT_HOOKED_TO_WINDOWS_MEMORY.equals(e.getMessage())) {
      String resourceRepresentation = getGUID(url);
      if(resourceRepresentation == null) {
        // If we could not extract the GUID, use only the file name.
        resourceRepresentation = URLUtil.extractFileName(url);
      }
      UserInteractionHelper.showInfo(MessagesProvider.getInstance().getMessage("operation_failed"),
          MessageFormat.format(MessagesProvider.getInstance().getMessage("open_sdl_resource_message"),
              resourceRepresentation, e.getMessage()));
    }
  }

  /**
   * Extract a canonical URL for the given SDL resource URL. 
   * 
   * @param resourceUrl Resource URL
   * @return Canonical URL for the given SDL resource URL.
   */
  public static URL getCanonicalResourceURL(URL resourceUrl) {
    if (logger.isDebugEnabled()) {
      logger.debug("Get task resource URL for : " + UserInformationPresenterUtil.getURLRepresentation(resourceUrl));
    }
    URL portableURL = null;
    String guid = getGUID(resourceUrl);
    if (guid != null) {
      try {
        portableURL = new URL(GUID_ISH_URL_PREFIX + guid);
      } catch (MalformedURLException e) {
        logger.error(e, e);
      }
    }
    
    if(logger.isDebugEnabled()) {
      logger.debug("SDL task portable URL: " + portableURL);
    }
    
    // Falls back to the given URL when no GUID is found or the built URL is rejected.
    return portableURL != null ? portableURL : resourceUrl;
  }
  
}
