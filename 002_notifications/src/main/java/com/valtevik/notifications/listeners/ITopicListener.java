package com.valtevik.notifications.listeners;

import io.socket.emitter.Emitter;

/**
 * Specific listener that always has a topic associated.
 */
public interface ITopicListener extends Emitter.Listener {
	/**
	 * @return The topic this listener is associated with.
	 */
	public String getTopic();
}
