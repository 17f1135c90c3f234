package com.valtevik.tasks.connection.operation.listener;

import com.valtevik.tasks.connection.operation.exception.ServerOperationException;
import com.valtevik.tasks.connection.operation.exception.ServerRequestException;

/**
 * Listener notified when a request to the server is made.
 */
public interface ServerRequestListener {
	
	/**
	 * Fired before a request is started.
	 */
	void beforeRequestStarted();
	
	
	/**
	 * The server request has failed.
	 * 
	 * @param exception Describes the error that occurred.
	 */
	void requestFailed(ServerRequestException exception);
	

	/**
	 * The request is over.
	 * 
	 * @param canceled <code>true</code> if the request was canceled.
	 * @param exceptionThrown <code>true</code> if an error occurred during the request.
	 */
	void requestEnded(boolean canceled, boolean exceptionThrown);
	

	/**
	 * An operation on the server has failed, but the current flow can continue.
	 * 
	 * @param warning Describes the error that occurred.
	 */
	void presentWarning(ServerOperationException warning);
}
