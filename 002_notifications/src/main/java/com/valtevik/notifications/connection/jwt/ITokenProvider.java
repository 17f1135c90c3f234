package com.valtevik.notifications.connection.jwt;

/**
 * Provides the tokens used for authentication and authorization.
 */
public interface ITokenProvider {
	
	/**
	 * @return the token representing the authentication user id.
	 * 
	 * @throws Exception If something went wrong while fetching the token.
	 */
	String getAuthenticationToken() throws Exception;
	
  /**
   * Gets the token with the permissions.
   *
   * @param scopes the permissions selected for the user.
   * @return the token representing the permissions for the authentication user.
   *
   * @throws Exception If something went wrong while fetching the token.
   */
  String getAuthorizationToken(String... scopes) throws Exception;
}
