/*
 * Reports a Get Changes failure for an external resource that cannot be added, with a localized
 * message naming that resource.
 */
package com.valtevik.tasks.connection.getchanges;

import com.valtevik.tasks.UserInformationPresenterUtil;
import com.valtevik.tasks.ui.MessagesProvider;

import java.net.URL;
import java.text.MessageFormat;

/**
 * 
 * Thrown when an external resource cannot be added.
 *
 */
public class CannotCreateExternalResourceException extends GetChangesOperationException{
  
  
  public CannotCreateExternalResourceException(URL externalResourceURL) {
    // MessageFormat puts the URL's display form into the placeholder of the localized message
    // pattern.
    super(MessageFormat.format(MessagesProvider.getInstance().getMessage("external_resource_cannot_be_added"), 
        UserInformationPresenterUtil.getURLRepresentation(externalResourceURL)));
  }
}
