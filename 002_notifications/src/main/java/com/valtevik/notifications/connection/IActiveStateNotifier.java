package com.valtevik.notifications.connection;

/**
 * Interface to get active state changes of the server.
 */
public interface IActiveStateNotifier {
		
	/**
	 * Notify the active state of the feature
	 * 
	 * @param isActive true if service is active.
	 */
	void activeStateChanged(boolean isActive);
}
