// Host stand-in for the AppGallery Connect API server, which can't be reached here. It listens on
// loopback: a client-credentials request gets a new access token, and app info is answered only
// for a bearer token it issued. Each request is logged with the status it got.
package host;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves only the token and app-info paths with fixed bodies; app info holds just the echoed query
 * string, not data of a real app.
 */
public final class ConnectApiServer implements AutoCloseable {
  public final List<String> log = Collections.synchronizedList(new ArrayList<>());
  private final Set<String> tokens = ConcurrentHashMap.newKeySet();
  private final HttpServer server;
  private final Gson gson = new Gson();

  public ConnectApiServer() throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/api/oauth2/v1/token", this::token);
    server.createContext("/api/publish/v2/app-info", this::appInfo);
    server.start();
  }

  public String url() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  private void token(HttpExchange exchange) throws IOException {
    Map<?, ?> request = gson.fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), Map.class);
    // Any client_credentials request gets a token: the client id and secret are not checked, as
    // the real server checks them.
    if (request != null && "client_credentials".equals(request.get("grant_type"))) {
      String token = UUID.randomUUID().toString();
      tokens.add(token);
      // The token stays valid until close; the expires_in it reports is never enforced.
      answer(exchange, 200, Map.of("access_token", token, "expires_in", 172800));
    } else {
      answer(exchange, 400, Map.of("error", "unsupported_grant_type"));
    }
  }

  private void appInfo(HttpExchange exchange) throws IOException {
    String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
    if (authorization.startsWith("Bearer ") && tokens.contains(authorization.substring(7))) {
      answer(exchange, 200, Map.of("ret", Map.of("code", 0, "msg", "success"),
          "appInfo", Map.of("query", exchange.getRequestURI().getQuery())));
    } else {
      answer(exchange, 401, Map.of("ret", Map.of("code", 401, "msg", "invalid token")));
    }
  }

  private void answer(HttpExchange exchange, int status, Object body) throws IOException {
    log.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath()
        + " Authorization=" + exchange.getRequestHeaders().getFirst("Authorization") + " -> " + status);
    byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  @Override
  public void close() {
    server.stop(0);
  }
}
