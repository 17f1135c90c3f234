package com.valtevik.notifications.listeners;

import com.valtevik.notifications.SubscribeStatus;

import java.util.List;

/**
 * The callback that should be notified after a subscription is set.
 */
public interface ISubscribeCallback {
	/**
	 * Listens for the result of the subscribe operation.
	 * 
	 * @param status The status of the operation.
	 * 
	 * @param topics The list of topics.
	 */
	void callback(SubscribeStatus status, List<String> topics);
}
