/*
 * Runs JSON HTTP calls on a shared two-thread pool and hands each outcome back on the activity's
 * UI thread. base picks the server root from MainActivity when the context is one, else
 * DEFAULT_BASE, and get and redeem append their paths to it. Both buffer the response body under a
 * size cap and parse it as a JSONObject. Both skip the callback if the activity is finishing or
 * destroyed.
 */
package com.prinovik.mobile;

import android.app.Activity;
import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class Api {
  static final String DEFAULT_BASE = "https://app.primary.example";
  static final String BACKUP_BASE = "https://backup.mirror.example";
  /**
   * Shared with Updater downloads, so at most two network tasks run at once and the rest wait in
   * the queue.
   */
  static final ExecutorService requests = Executors.newFixedThreadPool(2);

  interface Result {
    /**
     * Exactly one argument is non-null: the parsed body on success, or a user-facing error message
     * on failure.
     */
    void done(JSONObject json, String error);
  }

  static String base(Context c) {
    return c instanceof MainActivity ? ((MainActivity) c).currentBase() : DEFAULT_BASE;
  }

  /**
   * Accepts only an https URI with a host and an empty or single-slash path. User info, a query, a
   * fragment, a longer path or an unparsable value all yield false.
   */
  static boolean validBase(String value) {
    try {
      URI u = new URI(value);
      return "https".equalsIgnoreCase(u.getScheme()) && u.getHost() != null && u.getUserInfo() == null
        && u.getQuery() == null && u.getFragment() == null && (u.getRawPath().isEmpty() || "/".equals(u.getRawPath()));
    } catch (Exception e) { return false; }
  }

  /**
   * Only a 200 counts as success, and redirects are not followed, so a 3xx fails too. Every
   * failure, including non-JSON text, collapses to one fixed network-error message.
   */
  static void get(Activity activity, String path, Result result) {
    requests.execute(() -> {
      JSONObject parsed = null;
      String error = null;
      try {
        HttpURLConnection connection = (HttpURLConnection) new URL(base(activity) + path).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(15000);
        connection.setInstanceFollowRedirects(false);
        try {
          if (connection.getResponseCode() != 200) throw new IOException();
          try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] b = new byte[4096]; int n;
            while ((n = input.read(b)) != -1) {
              // The check comes before the write. With 63000 bytes held, a 4096-byte read would
              // reach 67096, so it aborts.
              if (output.size() + n > 65536) throw new IOException();
              output.write(b, 0, n);
            }
            parsed = new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
          }
        } finally { connection.disconnect(); }
      } catch (Exception ignored) { error = "网络错误"; }
      final JSONObject json = parsed; final String message = error;
      activity.runOnUiThread(() -> { if (!activity.isFinishing() && !activity.isDestroyed()) result.done(json, message); });
    });
  }

  static void redeem(Activity activity, String code, String account, Result result) {
    String apiBase = base(activity);
    requests.execute(() -> {
      JSONObject parsed = null;
      String error = null;
      HttpURLConnection connection = null;
      try {
        URL url = new URL(apiBase + "/api/vip/redeem");
        if (!"https".equals(url.getProtocol())) throw new IOException("需要 HTTPS 地址");
        connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(12000);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Origin", apiBase);
        connection.setDoOutput(true);
        JSONObject body = new JSONObject();
        body.put("code", code);
        body.put("account", account);
        try (OutputStream stream = connection.getOutputStream()) {
          stream.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        int status = connection.getResponseCode();
        // Error responses are read too, so the server's error field can reach the user. A null
        // stream means there is no body.
        InputStream input = status >= 200 && status < 300 ? connection.getInputStream() : connection.getErrorStream();
        if (input == null) throw new IOException();
        JSONObject response;
        try (input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
          byte[] buffer = new byte[1024]; int n;
          while ((n = input.read(buffer)) != -1) {
            if (output.size() + n > 16384) throw new IOException();
            output.write(buffer, 0, n);
          }
          response = new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
        }
        if (status < 200 || status >= 300) throw new IOException(response.optString("error", "兑换失败，请稍后重试"));
        parsed = response;
      } catch (Exception failure) {
        // IOException messages pass through to the user. JSON errors and IOExceptions without a
        // message, such as the size cap, get the generic retry text.
        error = failure instanceof IOException && failure.getMessage() != null
          ? failure.getMessage() : "兑换失败，请检查网络后重试";
      } finally {
        if (connection != null) connection.disconnect();
      }
      final JSONObject json = parsed; final String message = error;
      activity.runOnUiThread(() -> { if (!activity.isFinishing() && !activity.isDestroyed()) result.done(json, message); });
    });
  }
}
