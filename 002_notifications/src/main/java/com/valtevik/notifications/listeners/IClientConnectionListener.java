package com.valtevik.notifications.listeners;

/**
 * Interface used to notify clients when socket connection state is changed.
 */
public interface IClientConnectionListener {
	/**
	 * The enum used to identify a change in state.
	 */
	enum ConnectionEvent {
		/**
		 * Connected to the server.
		 */
		CONNECTED, 

		/**
		 * Disconnected the socket from the server.
		 */
		DISCONNECTED
	}

	/**
	 * Notifies the state change event.
	 * 
	 * @param connectionEvent The event change type.
	 */
	void stateChanged(ConnectionEvent connectionEvent);
}
