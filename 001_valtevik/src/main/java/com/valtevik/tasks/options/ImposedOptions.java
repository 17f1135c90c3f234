package com.valtevik.tasks.options;

import java.util.Properties;

/**
 * Important options that we can receive from an imposing application.
 *
 */
public class ImposedOptions
{
  /**
   * Server URL property name.
   */
  private static final String SERVER_URL_PROPERTY_NAME = "server";
  /**
   * The server address.
   */
  private String serverAddress;
  
  /**
   * Constructor.
   * 
   * @param imposedProperties The imposed properties known by the Java API.
   */
  public ImposedOptions(Properties imposedProperties) {
    serverAddress = imposedProperties.getProperty(SERVER_URL_PROPERTY_NAME);
    
    // Remove quotes in case there are any.
    if(serverAddress != null){
      if(serverAddress.startsWith("\"")){
        serverAddress = serverAddress.substring(1);
      }
      if(serverAddress.endsWith("\"")){
        serverAddress = serverAddress.substring(0, serverAddress.length() - 1);
      }
    }
  }

  /**
   * @return the serverAddress
   */
  public String getServerAddress() {
    return serverAddress;
  }
}
