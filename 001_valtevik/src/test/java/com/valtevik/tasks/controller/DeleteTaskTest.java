package com.valtevik.tasks.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valtevik.server.ReviewServer;
import com.valtevik.server.ServerSettings;
import com.valtevik.tasks.PluginConstants;
import com.valtevik.tasks.options.OptionTag;
import com.valtevik.tasks.options.OptionsManager;
import com.valtevik.tasks.view.TasksPanel;
import com.valtevik.tasks.view.task.RemoteTask;
import com.valtevik.tasks.view.task.Task;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.SwingUtilities;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ro.sync.standin.StandinMain;
import ro.sync.standin.StandinWorkspace;

/**
 * Deleting a task from the tasks view with the real-time notifications switched off on the server
 * reaches the server (the plug-in in the editor's stand-in, against the server replacement).
 */
public class DeleteTaskTest {

  /**
   * The preferences folder.
   */
  @Rule
  public TemporaryFolder temp = new TemporaryFolder();

  /**
   * JSON reader.
   */
  private final ObjectMapper mapper = new ObjectMapper();

  /**
   * The server replacement.
   */
  private ReviewServer server;

  /**
   * The editor stand-in's workspace.
   */
  private StandinWorkspace workspace;

  /**
   * Closes the editor stand-in and stops the server.
   *
   * @throws Exception If it fails.
   */
  @After
  public void tearDown() throws Exception {
    if (workspace != null) {
      SwingUtilities.invokeAndWait(workspace::close);
    }
    if (server != null) {
      server.stop();
    }
  }

  /**
   * The task uploaded on the server shows in the view; its Delete action removes it on the server.
   *
   * @throws Exception If it fails.
   */
  @Test
  public void testDeleteWithNotificationsOff() throws Exception {
    server = new ReviewServer(new ServerSettings().setPort(0).setRealTimeNotifications(false));
    server.start();
    // Sign in as the browser would, then upload a task.
    JsonNode grant = mapper.readTree(request("POST", "/api/oauth/authorize", null, null));
    request("GET", "/consent?grant=" + grant.get("login").asText(), null, null);
    JsonNode tokens = mapper.readTree(request("POST", "/api/oauth/exchange",
        new StringEntity("grant_token=" + grant.get("done").asText(), ContentType.APPLICATION_FORM_URLENCODED), null));
    String accessToken = tokens.get("access_token").asText();
    ByteArrayOutputStream zip = new ByteArrayOutputStream();
    try (ZipOutputStream out = new ZipOutputStream(zip)) {
      out.putNextEntry(new ZipEntry("topic.dita"));
      out.write("<topic id=\"t\"><title>T</title></topic>".getBytes(StandardCharsets.UTF_8));
    }
    String taskId = mapper.readTree(request("POST", "/api/review/tasks/upload", MultipartEntityBuilder.create()
        .addTextBody("details", "{\"title\":\"Review me\"}", ContentType.APPLICATION_JSON)
        .addBinaryBody("task", zip.toByteArray(), ContentType.create("application/zip"), "task.zip").build(),
        accessToken)).get("id").asText();

    // The plug-in, pointed at the server with the stored sign-in, connects when its view shows.
    workspace = StandinMain.start(new File(System.getProperty("basedir", ".")), temp.newFolder());
    OptionsManager.getInstance().setStringProperty(OptionTag.SERVER_URL, server.getBaseUrl());
    SwingUtilities.invokeAndWait(() -> { });
    OptionsManager.getInstance().setStringProperty(OptionTag.REFRESH_TOKEN,
        workspace.getUtilAccess().encrypt(tokens.get("refresh_token").asText()));
    workspace.showView(PluginConstants.VIEW_ID, true);
    TasksPanel view = (TasksPanel) workspace.getViewComponent(PluginConstants.VIEW_ID);
    RemoteTask task = waitFor(() -> {
      for (Task t : view.getTasks()) {
        if (t instanceof RemoteTask && taskId.equals(t.getID())) {
          return (RemoteTask) t;
        }
      }
      return null;
    });
    assertNotNull("The task is not listed", task);
    assertTrue(view.isConnected());

    SwingUtilities.invokeAndWait(() -> view.getDeleteTaskAction(true, false, task).actionPerformed(null));
    assertNotNull("The task was not deleted on the server", waitFor(
        () -> mapper.readTree(request("GET", "/api/review/tasks", null, accessToken)).size() == 0 ? "" : null));
    assertEquals(0, mapper.readTree(request("GET", "/api/review/tasks", null, accessToken)).size());
  }

  /**
   * @param check Gives a result, or null while not ready.
   * @param <T> The result type.
   * @return The first non-null result, or null after 30 seconds.
   * @throws Exception If the check fails.
   */
  private static <T> T waitFor(Callable<T> check) throws Exception {
    T result = null;
    for (int i = 0; i < 300 && result == null; i++) {
      result = check.call();
      if (result == null) {
        Thread.sleep(100);
      }
    }
    return result;
  }

  /**
   * @param method The HTTP method.
   * @param path The path on the server.
   * @param body The body, or null.
   * @param accessToken The bearer token, or null.
   * @return The answer's body.
   * @throws Exception If the request fails.
   */
  private String request(String method, String path, HttpEntity body, String accessToken) throws Exception {
    HttpURLConnection con = (HttpURLConnection) new URL(server.getBaseUrl() + path).openConnection();
    con.setRequestMethod(method);
    if (accessToken != null) {
      con.setRequestProperty("Authorization", "Bearer " + accessToken);
    }
    if (body != null) {
      con.setDoOutput(true);
      con.setRequestProperty("Content-Type", body.getContentType().getValue());
      try (OutputStream out = con.getOutputStream()) {
        body.writeTo(out);
      }
    }
    assertEquals(path, 200, con.getResponseCode());
    try (InputStream in = con.getInputStream()) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }
}
