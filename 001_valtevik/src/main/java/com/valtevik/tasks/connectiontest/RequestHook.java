/*
 * Supplies the HTTP connection for a URL, replacing TestServerConnectionChecker's own timed GET
 * request when given.
 */
package com.valtevik.tasks.connectiontest;

import java.io.IOException;
import java.net.HttpURLConnection;

@FunctionalInterface
public interface RequestHook {

	/**
	 * Receives the full request URL, server address plus endpoint path; thrown IOExceptions reach
	 * checkConnection's handlers.
	 */
	HttpURLConnection request(String url) throws IOException;

}
