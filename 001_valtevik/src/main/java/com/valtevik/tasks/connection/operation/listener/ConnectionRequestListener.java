package com.valtevik.tasks.connection.operation.listener;

import com.valtevik.tasks.connectiontest.TestServerConnectionStatusListener;

/**
 * API for getting notified when the test connection request takes place.
 * 
 */
public interface ConnectionRequestListener extends ServerRequestListener, TestServerConnectionStatusListener {
	
	/**
	 * The server was successfully contacted.
	 */
	void connected(String serverURL, String serverVersion);

	/**
	 * User requested authentication in a new browser page.
	 */
	void authPageOpenedInBrowser();
	
	/**
	 * The operation ended.
	 * 
	 * @param isUserAuthenticated <code>true</code> if the used is authenticated at the 
	 * end of the operation.
	 * @param workflowInformationObtained When <code>true</code> the WorkflowChecker has 
	 * managed to retrieve the workflow information.
	 * @param authenticationFailed <code>true</code> if an authentication failure has been met.
	 */
	void requestEnded(boolean isUserAuthenticated, boolean workflowInformationObtained, boolean authenticationFailed);
}
