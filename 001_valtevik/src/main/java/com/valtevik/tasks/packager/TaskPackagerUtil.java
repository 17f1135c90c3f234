package com.valtevik.tasks.packager;

import com.valtevik.tasks.UserInformationPresenterUtil;
import com.valtevik.tasks.sdl.SDLUrlHandlerUtil;
import com.valtevik.tasks.ui.MessagesProvider;
import com.valtevik.tasks.util.ExceptionInfoUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ro.sync.basic.io.FileSystemUtil;
import ro.sync.basic.util.PlatformDetector;
import ro.sync.basic.util.URLUtil;
import ro.sync.net.protocol.http.HttpExceptionWithDetails;

public class TaskPackagerUtil {
  
  /**
   * Only static helpers; not meant to be instantiated.
   */
  private TaskPackagerUtil() {}


  private static final Logger logger = LogManager.getLogger(TaskPackagerUtil.class.getName());
  
  private static final String URL_SEPARATOR = "/";
  
  /**
   * The markers are "[" and "]" percent-encoded twice ("[" gives "%5B", then "%255B"), matching
   * the double encoding applied in getTaskResourceRelativeLocation.
   */
  private static final String EXTERNAL_RESOURCE_START_INDICATOR = "%255B";
  private static final String EXTERNAL_RESOURCE_END_INDICATOR = "%255D";
  
  /**
   * Deletes all the directories and files in the given location.
   *    
   * @param directoryToClean The directory to be emptied.
   */
  public static void clearDirectoryContent(File directoryToClean) {
    // listFiles returns null for a non-directory or on an I/O error, and nothing is deleted then.
    // The directory itself is always kept.
    File[] files = directoryToClean.listFiles();
    if (files != null) {
      for (int i = 0; i < files.length; i++) {
        FileSystemUtil.deleteRecursivelly(files[i]);
      }
    }
  }
  
  /**
   * Builds the absolute URL of a resource inside a task.
   * 
   * @param taskLocalBaseURL The base URL from which are descendant all the task resources. 
   *    Can be <code>null</code>.
   * @param resourcePathInTask The relative path to the resource inside the task.
   *   
   * @return the resource absolute URL (built from the first part or just the second one).
   */
  public static String getTaskResourceAbsoluteURL(String taskLocalBaseURL, String resourcePathInTask) {
    if (taskLocalBaseURL == null || taskLocalBaseURL.trim().isEmpty()) {
      boolean externalResource = false;
      if (resourcePathInTask.startsWith(EXTERNAL_RESOURCE_START_INDICATOR)) {
        int indexOfSeparator = resourcePathInTask.indexOf(EXTERNAL_RESOURCE_END_INDICATOR);
        if (indexOfSeparator > 0) {
          String beforePath = resourcePathInTask.substring(EXTERNAL_RESOURCE_START_INDICATOR.length(), indexOfSeparator);
          String afterPath = resourcePathInTask.substring(indexOfSeparator + EXTERNAL_RESOURCE_END_INDICATOR.length());
          beforePath = URLUtil.decodeURIComponent(beforePath);
          beforePath = URLUtil.decodeURIComponent(beforePath);
          resourcePathInTask = beforePath + afterPath;
          externalResource = true;
        }
      }
      if (!externalResource) {
        // Anything that is neither macOS nor Linux is handled as Windows, where the first path
        // segment is taken as a drive name.
        if (!PlatformDetector.isMacOS() && !PlatformDetector.isLinux()) {
          if (resourcePathInTask.startsWith(URL_SEPARATOR)) {
            // /C:/dita-ot-3.0/samples/taskSamples/Tasks...
            resourcePathInTask = resourcePathInTask.substring(URL_SEPARATOR.length());
          }
          int indexOfSeparator = resourcePathInTask.indexOf(URL_SEPARATOR);
          if (indexOfSeparator > 0) {
            // From File URL:
            // C/dita-ot-3.0/samples/taskSamples/Tasks...
            // To File URL:
            // C:/dita-ot-3.0/samples/taskSamples/Tasks...            
            String diskName = resourcePathInTask.substring(0, indexOfSeparator);
            String resourceLocationTrailing = resourcePathInTask.substring(indexOfSeparator, resourcePathInTask.length());
            resourcePathInTask = diskName + ":" + resourceLocationTrailing;
          }
        }
        
        //As the taskDirURL is null, we try to consider resourcePath as an absolute one.
        taskLocalBaseURL = "file:";
        // The base is always "file:", which never ends with "/", so only a missing leading slash
        // on the path matters. For example "C:/dita/x.xml" becomes "file:/C:/dita/x.xml".
        if (!(resourcePathInTask.startsWith(URL_SEPARATOR) || taskLocalBaseURL.endsWith(URL_SEPARATOR))) {
          //Append missing file separator.
          resourcePathInTask = URL_SEPARATOR + resourcePathInTask;
        }
      }
    }    

    //Concatenate the task base URL and the resource path from task.
    return taskLocalBaseURL != null ? (taskLocalBaseURL + resourcePathInTask) : resourcePathInTask;
  }
      
  /**
   * Computes a resource location relative to the package base URL.
   * 
   * @param packageLocalBaseURL The package base URL. Can be <code>null</code> if the package 
   * is not included in the project.
   * @param resourceURL The resource absolute URL.
   * @param uncorrect <code>true</code> to uncorrect the relative URL.
   * 
   * @return The relative location of the resource.
   */
  public static String getTaskResourceRelativeLocation(URL packageLocalBaseURL, URL resourceURL, boolean uncorrect) {
    String fileRelativeLocation = null;
    if (packageLocalBaseURL == null) {
      //Check for a local resource
      boolean local = "file".equals(resourceURL.getProtocol());
      if (local) {
        // Get the file's path.
        // Path starts with "/C:/(..)", skip "/"
        fileRelativeLocation = resourceURL.getPath();
        if (fileRelativeLocation.startsWith(URL_SEPARATOR)) {
          fileRelativeLocation = fileRelativeLocation.replaceFirst(URL_SEPARATOR, "");
        }
        if (!(PlatformDetector.isMacOS() || PlatformDetector.isLinux())) {
          //Windows
          //Remove ":" after the disk name.
          fileRelativeLocation = fileRelativeLocation.replaceFirst(":", "");
        }
      } else {
        //External resource path cannot be a relative one to the package 
        //because the package is opened using a local URL.
        //Replace the remote URL char for a local URL. 
        //Save them to be able to extract from locale URL to remote later.
        try {
          //Ensure the latest version of the URL is sed - including any new auth data.
          resourceURL = URLUtil.attachUserInfo(resourceURL, null, null, false);
        } catch (MalformedURLException e) {
          logger.error(e, e);
        }
        String resourceURLString = resourceURL.toExternalForm();
        // An empty path matches at index 0, so a URL without a path is kept whole in the else
        // branch.
        int indexOfPath = resourceURLString.indexOf(resourceURL.getPath());
        if (indexOfPath > 0) {
          //Get the url inside "[...]" of the new local url
          String beforePath = resourceURLString.substring(0, indexOfPath);
          String afterPath = resourceURLString.substring(indexOfPath);
          beforePath = "[" + beforePath + "]";
          beforePath = URLUtil.encodeURIComponent(beforePath);
          beforePath = URLUtil.encodeURIComponent(beforePath);
          fileRelativeLocation = beforePath + afterPath;
        } else {
          fileRelativeLocation = resourceURLString;
        }
      }
    } else {
      fileRelativeLocation = URLUtil.getRelativeLocation(packageLocalBaseURL, resourceURL);
    }
    // The result can be null when getRelativeLocation finds no relative form; it is then returned
    // as is.
    if (fileRelativeLocation != null) {
      if (uncorrect) {
        fileRelativeLocation = URLUtil.uncorrect(fileRelativeLocation);
      }
      // A leading "/" is dropped so the result stays relative to the package base.
      if(fileRelativeLocation.startsWith("/")) {
        fileRelativeLocation = fileRelativeLocation.replaceFirst("/", "");
      }
    }

    return fileRelativeLocation;
  }
  

  /**
   * Computes the common URL ancestor of all the resources from the given sets.
   * 
   * @param reviewFiles The review files URLs set.
   * @param contextFiles The context resources URLs set.
   * @param contextMapURL The DITA map from which was started the task creation.
   * @param ditavalURL The DITA val URL.
   * 
   * @return The common URL ancestor.
   */
  public static URL computeCommonURLAncestor(
      Set<URL> reviewFiles,
      Set<URL> contextFiles,
      URL contextMapURL,
      URL ditavalURL) {
    
    URL commonURLAncestor = null;
    
    // The set drops duplicate URLs and has no fixed order. reviewFiles must not be null, since
    // addAll would throw.
    Set<URL> allResources = new HashSet<URL>();
    if (contextMapURL != null) {
      allResources.add(contextMapURL);
    }
    if (ditavalURL != null) {
      allResources.add(ditavalURL);
    }
    if (contextFiles != null) {
      allResources.addAll(contextFiles);
    }
    allResources.addAll(reviewFiles);
    
    Iterator<URL> iter = allResources.iterator();
    
    while (iter.hasNext()) {
      URL url = iter.next();
          
      try {
        if (commonURLAncestor == null) {
          // The first URL seeds the search with its parent directory, so a single file yields its
          // own folder.
          commonURLAncestor = URLUtil.getParentURL(url);
        } else {
          // Get the common ancestor URL
          commonURLAncestor = getCommonAncestorURL(commonURLAncestor, url);
          // If there is no common URL ancestor end the computation
          if (commonURLAncestor == null) {
            break;
          }
        }
      } catch (MalformedURLException e) {
        // A URL that cannot be processed is logged and skipped; the ancestor found so far is kept.
        logger.error(e, e);
      }
    }
    
    URL canonicalCommonAncestor = URLUtil.getCanonicalURL(commonURLAncestor);
    
    if (logger.isDebugEnabled()) {
      logger.debug("Common url ancestor: " + canonicalCommonAncestor);
    }
    
    return canonicalCommonAncestor;
  }
  
  /**
   * @return The local base URL of the package's map URL. 
   * This is computed considering all only resources from the package. 
   * @throws MalformedURLException
   */
  public static URL getLocalBaseURL(File packageTempDir, URL contextMapURL) throws MalformedURLException {
    if (logger.isDebugEnabled()) {
      logger.debug("Get local base URL for context map: " + 
          UserInformationPresenterUtil.getURLRepresentation(contextMapURL));
    }
    
    URL packageLocalBaseURL = null;
    URL current = contextMapURL;
    
    String currentRelPath = "";
    
    // From the context map location
    // ..../Packages/TaskValteVik7_Assessment.xml.zip/assessment/keyscopesRelative.ditamap
    while (current != null) {
      
      // The relative dir path of the current URL.
      // /assesement/keyscopesRelative.ditamap
      currentRelPath = File.separator + extractDirName(current.toString()) + currentRelPath;
      
      if (logger.isDebugEnabled()) {
        logger.debug("currentRelPath: " + currentRelPath);
      }
      
      // ..../Packages/TaskValteVik7_Assessment.xml.zip/assessment/
      // Save the current URL and get the parent one
      URL initialURL = current;
      current = URLUtil.getParentURL(current);
      
      // Check if the URLS are the same
      if (initialURL == current) {
        
        if (logger.isDebugEnabled()) {
          logger.debug("Break, packageLocalBaseURL could not be determined.");
        }
        
        break;
      }
            
      // Check if a directory with the given relative path can be find it in the temp dir of the task 
      File file = new File(packageTempDir, URLUtil.uncorrect(currentRelPath));
      if (!file.exists()) {
        continue;
      }
      
      // The relative path exists in the package, so the current URL is the local base URL.
      packageLocalBaseURL = current;
      
      if (logger.isDebugEnabled()) {
        logger.debug("packageLocalBaseURL is: " + UserInformationPresenterUtil.getURLRepresentation(packageLocalBaseURL));
      }
      
      break;
    }
    
    return packageLocalBaseURL;
  }
  
  /**
   * Extract the file name from an url. 
   * Handles also the case when the url points to a directory.
   * 
   * @param path The path.
   * @return The file name from path.
   */
  public static String extractDirName(String path) {
    if (path == null) {
      return null;
    }

    String fileName = null;

    // Query and anchor are removed first so a "/" inside them is not taken as a separator.
    path = URLUtil.removeQueryOrAnchorFromName(path);

    // Only one trailing separator is stripped, so "a/b/c/" gives "c". A backslash is used only
    // when there is no "/" at all.
    if (path.endsWith("/") || path.endsWith("\\")) {
      path = path.substring(0, path.length()-1);
    }
    int index = path.lastIndexOf('/');
    if (index == -1) {
      index = path.lastIndexOf('\\');
    }
    if (index != -1) {
      fileName = path.substring(index + 1);
    } else {
      fileName = path;
    }
    return fileName;
  }
  
  /**
   * Returns the smaller URL which is an ancestor
   * of the given URLs.
   * 
   * @param url1 A URL.
   * @param url2 Another URL.
   * 
   * @return The smaller URL which is an ancestor
   * of the given URLs. <code>null</code> is returned
   * if no such URL is found.
   * @throws MalformedURLException When a problem occurs.
   */
  private static URL getCommonAncestorURL(URL url1,URL url2) throws MalformedURLException {
    URL commonAncestorURL = null;
    /*
     * NOTE: This code basicaly uses the Strings representations
     * of the URLs. It does not take into account that a URL might
     * use a case-insesnitive file system. Moreover some URLs might
     * pointing to the same file but have different String representations. 
     * It especially might happen on windows. 
     * For instance: 
     * UNC accesed paths like \\VBOXSVR\xml_built_in_types 
     * and standard accessed paths like X:\xml_built_in_types
     * might point to the same file (since \\VBOXSVR\xml_built_in_types
     * is shared like X:\ also in Windows Virtual Box) but would be consdered different 
     * by this code. 
     * On some windows versions java uses 8+3 patterns when converting
     * file paths to URL strings, so different String representations (different paths) might 
     * point to the same file.
     */
    if (url1.getHost().equals(url2.getHost())) {
      // Check if one of the URLs is the ancestor of the other
      // start with the smaller URL
      URL currentURL = url1;
      if (url1.toExternalForm().equals(url2.toExternalForm())) {
        commonAncestorURL = url1;
      } else if (url2 != URLUtil.getParentURL(url2)) {
        url2 = URLUtil.getParentURL(url2);
        // Try to get ancestors
        while (currentURL != null) {
          
          // Append "/" to be sure that "se" is not considered a parent for "sections"
          String url2Ext = url2.toExternalForm();
          if (!url2Ext.endsWith("/")) {
            url2Ext = url2Ext + "/";
          }
          String currentExt = currentURL.toExternalForm();
          if (!currentExt.endsWith("/")) {
            currentExt = currentExt + "/";
          }

          if (url2Ext.startsWith(currentExt)) {  
            commonAncestorURL = currentURL;
            break;
          }

          // Stops at the root, where the parent equals the URL, and leaves the result null.
          if (!URLUtil.getParentURL(currentURL).equals(currentURL)) {
            currentURL = URLUtil.getParentURL(currentURL);
          } else {
            break;
          }

        }
      }
    }
    return commonAncestorURL;
  }
  
  /**
   * Checks if a specific resource exists or not and returns <code>true</code>
   * only if it exists.
   * 
   * @param reviewFileURL URL to the resource.
   * @param throwExIfNotFound If <code>true</code>, an exception is thrown only if 
   * the resource is not found or does not exists. If <code>false</code> it only returns
   * <code>true</code> if the resource exists.
   * 
   * @return <code>true</code> if the resource exists.
   * @throws Exception if the resource cannot be checked, or does not exist and
   * <code>throwExIfNotFound</code> is <code>true</code>.
   */
  public static boolean checkIfResourceExists(URL reviewFileURL, boolean throwExIfNotFound) throws Exception {

    boolean exists = false;

    // A null URL gives false and never throws.
    if (reviewFileURL != null) {
      if (URLUtil.isFromLocalDrive(reviewFileURL)) {
        // The URL as given is checked when it cannot be converted.
        String reviewFileURLStr = reviewFileURL.toString();
        try {
          // Pass, otherwise spaces cause exceptions
          reviewFileURLStr = reviewFileURL.toURI().toString();
        } catch (URISyntaxException e1) {
          logger.error(e1, e1);
        }
        exists = URLUtil.existsLocalFile(reviewFileURLStr);

        // When throwExIfNotFound is false, a missing local file only yields false.
        if (!exists && throwExIfNotFound) {
          throw new Exception(
              MessagesProvider.getInstance().getMessage("file_not_found") + ": " + URLUtil.getDescription(reviewFileURLStr));
        }
      } else {
        //Check external resource
        try {
          // Remote checks use a 1000 ms connect timeout.
          checkIfExternalResourceExists(reviewFileURL, 1000);
          exists = true;
        } catch (IOException e) {
          logger.error(e, e);
          boolean throwEx = true;
          if (!throwExIfNotFound) {
            // With throwExIfNotFound false, only not-found failures (FileNotFoundException or a
            // 404 code) are swallowed. Every other failure is still rethrown.
            if (e instanceof FileNotFoundException || ExceptionInfoUtil.getReasonCode(e) == HttpURLConnection.HTTP_NOT_FOUND) {
              throwEx = false;
            }
          }
          if (throwEx) {
            throw e;
          }          
        }
      }
    }

    return exists;
  }
  
  /**
   * Uses a HEAD method to check whether a resource exists and is available.
   * If not the connection is probably broken (or the resource does not exists!)
   * 
   * @param url The resource to be checked.
   * @param timeout The connect timeout.
   */
  private static void checkIfExternalResourceExists(URL url, int timeout) throws IOException {
    InputStream is = null;
    URLConnection openConnection = null;
    try {
      openConnection = url.openConnection();
      // -1 keeps the connection's default connect timeout.
      if (timeout != -1) {
        openConnection.setConnectTimeout(timeout);
      }
      // Connections that are not HTTP skip HEAD and go straight to reading the stream.
      boolean useStream = true;
      //Check first with a head connection (faster).
      if (openConnection instanceof HttpURLConnection) {
        HttpURLConnection httpCon = (HttpURLConnection) openConnection;
        useStream = false;
        try {
          httpCon.setRequestMethod("HEAD");
          try {
            int status = httpCon.getResponseCode();
            // Any status other than 200 counts as failure, redirects included. The failure
            // carries the status as its reason code.
            boolean exists = status == HttpURLConnection.HTTP_OK;
            if (!exists) {
              throw new HttpExceptionWithDetails(status + " : " + httpCon.getResponseMessage(), status, null);
            }
          } finally {
            httpCon.disconnect();
          }
        } catch (IOException e) {
          //Sometimes the site (especially SDL) does not return expected results for HEAD method
          //but in these cases it can be successfully used with the server default (usually GET).
          
          logger.error(e, e);
          int reasonCode = ExceptionInfoUtil.getReasonCode(e);
          // Servers that reject or mishandle HEAD are retried by reading the stream with the
          // connection's default method. Any other HTTP failure is rethrown.
          if (reasonCode == HttpURLConnection.HTTP_FORBIDDEN
              || reasonCode == HttpURLConnection.HTTP_NO_CONTENT
              || reasonCode == HttpURLConnection.HTTP_UNAVAILABLE //(sometimes given for Head requests)
              || reasonCode == HttpURLConnection.HTTP_BAD_METHOD) { //(Tridion!?)
            //SDL sever is not able to handle HEAD requests correct
            //(for Redirected Head Requests it returns 204. We should 
            //always request for files, not categories
            useStream = true;
            // The HEAD connection is spent: the stream is read through a new one.
            openConnection = url.openConnection();
            openConnection.setConnectTimeout(httpCon.getConnectTimeout());
          } else {
            throw e;
          }
        }
      }
      
      if (useStream) {
        try {
          is = openConnection.getInputStream();
          //Just check the first byte, that will force the stream to be open
          byte[] buffer = new byte[1];
          // Reading one byte forces the connection to actually open. Opening the stream alone may
          // not surface errors.
          is.read(buffer);
        } catch (Exception e) {
          if (SDLUrlHandlerUtil.isSDLUrl(url)) {
            //Check if we have an error from SDL server.
            SDLUrlHandlerUtil.treatConnectionException(e, url);
          }
          
          throw e; 
        }
      }
    } finally {
      // Both the stream and the connection are released on success and on failure.
      if (is != null) {
        try {
          is.close();
        } catch (IOException ex) {
          logger.error(ex, ex);
        }
      }
      
      if (openConnection != null) {
        URLUtil.disconnect(openConnection);
      }
    }
  }
  
  /**
   * Adds a "/" at the end of the string URL if necessary
   * 
   * @param localBaseURLString - string representation of the URL
   * @return corrrected URL string
   */
  public static String fixLocalBaseURLString(String localBaseURLString) {    
    // Null is passed through unchanged. The trailing "/" makes relative resolution treat the last
    // segment as a directory.
    if (localBaseURLString != null && !localBaseURLString.endsWith(URL_SEPARATOR)) {
      localBaseURLString += URL_SEPARATOR;
    }
    return localBaseURLString;
  }
  
}
