package com.valtevik.tasks.connection.operation.exception;

/**
 * Exception that are related with server requests. 
 * 
 */
@SuppressWarnings("serial")
public abstract class ServerRequestException extends Exception {

}
