/*
 * Stand-in for the Gallerio account (sign-in) service, which is not rebuilt here: a plain OAuth
 * server with PKCE on 127.0.0.1, for the tests and the example. Point the SDK at it with the
 * system property gallerio.myaccount.url set to url().
 */
package accountserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

public final class AccountServer implements AutoCloseable {

  private static final class Grant {
    final String clientId;
    final String redirectUri;
    final String codeChallenge;

    Grant(String clientId, String redirectUri, String codeChallenge) {
      this.clientId = clientId;
      this.redirectUri = redirectUri;
      this.codeChallenge = codeChallenge;
    }
  }

  private final HttpServer server;
  private final Map<String, Grant> grants = new ConcurrentHashMap<>();
  private final SecureRandom random = new SecureRandom();

  public AccountServer() throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/oauth/authorize", this::authorize);
    server.createContext("/oauth/token", this::token);
    server.start();
  }

  public String url() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  @Override
  public void close() {
    server.stop(0);
  }

  /** Keeps the request under a new code and redirects to redirect_uri with the code and state. */
  private void authorize(HttpExchange exchange) throws IOException {
    Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
    String code = newRandom();
    grants.put(code, new Grant(
        query.get("client_id"), query.get("redirect_uri"), query.get("code_challenge")));
    String location = query.get("redirect_uri")
        + "?code=" + URLEncoder.encode(code, StandardCharsets.UTF_8)
        + "&state=" + URLEncoder.encode(query.getOrDefault("state", ""), StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Location", location);
    exchange.sendResponseHeaders(302, -1);
    exchange.close();
  }

  /** Trades a code, once, for a new token when the client, redirect and verifier match. */
  private void token(HttpExchange exchange) throws IOException {
    Map<String, String> form = parseForm(
        new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    String code = form.get("code");
    Grant grant = code == null ? null : grants.remove(code);
    String verifier = form.get("code_verifier");
    boolean granted = "POST".equals(exchange.getRequestMethod())
        && "authorization_code".equals(form.get("grant_type"))
        && grant != null
        && Objects.equals(grant.clientId, form.get("client_id"))
        && Objects.equals(grant.redirectUri, form.get("redirect_uri"))
        && verifier != null
        && Objects.equals(grant.codeChallenge, s256(verifier));
    String body = granted
        ? "{\"access_token\": \"" + newRandom() + "\", \"token_type\": \"bearer\", \"expires_in\": 3600}"
        : "{\"error\": \"invalid_grant\"}";
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(granted ? 200 : 400, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  private String newRandom() {
    byte[] bytes = new byte[24];
    random.nextBytes(bytes);
    return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
  }

  private static String s256(String verifier) {
    try {
      byte[] digest = MessageDigest.getInstance("SHA-256")
          .digest(verifier.getBytes(StandardCharsets.US_ASCII));
      return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  private static Map<String, String> parseForm(String encoded) {
    Map<String, String> values = new HashMap<>();
    if (encoded == null || encoded.isEmpty()) {
      return values;
    }
    for (String pair : encoded.split("&")) {
      int equals = pair.indexOf('=');
      String name = equals < 0 ? pair : pair.substring(0, equals);
      String value = equals < 0 ? "" : pair.substring(equals + 1);
      values.put(URLDecoder.decode(name, StandardCharsets.UTF_8),
          URLDecoder.decode(value, StandardCharsets.UTF_8));
    }
    return values;
  }
}
