/*
 * Client for the task review server: it connects and authenticates the user, lists tasks and adds
 * per-task activity statistics kept in options, deletes and uploads tasks, and hands change
 * merging to GetChangesOperationHandler. Every request goes through openConnection, which adds the
 * bearer access token, turns any status other than 200 or 204 into a ServerOperationException, and
 * on a 401 refreshes the token once and reopens the request. The access token, server URL and user
 * details are instance fields written by connect and by the refresh path and read by every later
 * request, so connect must set the server URL before getServerRequestURL can build any URL. Long
 * operations run off the caller's thread (one thread per connect, a single-thread executor each
 * for retrieval and upload, a pool for deletes) and report back through listener callbacks.
 */
package com.valtevik.tasks.connection;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.valtevik.tasks.PluginConstants;
import com.valtevik.tasks.ReviewContributeTasksPlugin;
import com.valtevik.tasks.ReviewContributeTasksPluginExtension;
import com.valtevik.tasks.connection.ServerRequestHandlerUtil.URLConnectionExecutor;
import com.valtevik.tasks.connection.TasksActivityInformation.TaskActivityInfo;
import com.valtevik.tasks.connection.datamapping.TaskDetails;
import com.valtevik.tasks.connection.operation.OperationType;
import com.valtevik.tasks.connection.operation.exception.AuthDataExpiredException;
import com.valtevik.tasks.connection.operation.exception.ServerOperationException;
import com.valtevik.tasks.connection.operation.exception.ServerRequestException;
import com.valtevik.tasks.connection.operation.listener.ConnectionRequestListener;
import com.valtevik.tasks.connection.operation.listener.MergeTaskRequestListener;
import com.valtevik.tasks.connection.operation.listener.RetrieveTasksRequestListener;
import com.valtevik.tasks.connection.operation.listener.ServerRequestListener;
import com.valtevik.tasks.connection.operation.listener.UploadTaskRequestListener;
import com.valtevik.tasks.connection.requests.GetChangesOperationHandler;
import com.valtevik.tasks.connection.requests.ServerConnectionHandler;
import com.valtevik.tasks.connectiontest.TestServerConnectionChecker;
import com.valtevik.tasks.connectiontest.TestServerConnectionInfo;
import com.valtevik.tasks.options.OptionTag;
import com.valtevik.tasks.options.OptionsManager;
import com.valtevik.tasks.options.OptionsUtils;
import com.valtevik.tasks.ui.MessagesProvider;
import com.valtevik.tasks.util.ExceptionInfoUtil;
import com.valtevik.tasks.view.task.RemoteTask;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.UnsupportedCharsetException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import ro.sync.basic.util.URLUtil;
import ro.sync.exml.workspace.api.application.ApplicationType;
import ro.sync.exml.workspace.api.standalone.DiffAndMergeTools;
import ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace;

/**
 * Server requests implementation
 * 
 *
 */
public class ServerRequestsHandlerImpl implements ServerRequestsHandler, ServerConnectionHandler {

  /**
   * Value returned when an application detail can not be retrieved.
   */
  private static final String UNKNOWN_APP_DETAIL = "Unknown";

  /**
   * Logger for logging.
   */
  private static final Logger logger = LogManager.getLogger(ServerRequestsHandlerImpl.class.getName());
  
  /**
   * One Jackson mapper serves three jobs: reading the task list, reading the task returned by an
   * upload, and writing the task details sent with an upload. These jobs run on the retrieval and
   * upload executor threads.
   */
  private final ObjectMapper mapper  = new ObjectMapper();

  /**
   * Access token
   */
	private String accessToken;
	
	/**
	 * The obtained user's name.
	 */
  private String userName;
  
  /**
   * The obtained user's email.
   */
  private String email;
  
  /**
   * The user's id.
   */
  private String userId;

	/**
	 * URL for the Content Farm server
	 */
	private String serverURL;
	
	/**
	 * Last connection thread
	 */
  final Thread []lastConnectionThread = new Thread[1];

	/**
	 * Used to retrieve last tasks at auto refresh interval.
	 */
  private final ExecutorService retrieveTasksExecutor = Executors.newSingleThreadExecutor();
  
  /**
   * Last tasks retrieve future.
   */
  private final AtomicReference<Future<?>> lastRetrieveTasksFuture = new AtomicReference<>();

  /**
   * Used to delete tasks.
   */
  private final ExecutorService deleteTasksExecutor = Executors.newCachedThreadPool();
  
  /**
   * Used for uploading tasks package
   */
  private final ExecutorService uploadTasksExecutor = Executors.newSingleThreadExecutor();
  
  /**
   * Last upload request future.
   */
  private final AtomicReference<Future<?>> lastUploadTasksFuture = new AtomicReference<>();


  /**
   * This object is responsible to execute the get changes operation.
   */
  private GetChangesOperationHandler getChangesOperationsHandler;

  /**
   * Constructor.
   * 
   * @param mergeTool Adapter for the application diff and merge tools.
   */
  public ServerRequestsHandlerImpl(DiffAndMergeTools mergeTool) {
    // The merge handler gets this instance as its ServerConnectionHandler, so its requests use the
    // same server URL, access token and 401 refresh logic held here.
    getChangesOperationsHandler = new GetChangesOperationHandler(mergeTool, this);
  }

  /* (non-Javadoc)
   * @see com.valtevik.tasks.connection.ServerRequestsHandler#deleteTask()
   */
  @Override
  public void deleteTask(final String taskID, final ServerRequestListener deleteTaskRequestListener) {
    // Deletes run on a cached pool, so several can proceed at once and none waits behind a
    // retrieval or an upload. The call returns at once, and the outcome reaches only the listener.
    deleteTasksExecutor.submit(new Runnable() {
      
      @Override
      public void run() {
        // The listener may be null; the upload rollback below calls deleteTask with null, so every
        // callback here is guarded.
        if (deleteTaskRequestListener != null) {
          deleteTaskRequestListener.beforeRequestStarted();
        }
        
        // This flag stays false for failures that are ignored (interrupted thread or a 401
        // answer), so requestEnded reports those as non-errors.
        boolean errorHappened = false;
        try {
          HttpURLConnection con = null;
          try {
            String version = getEditorVersion();
            // An editor version of exactly "18.1" gets a POST to ".../{id}/delete" with an empty
            // body; any other version gets an HTTP DELETE on ".../{id}". For task "abc" the first
            // case builds TASKS_RELATIVE_URL + "/abc/delete".
            boolean postMethod = "18.1".equals(version);
            String tasksURL = ServerRequestsURLConstants.TASKS_RELATIVE_URL + "/" + taskID;
            if (postMethod) {
              tasksURL += "/delete";
            }
            try {
              // openConnection throws for any status other than 200 or 204, so the lines after it
              // run only once the server has accepted the delete. Passing true lets an expired
              // access token be refreshed once before the request is retried.
              con = openConnection(
                  getServerRequestURL(tasksURL),
                  postMethod ? ConnectionType.POST : ConnectionType.DELETE,
                  postMethod ? new StringEntity("") : null,
                  null,
                  OperationType.DELETE_TASK, 
                  true);
              
              // Delete last tasks actvity info.
              TasksActivityInformation lastTasksInfoFromOptions = OptionsUtils.getLastTasksActivityFromOptions();
              // Activity entries are keyed by the shortened public ID, not the full ID, so the
              // same shortening is applied here. Options are rewritten only when an entry was
              // actually removed.
              boolean removed = lastTasksInfoFromOptions.removeTaskActivity(getPublicTaskID(taskID));
              if (removed) {
                OptionsUtils.saveTasksInformationInOptions(lastTasksInfoFromOptions);
              }
            } catch (UnsupportedEncodingException e) {
            }
          } catch (ServerRequestException e) {
            // A failure is dropped when the thread was interrupted (a cancel) or when the server
            // still answered 401 after the refresh attempt; only other failures reach
            // requestFailed.
            boolean ignore = Thread.currentThread().isInterrupted()
                || (e instanceof ServerOperationException
                    && ((ServerOperationException) e).getHttpResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED);
            if (!ignore) {
              errorHappened = true;
              if (deleteTaskRequestListener != null) {
                deleteTaskRequestListener.requestFailed(e);
              }
            }
          } finally {
            // con is still null when openConnection threw, and then there is nothing to
            // disconnect.
            if (con != null) {
              con.disconnect();
            }
          }
        } finally {
          // requestEnded always runs, after a success or a reported or ignored failure, and passes
          // the interrupted state so the listener can tell a cancel apart.
          if (deleteTaskRequestListener != null) {
            deleteTaskRequestListener.requestEnded(Thread.currentThread().isInterrupted(), errorHappened);
          }
        }
      }
    });
  }
  
  /**
   * @return The Oxygen XML editor version to which is connected the plugin.
   */
  protected String getEditorVersion() {
    // Read each time a delete runs; its result decides between the DELETE and POST forms above.
    return ReviewContributeTasksPluginExtension.getPluginWorkspaceAccess().getVersion();
  }

  @Override
  public void getTasks(final String taskId, final RetrieveTasksRequestListener retrieveTasksListener) {
    // Only one retrieval runs at a time. While the stored future is neither done nor cancelled, a
    // new call is answered at once with requestEnded(true, false), as if it were cancelled, and
    // nothing is fetched.
    Future<?> lastRetrieveTasks = lastRetrieveTasksFuture.get();
    
    if (lastRetrieveTasks != null 
        && !lastRetrieveTasks.isCancelled() 
        && !lastRetrieveTasks.isDone()) {
      retrieveTasksListener.requestEnded(true, false);
    } else {
      // The future is stored so cancelGetTasks can interrupt it; the run clears the reference
      // itself in its finally block.
      lastRetrieveTasksFuture.set(retrieveTasksExecutor.submit(new Runnable() {
        
        @Override
        public void run() {
          List<RemoteTask> tasks = null;
          boolean exceptionOccured = false;
          try {
            // beforeRequestStarted is inside the outer try, so requestEnded fires even if this
            // callback throws.
            retrieveTasksListener.beforeRequestStarted();
            try {
              // Retrieve all tasks
              tasks = retrieveTasksFromServer(taskId, retrieveTasksListener);
              
              // Get last activity info from options
              TasksActivityInformation allActivitiesFromOptions = OptionsUtils.getLastTasksActivityFromOptions();
              
              // Check the activities only if there are tasks and if the activity checks are not skipped.
              if (tasks != null && tasks.size() > 0 
                  && !OptionsManager.getInstance().getBooleanProperty(OptionTag.SKIP_ACTIVITY_CHECKS)) {
                // If we have tasks, check for activity info for them in one go using the endpoint: /api/review/activities/statistics
                
                // Get all activities performed by the current user and his tasks
                String activitiesUrl = ServerRequestsURLConstants.GET_ALL_ACTIVITIES_DETAILS_RELATIVE_URL;
                
                // When a positive last refresh time is stored, it is appended as countChangesFrom
                // so the server counts changes made after it, for example a stored 5000 gives
                // "&countChangesFrom=5000". The "&" relies on the constant already carrying a
                // query string.
                String lastRefreshTime = null;
                // This stays 0 when nothing is stored. Any positive last-merged time then counts
                // as "merged after last refresh" in the loop below.
                long lastRefreshTimeLong = 0;
                if (allActivitiesFromOptions != null) {
                  lastRefreshTimeLong = allActivitiesFromOptions.getLastRefreshTime();
                  if (lastRefreshTimeLong > 0) {
                    lastRefreshTime = String.valueOf(lastRefreshTimeLong);
                  }
                }
                
                if (lastRefreshTime != null) {
                  activitiesUrl += "&countChangesFrom=" + lastRefreshTime;
                }
                
                // One request fetches activity statistics for all tasks. A per-task request is
                // made only for tasks merged since the last refresh.
                String activitiesResult = getRequestResponse(getServerRequestURL(activitiesUrl), ConnectionType.GET,
                    null, null, OperationType.GET_TASKS);
                
                // With a null body the activity step is skipped entirely and options are not
                // rewritten, but the tasks are still delivered.
                if (activitiesResult != null) {
                  // A fresh record is built and then saved in place of the stored one, so after
                  // saving only tasks in this response keep activity entries.
                  TasksActivityInformation lastTasksInfoFromServer = new TasksActivityInformation();
                  
                  // Create the JSON parser
                  JSONParser parser = new JSONParser();
                  // Parse the json string and get the root JSON object
                  
                  JSONObject activitiesInfo = null;
                  // A body that does not parse is wrapped as a GET_TASKS operation failure. It
                  // reaches the outer catch, which reports it through requestFailed and skips
                  // tasksRetrieved.
                  try {
                    activitiesInfo = (JSONObject) parser.parse(activitiesResult);
                  } catch (Exception e) {
                    throw new ServerOperationException(OperationType.GET_TASKS, e);
                  }
                  // The server's generation time becomes the new last refresh time saved at the
                  // end, so the next retrieval counts changes from this moment. json-simple
                  // returns whole numbers as Long, hence the cast.
                  Long generationTime = (Long) activitiesInfo.get("generationTime");
                  lastTasksInfoFromServer.setLastRefreshTime(generationTime);
                  JSONArray activitiesArray = (JSONArray) activitiesInfo.get("tasksActivities");
                  if (activitiesArray != null) {
                    // Put all tasks activities in a map that has taskID as a key.
                    int size = activitiesArray.size();
                    // Entries are keyed by the full task ID as the server sends it. If an ID
                    // appears twice, the later entry wins.
                    Map<String, JSONObject> activitiesDetails = new HashMap<>(size);
                    for (int i = 0; i < size; i++) {
                      JSONObject object = (JSONObject) activitiesArray.get(i);
                      String taskID = (String) object.get("taskID");
                      activitiesDetails.put(taskID, object);
                    }

                    // Iterate through all tasks
                    for (int i = 0; i < tasks.size(); i++) {
                      // Each listed task gets a new activity entry built from the server data plus
                      // the local base URL taken from options.
                      RemoteTask task = tasks.get(i);
                      String taskID = task.getID();
                      String publicTaskID = getPublicTaskID(taskID);
                      // Previous info for this task, or null when options hold none for its public
                      // ID.
                      TaskActivityInfo infoFromOptions = allActivitiesFromOptions == null ? null : allActivitiesFromOptions.getTaskActivity(publicTaskID);
                      // The new entry starts empty; containsValidData below decides whether it is
                      // kept.
                      TaskActivityInfo newInfo = new TaskActivityInfo(publicTaskID);
                      
                      if (infoFromOptions != null) {
                        // The local base URL is known only locally, so it is carried over from the
                        // stored entry.
                        newInfo.setLocalBaseURL(infoFromOptions.getLocalBaseURL());
                      }
                      
                      // Compares the stored last-merged time with the last refresh time. With last
                      // refresh 100 and last merged 150 the result is true, and changes are
                      // counted again from 150; with last merged 80 the batch result is used.
                      boolean taskWasMergedAfterLastRefresh = infoFromOptions == null ? 
                          false : infoFromOptions.getLastMergedTime() > lastRefreshTimeLong;
                      
                      JSONObject taskDetailsFromServer = null;
                      if (taskWasMergedAfterLastRefresh) {
                        // If task was merged after last refresh time then re-do the check for activities for it
                        String taskActivitiesUrl = ServerRequestsURLConstants.GET_ALL_ACTIVITIES_DETAILS_RELATIVE_URL + "&task=" + taskID + "&countChangesFrom=" + infoFromOptions.getLastMergedTime();
                        // The per-task query takes the first element of tasksActivities. An empty
                        // array or an unparsable body throws inside the try, which becomes a
                        // ServerOperationException and aborts the whole retrieval.
                        String taskActivitiesResult = getRequestResponse(getServerRequestURL(taskActivitiesUrl), ConnectionType.GET,
                            null, null, OperationType.GET_TASKS);
                        if (taskActivitiesResult != null) {
                          try {
                            activitiesInfo = (JSONObject) parser.parse(taskActivitiesResult);
                            JSONArray taskActivitiesArray = (JSONArray) activitiesInfo.get("tasksActivities");
                            taskDetailsFromServer = (JSONObject) taskActivitiesArray.get(0);
                          } catch (Exception e) {
                            throw new ServerOperationException(OperationType.GET_TASKS, e);
                          }
                        }
                      } else {
                        // Otherwise use the previously obtained information
                        taskDetailsFromServer = activitiesDetails.get(taskID);
                      }

                      if (taskDetailsFromServer != null) {
                        // Missing fields default to no changes and zero new messages; the comment
                        // count Long is narrowed to int.
                        Boolean hasChanges = (Boolean) taskDetailsFromServer.get("hasChanges");
                        task.setHasChanges(hasChanges == null ? false : hasChanges.booleanValue());
                        
                        Long lastCommentsCount = (Long) taskDetailsFromServer.get("lastCommentsCount");
                        task.setNewMessagesCount((int) (lastCommentsCount == null ? 0 : lastCommentsCount.longValue()));
                        
                        Set<String> lastChangedFilesFromOptions = null;
                        // Earlier changed-file IDs are added up only when the task has not been
                        // merged since the last refresh. After a merge, the per-task query already
                        // counted from the merge time, so the old set is dropped.
                        if (infoFromOptions != null && !taskWasMergedAfterLastRefresh) {
                          // Add up modified files from before
                          lastChangedFilesFromOptions = infoFromOptions.getModifiedFilesIds();
                        }
                        
                        // New info 
                        Set<String> lastChangedFiles = new HashSet<>();
                        JSONArray lastChangedFilesArray = (JSONArray) taskDetailsFromServer.get("lastChangedFiles");
                        if (lastChangedFilesArray != null) {
                          int count = lastChangedFilesArray.size();
                          for (int j = 0; j < count; j++) {
                            lastChangedFiles.add((String)lastChangedFilesArray.get(j));
                          }
                        }
                        
                        // The result is the union of the server's new IDs and the stored ones; the
                        // set removes duplicates. Stored {a,b} plus server {b,c} gives {a,b,c}, so
                        // the task shows 3 changed files.
                        if (lastChangedFilesFromOptions != null) {
                          lastChangedFiles.addAll(lastChangedFilesFromOptions);
                        }
                        
                        // Set all changed files
                        newInfo.setModifiedFilesIds(lastChangedFiles);
                        task.setNewFilesChangedCount(lastChangedFiles.size());
                      }
                      
                      // Only entries holding valid data are kept in the record that is saved.
                      if (newInfo.containsValidData()) {
                        lastTasksInfoFromServer.addTaskActivity(publicTaskID, newInfo);
                      } else {
                        lastTasksInfoFromServer.removeTaskActivity(publicTaskID);
                      }
                    }
                    
                    // Re-save task info data in options
                    OptionsUtils.saveTasksInformationInOptions(lastTasksInfoFromServer);
                  }
                }
              }
              
            } catch (ServerRequestException e) {
              // The failure is still recorded when interrupted; only the requestFailed callback is
              // skipped, because a cancel is not reported as an error.
              exceptionOccured = true;
              if (!Thread.currentThread().isInterrupted()) {
                retrieveTasksListener.requestFailed(e);
              }
            }
          
            // tasksRetrieved runs only when nothing failed and the run was not cancelled.
            if (!exceptionOccured && !Thread.currentThread().isInterrupted()) {
              retrieveTasksListener.tasksRetrieved(tasks);
            }
          } finally {
            // Always fired, with the interrupted and failure flags, even when an unchecked
            // exception escapes the body above.
            retrieveTasksListener.requestEnded(
                Thread.currentThread().isInterrupted(),
                exceptionOccured
            );
            // Clearing the reference lets the next getTasks call start a new run instead of being
            // answered as busy.
            lastRetrieveTasksFuture.set(null);
          }
        }
      }));
    }
  }

  /**
   * Retrieve all tasks for given taskId  from server.
   * 
   * @param taskId
   * @param retrieveTasksListener
   * @return All retrieved tasks.
   * 
   * @throws ServerRequestException Cannot retrieve tasks from server.
   * @throws ServerOperationException 
   */
  protected List<RemoteTask> retrieveTasksFromServer(final String taskId,
      final RetrieveTasksRequestListener retrieveTasksListener)
      throws ServerRequestException, ServerOperationException {
    // A null taskId lists the tasks the user owns ("?role=owner"); otherwise the single task is
    // fetched and wrapped in a one-element list.
    List<RemoteTask> tasks = null;
    
    HttpURLConnection con;
    if (taskId == null) {
      con = openConnection(
          getServerRequestURL(ServerRequestsURLConstants.TASKS_RELATIVE_URL + "?role=owner"), ConnectionType.GET, null, null, OperationType.GET_TASKS, true);
    } else {
      con = openConnection(
          getServerRequestURL(ServerRequestsURLConstants.TASKS_RELATIVE_URL + "/" + taskId), ConnectionType.GET, null, null, OperationType.GET_TASKS, true);
    }
    
    // The refreshTime header is in seconds and is passed on in milliseconds, so "60" becomes
    // 60000. A missing or non-numeric header makes Integer.valueOf throw NumberFormatException,
    // which is ignored, and the listener keeps its previous interval.
    String refreshTime = con.getHeaderField("refreshTime");
    try {
      // The refresh time is sent by the server in seconds.
      int refresh = Integer.valueOf(refreshTime);
      retrieveTasksListener.setRefreshTime(refresh * 1000);
    }catch(NumberFormatException e){}
    String response = null;
    try {
      // The body is read fully and the connection is disconnected in finally whether or not
      // reading succeeded.
      response = ServerRequestHandlerUtil.getResponseFromConnection(con);
    } catch (Exception e) {
      throw new ServerOperationException(OperationType.GET_TASKS, e);
    } finally {
      con.disconnect();
    }
    
    String tasksResponse = response.toString();
    if (tasksResponse != null) {
      try {
        // The list endpoint returns a JSON array of tasks, while the single-task endpoint returns
        // one object; both parse into RemoteTask.
        if (taskId == null) {
          tasks = mapper.readValue(tasksResponse, mapper.getTypeFactory().constructCollectionType(List.class,
              RemoteTask.class));
        } else {
          tasks = new ArrayList<RemoteTask>();
          RemoteTask remoteTask = mapper.readValue(tasksResponse, mapper.getTypeFactory()
              .constructType(RemoteTask.class));
          tasks.add(remoteTask);
        }
      } catch (Exception e) {
        throw new ServerOperationException(OperationType.GET_TASKS, e);
      }
    }
    
    return tasks;
  }

  @Override
  public void cancelGetTasks() {
    // Interrupts a running retrieval. A cancelled future counts as finished in getTasks, so a new
    // retrieval can start at once.
    if (lastRetrieveTasksFuture.get() != null 
        && !lastRetrieveTasksFuture.get().isCancelled()) {
      lastRetrieveTasksFuture.get().cancel(true);
    }
  }

  /**
   * @return The task id as it is displayed in the UI.
   */
  private String getPublicTaskID(String taskID) {
    // The public ID is the first ten characters, so "0123456789abc" becomes "0123456789"; IDs of
    // ten characters or fewer are returned unchanged.
    return taskID.substring(0, Math.min(10, taskID.length()));
  }

  @Override
  public void connect(final ConnectionRequestListener connectionListener) {
	    // Each call starts a new thread and stores it so cancelConnect can interrupt it. The steps
	    // run in order: read the stored refresh token, read the server URL, test the server, then
	    // either run the browser login flow or refresh with the stored token.
	    lastConnectionThread[0] = new Thread(() -> {
			// Set when the connection test reports an alternate server location. In that case
			// serverURL is left null, no authentication is tried, connected is not called, and
			// requestEnded receives true as its third flag.
			boolean alternateServerMayBeUsed = false;
			connectionListener.beforeRequestStarted();
			
			boolean exceptionOccured = false;
			try {
				try {
				  // Get stored token ID
					String refreshToken = getRefreshTokenFromOptions();
					
					// The field is set before the test because testServerConnection reads
					// serverURL rather than taking it as a parameter.
					serverURL = getServerUrl();
					if (serverURL == null || serverURL.isEmpty()) {
						// The server URL is not set. Show information to the user to set it.
						throw new ServerOperationException(
						    OperationType.CONNECT,
						    MessagesProvider.getInstance().getMessage("exception_server_url_not_set")
						);
					}
					try {
				    // Check if the server is running
				    TestServerConnectionInfo testConnResult = testServerConnection(connectionListener);
				    // A missing test result is turned into a failure with response code -1. A
				    // non-200 result carries the test's own status code and exception.
				    if (testConnResult == null) {
				      throw new ServerOperationException(OperationType.CONNECT, null, null, -1);
				    } else if (testConnResult.getStatusCode() != HttpURLConnection.HTTP_OK) {
				      throw new ServerOperationException(OperationType.CONNECT, null, 
				          testConnResult.getException(), testConnResult.getStatusCode());
				    } else {
				      if (testConnResult.isAlternateServer()) {
				        // An alternate location of the server was set
				        serverURL = null;
				        alternateServerMayBeUsed = true;
				      } else {
				        // From here on, requests use the URL reported by the test, with a protocol
				        // added, instead of the configured one.
				        serverURL = testConnResult.getServerUrl();
				        serverURL = TestServerConnectionChecker.addProtocolToURLString(serverURL);
				      }
				      
				      if (serverURL != null) {
				        // Without a stored refresh token the browser flow runs. Application
				        // details are POSTed to the authorize endpoint, which returns "login" and
				        // "done" tokens. The consent page opens with the login token, and then the
				        // done token is POSTed to the exchange endpoint, which waits while the
				        // user consents.
				        if (refreshToken == null) {
		                // Send the details about the used application.
		                StringEntity appDetailsEntity = getApplicationDetails();

		                // Initially get the login and done tokens.
		                String authorizationResult = getRequestResponse(
		                    getServerRequestURL(ServerRequestsURLConstants.AUTH_AUTHORIZE_URL), ConnectionType.POST, appDetailsEntity, null,
		                    OperationType.CONNECT);
				        
				          if (authorizationResult != null) {
				            // A body that is not JSON throws ParseException, which is caught below
				            // and wrapped as a CONNECT failure.
				            JSONObject authData = parseJSON(authorizationResult);
				            if (authData != null) {
				              String loginToken = (String) authData.get("login");
				              String doneToken = (String) authData.get("done");

				              // Both tokens are required: the login token builds the consent page
				              // URL and the done token is traded for the access token.
				              if (loginToken == null || doneToken == null) {
				                throw new ServerOperationException(OperationType.CONNECT,
				                    MessagesProvider.getInstance().getMessage("exception_cannot_obtain_login_data_from_server"));
				              }

				              // Open consent page.
				              openWebpage(getServerRequestURL(ServerRequestsURLConstants.AUTH_CONSENT_URL + loginToken));
				              // The listener is told the page is open before the blocking exchange
				              // call, which can wait up to the imposed timeout.
				              connectionListener.authPageOpenedInBrowser();

				              // Connect to server.
				              StringEntity doneEntity = new StringEntity("grant_token=" + doneToken, "UTF-8");
				              try {
				                // The read timeout of 20 * 60 * 1000 = 1,200,000 ms (20 minutes)
				                // gives the user time to finish consenting in the browser before
				                // the exchange call times out.
				                String connectResult = getRequestResponse(
				                    getServerRequestURL(ServerRequestsURLConstants.AUTH_EXCHANGE_URL), ConnectionType.POST, doneEntity, 20 * 60 * 1000,
				                    OperationType.CONNECT);
				                // This sets the access token and user fields in memory and stores
				                // the new refresh token, encrypted, in options.
				                extractAuthenticationDetails(connectResult);
				              } catch (ServerRequestException e) {
				                // A failed exchange clears local auth data through disconnect
				                // before the error is passed on.
				                disconnect();
				                throw e;
				              }
				            }
				          }
				        } else {
				          // We had a token saved, use it to get the access
				          // token.
				          refreshAuthentication(refreshToken, OperationType.CONNECT);
				        }
				      }
				    }
				  } catch (ServerRequestException e) {
				    // Any failure in the server test or authentication clears the access token and
				    // server URL. After that, isConnected is false and getServerRequestURL throws
				    // until the next successful connect.
				    accessToken = null;
				    serverURL = null;
				    throw e;
          } catch (ParseException e) {
            // A JSON parse failure gets the same cleanup but is wrapped, since ParseException is
            // not a ServerRequestException.
            accessToken = null;
            serverURL = null;
            
            throw new ServerOperationException(OperationType.CONNECT, e);
          }

			    // No access token after the steps above is treated as a failure, for example when
			    // the authorize call returned null or an interrupt made
			    // extractAuthenticationDetails skip the response. The alternate-server case is
			    // exempt because it never authenticates.
			    if (accessToken == null && !alternateServerMayBeUsed) {
			      serverURL = null;
			      throw new ServerOperationException(OperationType.CONNECT,
			          MessagesProvider.getInstance().getMessage("exception_cannot_obtain_login_data_from_server"));
			    }
				} catch (ServerRequestException e) {
					// Always logged. The listener hears of the failure only when the thread was
					// not interrupted, so a cancelled connect fails silently.
					logger.error(e);
					exceptionOccured = true;
					if (!Thread.currentThread().isInterrupted()) {
							connectionListener.requestFailed(e);
					}
				}
				
				// connected is called only on success, without an interrupt, and when the normal
				// server was used; it receives the user details set by
				// extractAuthenticationDetails.
				if (!exceptionOccured && !Thread.currentThread().isInterrupted()) {
					if (!alternateServerMayBeUsed) {
				    connectionListener.connected(userName, email);
					}
				}
			} finally {
				// Always fired with the interrupted, failure and alternate-server flags, so the
				// listener can reset its state in every case.
				connectionListener.requestEnded(Thread.currentThread().isInterrupted(), exceptionOccured, 
				    alternateServerMayBeUsed);
			}
		});
	    
		// Each call replaces the stored thread, so cancelConnect can reach only the most recent
		// connect.
		lastConnectionThread[0].start();
  }
  
  /**
   * @return The authentication token for the notifications.
   */
  public String getAuthenticationToken() throws UnsupportedCharsetException, ServerRequestException{
    // A GET whose result is the response body. The null operation type is what any resulting
    // ServerOperationException carries.
    return getRequestResponse(
        getServerRequestURL(PluginConstants.AUTHENTICATION_TOKEN_PATH), 
        ConnectionType.GET,
        null, null, null);
  }

  public String getAuthorizationToken(String ...topics) throws Exception{
    // At least one topic is required.
    if(topics == null || topics.length == 0){
      throw new IllegalArgumentException("The required topic(s) shoudn't be null!");
    }
    // Each topic is appended as given: the first after "?", the rest after "&". Topics "a" and "b"
    // produce PATH?topic=a&topic=b.
    StringBuilder sb = new StringBuilder(PluginConstants.AUTHORIZATION_TOKEN_PATH);
    for(int i = 0; i < topics.length; i ++){
      sb.append(i == 0 ? "?" : "&").append("topic=").append(topics[i]);
    }
    return getRequestResponse(
        getServerRequestURL(sb.toString()), 
        ConnectionType.GET,
        null, null, null);
  }
  
  /* (non-Javadoc)
   * @see com.valtevik.tasks.connection.requests.ServerConnectionHandler#getFeaturesConfigFile()
   */
  @Override
  public String getFeaturesConfigFile() throws Exception {
    // Returns the body of the configuration request as a raw string; parsing is left to the
    // caller.
    return getRequestResponse(
        getServerRequestURL(ServerRequestsURLConstants.CONFIG_JSON_URL),
        ConnectionType.GET,
        null, null, null);
  }
  
  /* (non-Javadoc)
   * @see com.valtevik.tasks.connection.requests.ServerConnectionHandler#getConnectionServerUrl()
   */
  @Override
  public String getConnectionServerUrl() {
    // null before connect, after a failed connect, and when an alternate server location was
    // reported.
    return serverURL;
  }
  
  /**
    * @return A string entity containing the details about the used application.
    * Some of them are URL encoded.
    */
  protected StringEntity getApplicationDetails() {
     // Application details
     StandalonePluginWorkspace pluginWorkspaceAccess =
         ReviewContributeTasksPluginExtension.getPluginWorkspaceAccess();
     // The name, type, license registration name and OS are sent to the authorize endpoint at the
     // start of the browser login flow.
     String appName = pluginWorkspaceAccess.getApplicationName();

     ApplicationType appTypeEnum = pluginWorkspaceAccess.getApplicationType();
     String appType;
     // The three known application types map to their descriptions, and any other type is reported
     // as "editor".
     switch (appTypeEnum) {
     case XML_AUTHOR:
       appType = ApplicationTypeDescription.AUTHOR;
       break;
     case XML_DEVELOPER:
       appType = ApplicationTypeDescription.DEVELOPER;
       break;
     case XML_EDITOR:
       appType = ApplicationTypeDescription.EDITOR;
       break;
     default:
       appType = ApplicationTypeDescription.EDITOR;
       break;
     }

     String licenseRegistrationName = pluginWorkspaceAccess.getLicenseInformationProvider()
         .getLicenseRegistrationName();

     // The JVM's os.name system property, for example the host operating system name.
     String os = System.getProperty("os.name");
     StringBuilder params = new StringBuilder();
     // Builds a form body "appName=..&appType=..&licenseRegistrationName=..&os=.."; each value
     // passes through getApplicationDetailValue, so it is encoded or replaced by "Unknown".
     params.append("appName=").append(getApplicationDetailValue(appName)).append("&");
     params.append("appType=").append(getApplicationDetailValue(appType)).append("&");
     params.append("licenseRegistrationName=")
         .append(getApplicationDetailValue(licenseRegistrationName)).append("&");
     params.append("os=").append(getApplicationDetailValue(os));

     // Because this is a StringEntity, openConnection sends it with the form-urlencoded content
     // type.
     return new StringEntity(params.toString(), "UTF-8");
  }
  
  /**
   * Encode an application detail. If the given details is not given then the
   * {@value #UNKNOWN_APP_DETAIL} string is returned.
   * 
   * @param appDetail Application detail value.
   * 
   * @return The encode detail.
   */
  private String getApplicationDetailValue(String appDetail) {
    // null, empty or whitespace-only values become the constant "Unknown" without encoding; a
    // license name of "  " is sent as "Unknown".
    return appDetail == null || appDetail.trim().isEmpty() ? UNKNOWN_APP_DETAIL
        : URLUtil.encodeURIComponent(appDetail);
  }

	/**
	 * @return The current server URL
	 */
  protected String getServerUrl() {
    // Read at the start of every connect, so a changed configured URL is used on the next connect.
    return ReviewContributeTasksPluginExtension.getCurrentServerURL();
  }

	/**
	 * Tests the connection to the current server URL.
	 * @param connectionListener the listener to test 
	 * @return The test server result.
	 */
  protected TestServerConnectionInfo testServerConnection(ConnectionRequestListener connectionListener) {
    // Uses the serverURL field, so connect sets that field first.
    return TestServerConnectionChecker.checkConnectionToCFServer(serverURL, connectionListener);
  }

	/**
	 * Opens the default browser at a specific page
	 * @param webPageURL the page to open
	 */
  protected void openWebpage(String webPageURL){
	  // Used both for the login consent page and for opening task pages.
	  BrowserOpener.openWebpage(webPageURL);
	}
	
	/**
	 * Refresh authentication after access token expired.
	 * 
   * @param refreshToken The token needed to refresh the authentication.
   * @param operationType Operation type. Used in exception if occurred.
   * 
	 * @throws ServerRequestException 
	 */
	private void refreshAuthentication(String refreshToken, OperationType operationType) throws ServerRequestException {
	  // A null token fails at once with a "connection data not valid" message. Otherwise the token
	  // is POSTed to the refresh endpoint, and the response replaces the access token, user
	  // details and the stored refresh token.
	  if (refreshToken != null) {
	    // Refresh access token
      StringEntity refreshEntity = new StringEntity("refresh_token=" + refreshToken, "UTF-8");
      try {
        String connectResult = getRequestResponse(getServerRequestURL(ServerRequestsURLConstants.AUTH_REFRESH_URL), ConnectionType.POST,
            refreshEntity, null, operationType);
        try {
          // A response that is not JSON is reported as a failure of the calling operation type.
          extractAuthenticationDetails(connectResult);
        } catch (ParseException e) {
          throw new ServerOperationException(operationType, e);
        }
      } catch (ServerOperationException e) {
        // A 400 or 401 answer means the stored token can no longer be used and is reported as
        // AuthDataExpiredException; any other failure is passed on unchanged.
        if (e.getHttpResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED
            || e.getHttpResponseCode() == HttpURLConnection.HTTP_BAD_REQUEST) {
          throw new AuthDataExpiredException();
        } else {
          throw e;
        }
      }
	  } else {
		throw new ServerOperationException(operationType, 
		         MessagesProvider.getInstance().getMessage("exception_connection_data_not_valid"));
	  }
	}
	
	/**
	 * Cancel last server connect operation.
 * @return true if connection thread was interrupted.
	 */
  @Override
	public boolean cancelConnect() {
	  // Interrupts and forgets the last connect thread. It returns true only when a thread
	  // reference existed and was not already interrupted; a thread that has already finished
	  // still counts, so true can come back when nothing was running.
	  boolean connectionCancelled = false;
	  if (lastConnectionThread[0] != null && !lastConnectionThread[0].isInterrupted()) {
	    lastConnectionThread[0].interrupt();
	    lastConnectionThread[0] = null;
	    connectionCancelled = true;
	  }
	 return connectionCancelled;
	}
	
	/**
	 * Extract authentication details.
	 * 
	 * @param serverConnectResponse  Server connect response.
	 * @throws ParseException Parse JSON exception.
	 */
  private void extractAuthenticationDetails(String serverConnectResponse) throws ParseException {
	  // When the connect thread was interrupted the response is ignored: no token is stored, so
	  // connect ends without an access token.
	  if (!Thread.currentThread().isInterrupted()) {
      JSONObject obj = parseJSON(serverConnectResponse);
      // The access token is kept only in memory. The refresh token is stored encrypted in options,
      // and only when the response includes one, so an omitted one leaves the stored value in
      // place.
      accessToken = (String) obj.get("access_token");
      String refreshToken = (String) obj.get("refresh_token");
      if (refreshToken != null) {
        OptionsManager.getInstance().setStringProperty(OptionTag.REFRESH_TOKEN, encryptRefreshToken(refreshToken));
      }

      JSONObject userData = (JSONObject) obj.get("user_data");
      if (userData != null) {
        userId = (String) userData.get("id");
        userName = (String) userData.get("name");
        email = (String) userData.get("email");

        // A missing or empty name falls back to the email, so the name passed to connected is the
        // email in that case.
        if (userName == null || userName.isEmpty()) {
          userName = email;
        }
      }
	  }
	}
	
	@Override
	public String getUserName() {
	  // Set by extractAuthenticationDetails and cleared by clearOldAuthData.
	  return userName;
	}
	
	@Override
	public String getEmail() {
	  // Set by extractAuthenticationDetails; clearOldAuthData does not reset it, so it keeps its
	  // last value after disconnect.
	  return email;
	}
	
	@Override
  public String getUserId() {
    // Set from the "id" field of user_data; clearOldAuthData does not reset it.
    return userId;
  }
	
	/* (non-Javadoc)
	 * @see com.valtevik.tasks.connection.ServerRequestsHandler#shouldInitializeConnection()
	 */
  @Override
	public boolean shouldInitializeConnection() {
	  // true only when no access token is held in memory and options hold a non-empty refresh
	  // token, meaning connect can sign in without the browser flow.
	  boolean mustInitializeConnection = false;
	  
	  if (accessToken == null) {
      String refreshToken = getRefreshTokenFromOptions();
      if (refreshToken != null && !refreshToken.isEmpty()) {
        // Offline access token
        mustInitializeConnection = true;
      } 
    }
	  
	  return mustInitializeConnection;
	}
	
	/* (non-Javadoc)
	 * @see com.valtevik.tasks.connection.ServerRequestsHandler#isConnected()
	 */
  @Override
	public boolean isConnected() {
	  // An empty token counts as not connected, the same as null.
	  return accessToken != null && !accessToken.isEmpty();
	}
	
	/**
	 * Clear old authentication data.
	 */
	private void clearOldAuthData() {
	  // Clears the in-memory access token, the stored refresh token and the user name. After this,
	  // the next connect must use the browser flow.
	  accessToken = null;
	  OptionsManager.getInstance().setStringProperty(OptionTag.REFRESH_TOKEN, null);
	  userName = null;
	}
	
	/**
   * Retrieve refresh token for accessing the server. This value is
   * persisted in Oxygen options and used in order to not ask each time the
   * user credentials.
	 * 
	 * @return  refresh token for accessing the server.
	 */
	private String getRefreshTokenFromOptions() {
	  // Options hold the encrypted token; null is returned as is without decrypting.
	  String encryptedToken = OptionsManager.getInstance().getStringProperty(OptionTag.REFRESH_TOKEN);
	  return encryptedToken == null ? null : decryptRefreshToken(encryptedToken);
	}

	/**
	 * Decrypt given token.
	 * 
	 * @param encryptedToken Token to decrypt.
	 * @return The decrypted token.
	 */
  protected String decryptRefreshToken(String encryptedToken) {
    // Decrypts through the workspace utility; encryptRefreshToken is the matching encrypt step.
    return ReviewContributeTasksPluginExtension.getPluginWorkspaceAccess().getUtilAccess().decrypt(encryptedToken);
  }

  /**
   * Encrypt given token.
   * 
   * @param refreshToken Token to encrypt.
   * @return The encrypted token.
   */
  protected String encryptRefreshToken(String refreshToken) {
    // The value written to options under REFRESH_TOKEN and read back by
    // getRefreshTokenFromOptions.
    return ReviewContributeTasksPluginExtension.getPluginWorkspaceAccess().getUtilAccess().encrypt(refreshToken);
  }
	
	/**
	 * Parse JSON string.
	 * 
	 * @param jsonString  The JSON string.
	 * @return The JSONObject
	 * @throws ParseException 
	 */
  private static JSONObject parseJSON(String jsonString) throws ParseException {
		// Create the JSON parser
		JSONParser parser = new JSONParser();
		// Parse the json string and get the root JSON object
		return (JSONObject) parser.parse(jsonString);
	}

	@Override
	public void disconnect() {
	  // The server-side disconnect runs on its own thread and its failures are dropped. The tokens
	  // are read first, as local auth data is cleared right after the thread starts.
	  final String lastAccessToken = accessToken;
	  // The refresh token is sent in the disconnect body; it is read here before clearOldAuthData
	  // removes it from options.
	  final String refreshToken = getRefreshTokenFromOptions();
	  new Thread(
	    () -> {
			  // No request is sent when no access token was held; local data is cleared either
			  // way.
			  if (lastAccessToken != null) {
			    try {
			      StringEntity refreshEntity = new StringEntity("refresh_token=" + refreshToken, "UTF-8");
			      getRequestResponse(getServerRequestURL(ServerRequestsURLConstants.DISCONNECT_URL), ConnectionType.POST, refreshEntity, 
			          null, OperationType.DISCONNECT);
			    } catch (ServerRequestException e) {
			    }
			  }
	    }
	  ).start();
	  
	  // Runs without waiting for the thread, so callers see the cleared state as soon as
	  // disconnect returns.
	  clearOldAuthData();
	}
	
	/**
	 * Get response to request
	 * 
	 * @param requestURL The request URL.
	 * @param type       GET, POST, DELETE.
	 * @param outEntity  Entity to be written in connection output stream.
	 * @param imposedReadTimeout The read timeout to use, or <code>null</code> for the default one.
	 * @param operationType Operation type. Used in exception if occurred.
	 * 
	 * @return Response
	 * 
	 * @throws ServerRequestException If caused by server. IOException encountered or access token expired.
	 */
	@Override
  public String getRequestResponse(String requestURL, ConnectionType type, HttpEntity outEntity, Integer imposedReadTimeout,
	      OperationType operationType) throws ServerRequestException {
		// The connection is opened with a single 401 refresh allowed. The whole body is read and
		// returned as a string, and the connection is always disconnected afterwards. Read
		// failures are wrapped with the given operation type.
		HttpURLConnection con = openConnection(requestURL, type, outEntity, imposedReadTimeout, operationType, true);
		String response = null;
		try {
		  response = ServerRequestHandlerUtil.getResponseFromConnection(con);
		} catch (Exception e) {
      throw new ServerOperationException(operationType, e);
		} finally {
			con.disconnect();
		}
		return response;
	}

  /**
   * Connection type.
   */
  public enum ConnectionType {
    /**
     * The constant's name is used directly as the HTTP request method.
     */
    GET,
    POST,
    DELETE
  }

  /**
   * Application types description to send to the CF server
   */
  private interface ApplicationTypeDescription{
    /**
     * Author
     */
    String AUTHOR = "author";
    /**
     * Developer
     */
    String DEVELOPER = "developer";
    /**
     * Editor
     */
    String EDITOR = "editor";
  }

	/* (non-Javadoc)
	 * @see com.valtevik.tasks.connection.ServerRequestsHandler#openConnection(java.lang.String, com.valtevik.tasks.connection.ServerRequestsHandler.ConnectionType, org.apache.http.HttpEntity, java.lang.Integer, com.valtevik.tasks.connection.operation.OperationType, boolean)
	 */
	@Override
	public HttpURLConnection openConnection(
	    final String connectionURLString, 
	    final ConnectionType type, 
	    final HttpEntity outEntity,
	    final Integer imposedReadTimeout, 
	    final OperationType operationType,
	    final boolean retryIfUnauthorized) throws ServerRequestException {
	  
	  // The closure opens the connection, writes any body, and inspects the status. It may return
	  // a connection reopened after a token refresh, and it throws ServerOperationException for
	  // every status other than 200 or 204. Failures other than ServerRequestException are wrapped
	  // with the operation type below.
	  HttpURLConnection conn = null;
		boolean exceptionEncountered = false;
		try {
		  conn = ServerRequestHandlerUtil.openServerConnection(new URLConnectionExecutor<HttpURLConnection>() {
        @Override
        public HttpURLConnection openServerConnection() throws Exception {
          HttpEntity entity = outEntity;
          HttpURLConnection conn = null;
          URL connectionURL = new URL(connectionURLString);
          conn = (HttpURLConnection) connectionURL.openConnection();
          conn.setRequestMethod(type.toString());
          // The token is read from the field each time a connection is opened, so the reopen after
          // a refresh picks up the new token.
          if (accessToken != null) {
            conn.setRequestProperty("Authorization", "Bearer " + accessToken);
          }
          conn.setDoInput(true);
          // A read timeout is set only when one is imposed; otherwise the connection's default is
          // left in place.
          if (imposedReadTimeout != null) {
            conn.setReadTimeout(imposedReadTimeout.intValue());
          }
          if (type != ConnectionType.GET) {
            // Every request that is not a GET carries the X-Requested-With header with the value
            // "CFP".
            conn.setRequestProperty("X-Requested-With","CFP");
          }
          
          // Empty POST request
          if(type == ConnectionType.POST && entity == null){
            // A POST without an entity still sends an empty form body with content length 0, as
            // the ping and delete calls rely on.
            entity = new StringEntity("");
          }
          
          boolean requestAuth = false;
          if (entity != null) {
            conn.setDoOutput(true);
            // Any StringEntity is labelled form-urlencoded whatever its own content type. Other
            // entities, such as the upload's multipart body, send their own Content-Type header,
            // which carries the part boundary.
            if (entity instanceof StringEntity) {
              conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            } else {
              conn.addRequestProperty(entity.getContentType().getName(), entity.getContentType().getValue());
            }
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.addRequestProperty("Content-length", entity.getContentLength() + "");
            // Write post entity.
            OutputStream os = conn.getOutputStream();
            // A write error is held until the stream is closed, and a close error is kept only
            // when no write error came first, so the first failure is the one reported.
            IOException error = null;
            try {
              entity.writeTo(os);
            } catch (IOException e) {
              error = e;
            } finally {
              try {
                os.close();
              }catch(IOException e) {
                if(error == null) {
                  error = e;
                }
              }
              
              if(error != null) {
                if (error instanceof IOException) {
                  // The reason code is taken from the exception. A 410 during an upload becomes
                  // the "invalid account" error, and a 401 sets requestAuth so the refresh path
                  // below handles it instead of throwing.
                  int reasonCode = ExceptionInfoUtil.getReasonCode(error);
                  if (reasonCode == HttpURLConnection.HTTP_GONE && operationType == OperationType.UPLOAD_TASK) {
                    // The account used to connect is not allowed to upload tasks.
                    throw new ServerOperationException(
                        OperationType.CONNECT,
                        MessagesProvider.getInstance().getMessage("exception_invalid_account")
                    );
                  }
                  
                  requestAuth = reasonCode == HttpURLConnection.HTTP_UNAUTHORIZED;
                }
                
                if (!requestAuth) {
                  throw error; 
                }
              }
            }
          }
          
          int responseCode = conn.getResponseCode();
          // A 401 in the status line, or one seen while writing the body, triggers a single
          // re-authentication: the reopened request does not retry, so a 401 it gets is an error.
          // When the rejected request was the refresh call itself, the stored tokens are cleared
          // and AuthDataExpiredException is thrown. Without this check the refresh call would try
          // to refresh itself again.
          if ((requestAuth || responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) && retryIfUnauthorized) {
            // The refresh URL is rebuilt from the current serverURL for the comparison, so this
            // check matches only requests to this server's refresh endpoint.
            try {
              if (connectionURLString != null && 
                  connectionURLString.equals(getServerRequestURL(ServerRequestsURLConstants.AUTH_REFRESH_URL))) {
                // Refresh access token API call was not authorized. Abort connection attempts and clear refresh token.
                clearOldAuthData();
                throw new AuthDataExpiredException();
              } else {
                // refresh
                refreshAuthentication(getRefreshTokenFromOptions(), operationType);
              }
              // Reopen
              return openConnection(connectionURLString, type, entity, null, operationType, false);
            } finally {
              // The rejected connection is always released. The reopened connection is separate,
              // and it is the one handed back.
              conn.disconnect();
            }
          } else {
            // Anything different than a success operation must be handled as error.
            if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_NO_CONTENT) {
              // Returned open; the caller must read it and disconnect it.
              return conn;
            } else {
              // The JDK returns -1 when no valid HTTP response was read. Here -1 and 0 both get
              // the "server cannot be reached" message instead of the URL message.
              boolean serverCannotBeReached = responseCode == -1 || responseCode == 0;
              String response = null;
              Exception exception = null;
              try {
                // The error body is read so it can be kept in the exception; if reading fails, the
                // IOException becomes the exception's cause.
                response = ServerRequestHandlerUtil.getResponseFromConnection(conn);
              }catch(IOException e) {
                exception = e;
              }
              
              // HTTP 410 on upload: the account used to connect is not allowed to upload tasks.
              if (responseCode == HttpURLConnection.HTTP_GONE && operationType == OperationType.UPLOAD_TASK) {
                // The operation type is reported as CONNECT, not UPLOAD_TASK, for the
                // invalid-account case.
                throw new ServerOperationException(
                    OperationType.CONNECT,
                    MessagesProvider.getInstance().getMessage("exception_invalid_account")
                );
              } else {
                String message = serverCannotBeReached ? 
                    MessagesProvider.getInstance().getMessage("server_cannot_be_reached") : ("Requiest failed for \"" + connectionURLString + "\"");
                // The status code and body (or "" when none) travel with the exception; callers
                // such as the delete handler check getHttpResponseCode.
                throw new ServerOperationException(
                    operationType,
                    message,
                    exception,
                    responseCode, response == null ? "" : response
                );
              }
            }
          }
        }
      });
		} catch (ServerRequestException e) {
		  // Server exceptions are passed on unchanged; any other exception is wrapped with the
		  // operation type.
		  exceptionEncountered = true;
      throw e;
    } catch (Exception e) {
      exceptionEncountered = true;
      throw new ServerOperationException(operationType, e);
    } finally {
		  // Cleanup runs only on failure. On success the connection belongs to the caller.
		  if (exceptionEncountered && conn != null) {
		    conn.disconnect();
		  }
		}
		// This is the connection from the closure, which may be one reopened after a refresh.
		return conn;
  }
	
  @Override
  public String getServerRequestURL(String relativeRequestURL) throws ServerOperationException {
    // The base URL and the relative path are joined without adding a separator: base "s" and path
    // "/p" give "s/p". Without a server URL every request builder here throws a CONNECT error with
    // the "server URL not set" message.
    if (serverURL != null && !serverURL.isEmpty()) {
      return serverURL + relativeRequestURL;
    } else {
      throw new ServerOperationException(
          OperationType.CONNECT,         
          MessagesProvider.getInstance().getMessage("exception_server_url_not_set")
      );
    }
  }
  
  /* (non-Javadoc)
   * @see com.valtevik.tasks.connection.ServerRequestsHandler#uploadTask(java.io.File, com.valtevik.tasks.connection.datamapping.TaskDetails, com.valtevik.tasks.connection.operation.listener.UploadTaskRequestListener)
   */
  @Override
  public void uploadTask(
      final File packageZipFile, 
      final TaskDetails uploadData, 
      final UploadTaskRequestListener uploadTaskRequestListener) {
    // A new upload starts only when no earlier one is still running. Otherwise the call is ignored
    // and the listener gets no callback at all.
    Future<?> lastUploadTasks = lastUploadTasksFuture.get();
    if (lastUploadTasks == null 
        || lastUploadTasks.isCancelled()
        || lastUploadTasks.isDone()) {
      lastUploadTasksFuture.set(
          uploadTasksExecutor.submit(new Runnable() {
            @Override
            public void run() {
              uploadTaskRequestListener.beforeRequestStarted();
              RemoteTask uploadedTask = null;
              boolean exceptionEncountered = false;
              try {
                try {
                  // Builds the multipart body and POSTs it with an Integer.MAX_VALUE read timeout,
                  // so large packages are not cut off while the server processes them.
                  HttpEntity entity = buildUploadHttpEntity(packageZipFile, uploadData);
                  String result = getRequestResponse(
                      getServerRequestURL(ServerRequestsURLConstants.UPLOAD_TASK_PACKAGE_RELATIVE_URL), ConnectionType.POST, entity, Integer.MAX_VALUE, OperationType.UPLOAD_TASK);
                  if (result != null) {
                    // The server answers with the created task, which is parsed so its ID is known
                    // for the success callback or a later rollback.
                    uploadedTask = mapper.readValue(result, RemoteTask.class);
                  }
                } catch (IOException e) {
                  // IOExceptions here come from serializing the details or reading the response
                  // JSON; they are reported as upload failures.
                  exceptionEncountered = true;
                  uploadTaskRequestListener.requestFailed(new ServerOperationException(OperationType.UPLOAD_TASK, e));
                } catch (ServerRequestException e) {
                  // A 400 whose reason body is JSON with reason "incomplete_archive_content" gets
                  // a suggestion to increase memory, naming the plugin. Other failures are
                  // reported unchanged.
                  if (e instanceof ServerOperationException) {
                    ServerOperationException se = (ServerOperationException) e;
                    
                    String details = null;
                    Exception originalEx = se.getOriginalException();
                    if (originalEx instanceof IOException) {
                      IOException e1 = (IOException) originalEx;
                      
                      // The reason code and reason text are taken from the IOException wrapped in
                      // the server exception.
                      if (ExceptionInfoUtil.getReasonCode(e1) == HttpURLConnection.HTTP_BAD_REQUEST) {
                        String reason = ExceptionInfoUtil.getReason(e1);
                        if (reason != null) {
                          try {
                            JSONObject reasonInfo = parseJSON(reason);
                            if(reasonInfo != null && "incomplete_archive_content".equals(reasonInfo.get("reason"))) {
                              // Probably a server out of memory occurred.
                              details = MessageFormat.format(MessagesProvider.getInstance().getMessage("increase_memory_suggestion"), 
                                  ReviewContributeTasksPlugin.getInstance().getDescriptor().getName());
                            }
                          }catch(Exception e2) {
                            // Ignore it, it's a non JSON response
                          }
                        }
                      }
                    }
                    
                    if (details != null) {
                      se.setExceptionDetails(details);
                    }
                  }
                  // Every server exception is reported, whether or not details were added.
                  exceptionEncountered = true;
                  uploadTaskRequestListener.requestFailed(e);
                }
                
                // Success is reported only when the run was not interrupted. If it was interrupted
                // after the server created the task, that task is deleted with no listener, so a
                // cancelled upload leaves nothing behind on the server.
                if (!Thread.currentThread().isInterrupted() && !exceptionEncountered) {
                  uploadTaskRequestListener.tasksUploaded(uploadedTask);
                } else if (Thread.currentThread().isInterrupted() 
                    && uploadedTask != null
                    && uploadedTask.getID() != null) {
                  // Delete uploaded task.
                  deleteTask(uploadedTask.getID(), null);
                }
              } finally {
                // Always fired with the interrupted and failure flags. The stored future is not
                // cleared here, because isDone lets the next upload through.
                uploadTaskRequestListener.requestEnded(Thread.currentThread().isInterrupted(), exceptionEncountered);
              }
            }
          })
      );
    }
  }

  /**
   * Build the multipart entity used to upload a task package.
   * 
   * @param packageZipFile The task package zip file.
   * @param uploadData The task details.
   * @return The entity to upload.
   * @throws JsonProcessingException If the task details cannot be serialized.
   */
  @VisibleForTesting
  HttpEntity buildUploadHttpEntity(File packageZipFile, TaskDetails uploadData) throws JsonProcessingException {
    // Two parts are sent: "details" with the task details as JSON, and "task" with the zip file
    // under its own file name.
    String zipFileName = packageZipFile.getName();
    MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();

    String taskDetails = mapper.writeValueAsString(uploadData);
    multipartEntityBuilder.addTextBody("details", taskDetails, ContentType.APPLICATION_JSON);
    multipartEntityBuilder.addBinaryBody("task", packageZipFile, ContentType.create("application/zip"), zipFileName);
    
    return multipartEntityBuilder.build();
  }
  
  /* (non-Javadoc)
   * @see com.valtevik.tasks.connection.ServerRequestsHandler#cancelUploadTask()
   */
  @Override
  public void cancelUploadTask() {
    // Interrupts the running upload and clears the reference, so a new upload can be submitted at
    // once.
    Future<?> lastUploadTasks = lastUploadTasksFuture.get();
    if (lastUploadTasks != null && !lastUploadTasks.isCancelled()) {
      lastUploadTasks.cancel(true);
      lastUploadTasksFuture.set(null);
    }
  }
  
  /* (non-Javadoc)
   * @see com.valtevik.tasks.connection.ServerRequestsHandler#getChanges()
   */
  @Override
  public void getChanges(String taskID, final MergeTaskRequestListener mergeTaskRequestListener) {
    // The merge handler gets both the full ID and the ten-character public ID used to key activity
    // entries in options.
    getGetChangesOperationsHandler().getChanges(taskID, getPublicTaskID(taskID), mergeTaskRequestListener);
  }

  @Override
  public void cancelMergeChanges() {
    // Cancellation is left entirely to the merge handler.
    getGetChangesOperationsHandler().cancel();
  }
  
  /* (non-Javadoc)
   * @see com.valtevik.tasks.connection.ServerRequestsHandler#openInBrowser(java.lang.String)
   */
  @Override
  public void openInBrowser(String taskID) throws ServerOperationException {
    // Throws before opening anything when no server URL is set.
    String taskOverviewURL = getTaskLink(taskID);
    openWebpage(taskOverviewURL);
  }
  
  
  @Override
  public String getTaskLink(String taskID) throws ServerOperationException {
    // The task's overview page on the connected server; it fails the same way as any request when
    // no server URL is set.
    return getServerRequestURL(ServerRequestsURLConstants.TASKS_OVERVIEW_URL + "/" + taskID);
  }
  
  @Override
  public String getUserProfileURL() throws ServerOperationException {
    // The user's profile page on the connected server; it throws when no server URL is set.
    return getServerRequestURL(ServerRequestsURLConstants.PROFILE_URL);
  }
  
  /* (non-Javadoc)
   * @see com.valtevik.tasks.connection.requests.ServerConnectionHandler#pingNotificationsClient()
   */
  @Override
  public void pingNotificationsClient() throws Exception {
    // The body is ignored; a POST with no entity is sent with an empty form body, and a 401
    // triggers the usual single refresh.
    getRequestResponse(
        getServerRequestURL(ServerRequestsURLConstants.API_NOTIFICATIONS_PING_URL), 
        ConnectionType.POST, null, null, 
        OperationType.CONNECT);
  }
  
  /* (non-Javadoc)
   * @see com.valtevik.tasks.connection.requests.ServerConnectionHandler#getMe()
   */
  @Override
  public String getMe() throws Exception {
    // Returns the raw body of the "me" request, with any failure reported as a CONNECT operation.
    return getRequestResponse(
        getServerRequestURL(ServerRequestsURLConstants.API_ME_URL), 
        ConnectionType.GET,null, null, OperationType.CONNECT);
  }
  
  /**
   * @return the getChangesOperationsHandler
   */
  public GetChangesOperationHandler getGetChangesOperationsHandler() {
    // The handler created in the constructor; it is used by getChanges and cancelMergeChanges.
    return getChangesOperationsHandler;
  }
}
