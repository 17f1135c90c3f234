package com.valtevik.tasks.connection.operation.exception;

/**
 * An authentication exception, signalling that the current authentication data is unusable.
 */
public class AuthDataExpiredException extends ServerRequestException {

}
