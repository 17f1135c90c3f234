package com.valtevik.tasks.connection;

import java.util.List;
import java.util.Map;

/**
 * Handles response headers returned by the server.
 */
public interface HeaderHandler {
	
	/**
	 * Handle the response headers.
	 * 
	 * @param headerFields The headers fields.
	 */
	void handle(Map<String, List<String>> headerFields);

}
