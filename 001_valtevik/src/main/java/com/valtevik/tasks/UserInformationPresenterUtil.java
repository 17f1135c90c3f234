package com.valtevik.tasks;

import java.net.URL;

import ro.sync.basic.util.URLUtil;

public final class UserInformationPresenterUtil {

  /**
   * Hidden constructor.
   */
  private UserInformationPresenterUtil() {
    // Nothing
  }
  
  /**
   * Gets the URL string representation without user info.
   * 
   * @param url The URL.
   * 
   * @return The URL string representation without user info, <code>null</code> if <code>url</code> is <code>null</code>.
   */
  public static String getURLRepresentation(URL url) {
    // A null URL gives null. Otherwise the user info is removed before display.
    return url != null ? URLUtil.clearUserInfo(url).toExternalForm() : null;
  }
}
