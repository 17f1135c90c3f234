package com.valtevik.tasks.connection.operation.listener;

import com.valtevik.tasks.view.task.RemoteTask;

/**
 * API for getting notified when the file is uploaded to the remote server.
 */
public interface UploadTaskRequestListener extends ServerRequestListener {
	/**
	 * @param newRemoteTask The new remote task that was returned after the upload finished.
	 */
	void tasksUploaded(RemoteTask newRemoteTask);
}
