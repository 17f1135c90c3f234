package com.valtevik.tasks.connection;

import com.valtevik.tasks.PluginConstants;
import com.valtevik.tasks.connection.operation.OperationType;
import com.valtevik.tasks.connection.operation.exception.ServerOperationException;
import com.valtevik.tasks.ui.MessagesProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.security.PrivilegedExceptionAction;
import java.util.Optional;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ro.sync.io.TemporaryFilesFactory;
import ro.sync.security.Sandbox;

public class ServerRequestHandlerUtil {

  private static final Logger logger = LogManager.getLogger(ServerRequestsHandlerImpl.class.getName());
  
  /**
   * The cached 'Sandbox.runInSafeConnectContext' method, empty if it is not available.
   */
  private static Optional<Method> safeConnectMethod;

  private ServerRequestHandlerUtil() {
  }
  
  
  /**
   * Directory where we copy the files from the server.
   */
  private static File pluginTasksSourcesTempDir = null; 

  /**
   * @return The directory where the task sources are copied.
   */
  public static File getTasksSourcesTempDir(OperationType operationType) throws ServerOperationException {
    // The directory is created on the first call and then shared by every caller. If creation
    // fails the field stays null, so the next call tries again.
    if(pluginTasksSourcesTempDir == null) {
      try {
        pluginTasksSourcesTempDir = TemporaryFilesFactory.createTempDir(PluginConstants.PLUGIN_TEMP_DIR_PREFIX, "");
      } catch (IOException e) {
        logger.error(e);
        throw new ServerOperationException(
            operationType,
            MessagesProvider.getInstance().getMessage("temp_dir_for_task_cannot_be_created"), 
            e,
            -1);
      }
    }
    
    
    return pluginTasksSourcesTempDir;
  }

  /**
   * @param prefix The start of the name.
   * 
   * @return A directory name made of the prefix and a random id, different on each call.
   */
  public static String generateTemporaryDirName(String prefix) {
    return prefix + UUID.randomUUID();
  }

  
  /**
   * Parse the response from the connection.
   * 
   * @param conn The connection.
   * 
   * @return The response.
   * 
   * @throws Exception If fails.
   */
  public static String getResponseFromConnection(HttpURLConnection conn) throws Exception {
    // Lines are joined with '\n' and the whole result is trimmed. For example, a body "a\r\nb\n"
    // comes back as "a\nb". A null connection gives null.
    return openServerConnection(new URLConnectionExecutor<String>() {
      
      @Override
      public String openServerConnection() throws IOException {
        StringBuilder response = null;

        if (conn != null) {
          response = new StringBuilder();
          // The body is always decoded as UTF-8, whatever charset the response declares.
          BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
          try {
            String inputLine = null;
            while ((inputLine = in.readLine()) != null) {
              response.append(inputLine);
              response.append('\n');
            }
          } finally {
            try {
              in.close();
            } catch (IOException e) {
              logger.warn(e, e);
            }
          }
        }
        return response == null ? null : response.toString().trim();
      }
    });
    
  }
  
  /**
   * Open a connection to the server and invoke open operations on it.
   * @param executor internal messaging operation.
   * @return created data
   * @throws Exception
   */
  public static <T> T openServerConnection(URLConnectionExecutor<T> executor) throws Exception {
    // If the safe connect method is missing, cannot be invoked, or returns null, the executor runs
    // again directly. An executor may therefore run twice and must tolerate that, and a null
    // result always causes a second call.
    T safeUrlConnection = null;
    
    Method method = getSafeConnectMethod();
    if(method != null) {
      try {
        // Run the operation in the safe connect context.
        safeUrlConnection = (T) method.invoke(
            null,
            new PrivilegedExceptionAction<T>() {
              @Override
              public T run() throws Exception {
                return executor.openServerConnection();
              }
            });
      } catch (IllegalAccessException | IllegalArgumentException e) {
        logger.error(e, e);
      } catch (InvocationTargetException e) {
        // The invoked method throwed an exception.
        Throwable targetException = e.getTargetException();
        logger.error(e, e);
        
        // Checked exceptions thrown by the executor reach the caller unwrapped. An Error is
        // wrapped in a RuntimeException.
        if(targetException instanceof Exception) {
          throw (Exception) targetException;
        } else {
          throw new RuntimeException(targetException);
        }
      }
    }
    
    // The safe connection is not available or it did not return a result.
    return safeUrlConnection == null
        // Retry without using the safe connection.
        ? executor.openServerConnection() : safeUrlConnection;
  }
  
  
  private static Method getSafeConnectMethod() {
    // The reflective lookup runs only once. The Optional records a missing method, so neither the
    // lookup nor its error log is repeated.
    if(safeConnectMethod == null) {
      Method method = null;
      try {
        method = Sandbox.class.getMethod("runInSafeConnectContext", PrivilegedExceptionAction.class);
      } catch (NoSuchMethodException e) {
        logger.error(e, e);
      }
      safeConnectMethod = Optional.ofNullable(method);
    }
    return safeConnectMethod.isPresent() ? safeConnectMethod.get() : null;
  }
  
  
  /**
   * This action may run inside the safe connect context, directly, or both (see
   * openServerConnection).
   */
  public interface URLConnectionExecutor<T> {
    /**
     * Open a server connection and return result.
     * @return The result of opening a connection to the server.
     * @throws Exception
     */
    T openServerConnection() throws Exception;
  }
}
