// Review server replacement: stands in for the review server the plug-in talks to (stubs/server).
package com.valtevik.server;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Review server replacement, sign-in stand-in: one user (from the settings), the grants of the
 * authorize / consent / exchange flow, and the access, refresh and browser session tokens.
 * Tokens do not expire; they are revoked by a disconnect.
 */
class Accounts {

  /**
   * A sign-in started by authorize: the login token (shown in the consent page address) and the
   * done token (exchanged for the access data).
   */
  static class Grant {
    /**
     * The login token.
     */
    final String login = Ids.random(24);
    /**
     * The done token.
     */
    final String done = Ids.random(24);
  }

  /**
   * The settings naming the only user.
   */
  private final ServerSettings settings;

  /**
   * Pending grants by login token.
   */
  private final Map<String, Grant> grantsByLogin = new ConcurrentHashMap<>();

  /**
   * Pending grants by done token.
   */
  private final Map<String, Grant> grantsByDone = new ConcurrentHashMap<>();

  /**
   * User id by access token.
   */
  private final Map<String, String> accessTokens = new ConcurrentHashMap<>();

  /**
   * User id by refresh token.
   */
  private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();

  /**
   * User id by browser session token.
   */
  private final Map<String, String> sessions = new ConcurrentHashMap<>();

  /**
   * Constructor.
   *
   * @param settings The settings naming the only user.
   */
  Accounts(ServerSettings settings) {
    this.settings = settings;
  }

  /**
   * Starts a sign-in.
   *
   * @return The new pending grant.
   */
  Grant authorize() {
    Grant grant = new Grant();
    grantsByLogin.put(grant.login, grant);
    grantsByDone.put(grant.done, grant);
    return grant;
  }

  /**
   * Approves a grant for the only user, as its consent page does.
   *
   * @param loginToken The grant's login token.
   * @return A new browser session token, or null when no grant has this login token.
   */
  String approve(String loginToken) {
    Grant grant = loginToken == null ? null : grantsByLogin.get(loginToken);
    if (grant == null) {
      return null;
    }
    return startSession();
  }

  /**
   * Signs the only user in a browser.
   *
   * @return A new browser session token.
   */
  String startSession() {
    String session = Ids.random(24);
    sessions.put(session, settings.getUserId());
    return session;
  }

  /**
   * Exchanges a grant for tokens, once: the only user's access is granted at once.
   *
   * @param doneToken The grant's done token.
   * @return The access data (access_token, refresh_token, user_data), or null when the grant is
   * unknown or already exchanged.
   */
  Map<String, Object> exchange(String doneToken) {
    Grant grant = doneToken == null ? null : grantsByDone.get(doneToken);
    if (grant == null || !grantsByDone.remove(doneToken, grant)) {
      return null;
    }
    String refreshToken = Ids.random(32);
    String userId = settings.getUserId();
    refreshTokens.put(refreshToken, userId);
    return accessData(userId, refreshToken);
  }

  /**
   * Issues a new access token for a refresh token.
   *
   * @param refreshToken The refresh token.
   * @return The access data (the same refresh token is kept), or null when the token is unknown or
   * revoked.
   */
  Map<String, Object> refresh(String refreshToken) {
    String userId = refreshToken == null ? null : refreshTokens.get(refreshToken);
    return userId == null ? null : accessData(userId, refreshToken);
  }

  /**
   * Revokes the given tokens; unknown or null ones are ignored.
   *
   * @param refreshToken A refresh token.
   * @param accessToken An access token.
   */
  void revoke(String refreshToken, String accessToken) {
    if (refreshToken != null) {
      refreshTokens.remove(refreshToken);
    }
    if (accessToken != null) {
      accessTokens.remove(accessToken);
    }
  }

  /**
   * @param accessToken An access token.
   * @return Its user id, or null when it is not valid.
   */
  String userOfAccessToken(String accessToken) {
    return accessToken == null ? null : accessTokens.get(accessToken);
  }

  /**
   * @param session A browser session token.
   * @return Its user id, or null when it is not valid.
   */
  String userOfSession(String session) {
    return session == null ? null : sessions.get(session);
  }

  /**
   * @param userId A user id.
   * @return The user's id, name and email.
   */
  Map<String, Object> userData(String userId) {
    Map<String, Object> user = new LinkedHashMap<>();
    user.put("id", userId);
    user.put("name", settings.getUserName());
    user.put("email", settings.getUserEmail());
    return user;
  }

  /**
   * Issues a new access token.
   *
   * @param userId The user.
   * @param refreshToken The refresh token to hand with it.
   * @return The access data the plug-in reads after exchange and refresh.
   */
  private Map<String, Object> accessData(String userId, String refreshToken) {
    String accessToken = Ids.random(32);
    accessTokens.put(accessToken, userId);
    Map<String, Object> data = new LinkedHashMap<>();
    data.put("access_token", accessToken);
    data.put("refresh_token", refreshToken);
    data.put("user_data", userData(userId));
    return data;
  }
}
