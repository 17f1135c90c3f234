package com.valtevik.tasks.packager;

import com.valtevik.tasks.sdl.SDLUrlHandlerUtil;
import com.valtevik.tasks.ui.MessagesProvider;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ro.sync.basic.util.URLUtil;

/**
 * Throws an IOException when the URL does not point to an existing resource. Local file URLs are
 * checked on disk; other URLs are checked through their connection.
 */
public class ResourceExistenceChecker {

  private static final Logger logger = LogManager.getLogger(ResourceExistenceChecker.class.getName());

  private URL resourceURL;

  public ResourceExistenceChecker(URL resourceURL) {
    this.resourceURL = resourceURL;
  }

  public void checkIfResourceExists() throws IOException {
    if(URLUtil.isFromLocalDrive(resourceURL)) {
      checkIfLocalResourceExists(resourceURL);
    } else {
      checkIfExternalResourceExists(resourceURL);
    }
  }
  
  /**
   * Check if the resource built from the given URL exists in local storage.
   * 
   * @throws IOException If the file does not exist or the URL is not a valid URI.
   */
  public void checkIfLocalResourceExists(URL url) throws IOException {
    try {
      // toURI fails for URLs that are not valid URIs, such as ones with unescaped spaces. That
      // failure is reported as a plain IOException carrying the parse message.
      String reviewFileURLStr = url.toURI().toString();
      if(!URLUtil.existsLocalFile(reviewFileURLStr)) {
        throw new IOException(MessagesProvider.getInstance().getMessage("file_not_found") + ": " + URLUtil.getDescription(reviewFileURLStr));
      }
    } catch (URISyntaxException e1) {
      throw new IOException(e1.getMessage());
    }
  }
  
  /**
   * Check if the resource built from the given URL exists.
   * 
   * @throws IOException If the resource is not available.
   */
  private static void checkIfExternalResourceExists(URL url) throws IOException {
    URLConnection openConnection = null;
    try {
      openConnection = url.openConnection();
      // The 1000 ms timeout limits only connection setup; no read timeout is set.
      openConnection.setConnectTimeout(1000);
      
      //we perform the resource existence check by getting only the http response code
      boolean checked = checkResourceExistenceUsingHttpResponseCode(url, openConnection);

      /* 
       * If this check could not be performed we will fall back to getting the resource 
       * InputStream.
       */
      if(!checked) {
        checkResourceExistenceUsingInputStream(url, openConnection);
      }
    } finally {
      // The connection is released on every path, including when a check throws.
      if (openConnection != null) {
        URLUtil.disconnect(openConnection);
      }
    }
  }
  
  /**
   * Checks if the external resource exists only by using the http response code.
   * 
   * @param con URL connection.
   * 
   * @return <code>true</code> if the resource existence could be checked, <code>false</code> otherwise.
   * 
   * @throws IOException  if the resource is not available on the server.
   */
  private static boolean checkResourceExistenceUsingHttpResponseCode(URL url, URLConnection con) throws IOException {
    boolean checked = false;
    if (con instanceof HttpURLConnection) {
      HttpURLConnection httpCon = (HttpURLConnection) con;
      try {
        // HEAD returns only the status and headers, so no body is transferred. Only status 200
        // counts as proof of existence.
        httpCon.setRequestMethod("HEAD");
        int status = httpCon.getResponseCode();
    
        if (status == HttpURLConnection.HTTP_OK) {
          checked = true;
        } else {
          if(!isResourceUnavailableStatus(status)) {
            /* There are http statuses which make resource availability check impossible. 
             * In these cases we will fall back on the input stream availability check. 
             * Otherwise we will throw an exception. */
            throwResourceNotFoundException(url, httpCon.getResponseMessage(), status);
          }
        }
      } finally {
        httpCon.disconnect();
      }
    }
    return checked;
  }
  
  /**
   * If the HTTP status corresponds to a not found exception we will throw a {@link FileNotFoundException},
   * otherwise an {@link IOException}.
   * 
   * @param exceptionMessage The exception message.
   * 
   * @throws IOException Always.
   */
  private static void throwResourceNotFoundException(URL url, String exceptionMessage, int status) throws IOException {
    StringBuilder message = new StringBuilder();
    // The message has the form "<status> <response message> for: <url>", with user info removed
    // from the URL.
    message.append(status);
    message.append(' ');
    message.append(exceptionMessage);
    message.append(" for: ").append(URLUtil.clearUserInfo(url));
    // FileNotFoundException is a subclass of IOException, so callers can tell a 404 apart from
    // other failures.
    if(status == HttpURLConnection.HTTP_NOT_FOUND) {
      throw new FileNotFoundException(message.toString());
    } else {
      throw new IOException(message.toString());
    } 
  }
  
  /**
   * Check if the resource exists by trying to get the resource InputStream.
   * 
   * @param con The connection to the server
   * 
   * @throws IOException If getting the InputStream fails.
   */
  private static void checkResourceExistenceUsingInputStream(URL url, URLConnection con) throws IOException {
    InputStream is = null;
    try {
      is = con.getInputStream();
      // read just one byte to see if resource exists
      byte[] buffer = new byte[1];
      // Reading one byte forces the response. The returned count is not checked, so an empty
      // resource still passes.
      is.read(buffer);
    } catch(IOException e) {
      // The same exception is rethrown after SDLUrlHandlerUtil has handled it.
      SDLUrlHandlerUtil.treatConnectionException(e, url);
      throw e;
    } finally {
      closeInputStream(is);
    }
  }
  
  /**
   * Closes the given InputStream and logs the exception message if something went wrong.
   * @param is The input stream that should be closed.
   */
  private static void closeInputStream(InputStream is) {
    if(is != null) {
      try {
        is.close();
      } catch (IOException ex) {
        // A failure to close is only logged, so it does not replace the check's outcome.
        logger.error(ex, ex);
      }
    }
  }

  /**
   * These statuses leave existence undecided and lead to the InputStream check instead of an
   * error. getResponseCode returns -1 when the response is not valid HTTP.
   */
  private static boolean isResourceUnavailableStatus(int status) {
    return status == HttpURLConnection.HTTP_FORBIDDEN
        || status == HttpURLConnection.HTTP_NO_CONTENT 
        || status == HttpURLConnection.HTTP_UNAVAILABLE
        || status == HttpURLConnection.HTTP_BAD_METHOD
        || status == -1;
  }
}
