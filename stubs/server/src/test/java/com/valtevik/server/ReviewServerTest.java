// Review server replacement: stands in for the review server the plug-in talks to (stubs/server).
package com.valtevik.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Review server replacement: the task round trip and the sign-in rules, over HTTP.
 */
public class ReviewServerTest {

  /**
   * The multipart boundary of the uploads.
   */
  private static final String BOUNDARY = "b0undary";

  /**
   * JSON reader.
   */
  private final ObjectMapper mapper = new ObjectMapper();

  /**
   * The server under test.
   */
  private ReviewServer server;

  /**
   * The last answer's status.
   */
  private int status;

  /**
   * The last answer's creation-time header.
   */
  private String creationTime;

  /**
   * Starts the server on a free port.
   */
  @Before
  public void setUp() {
    server = new ReviewServer(new ServerSettings().setPort(0));
    server.start();
  }

  /**
   * Stops the server.
   */
  @After
  public void tearDown() {
    server.stop();
  }

  /**
   * Upload, list, statistics before and after a reviewer's change and comment, the modified zip,
   * and the statistics counted from the zip's creation time.
   *
   * @throws Exception If it fails.
   */
  @Test
  public void testTaskRoundTrip() throws Exception {
    String token = signIn().get("access_token").asText();
    byte[] zip = zip("topics/a.dita", "<topic/>", "map.ditamap", "<map/>");
    String details = "{\"title\":\"Guide\",\"entryPoints\":[\"topics/a.dita\"],\"contextMapRelPah\":null}";
    JsonNode task = json("POST", "/api/review/tasks/upload", token,
        "multipart/form-data; boundary=" + BOUNDARY, multipart(details, zip));
    String id = task.get("id").asText();
    assertTrue(id.matches("[A-Za-z0-9_-]{10,}"));
    assertEquals("OWNER", task.get("userRole").asText());

    JsonNode list = json("GET", "/api/review/tasks?role=owner", token, null, null);
    assertEquals(1, list.size());
    assertEquals("Guide", list.get(0).get("title").asText());
    JsonNode stats = json("GET", "/api/review/activities/statistics?role=owner", token, null, null);
    long generated = stats.get("generationTime").asLong();
    assertEquals("{\"taskID\":\"" + id + "\",\"hasChanges\":false,\"lastCommentsCount\":0,"
        + "\"lastChangedFiles\":[]}", stats.get("tasksActivities").get(0).toString());

    call("PUT", "/api/review/tasks/" + id + "/files/topics/a.dita", token, null,
        bytes("<topic>new</topic>"));
    call("POST", "/api/review/tasks/" + id + "/comments", token, null, bytes("Fix it"));
    JsonNode activity = json("GET", "/api/review/activities/statistics?role=owner&countChangesFrom="
        + generated, token, null, null).get("tasksActivities").get(0);
    assertTrue(activity.get("hasChanges").asBoolean());
    assertEquals(1, activity.get("lastCommentsCount").asInt());
    assertEquals(TaskStore.fileId("topics/a.dita"), activity.get("lastChangedFiles").get(0).asText());

    assertEquals(details, new String(call("GET", "/api/review/tasks/" + id
        + "/download/original/details", token, null, null), StandardCharsets.UTF_8));
    assertEquals(new String(zip, StandardCharsets.ISO_8859_1), new String(call("GET",
        "/api/review/tasks/" + id + "/download/original/zip", token, null, null), StandardCharsets.ISO_8859_1));
    byte[] modified = call("GET", "/api/review/tasks/" + id + "/download/modified/modified.zip", token, null, null);
    assertEquals("<topic>new</topic>", unzip(modified, "topics/a.dita"));
    assertEquals("<map/>", unzip(modified, "map.ditamap"));

    // Counted from the zip's creation time, nothing is new but the task still differs.
    activity = json("GET", "/api/review/activities/statistics?role=owner&task=" + id
        + "&countChangesFrom=" + creationTime, token, null, null).get("tasksActivities").get(0);
    assertEquals("{\"taskID\":\"" + id + "\",\"hasChanges\":true,\"lastCommentsCount\":0,"
        + "\"lastChangedFiles\":[]}", activity.toString());

    call("DELETE", "/api/review/tasks/" + id, token, null, null);
    assertEquals(0, json("GET", "/api/review/tasks?role=owner", token, null, null).size());
  }

  /**
   * 401 without a valid bearer token, also after a disconnect; refresh ignores the stale bearer it
   * carries and answers 401 only for a revoked refresh token; a bad archive gets the 400 reason the
   * plug-in recognises.
   *
   * @throws Exception If it fails.
   */
  @Test
  public void testUnauthorized() throws Exception {
    call("GET", "/api/review/tasks?role=owner", null, null, null);
    assertEquals(401, status);
    call("GET", "/api/about", null, null, null);
    assertEquals(200, status);

    JsonNode data = signIn();
    String refresh = data.get("refresh_token").asText();
    JsonNode refreshed = json("POST", "/api/oauth/refresh", "stale", null, bytes("refresh_token=" + refresh));
    String token = refreshed.get("access_token").asText();
    assertEquals("u1", refreshed.get("user_data").get("id").asText());
    call("GET", "/api/me", token, null, null);
    assertEquals(200, status);

    call("POST", "/api/review/tasks/upload", token, "multipart/form-data; boundary=" + BOUNDARY,
        multipart("{\"title\":\"t\"}", bytes("not a zip")));
    assertEquals(400, status);

    call("POST", "/api/oauth/disconnect", token, null, bytes("refresh_token=" + refresh));
    call("GET", "/api/me", token, null, null);
    assertEquals(401, status);
    call("POST", "/api/oauth/refresh", null, null, bytes("refresh_token=" + refresh));
    assertEquals(401, status);
  }

  /**
   * Signs in as the plug-in does: authorize, the consent page, exchange.
   *
   * @return The exchange's answer.
   * @throws IOException If a request fails.
   */
  private JsonNode signIn() throws IOException {
    JsonNode grant = json("POST", "/api/oauth/authorize", null, null, bytes("appName=Editor"));
    call("GET", "/consent?grant=" + grant.get("login").asText(), null, null, null);
    assertEquals(200, status);
    return json("POST", "/api/oauth/exchange", null, null,
        bytes("grant_token=" + grant.get("done").asText()));
  }

  /**
   * Sends a request and reads its JSON answer.
   *
   * @param method The method.
   * @param path The path.
   * @param token The bearer token, or null.
   * @param contentType The body's type, or null for a form.
   * @param body The body, or null.
   * @return The answer.
   * @throws IOException If the request fails.
   */
  private JsonNode json(String method, String path, String token, String contentType, byte[] body)
      throws IOException {
    return mapper.readTree(call(method, path, token, contentType, body));
  }

  /**
   * Sends a request.
   *
   * @param method The method.
   * @param path The path.
   * @param token The bearer token, or null.
   * @param contentType The body's type, or null for a form.
   * @param body The body, or null.
   * @return The answer's body (empty for an error).
   * @throws IOException If the request fails.
   */
  private byte[] call(String method, String path, String token, String contentType, byte[] body)
      throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(server.getBaseUrl() + path).openConnection();
    connection.setRequestMethod(method);
    if (token != null) {
      connection.setRequestProperty("Authorization", "Bearer " + token);
    }
    if (body != null) {
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type",
          contentType == null ? "application/x-www-form-urlencoded" : contentType);
      try (OutputStream out = connection.getOutputStream()) {
        out.write(body);
      }
    }
    status = connection.getResponseCode();
    creationTime = connection.getHeaderField("creation-time");
    if (status >= 400) {
      return new byte[0];
    }
    try (InputStream in = connection.getInputStream()) {
      return in.readAllBytes();
    }
  }

  /**
   * @param details The details part.
   * @param zip The task part.
   * @return An upload body as the plug-in builds it.
   * @throws IOException Never.
   */
  private static byte[] multipart(String details, byte[] zip) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(bytes("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"details\"\r\n"
        + "Content-Type: application/json; charset=UTF-8\r\nContent-Transfer-Encoding: 8bit\r\n\r\n"
        + details + "\r\n--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"task\"; "
        + "filename=\"task.zip\"\r\nContent-Type: application/zip\r\n"
        + "Content-Transfer-Encoding: binary\r\n\r\n"));
    out.write(zip);
    out.write(bytes("\r\n--" + BOUNDARY + "--\r\n"));
    return out.toByteArray();
  }

  /**
   * @param namesAndContents Entry names, each followed by its content.
   * @return A zip of them.
   * @throws IOException Never.
   */
  private static byte[] zip(String... namesAndContents) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(out)) {
      for (int i = 0; i < namesAndContents.length; i += 2) {
        zip.putNextEntry(new ZipEntry(namesAndContents[i]));
        zip.write(bytes(namesAndContents[i + 1]));
      }
    }
    return out.toByteArray();
  }

  /**
   * @param zip A zip.
   * @param name An entry name.
   * @return The entry's content, or null.
   * @throws IOException If the zip cannot be read.
   */
  private static String unzip(byte[] zip, String name) throws IOException {
    try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
      for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
        if (entry.getName().equals(name)) {
          return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
      }
    }
    return null;
  }

  /**
   * @param text A text.
   * @return Its UTF-8 bytes.
   */
  private static byte[] bytes(String text) {
    return text.getBytes(StandardCharsets.UTF_8);
  }
}
