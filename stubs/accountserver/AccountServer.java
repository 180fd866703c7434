/*
 * Stand-in for the account (sign-in) service, which is not rebuilt here: an OAuth server with
 * PKCE on 127.0.0.1 for the tests and the example. The SDK reaches it through the system
 * property gallerio.myaccount.url set to url().
 */
package accountserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class AccountServer implements AutoCloseable {

  private record Grant(String clientId, String redirectUri, String codeChallenge) {
  }

  private final Map<String, Grant> grants = new ConcurrentHashMap<>();
  private final HttpServer server =
      HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);

  public AccountServer() throws IOException {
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

  /** Keeps the request under a new code and redirects with the code and the state. */
  private void authorize(HttpExchange exchange) throws IOException {
    Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
    String code = UUID.randomUUID().toString();
    grants.put(code, new Grant(
        query.get("client_id"), query.get("redirect_uri"), query.get("code_challenge")));
    exchange.getResponseHeaders().set("Location", query.get("redirect_uri") + "?code=" + code
        + "&state=" + URLEncoder.encode(query.getOrDefault("state", ""), UTF_8));
    exchange.sendResponseHeaders(302, -1);
    exchange.close();
  }

  /** Trades a code, once, for a new token when client, redirect and verifier all match. */
  private void token(HttpExchange exchange) throws IOException {
    Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), UTF_8));
    Grant grant = grants.remove(form.getOrDefault("code", ""));
    boolean granted = grant != null
        && "authorization_code".equals(form.get("grant_type"))
        && Objects.equals(grant.clientId(), form.get("client_id"))
        && Objects.equals(grant.redirectUri(), form.get("redirect_uri"))
        && s256(form.getOrDefault("code_verifier", "")).equals(grant.codeChallenge());
    byte[] body = (granted
        ? "{\"access_token\": \"" + UUID.randomUUID().toString() + "\", \"token_type\": \"bearer\", \"expires_in\": 3600}"
        : "{\"error\": \"invalid_grant\"}").getBytes(UTF_8);
    exchange.sendResponseHeaders(granted ? 200 : 400, body.length);
    exchange.getResponseBody().write(body);
    exchange.close();
  }

  private static String s256(String verifier) {
    try {
      return Base64.getUrlEncoder().withoutPadding().encodeToString(
          MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(UTF_8)));
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  private static Map<String, String> parseForm(String encoded) {
    Map<String, String> values = new HashMap<>();
    for (String pair : encoded == null ? new String[0] : encoded.split("&")) {
      String[] nameAndValue = pair.split("=", 2);
      values.put(URLDecoder.decode(nameAndValue[0], UTF_8),
          nameAndValue.length < 2 ? "" : URLDecoder.decode(nameAndValue[1], UTF_8));
    }
    return values;
  }
}
