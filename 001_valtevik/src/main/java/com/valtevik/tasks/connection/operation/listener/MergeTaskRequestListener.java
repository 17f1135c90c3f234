package com.valtevik.tasks.connection.operation.listener;

/**
 * API for getting notified when the merge task request takes place.
 * 
 */
public interface MergeTaskRequestListener extends ServerRequestListener {
	
	/**
	 * Update the progress status.
	 */
	void updateProgressStatus(String status);
	
	/**
	 * Close the progress message.
	 */
	void closeProgress();
	
	/**
	 * The merge operation ended.
	 */
	void mergeOperationEnded();

	/**
	 * The merge operation will start.
	 */
	void mergeOperationWillStart();

	/**
	 * The merge application will start.
	 */
	void mergeApplicationWillStart();
	
}
