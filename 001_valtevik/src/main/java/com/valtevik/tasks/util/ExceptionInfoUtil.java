package com.valtevik.tasks.util;

import java.io.IOException;
import java.lang.reflect.Method;

/**
 * Collection of utility methods related to a {@link IOException}
 */
public class ExceptionInfoUtil {
  /**
   * Name of the method for getting the reason.
   */
  private static final String GET_REASON_METHOD_NAME = "getReason";

  /**
   * Name of the method for getting the response code.
   */
  private static final String GET_REASON_CODE_METHOD_NAME = "getReasonCode";

  /**
   * Hidden constructor.
   */
  private ExceptionInfoUtil() {
    // Nothing.
  }

  /**
   * Gets the reason code for the exception.
   * 
   * @param exception The exception.
   * 
   * @return The reason code. <code>-1</code> if it could not be found.
   */
  public static int getReasonCode(IOException exception) {
    int responseCode = -1;
    try {
      // Looked up by reflection, so any IOException subclass with a public no-argument
      // getReasonCode works. Any lookup or invocation failure is swallowed and leaves -1.
      Method method = exception.getClass().getMethod(GET_REASON_CODE_METHOD_NAME);
      Object response = method.invoke(exception);
      // A primitive int result arrives boxed as Integer. Any other result, including null, leaves
      // -1.
      if (response instanceof Integer) {
        responseCode = (Integer) response;
      }
    } catch (Exception e) {
    }
    
    return responseCode;
  }
  
  /**
   * Get the reason for the exception.
   * 
   * @param exception The exception.
   * 
   * @return the reason. <code>null</code> if it could not be found.
   */
  public static String getReason(IOException exception) {
    String reason = null;
    try {
      // Same reflective lookup as getReasonCode. A missing method, a failure or a non-String
      // result gives null.
      Method method = exception.getClass().getMethod(GET_REASON_METHOD_NAME);
      Object response = method.invoke(exception);
      if (response instanceof String) {
        reason = (String) response;
      }
    } catch (Exception e) {
    }
    
    return reason;
  }
}
