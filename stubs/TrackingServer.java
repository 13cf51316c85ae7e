// A stand-in for the two servers the library talks to, the tracking server and the notifications
// server, so that the library can be tried here. Run: java stubs/TrackingServer.java [port]
// It listens on 127.0.0.1 (port 8080 by default) and prints what it receives.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TrackingServer {

  private static final String TRACKING_PATH = "/api/v6/tracking/events";
  private static final Pattern SUBSCRIPTIONS =
      Pattern.compile("/v1/accounts/([^/]+)/app/subscriptions(?:/([^/]+))?");

  /** Device tokens by account key and clientId. */
  private static final Map<String, String> subscriptions = new ConcurrentHashMap<>();

  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", TrackingServer::handle);
    server.start();
    System.out.println("listening on http://127.0.0.1:" + port);
  }

  private static void handle(HttpExchange exchange) throws IOException {
    String method = exchange.getRequestMethod();
    String path = exchange.getRequestURI().getPath();
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    Matcher subscription = SUBSCRIPTIONS.matcher(path);
    int status = 404;
    if (method.equals("POST") && path.equals(TRACKING_PATH)) {
      status = track(exchange.getRequestHeaders().getFirst("Content-Type"), body);
    } else if (subscription.matches() && method.equals("PUT") && subscription.group(2) == null) {
      status = subscribe(subscription.group(1), body);
    } else if (subscription.matches() && method.equals("DELETE") && subscription.group(2) != null) {
      status = unsubscribe(subscription.group(1), subscription.group(2));
    }
    System.out.println(method + " " + path + " -> " + status);
    exchange.sendResponseHeaders(status, -1);
    exchange.close();
  }

  /** Reads the multipart/form-data parts et, user_id and events, a JSON array. */
  private static int track(String contentType, String body) {
    int at = contentType == null ? -1 : contentType.indexOf("boundary=");
    if (at < 0 || !contentType.startsWith("multipart/form-data")) {
      return 400;
    }
    Map<String, String> parts = new HashMap<>();
    for (String part : body.split(Pattern.quote("--" + contentType.substring(at + 9)))) {
      Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
      int value = part.indexOf("\r\n\r\n");
      if (name.find() && value >= 0 && part.endsWith("\r\n")) {
        parts.put(name.group(1), part.substring(value + 4, part.length() - 2));
      }
    }
    List<String> events = arrayElements(parts.get("events"));
    if (parts.get("et") == null || parts.get("user_id") == null || events == null) {
      return 400;
    }
    System.out.println("et " + parts.get("et") + ", user_id " + parts.get("user_id"));
    for (String event : events) {
      System.out.println("  " + event);
    }
    return 200;
  }

  /** The top-level elements of a JSON array, or null when the text is not one. */
  private static List<String> arrayElements(String json) {
    if (json == null || !json.trim().startsWith("[") || !json.trim().endsWith("]")) {
      return null;
    }
    String text = json.trim();
    List<String> elements = new ArrayList<>();
    int depth = 0;
    int start = 1;
    boolean inString = false;
    for (int i = 1; i < text.length() - 1; i++) {
      char c = text.charAt(i);
      if (inString) {
        if (c == '\\') {
          i++;
        } else if (c == '"') {
          inString = false;
        }
      } else if (c == '"') {
        inString = true;
      } else if (c == '{' || c == '[') {
        depth++;
      } else if (c == '}' || c == ']') {
        depth--;
      } else if (c == ',' && depth == 0) {
        elements.add(text.substring(start, i).trim());
        start = i + 1;
      }
      if (depth < 0) {
        return null;
      }
    }
    String last = text.substring(start, text.length() - 1).trim();
    if (depth != 0 || inString || (last.isEmpty() && !elements.isEmpty())) {
      return null;
    }
    if (!last.isEmpty()) {
      elements.add(last);
    }
    return elements;
  }

  /** The string value of a key in a flat JSON object, or null. */
  private static String field(String json, String key) {
    Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
    return m.find() ? m.group(1) : null;
  }

  private static int subscribe(String account, String body) {
    String clientId = field(body, "clientId");
    String deviceToken = field(body, "deviceToken");
    if (clientId == null || deviceToken == null) {
      return 400;
    }
    subscriptions.put(account + "/" + clientId, deviceToken);
    System.out.println("subscribed " + account + "/" + clientId + ": token " + deviceToken
        + ", os " + field(body, "os"));
    return 200;
  }

  private static int unsubscribe(String account, String clientId) {
    String deviceToken = subscriptions.remove(account + "/" + clientId);
    if (deviceToken == null) {
      return 404;
    }
    System.out.println("unsubscribed " + account + "/" + clientId + ": token " + deviceToken);
    return 200;
  }
}
