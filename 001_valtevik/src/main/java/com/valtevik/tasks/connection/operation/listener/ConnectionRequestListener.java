package com.valtevik.tasks.connection.operation.listener;

import com.valtevik.tasks.connectiontest.TestServerConnectionStatusListener;

/**
 * API for getting notified when the test connection request takes place.
 * 
 */
public interface ConnectionRequestListener extends ServerRequestListener, TestServerConnectionStatusListener {
	
	/**
	 * The server was successfully contacted.
	 * 
	 * @param userName The name of the connected user.
	 * @param email    The email of the connected user.
	 */
	void connected(String userName, String email);

	/**
	 * User requested authentication in a new browser page.
	 */
	void authPageOpenedInBrowser();
	
	/**
	 * The operation ended.
	 * 
	 * @param canceled <code>true</code> if the operation was canceled.
	 * @param exceptionThrown <code>true</code> if an error occurred during the operation.
	 * @param alternateServerProposed <code>true</code> if an alternate server address was
	 * proposed to the user.
	 */
	void requestEnded(boolean canceled, boolean exceptionThrown, boolean alternateServerProposed);
}
