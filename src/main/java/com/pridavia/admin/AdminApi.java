package com.pridavia.admin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** Calls the store's admin server: GET without a body, else POST of the body as JSON, with the admin key as a bearer token. */
final class AdminApi {
  /**
   * The server's address is read on each call from the system property admin.api, and defaults to
   * the store's own site. A status of 400 or more throws with the reply's error text.
   */
  static JSONObject call(String access, String path, JSONObject body) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("admin.api", "https://pridavia.com") + path).openConnection();
    try { connection.setConnectTimeout(15000); connection.setReadTimeout(30000); connection.setRequestProperty("Authorization", "Bearer " + access);
      if (body != null) { connection.setRequestMethod("POST"); connection.setDoOutput(true); connection.setRequestProperty("Content-Type", "application/json"); try (OutputStream out = connection.getOutputStream()) { out.write(body.toString().getBytes(StandardCharsets.UTF_8)); } }
      int code = connection.getResponseCode(); InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream(); ByteArrayOutputStream reply = new ByteArrayOutputStream();
      if (in != null) try (InputStream stream = in) { byte[] buffer = new byte[8192]; for (int read; (read = stream.read(buffer)) > 0;) reply.write(buffer, 0, read); }
      String text = reply.toString(StandardCharsets.UTF_8.name());
      if (code >= 400) { JSONObject error = text.trim().startsWith("{") ? new JSONObject(text) : new JSONObject(); throw new Exception(error.optString("error", null)); }
      return new JSONObject(text);
    } finally { connection.disconnect(); }
  }
}
