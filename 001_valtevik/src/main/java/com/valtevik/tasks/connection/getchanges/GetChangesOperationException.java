package com.valtevik.tasks.connection.getchanges;

/**
 * Exception thrown when an error occurs while the user performs the 'Get Changes' operation
 *
 */
public class GetChangesOperationException extends Exception{
    
  /**
   * The cause is kept, so its stack trace appears after this exception's.
   */
  public GetChangesOperationException(String exceptionDetails, Exception originalException) {
    super(exceptionDetails, originalException);
  }
  
  /**
   * Used when there is no underlying exception, for example for status checks.
   */
  public GetChangesOperationException(String exceptionDetails) {
    super(exceptionDetails);
  }
}
