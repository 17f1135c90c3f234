package com.valtevik.tasks.ui.constants;

/**
 * Holds the keys for the plugin's user-facing text. Interface fields are implicitly public, static
 * and final, so the modifiers written here add nothing. Because each value is a compile-time
 * constant String, the compiler copies it into every class that uses it. Changing a value
 * therefore only reaches those classes when they are recompiled too. The string value is the key,
 * not the constant name, and the two do not always match word for word. Values are case-sensitive,
 * and a few keep capital letters, so each one has to stay exactly as written.
 */
public interface Tags {

	
	/* Tag for the button and command, when the file contains a context map of a locally opened task.*/
	public static final String CHOOSE_TASK_LOCAL_FOLDER = "choose_task_local_folder";
	
	/* Tag for tooltip for filter. */
	public static final String SHOW_ONLY_FILES_MODIFIED_BY_OTHERS_TOOLTIP = "show_only_files_modified_by_others_tooltip";
	
	/* Tag for tooltip for filter. */
	public static final String SHOW_ONLY_FILES_MODIFIED_BY_YOU_AND_OTHERS_TOOLTIP = "show_only_files_modified_by_you_and_others_tooltip";
	
	/* Tag for tooltip for filter. */
	public static final String SHOW_ONLY_FILES_MODIFIED_BY_YOU_TOOLTIP = "show_only_files_modified_by_you_tooltip";
	
	/* Tag for the DITAVAL change dialog question. */
	public static final String CHANGE_DITAVAL_DIALOG_QUESTION = "change_ditaval_dialog_question";
	
	/* Tag for the message shown when no referenced files were detected. */
	public static final String NO_REFERENCES_FILES_DETECTED = "no_references_files_detected";
	
	/* Tag for the message shown when no referenced files will be uploaded. */
	public static final String NO_REFERENCES_FILES_WILL_BE_UPLOADED = "no_references_files_will_be_uploaded";
	
	/* Tag for the "Detecting referenced files" message. */
	public static final String DETECTING_REFERENCES_FILES = "detecting_references_files";
	
	/* Tag for the referenced files label. */
	public static final String REFERENCES_FILES = "references_files";
	
	/* Tag for the include references option. */
	public static final String INCLUDE_REFERENCES = "include_references";
	
	/* Tag for the no DITAVAL option. */
	public static final String NO_DITAVAL = "no_ditaval";
	
	/* Tag for the choose DITAVAL option. */
	public static final String CHOOSE_DITAVAL = "choose_ditaval";
	
	/* Tag for the DITA context label. */
	public static final String DITA_CONTEXT = "dita_context";
	
	/* Tag for the Title. */
	public static final String TITLE = "title";

	/* Tag for the Visit website button. */
	public static final String VISIT_WEBSITE = "visit_website";
	
	/* Review task context box description. */
	public static final String CF_DESCRIPTION = "cf_description";
	
	/* Tag for the "Create review task" card view title."*/
	public static final String CREATE_REVIEW_TASK_TITLE = "create_review_task_title";
	
	/* Tag for the "Create review task" card view description."*/
	public static final String CREATE_REVIEW_TASK_DESCR = "create_review_task_descr";
	
	/* Tag for the "Share cloud task" card view title."*/
	public static final String SHARE_TASK_TITLE = "share_task_title";
	
	/* Tag for the "Share cloud task" card view description."*/
	public static final String SHARE_TASK_DESCR = "share_task_descr";
	
	/* Tag for the "Merge changes" card view title."*/
	public static final String MERGE_CHANGES_TITLE = "merge_changes_title";
	
	/* Tag for the "Merge changes" card view description."*/
	public static final String MERGE_CHANGES_DESCR = "merge_changes_descr";
	
	
	/** Tag for the "Get started" button. */
	public static final String GET_STARTED = "get_started";
	
	/** Tag for the "Operation finished" notification. */
	public static final String OPERATION_FINISHED = "operation_finished";
	
	/** Tag for the "External changes applied" notification. */
	public static final String EXTERNAL_CHANGES_APPLIED = "external_changes_applied";
	
	/** Tag for the message when new external resources were saved. */
	public static final String SAVE_NEW_EXTERNAL_RESOURCES_MESSAGE = "save_new_external_resources_message";
	
	/** Tag for the title of the dialog displayed after new external resources were saved. */
	public static final String SAVE_NEW_EXTERNAL_RESOURCES_TITLE = "save_new_external_resources_title";
	
	/** Tag for the "More details" link from error message. */
	public static final String MORE_DETAILS = "More_details";
	
	/** Tag for the "Operation failed" notification. */
	public static final String OPERATION_FAILED = "operation_failed";
	
	/** Tag for the message displayed when it is about to open a resource in the Tasks view. */
	public static final String OPEN_SDL_RESOURCE_MESSAGE = "open_sdl_resource_message";
	
	/** Tag for the "Entrprise server FAQ link. */
	public static final String ENTERPRISE_SERVER_INFO = "enterprise_server_info";
	
	/** Tag for the "Evaluation server FAQ link. */
	public static final String EVALUATION_SERVER_INFO = "evaluation_server_info";
	
	/** Tag for the "Copy task link" button. */
	public static final String COPY_TASK_LINK = "copy_task_link";
	
	/* No button text. */
	public static final String NO = "no";
	
	/* Yes button text. */
	public static final String YES = "yes";
	
	/** Tag for server address label from plugin preferences. */
	public static final String SERVER_ADDRESS = "server_address";
	
	/** Tag displayed when a connection to a server was successfully established. */
	public static final String SERVER_FOUND = "server_found";
	
	/** Tag for the message displayed when no server could be found. */
	public static final String SERVER_NOT_FOUND = "server_not_found";
	
	/** Tag for the button which is clicked to use the server address from text field. */
	public static final String USE_SERVER_ADDRESS = "use_server_address";
	
	/** Tag displayed when checking the connection to a server. */
	public static final String CHECKING_SERVER_ADDRESS = "checking_server_address";
	
	/** The test connection button label from plugin preferences. */
	public static final String TEST_CONNECTION = "test_connection";
	
	/** The Troubleshoot button label from plugin preferences. */
	public static final String TROUBLESHOOTING_CONNECTION = "troubleshooting_connection";
	
	/**
	 * Tag for the message shown when the location chosen for a new task is not valid.
	 */
	public static final String NEW_TASK_LOCATION_NOT_VALID = "new_task_location_not_valid";
	
	/**
	 * Tag for the "Copy and close" button.
	 */
	public static final String COPY_AND_CLOSE = "close_and_close";
	
	/**
	 * Tag for the label of a feature's disabled state.
	 */
	public static final String DISABLED_FEATURE_STATE = "disabled_feature_state";
	
	/**
	 * Tag for the status label.
	 */
	public static final String STATUS = "status";
	/**
	 * Tag for the error code label.
	 */
	public static final String ERROR_CODE = "error_code";
	/**
	 * Tag for the failed state.
	 */
	public static final String FAILED = "failed";
	/**
	 * Tag for the error message of a subscribe request.
	 */
	public static final String SUBSCRIBE_REQUEST_ERROR_MESSAGE = "subscribe_request_error_message";
	/**
	 * Tag for the error message of a ping request.
	 */
	public static final String PING_REQUEST_ERROR_MESSAGE = "ping_request_error_message";
	/**
	 * Tag for the message shown when troubleshooting cannot be completed.
	 */
	public static final String FAIL_TO_TROUBLESHOOT = "fail_to_troubleshoot";
	/**
	 * Tag for the label of the time in which a message was received.
	 */
	public static final String MESSAGE_RECEIVED_IN = "message_received_in";
	/**
	 * Tag for the label of how long subscribing took.
	 */
	public static final String SUBSCRIBE_TOOK = "subscribe_took";
	/**
	 * Tag for the not connected state.
	 */
	public static final String NOT_CONNECTED = "not_connected";
	/**
	 * Tag for the stopped state.
	 */
	public static final String STOPPED = "stopped";
	/**
	 * Tag for the running state.
	 */
	public static final String RUNNING = "running";
	/**
	 * Tag for the polling state.
	 */
	public static final String POLLING = "polling";
	/**
	 * Tag for the additional information label.
	 */
	public static final String ADDITIONAL_INFORMATION = "additional_information";
	/**
	 * Tag for the OK button text. The key starts with a capital letter, unlike most keys in this
	 * interface, and must keep that exact case.
	 */
	public static final String OK = "Ok";
	/**
	 * Tag for the plugin version label.
	 */
	public static final String PLUGIN_VERSION = "plugin_version";
	
	/* Tag for server connection status. */
	public static final String SERVER_CONNECTION_STATUS = "server_connection_status";
	
	/* Tag for automatic connection status. */
	public static final String CONNECTION_STATUS = "connection_status";
	
	/** Message displayed in preview panel when the user must choose the new task folder. */
	public static final String CHOOSE_NEW_TASK_FOLDER = "choose_new_task_folder";
	
	/** Error message displayed when the original task package cannot be found and the user tries to upload the task. */
	public static final String ORIGINAL_TASK_FOLDER_NOT_FOUND = "original_task_folder_not_found";
	
	/** Error message displayed when the session has expired. */
	public static final String SESSION_EXPIRED = "session_expired";
	
	/* Task view name tag. */
	public static final String VIEW_NAME = "view_name";
	
	/* Tag for "Show tasks" button tooltip. */
	public static final String SHOW_TASKS_BUTTON_TOOLTIP = "show_tasks_button_tooltip";
	
	/* Tag for the message displayed when the user is not connected. */
	public static final String PLEASE_CONNECT_MESSAGE = "please_connect_message";
	
	/** Tag for the "Choose server/Connect" message. */
	public static final String CHOOSE_SERVER_CONNECT_MESSAGE = "choose_server_connect_message";
	
	/** The Connect button label from task view when the user is not connected. */
	public static final String CONNECT_BUTTON_TEXT = "connect_button_text";
	
	/**
	 * Message displayed in progress dialog while waiting for the user to
	 * authenticate.
	 */
	public static final String WAITING_FOR_AUTHORIZATION_MESSAGE = "waiting_for_authorization_message";
	
	/** Message displayed in progress dialog waiting the connection to be established. */
	public static final String WAITING_FOR_CONNECTION_MESSAGE = "waiting_for_connection_message";
	
	/** Cancel button text. */
	public static final String CANCEL_BUTTON_TEXT = "cancel_button_text";
	
	/* Tag for the Refresh tasks command. */
	public static final String REFRESH_TASKS = "refresh_tasks";
	
	/* Tag for the "Reloading tasks..." message. */
	public static final String REFRESHING_TASKS = "refreshing_tasks";
	
	/* Tag for the "Disconnect" command. */
	public static final String DISCONNECT = "disconnect";

	/* Tag for the "New task" button. */
	public static final String NEW_TASK = "new_task";

	/* Tag for the Drag the file from outside Oxygen message. */
	public static final String DRAG_AND_DROP_HERE_MESSAGE = "drag_and_drop_here_message";

	/* Tag for the Add to review task button, which is displayed when opening a provided config file. */
	public static final String ADD_TO_REVIEW_TASK = "add_to_review_task";

	/* Tag for the You can work on a ... task only if you are connected to a server message. */
	public static final String VIEW_TASKS_ALLOWED_ONLY_IF_CONNECTED = "view_tasks_allowed_only_if_connected";

	/* Tag for Task discarded exception. */
	public static final String TASK_DISCARDED = "task_discarded";
	
	/* Tag for "Are you sure?" */
	public static final String ARE_YOU_SURE = "are_you_sure";
	
	/* Tag for "The task will be deleted. Are you sure?" */
	public static final String ARE_YOU_SURE_DELETE_TASK = "are_you_sure_delete_task";
	
	/* Tag for button "Close" */
	public static final String CLOSE = "close";
	
	/** Tag for the question from the information panel displayed in preview when dita map/pdf file is selected. */
	public static final String DITA_MAP_INFO_PANEL_QUESTION = "dita_map_info_panel_question";
	
	/** Tag for the button text label. */
	public static final String CREATE_REVIEW_TASK_BUTTON_TEXT = "create_review_task_button_text";

	/** Tag for the "Read more" link. */
	public static final String READ_MORE = "read_more";
	
	/* Choose context map. */
	public static final String CHOOSE_CONTEXT_MAP = "choose_context_map";
	
	/* Tag for the context map change dialog question. */
	public static final String CHANGE_CONTEXT_MAP_DIALOG_QUESTION = "change_context_map_dialog_question";
	
	/* Tag for the "Upload" button. */
	public static final String UPLOAD = "upload";
	
	/* Tag for the "Next" button. */
	public static final String NEXT = "Next";
	
	/* Tag for the "Back" button. */
	public static final String BACK = "Back";
	
	/* Tag for the "Cancel" button. */
	public static final String CANCEL = "cancel";
	
	/* Tag for the "Cannot upload task. No review file" message. */
	public static final String CANNOT_UPLOAD_TASK_NO_REVIEW_FILE = "cannot_upload_task_no_review_file";
	
	/** Cancel task button text. */
	public static final String CANCEL_TASK = "cancel_task";
	
	/* Tag for the None option. */
	public static final String NO_CONTEXT_MAP = "no_context_map";
	
	/* Tag for the Review files. */
	public static final String REVIEW_FILES = "review_files";
	
	/* Tag for the Context map explanation. */
	public static final String CONTEXT_MAP_EXPLANATION = "context_map_explanation";
	
	/* Tag for the Review files explanation. */
	public static final String REVIEW_FILES_EXPLANATION = "review_files_explanation";
	
	/* Tag for the Open option. */
	public static final String OPEN = "open";
	
	/* Tag for the Remove option. */
	public static final String REMOVE = "remove";
	
	/* Tag for the Remove all option. */
	public static final String REMOVE_ALL = "remove_all";

	/** Message displayed while archiving the local files of a cloud task. */
	public static final String ARCHIVING_FILES = "archiving_files";
	
	/* Tag for the "Uploading task" message. */
	public static final String UPLOADING_TASK = "uploading_task";

	/* Tag for the Get changes message. */
	public static final String GET_CHANGES = "get_changes";
	
	/* Tag for the no changes message. */
	public static final String NO_CHANGES = "no_changes";
	
	/* Tag for the "Do you also wish to delete the remote task?" question. */
	public static final String CAN_DELETE_REMOTE_TASK_QUESTION = "can_delete_remote_task_question";
	
	/* Tag for the "Do you want to cancel the local task?" message. */
	public static final String CAN_CANCEL_LOCAL_TASK_QUESTION = "can_cancel_local_task_question";
	
	/* Tag for the Delete task message. */
	public static final String DELETE_TASK = "delete_task";
	
	/* Tag for the Cut action. */
	public static final String CUT = "cut";
	
	/* Tag for the Copy action. */
	public static final String COPY = "copy";
	
	/* Tag for the Paste action. */
	public static final String PASTE = "paste";	
	
	/* Tag for the One new message message. */
	public static final String ONE_NEW_MESSAGE = "one_new_message";
	
	/* Tag for the X new messages message. */
	public static final String X_NEW_MESSAGES = "x_new_messages";
	
	/* Tag for the One file changed message. */
	public static final String ONE_FILE_CHANGED = "one_file_changed";
	
	/* Tag for the X files changed message. */
	public static final String X_FILES_CHANGED = "x_files_changed";
	
	/* Tag for Open task message. */
	public static final String OPEN_TASK = "open_task";
	
	/** Message displayed in the opened files confirmation message dialog. */
	public static final String SAVE_FILES = "save_files";
	
	/** Message displayed in the opened files confirmation message dialog. */
	public static final String DO_YOU_WANT_TO_SAVE_ALL_OPENED_FILES = "do_you_want_to_save_all_opened_files";
	
	/** Tag for Disconnect command tooltip. */
	public static final String DISCONNECT_TOOLTIP = "disconnect_tooltip";
	
	/** Tag for Read more command tooltip. */
	public static final String READ_MORE_TOOLTIP = "read_more_tooltip";
	
	/** Tag for Summary command tooltip. */
	public static final String SUMMARY_TOOLTIP = "summary_tooltip";
	
	/** Tag for Get changes command tooltip. */
	public static final String GET_CHANGES_TOOLTIP = "get_changes_tooltip";
	
	/** Tag for Delete task command tooltip. */
	public static final String DELETE_TASK_TOOLTIP = "delete_task_tooltip";
	
	/** Tag for New messages command tooltip. */
	public static final String NEW_MESSAGES_TOOLTIP = "new_messages_tooltip";
	
	/** Tag for New changes command tooltip. */
	public static final String NEW_CHANGES_TOOLTIP = "new_changes_tooltip";
	
	/** Tag for Open in editor command label. */
	public static final String OPEN_IN_EDITOR = "open_in_editor";
	
	/** Tag for Download original task command text. */
	public static final String DOWNLOAD_ORIGINAL_TASK = "downoad_original_task";
	
	/** Tag for Download modified task command text. */
	public static final String DOWNLOAD_MODIFIED_TASK = "downoad_modified_task";
	
	/**
	 * Tag for Detecting local files message used for displaying progress waiting
	 * dialog;
	 */
	public static final String DETECTING_TASKS_LOCAL_FILES = "detecting_tasks_local_files";
	
	/**
	 * Tag for Apply merge changes message used for displaying progress waiting
	 * dialog;
	 */
	public static final String APPLY_MERGE_CHANGES = "apply_merge_changes";
	
	/**
	 * Tag for Preparing files for merge used for displaying progress waiting
	 * dialog;
	 */
	public static final String PREPARING_FILES_FOR_MERGE = "preparing_files_for_merge";
	
	/** Tag for the server connection cannot be estabilished exception message. */
	public static final String EXCEPTION_SERVER_CONNECTION_CANNOT_BE_ESTABLISHED = "server_connection_cannot_be_established";
	
	/** Tag for the details cannot be obtained from server exception message. */
	public static final String EXCEPTION_TASK_DETAILS_CANNOT_BE_OBTAINED_FROM_THE_SERVER = "exception_task_details_cannot_be_obtained_from_the_server";
	
	/** Tag for the cannot obtain the login data from server exception messge. */
	public static final String EXCEPTION_CANNOT_OBTAIN_LOGIN_DATA_FROM_SERVER = "exception_cannot_obtain_login_data_from_server";
	
	/** Tag for the connection data not valid exception. */
	public static final String EXCEPTION_CONNECTION_DATA_NOT_VALID = "exception_connection_data_not_valid";
	
	/** Tag for the server URL not set exception. */
	public static final String EXCEPTION_SERVER_URL_NOT_SET = "exception_server_url_not_set";
	
	/** Tag for the delete operation failed exception. */
	public static final String EXCEPTION_DELETE_OPERATION_FAILED = "exception_delete_operation_failed";
	
	/** Tag for the get changes operation failed exception. */
	public static final String EXCEPTION_GET_CHANGES_OPERATION_FAILED = "exception_get_changes_operation_failed";
	
	/** Tag for the upload operation failed exception. */
	public static final String EXCEPTION_UPLOAD_OPERATION_FAILED = "exception_upload_operation_failed";
	
	/** Tag for the get tasks operation failed exception. */
	public static final String EXCEPTION_GET_TASKS_OPERATION_FAILED = "exception_get_tasks_operation_failed";
	
	/** Tag name for the "Preparing files..." progress message. */
	public static final String PREPARING_FILES = "preparing_files";
	
	/** Tag name for the "Server response" dialog title. */
	public static final String SERVER_RESPONSE = "server_response";
	
	/** Tag name for the error message when the server is not reachable. */
	public static final String SERVER_CANNOT_BE_REACHED = "server_cannot_be_reached";
	
	/** Tag name for the server response code label. */
	public static final String SERVER_RESPONSE_CODE = "server_response_code";
	
	/** Tag name for the "Problems" column label from plugin Preferences. */
	public static final String PROBLEMS = "problems";
	
	/** Tag name for the service messages list automatic refresh label. */
	public static final String AUTOMATIC_REFRESH = "automatic_refresh";
	
	/** Tag name for the message asking the user to enter the task title. */
	public static final String ENTER_TASK_TITLE_MESSAGE = "enter_task_summary_message";
	
	/** Tag name for the "Cannot create a valid file package for {0}" exception message. */
	public static final String CANNOT_PACKAGE_FILE = "cannot_package_file";
	
	/** Tag name for the "Task package local base URL cannot be determined." exception message. */
	public static final String TASK_PACKAGE_LOCAL_BASE_URL_CANNOT_BE_DETERMINED = "task_package_local_base_url_cannot_be_determined";
	
	/** Tag name for the "Cannot copy task resource {0}." exception message. */
	public static final String CANNOT_COPY_TASK_RESOURCE = "cannot_copy_task_resource";
	
	/** Tag name for the "Cannot create task download directory {0}" exception message. */
	public static final String CANNOT_CREATE_DOWNLOAD_DIRECTORY = "cannot_create_download_directory";
	
	/** Tag name for the "Cannot download task {0}." exception message. */
	public static final String CANNOT_DOWNLOAD_TASK = "cannot_download_task";
	
	/** Tag name for the "{0} file cannot be created." exception message. */
	public static final String FILE_CANNOT_BE_CREATED = "file_cannot_be_created";
	
	/** Tag name for the "{0} file cannot be updated." exception message. */
	public static final String FILE_CANNOT_BE_UPDATED = "file_cannot_be_updated";
	
	/** Tag name for the "{0} file noted found." exception message. */
	public static final String FILE_NOT_FOUND = "file_not_found";
	
	/** Tag name for the "{0} file cannot be deleted." exception message. */
	public static final String FILE_CANNOT_BE_DELETED = "file_cannot_be_deleted";
	
	/** Tag name for the exception message shown when the temporary directory for a task cannot be created. */
	public static final String TEMP_DIR_FOR_TASK_CANNOT_BE_CREATED = "temp_dir_for_task_cannot_be_created";
	
	/** Tag name for the "Help" link label. */
	public static final String HELP = "help";
	
	/** Tag name for the "Go to my account" link label from login message. */
	public static final String GO_TO_MY_ACCOUNT = "go_to_my_account";
	
	/** 
	 * Tag name for the dialog question asking whether child topics should be added too.
	 */
	public static final String DO_YOU_WANT_TO_ADD_CHILD_TOPICS = "do_you_want_to_add_child_topics";
	
	/** Tag name for the dialog message used in tooltip for button. */
	public static final String ADD_FILE_TO_REVIEW_TASK = "add_file_to_review_task";
	
	/** Tag name for the message displayed when no supported file for the review task was detected from the Document Manager selection. */
	public static final String NO_FILE_DETECTED_FROM_DMM_SELECTION = "no_file_detected_from_dmm_selection";
	
	/** Tag name for the invalid account exception message. */
	public static final String EXCEPTION_INVALID_ACCOUNT = "exception_invalid_account";
	
	/** Tag name for the suggestion to increase the available memory. */
	public static final String INCREASE_MEMORY_SUGGESTION = "increase_memory_suggestion";
	
	/** Tag name for the message displayed when an error occurred while opening the editor on a task resource. */
	public static final String CANNOT_OPEN_EDITOR = "cannot_open_editor";
	
	/** Tag name for the message displayed when an external resource cannot be added to the review task. */
	public static final String EXTERNAL_RESOURCE_CANNOT_BE_ADDED = "external_resource_cannot_be_added";
	
	/** Tag Evaluation server type. */
	public static final String EVALUATION = "evaluation";
	
	/** Tag Enterprise server type. */
	public static final String ENTERPRISE = "enterprise";
	
	/** Tag for message displayed below "use server" button when server field is empty. */
	public static final String SERVER_ADDRESS_CANNOT_BE_EMPTY = "server_address_cannot_be_empty";
	
	/* Tag for ignored resources dialog. */
	public static final String MANAGE_IGNORED_RESOURCES = "manage_ignored_resources";
	
	/* Tag for ignored resources dialog. */
	public static final String MANAGE_IGNORED_RESOURCES_INFO = "manage_ignored_resources_info";
	
	/* Tag for ignored resources dialog. */
	public static final String MANAGE_IGNORED_RESOURCES_TITLE = "manage_ignored_resources_title";
	
	/* Tag for ignored resources dialog. */
	public static final String RESOURCE = "resource";
	
	/* Tag for ignored resources dialog. */
	public static final String REASON = "reason";
	
	/* Tag for ignored resources dialog. */
	public static final String ADD = "add";
	
	/* Tag for ignored resources dialog. */
	public static final String NON_DITA_FORMAT = "non_dita_format";
	
	/* Tag for ignored resources dialog. */
	public static final String RESOURCE_ONLY = "resource_only";
	
	/* Tag for the choose directory action. */
	public static final String CHOOSE_DIRECTORY = "choose_directory";
	
	/** Tag name for the "Preferences" label string from Settings Page. */
	public static final String PREFERENCES = "Preferences";

	/** 
	 * Tag name for the dialog message shown when the user tries to a add a file from 
	 * Document Manager with different DITA map from the map refered in the current context.
	 */
	public static final String CONTEXT_DITA_MAP_MISMATCH = "context_dita_map_mismatch";
	
	/** Tag name for the upload warning dialog title. */
	public static final String UPLOAD_WARNING_TITLE = "upload_warning_title";
	
	/** Tag name for the upload warning dialog message. */
	public static final String UPLOAD_WARNING_MESSAGE = "upload_warning_message";
	
	/** Tag name for the button Upload anyway. */
	public static final String UPLOAD_ANYWAY = "upload_anyway";
	
	/** Tag name displayed in the upload warning shown when task size is too large and in some cases, upload is not possible. */
	public static final String TASK_TOO_LARGE_UPLOAD_ERROR = "task_too_large_upload_error";
	
	/** Tag name for the generic upload error displayed to the user. */
	public static final String TASK_UPLOAD_ERROR = "task_upload_error";
	
	/** Preference label for the option that skips the activity checks. */
  public static final String SKIP_ACTIVITY_CHECKS = "skip_activity_checks";
}
