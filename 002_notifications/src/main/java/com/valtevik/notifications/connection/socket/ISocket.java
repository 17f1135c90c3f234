package com.valtevik.notifications.connection.socket;

import io.socket.emitter.Emitter;

/**
 * Wrapper interface over the Socket.IO socket.
 */
public interface ISocket {
	/**
	 * Opens the connection in the socket.
	 */
	void connect();

	/**
	 * Closes the underlying socket connection.
	 */
	void disconnect();

	/**
	 * @return <code>true</code> if socket is connected.
	 */
	boolean isConnected();

	/**
	 * Listens for an event.
	 * 
	 * @param event    Event id.
	 * @param listener The listener that will be notified.
	 *
	 * @return This socket wrapper.
	 */
	ISocket on(String event, Emitter.Listener listener);

	/**
	 * Removes all listeners for the target event.
	 * 
	 * @param event The event target.
	 */
	void off(String event);

	/**
	 * Removes a listener for the event.
	 * 
	 * @param event    Event id.
	 * @param listener The listener to remove.
	 */
	void off(String event, Emitter.Listener listener);

	/**
	 * Emits a signal to the server that it should handle.
	 * 
	 * @param event The event name.
	 * @param data  The data along to the event.
	 */
	void emit(String event, Object... data);

	/**
	 * @return The ID for the session if it was opened, or
	 *         <code>null/empty if the socket is closed</code>.
	 */
	String getId();
}
