package com.valtevik.tasks.connection.requests;

import com.valtevik.tasks.connection.ServerRequestsHandlerImpl;
import com.valtevik.tasks.connection.operation.OperationType;
import com.valtevik.tasks.connection.operation.exception.ServerOperationException;
import com.valtevik.tasks.connection.operation.exception.ServerRequestException;

import java.net.HttpURLConnection;

import org.apache.http.HttpEntity;

/**
 * Opens connections and sends requests to the review server.
 */
public interface ServerConnectionHandler {

  /**
   * Send a request and read the whole response.
   * 
   * @param requestURL The request URL.
   * @param type GET, POST, DELETE.
   * @param outEntity Entity written to the connection output stream, or <code>null</code>.
   * @param imposedReadTimeout The read timeout to use, or <code>null</code> for the default one.
   * @param operationType Operation type, used in the exception if one occurs.
   * 
   * @return The response text.
   * 
   * @throws ServerRequestException If the request fails.
   */
  String getRequestResponse(String requestURL, ServerRequestsHandlerImpl.ConnectionType type, HttpEntity outEntity,
      Integer imposedReadTimeout, OperationType operationType) throws ServerRequestException;

  /**
   * Open a connection to the server.
   * 
   * @param connectionURLString The request URL.
   * @param type GET, POST, DELETE.
   * @param outEntity Entity written to the connection output stream, or <code>null</code>.
   * @param imposedReadTimeout The read timeout to use, or <code>null</code> for the default one.
   * @param operationType Operation type, used in the exception if one occurs.
   * @param retryIfUnauthorized <code>true</code> to refresh the authorization and retry once on 401.
   * 
   * @return The open connection.
   * 
   * @throws ServerRequestException If the connection cannot be opened.
   */
  HttpURLConnection openConnection(String connectionURLString, ServerRequestsHandlerImpl.ConnectionType type,
      HttpEntity outEntity, Integer imposedReadTimeout, OperationType operationType, boolean retryIfUnauthorized)
      throws ServerRequestException;

  /**
   * @param relativeRequestURL The request path, starting with "/".
   * 
   * @return The absolute request URL on the current server.
   * 
   * @throws ServerOperationException If no server URL is set.
   */
  String getServerRequestURL(String relativeRequestURL) throws ServerOperationException;
}
