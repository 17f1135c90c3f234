package com.valtevik.tasks.connection.operation.listener;

import com.valtevik.tasks.view.task.RemoteTask;

import java.util.List;

/**
 * API for getting notified when the retrieve tasks request takes place.
 */
public interface RetrieveTasksRequestListener extends ServerRequestListener {
	/**
	 * The tasks where successfully retreived.
	 * 
	 * @param tasks The retrieved tasks.
	 */
	void tasksRetrieved(List<RemoteTask> tasks);

	/**
	 * Sets the time used in refreshing the tasks.
	 * 
	 * @param milliseconds Refresh time in milliseconds.
	 */
	void setRefreshTime(int milliseconds);
}
