// Review server replacement: stands in for the review server the plug-in talks to (stubs/server).
package com.valtevik.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.codec.http.cookie.Cookie;
import io.netty.handler.codec.http.cookie.DefaultCookie;
import io.netty.handler.codec.http.cookie.ServerCookieDecoder;
import io.netty.handler.codec.http.cookie.ServerCookieEncoder;
import io.netty.handler.codec.http.multipart.Attribute;
import io.netty.handler.codec.http.multipart.DefaultHttpDataFactory;
import io.netty.handler.codec.http.multipart.FileUpload;
import io.netty.handler.codec.http.multipart.HttpPostRequestDecoder;
import io.netty.handler.codec.http.multipart.InterfaceHttpData;

/**
 * Review server replacement: the REST API and the browser pages. It answers every full HTTP
 * request outside the notifications path and passes the others on to the Socket.IO handlers.
 * Requests other than about, the sign-in ones and the browser pages need a valid bearer token,
 * else they get 401.
 * <p>
 * Besides the requests the plug-in makes, two requests of this replacement do what reviewers do in
 * the task's web pages:
 * <ul>
 * <li><code>PUT /api/review/tasks/{id}/files/{path}</code>: the body replaces the content of the
 * task's file with that zip entry name (URL-encoded segments);</li>
 * <li><code>POST /api/review/tasks/{id}/comments</code>: the body (UTF-8 text) is added as a
 * comment.</li>
 * </ul>
 */
@ChannelHandler.Sharable
public class RestHandler extends ChannelInboundHandlerAdapter {

  /**
   * Logger for logging.
   */
  private static final Logger logger = LogManager.getLogger(RestHandler.class);

  /**
   * Name of the browser session cookie set by the consent page.
   */
  private static final String SESSION_COOKIE = "review_session";

  /**
   * Prefix of the task requests.
   */
  private static final String TASKS_PATH = "/api/review/tasks";

  /**
   * JSON media type.
   */
  private static final String JSON = "application/json; charset=UTF-8";

  /**
   * HTML media type.
   */
  private static final String HTML = "text/html; charset=UTF-8";

  /**
   * Plain text media type.
   */
  private static final String TEXT = "text/plain; charset=UTF-8";

  /**
   * The settings.
   */
  private final ServerSettings settings;

  /**
   * The sign-in state.
   */
  private final Accounts accounts;

  /**
   * The tasks.
   */
  private final TaskStore tasks;

  /**
   * The notifications.
   */
  private final Notifications notifications;

  /**
   * JSON writer.
   */
  private final ObjectMapper mapper = new ObjectMapper();

  /**
   * Constructor.
   *
   * @param settings The settings.
   * @param accounts The sign-in state.
   * @param tasks The tasks.
   * @param notifications The notifications.
   */
  RestHandler(ServerSettings settings, Accounts accounts, TaskStore tasks, Notifications notifications) {
    this.settings = settings;
    this.accounts = accounts;
    this.tasks = tasks;
    this.notifications = notifications;
  }

  /**
   * Answers a full HTTP request outside the notifications path; passes anything else on.
   *
   * @param ctx The handler context.
   * @param msg The message read.
   */
  @Override
  public void channelRead(ChannelHandlerContext ctx, Object msg) {
    if (!(msg instanceof FullHttpRequest)) {
      ctx.fireChannelRead(msg);
      return;
    }
    FullHttpRequest request = (FullHttpRequest) msg;
    QueryStringDecoder uri = new QueryStringDecoder(request.uri());
    String rawPath = uri.rawPath();
    if (rawPath.equals(ReviewServer.NOTIFICATIONS_CONTEXT)
        || rawPath.startsWith(ReviewServer.NOTIFICATIONS_CONTEXT + "/")) {
      ctx.fireChannelRead(msg);
      return;
    }
    try {
      FullHttpResponse response;
      try {
        response = handle(request, normalize(rawPath), uri.parameters());
      } catch (Exception e) {
        logger.error("Cannot answer " + request.method() + " " + request.uri(), e);
        response = text(HttpResponseStatus.INTERNAL_SERVER_ERROR, String.valueOf(e));
      }
      send(ctx, HttpUtil.isKeepAlive(request), response);
    } finally {
      request.release();
    }
  }

  /**
   * Answers a request.
   *
   * @param request The request.
   * @param path Its path, without repeated or trailing slashes.
   * @param params Its query parameters.
   * @return The answer.
   * @throws IOException When an answer cannot be built.
   */
  private FullHttpResponse handle(FullHttpRequest request, String path,
      Map<String, List<String>> params) throws IOException {
    HttpMethod method = request.method();
    boolean get = HttpMethod.GET.equals(method);
    boolean post = HttpMethod.POST.equals(method);
    String bearer = bearer(request);

    // Requests that need no bearer token.
    if (get && "/api/about".equals(path)) {
      Map<String, Object> about = new LinkedHashMap<>();
      about.put("product_name", settings.getProductName());
      about.put("version", ReviewServer.VERSION);
      return json(HttpResponseStatus.OK, about);
    } else if (post && "/api/oauth/authorize".equals(path)) {
      Accounts.Grant grant = accounts.authorize();
      Map<String, Object> tokens = new LinkedHashMap<>();
      tokens.put("login", grant.login);
      tokens.put("done", grant.done);
      return json(HttpResponseStatus.OK, tokens);
    } else if (get && "/consent".equals(path)) {
      return consent(first(params, "grant"));
    } else if (post && "/api/oauth/exchange".equals(path)) {
      // The sign-in stand-in grants the only user's access at once.
      Map<String, Object> data = accounts.exchange(first(form(request), "grant_token"));
      return data == null ? text(HttpResponseStatus.FORBIDDEN, "Unknown grant")
          : json(HttpResponseStatus.OK, data);
    } else if (post && "/api/oauth/refresh".equals(path)) {
      // The expired bearer the plug-in sends along is ignored.
      Map<String, Object> data = accounts.refresh(first(form(request), "refresh_token"));
      return data == null ? text(HttpResponseStatus.UNAUTHORIZED, "Refresh token not valid")
          : json(HttpResponseStatus.OK, data);
    } else if (post && "/api/oauth/disconnect".equals(path)) {
      accounts.revoke(first(form(request), "refresh_token"), bearer);
      return json(HttpResponseStatus.OK, Collections.emptyMap());
    } else if (get && ("/profile".equals(path) || path.startsWith("/tasks/"))) {
      return page(request, path, bearer);
    }

    String userId = accounts.userOfAccessToken(bearer);
    if (userId == null) {
      return text(HttpResponseStatus.UNAUTHORIZED, "Unauthorized");
    }
    if (get && "/api/me".equals(path)) {
      return json(HttpResponseStatus.OK, accounts.userData(userId));
    } else if (get && "/config.json".equals(path)) {
      return json(HttpResponseStatus.OK, Collections.singletonMap(
          "REAL_TIME_NOTIFICATIONS", settings.isRealTimeNotifications()));
    } else if (get && TASKS_PATH.equals(path)) {
      List<Map<String, Object>> list = new ArrayList<>();
      for (ReviewTask task : tasks.owned(userId)) {
        list.add(tasks.toJson(task));
      }
      return json(HttpResponseStatus.OK, list);
    } else if (post && (TASKS_PATH + "/upload").equals(path)) {
      return upload(request, userId);
    } else if (get && "/api/review/activities/statistics".equals(path)) {
      return statistics(userId, params);
    } else if (get && "/api/notifications/authenticationToken".equals(path)) {
      return text(HttpResponseStatus.OK, notifications.issueAuthenticationToken(userId));
    } else if (get && "/api/notifications/authorizationToken".equals(path)) {
      List<String> topics = params.getOrDefault("topic", Collections.emptyList());
      return topics.isEmpty() ? text(HttpResponseStatus.BAD_REQUEST, "No topic")
          : text(HttpResponseStatus.OK, notifications.issueAuthorizationToken(userId, topics));
    } else if (post && "/api/notifications/ping".equals(path)) {
      notifications.publish(Notifications.PING + userId, "PING", null);
      return json(HttpResponseStatus.OK, Collections.emptyMap());
    } else if (path.startsWith(TASKS_PATH + "/")) {
      return taskRequest(request, path.substring(TASKS_PATH.length() + 1).split("/"), userId);
    }
    return text(HttpResponseStatus.NOT_FOUND, "Not found: " + path);
  }

  /**
   * Answers the requests on one task: <code>{id}</code>, <code>{id}/delete</code>,
   * <code>{id}/download/...</code>, <code>{id}/files/{path}</code> and <code>{id}/comments</code>.
   *
   * @param request The request.
   * @param segments The path segments after the tasks path, the task id first.
   * @param userId The signed-in user.
   * @return The answer.
   * @throws IOException When the zip cannot be written.
   */
  private FullHttpResponse taskRequest(FullHttpRequest request, String[] segments, String userId)
      throws IOException {
    ReviewTask task = tasks.owned(userId, segments[0]);
    if (task == null) {
      return text(HttpResponseStatus.NOT_FOUND, "No task " + segments[0]);
    }
    HttpMethod method = request.method();
    String rest = String.join("/", Arrays.copyOfRange(segments, 1, segments.length));
    if (HttpMethod.GET.equals(method)) {
      if (rest.isEmpty()) {
        return json(HttpResponseStatus.OK, tasks.toJson(task));
      } else if ("download/original/details".equals(rest)) {
        return response(HttpResponseStatus.OK, JSON, task.details.getBytes(StandardCharsets.UTF_8));
      } else if ("download/original/zip".equals(rest)) {
        return response(HttpResponseStatus.OK, "application/zip", task.originalZip);
      } else if ("download/modified/modified.zip".equals(rest)) {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        long time = tasks.writeCurrentZip(task, zip);
        FullHttpResponse response = response(HttpResponseStatus.OK, "application/zip", zip.toByteArray());
        response.headers().set("creation-time", String.valueOf(time));
        return response;
      }
    } else if (HttpMethod.DELETE.equals(method) && rest.isEmpty()
        || HttpMethod.POST.equals(method) && "delete".equals(rest)) {
      tasks.delete(task);
      notifications.publish(Notifications.USER_TASKS + task.ownerId, "TASK_DELETED", task.id);
      notifications.publish(Notifications.TASK + task.id, "TASK_DELETED", task.id);
      return json(HttpResponseStatus.OK, Collections.emptyMap());
    } else if (HttpMethod.PUT.equals(method) && segments.length > 2 && "files".equals(segments[1])) {
      List<String> names = new ArrayList<>();
      for (int i = 2; i < segments.length; i++) {
        names.add(QueryStringDecoder.decodeComponent(segments[i].replace("+", "%2B")));
      }
      String file = String.join("/", names);
      if (!tasks.replaceFile(task, file, ByteBufUtil.getBytes(request.content()))) {
        return text(HttpResponseStatus.NOT_FOUND, "No file " + file + " in task " + task.id);
      }
      notifications.publish(Notifications.TASK + task.id, "TASK_CHANGED", task.id);
      return json(HttpResponseStatus.OK, Collections.singletonMap("fileId", TaskStore.fileId(file)));
    } else if (HttpMethod.POST.equals(method) && "comments".equals(rest)) {
      String text = request.content().toString(StandardCharsets.UTF_8).trim();
      if (text.isEmpty()) {
        return text(HttpResponseStatus.BAD_REQUEST, "Empty comment");
      }
      tasks.addComment(task, text);
      notifications.publish(Notifications.TASK + task.id, "COMMENT_ADDED", task.id);
      return json(HttpResponseStatus.OK, Collections.emptyMap());
    }
    return text(HttpResponseStatus.NOT_FOUND, "Not found: " + request.uri());
  }

  /**
   * The upload: a multipart body with the <code>details</code> JSON and the <code>task</code> zip.
   *
   * @param request The request.
   * @param userId The uploading user.
   * @return The new task as JSON, or 400 (with the reason as JSON) for a bad upload.
   * @throws IOException When a part cannot be read.
   */
  private FullHttpResponse upload(FullHttpRequest request, String userId) throws IOException {
    String details = null;
    byte[] zip = null;
    HttpPostRequestDecoder decoder;
    try {
      decoder = new HttpPostRequestDecoder(new DefaultHttpDataFactory(false), request);
    } catch (HttpPostRequestDecoder.ErrorDataDecoderException e) {
      return json(HttpResponseStatus.BAD_REQUEST, Collections.singletonMap("reason", "invalid_multipart"));
    }
    try {
      for (InterfaceHttpData data : decoder.getBodyHttpDatas()) {
        if ("details".equals(data.getName()) && data instanceof Attribute) {
          details = ((Attribute) data).getValue();
        } else if ("task".equals(data.getName()) && data instanceof FileUpload) {
          zip = ((FileUpload) data).get();
        }
      }
    } finally {
      decoder.destroy();
    }
    ReviewTask task;
    try {
      task = tasks.create(userId, details, zip);
    } catch (IllegalArgumentException e) {
      return json(HttpResponseStatus.BAD_REQUEST, Collections.singletonMap("reason", e.getMessage()));
    }
    logger.info("Task " + task.id + " uploaded: " + task.currentFiles.size() + " files");
    notifications.publish(Notifications.USER_TASKS + userId, "TASK_CREATED", task.id);
    return json(HttpResponseStatus.OK, tasks.toJson(task));
  }

  /**
   * The activity statistics of the user's tasks, or of the one given by <code>task</code>,
   * counting from <code>countChangesFrom</code> (all when absent).
   *
   * @param userId The user.
   * @param params The query parameters.
   * @return The statistics.
   */
  private FullHttpResponse statistics(String userId, Map<String, List<String>> params) {
    long from;
    try {
      String value = first(params, "countChangesFrom");
      from = value == null ? 0 : Long.parseLong(value);
    } catch (NumberFormatException e) {
      return text(HttpResponseStatus.BAD_REQUEST, "countChangesFrom is not a number");
    }
    String taskId = first(params, "task");
    List<ReviewTask> selected;
    if (taskId == null) {
      selected = tasks.owned(userId);
    } else {
      ReviewTask task = tasks.owned(userId, taskId);
      if (task == null) {
        return text(HttpResponseStatus.NOT_FOUND, "No task " + taskId);
      }
      selected = Collections.singletonList(task);
    }
    List<Map<String, Object>> activities = new ArrayList<>();
    for (ReviewTask task : selected) {
      activities.add(tasks.activity(task, from));
    }
    Map<String, Object> statistics = new LinkedHashMap<>();
    statistics.put("generationTime", tasks.now());
    statistics.put("tasksActivities", activities);
    return json(HttpResponseStatus.OK, statistics);
  }

  /**
   * The consent page of the sign-in stand-in: grants the only user's access at once and starts a
   * browser session. Without a grant it only signs the browser in, for the browser pages.
   *
   * @param loginToken The grant's login token, or null.
   * @return The page.
   */
  private FullHttpResponse consent(String loginToken) {
    String session = loginToken == null ? accounts.startSession() : accounts.approve(loginToken);
    if (session == null) {
      return html(HttpResponseStatus.BAD_REQUEST, "Sign-in", "<p>Unknown sign-in request.</p>");
    }
    FullHttpResponse response = html(HttpResponseStatus.OK, "Access granted",
        "<p>Access granted to " + escape(settings.getUserName()) + ". "
        + (loginToken == null ? "You can reload the page you came from."
            : "You can return to the editor.") + "</p>");
    DefaultCookie cookie = new DefaultCookie(SESSION_COOKIE, session);
    cookie.setPath("/");
    cookie.setHttpOnly(true);
    response.headers().add(HttpHeaderNames.SET_COOKIE, ServerCookieEncoder.STRICT.encode(cookie));
    return response;
  }

  /**
   * The browser pages: <code>/profile</code> and <code>/tasks/{id}</code>, for the browser
   * session of the consent page or a bearer token.
   *
   * @param request The request.
   * @param path The path.
   * @param bearer The bearer token, or null.
   * @return The page.
   */
  private FullHttpResponse page(FullHttpRequest request, String path, String bearer) {
    String userId = accounts.userOfAccessToken(bearer);
    String cookies = request.headers().get(HttpHeaderNames.COOKIE);
    if (userId == null && cookies != null) {
      for (Cookie cookie : ServerCookieDecoder.LAX.decode(cookies)) {
        if (SESSION_COOKIE.equals(cookie.name()) && userId == null) {
          userId = accounts.userOfSession(cookie.value());
        }
      }
    }
    if (userId == null) {
      return html(HttpResponseStatus.UNAUTHORIZED, "Not signed in",
          "<p>Not signed in. <a href=\"/consent\">Sign in</a>, then reload this page.</p>");
    }
    if ("/profile".equals(path)) {
      Map<String, Object> user = accounts.userData(userId);
      return html(HttpResponseStatus.OK, "My account", "<p>Name: " + escape(user.get("name"))
          + "</p><p>E-mail: " + escape(user.get("email")) + "</p><p>Id: " + escape(userId) + "</p>");
    }
    ReviewTask task = tasks.owned(userId, path.substring("/tasks/".length()));
    if (task == null) {
      return html(HttpResponseStatus.NOT_FOUND, "No task", "<p>No such task.</p>");
    }
    StringBuilder body = new StringBuilder();
    synchronized (tasks) {
      body.append("<p>Id: ").append(escape(task.id)).append("<br>Created: ")
          .append(Instant.ofEpochMilli(task.created)).append("</p><h2>Files</h2><ul>");
      for (String file : task.currentFiles.keySet()) {
        Long changed = task.changeTimes.get(file);
        body.append("<li>").append(escape(file))
            .append(changed == null ? "" : " (changed " + Instant.ofEpochMilli(changed) + ")")
            .append("</li>");
      }
      body.append("</ul><h2>Comments</h2><ul>");
      for (ReviewTask.Comment comment : task.comments) {
        body.append("<li>").append(escape(comment.text)).append(" (")
            .append(Instant.ofEpochMilli(comment.time)).append(")</li>");
      }
      body.append("</ul>");
    }
    return html(HttpResponseStatus.OK, task.title, body.toString());
  }

  /**
   * Sends an answer; closes the connection after it unless kept alive.
   *
   * @param ctx The handler context.
   * @param keepAlive Whether the connection stays open.
   * @param response The answer.
   */
  private static void send(ChannelHandlerContext ctx, boolean keepAlive, FullHttpResponse response) {
    HttpUtil.setContentLength(response, response.content().readableBytes());
    HttpUtil.setKeepAlive(response, keepAlive);
    if (keepAlive) {
      ctx.writeAndFlush(response);
    } else {
      ctx.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
    }
  }

  /**
   * @param status The status.
   * @param contentType The media type.
   * @param body The body.
   * @return A new answer.
   */
  private static FullHttpResponse response(HttpResponseStatus status, String contentType, byte[] body) {
    FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status,
        Unpooled.wrappedBuffer(body));
    response.headers().set(HttpHeaderNames.CONTENT_TYPE, contentType);
    return response;
  }

  /**
   * @param status The status.
   * @param value A value to write as JSON.
   * @return A new JSON answer.
   */
  private FullHttpResponse json(HttpResponseStatus status, Object value) {
    try {
      return response(status, JSON, mapper.writeValueAsBytes(value));
    } catch (JsonProcessingException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * @param status The status.
   * @param text A text.
   * @return A new plain text answer.
   */
  private static FullHttpResponse text(HttpResponseStatus status, String text) {
    return response(status, TEXT, text.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * @param status The status.
   * @param title The page title, plain text.
   * @param body The page body, HTML.
   * @return A new HTML answer.
   */
  private static FullHttpResponse html(HttpResponseStatus status, String title, String body) {
    String page = "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>" + escape(title)
        + "</title></head><body><h1>" + escape(title) + "</h1>" + body + "</body></html>";
    return response(status, HTML, page.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * @param value A value.
   * @return Its text with the HTML special characters escaped.
   */
  private static String escape(Object value) {
    return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;");
  }

  /**
   * @param request A request.
   * @return Its bearer token, or null.
   */
  private static String bearer(FullHttpRequest request) {
    String authorization = request.headers().get(HttpHeaderNames.AUTHORIZATION);
    return authorization != null && authorization.startsWith("Bearer ")
        ? authorization.substring("Bearer ".length()).trim() : null;
  }

  /**
   * @param request A request with a form body.
   * @return The form's parameters.
   */
  private static Map<String, List<String>> form(FullHttpRequest request) {
    return new QueryStringDecoder(request.content().toString(StandardCharsets.UTF_8), false).parameters();
  }

  /**
   * @param params Parameters.
   * @param name A name.
   * @return The first value of the parameter, or null.
   */
  private static String first(Map<String, List<String>> params, String name) {
    List<String> values = params.get(name);
    return values == null || values.isEmpty() ? null : values.get(0);
  }

  /**
   * @param path A request path.
   * @return The path with repeated slashes collapsed and no trailing slash.
   */
  private static String normalize(String path) {
    String normalized = path.replaceAll("/{2,}", "/");
    return normalized.length() > 1 && normalized.endsWith("/")
        ? normalized.substring(0, normalized.length() - 1) : normalized;
  }
}
