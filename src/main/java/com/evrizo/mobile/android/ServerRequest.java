/*
 * Sends a body-less HTTP request to the stored server address plus a path and returns the raw
 * body. getArray parses that body as a UTF-8 JSON array. Both methods log and return null on any
 * failure, so callers need only a null check.
 */
package com.evrizo.mobile.android;

import com.evrizo.mobile.android.AccountManager2.AccountField;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import logging.AppLogger;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The request that the server classes share: plain HTTP to the AccountField.ServerAddress. A failure
 * is logged and gives null, and the caller then keeps what is stored.
 */
final class ServerRequest {
  private ServerRequest() {
  }

  /** The body of a 2xx answer to method on path, or null. */
  static byte[] send(String method, String path) {
    // Read on every call, so a changed ServerAddress applies to the next request. An empty address
    // makes URL throw MalformedURLException, which is an IOException and so gives null.
    final String address = AccountManager2.getInstance().getString(AccountField.ServerAddress, "");
    try {
      final HttpURLConnection connection = (HttpURLConnection) new URL(address + path).openConnection();
      connection.setRequestMethod(method);
      // Ten seconds each to connect and to read, which bounds how long a calling thread blocks.
      connection.setConnectTimeout(10000);
      connection.setReadTimeout(10000);
      final int code = connection.getResponseCode();
      // Integer division keeps only the hundreds digit: 204 gives 2 and passes, while 302 gives 3
      // and fails.
      if (code / 100 != 2) {
        AppLogger.info("ServerRequest", method + " " + path + ": " + code);
        return null;
      }
      try (InputStream in = connection.getInputStream()) {
        // Reads the whole body into memory; try-with-resources closes the stream.
        return in.readAllBytes();
      }
    } catch (IOException e) {
      AppLogger.info("ServerRequest", method + " " + path + ": " + e);
      return null;
    }
  }

  /** The JSON array that GET path answers, or null. */
  static JSONArray getArray(String path) {
    final byte[] body = send("GET", path);
    if (body == null)
      return null;
    try {
      // Anything but a top-level array, such as an object, throws JSONException and gives null.
      return new JSONArray(new String(body, StandardCharsets.UTF_8));
    } catch (JSONException e) {
      AppLogger.info("ServerRequest", "GET " + path + ": " + e);
      return null;
    }
  }
}
