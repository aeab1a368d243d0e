/*
 * Stands in for the app's server, which can't be had: the sign-in, the contact list, the cards and the
 * avatars of the app's protocol (plain HTTP with JSON), served from a data folder:
 *   contacts/<id>.json  one contact object each; GET /contacts?filter= joins those holding the filter
 *   vcards/<id>.json    a card, a JSON array of {"type": n, "data1": "..."}
 *   avatars/<id>        an image's bytes
 * Sign-in is not rebuilt: /login answers 200 for any non-empty ticket, 403 for none.
 * Run: java stubs/DirectoryServer.java <port> <data folder>
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

public final class DirectoryServer {
  private final HttpServer server;
  private final Path data;

  public DirectoryServer(int port, Path data) throws IOException {
    this.data = data;
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  public int port() {
    return server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  public static void main(String[] args) throws IOException {
    DirectoryServer server = new DirectoryServer(Integer.parseInt(args[0]), Path.of(args[1]));
    System.out.println("serving " + args[1] + " on http://127.0.0.1:" + server.port());
  }

  private void handle(HttpExchange exchange) throws IOException {
    String[] path = exchange.getRequestURI().getPath().split("/");
    String id = path.length > 2 ? path[2] : "";
    String filter = parameter(exchange.getRequestURI().getRawQuery(), "filter").toLowerCase(Locale.ROOT);
    int status = 404;
    byte[] body = new byte[0];
    switch (path.length > 1 ? path[1] : "") {
      case "login":
        status = parameter(exchange.getRequestURI().getRawQuery(), "ticket").isEmpty() ? 403 : 200;
        break;
      case "contacts":
        if ("DELETE".equals(exchange.getRequestMethod())) {
          status = Files.deleteIfExists(data.resolve("contacts").resolve(id + ".json")) ? 204 : 404;
        } else {
          List<String> contacts = new ArrayList<>();
          try (Stream<Path> files = Files.list(data.resolve("contacts"))) {
            for (Path file : (Iterable<Path>) files.sorted()::iterator) {
              String contact = Files.readString(file).trim();
              if (contact.toLowerCase(Locale.ROOT).contains(filter))
                contacts.add(contact);
            }
          }
          status = 200;
          body = ("[" + String.join(",", contacts) + "]").getBytes(StandardCharsets.UTF_8);
        }
        break;
      case "vcards":
      case "avatars":
        Path file = data.resolve(path[1]).resolve(path[1].equals("vcards") ? id + ".json" : id);
        if (Files.isRegularFile(file)) {
          status = 200;
          body = Files.readAllBytes(file);
        }
        break;
    }
    exchange.sendResponseHeaders(status, status == 204 || body.length == 0 ? -1 : body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  /** The decoded value of name in a raw query, or "". */
  private static String parameter(String query, String name) {
    if (query != null)
      for (String pair : query.split("&"))
        if (pair.startsWith(name + "="))
          return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
    return "";
  }
}
