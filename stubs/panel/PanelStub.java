/* Stand-in for the web panel that KBLoginActivity signs in against: serves api.php on 127.0.0.1,
 * at the port of the kb.panel.url setting, from panel.json beside it, keeping sessions in memory. */
package panel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A GET with exactly the query action=services returns only each service's id and name. POST
 * bodies are JSON whose action field picks the route. "login" finds the service by service_id,
 * matches username and password, stores a random UUID token and answers as "session" would.
 * "session" reads session_token from the body, or else a Bearer header, and pushes expiry seven
 * days past each successful check. Playlist credentials are omitted only for the extra-clients
 * service. Refusals keep their status code, and any other failure becomes a 400 "Bad request."
 * reply.
 */
public final class PanelStub {
    private static final long SESSION_SECONDS = 7 * 86400L;
    private final JSONArray services;
    private final Map<String, JSONObject> sessions = new ConcurrentHashMap<>();
    private final HttpServer server;

    private PanelStub(int port) throws Exception {
        services = new JSONObject(Files.readString(Paths.get("stubs/panel/panel.json"))).getJSONArray("services");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/cinemahq/api.php", this::handle);
        server.start();
    }

    public static PanelStub start() throws Exception {
        return new PanelStub(URI.create(System.getProperty("kb.panel.url")).getPort());
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        String answer;
        try {
            if ("GET".equals(exchange.getRequestMethod())) {
                if (!"action=services".equals(exchange.getRequestURI().getQuery())) {
                    throw new Refusal(400, "Unknown action.");
                }
                answer = new JSONObject().put("services", listServices()).toString();
            } else {
                JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                String action = body.optString("action");
                if ("login".equals(action)) {
                    answer = login(body).toString();
                } else if ("session".equals(action)) {
                    String bearer = exchange.getRequestHeaders().getFirst("Authorization");
                    answer = session(body.optString("session_token", bearer == null ? "" : bearer.replaceFirst("^Bearer ", ""))).toString();
                } else {
                    throw new Refusal(400, "Unknown action.");
                }
            }
        } catch (Refusal refusal) {
            code = refusal.code;
            answer = "{\"error\":" + JSONObject.quote(refusal.getMessage()) + "}";
        } catch (Exception e) {
            code = 400;
            answer = "{\"error\":\"Bad request.\"}";
        }
        byte[] payload = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, payload.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(payload);
        }
    }

    private JSONArray listServices() throws Exception {
        JSONArray list = new JSONArray();
        for (int i = 0; i < services.length(); i++) {
            JSONObject service = services.getJSONObject(i);
            list.put(new JSONObject().put("id", service.getString("id")).put("name", service.getString("name")));
        }
        return list;
    }

    private JSONObject login(JSONObject body) throws Exception {
        JSONObject service = null;
        for (int i = 0; i < services.length(); i++) {
            if (services.getJSONObject(i).getString("id").equals(body.optString("service_id"))) {
                service = services.getJSONObject(i);
            }
        }
        if (service == null) {
            throw new Refusal(404, "Unknown service.");
        }
        JSONArray accounts = service.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = accounts.getJSONObject(i);
            if (account.getString("username").equals(body.optString("username"))
                    && account.getString("password").equals(body.optString("password"))) {
                String token = UUID.randomUUID().toString();
                sessions.put(token, new JSONObject().put("service", service).put("account", account));
                return session(token);
            }
        }
        throw new Refusal(401, "Invalid username or password.");
    }

    private JSONObject session(String token) throws Exception {
        JSONObject session = sessions.get(token);
        long now = System.currentTimeMillis() / 1000L;
        if (session == null || session.optLong("expires_at", now) < now) {
            throw new Refusal(401, "Your session has expired. Please sign in again.");
        }
        session.put("expires_at", now + SESSION_SECONDS);
        JSONObject service = session.getJSONObject("service");
        JSONObject account = session.getJSONObject("account");
        JSONObject answer = new JSONObject().put("success", true)
                .put("session", new JSONObject().put("token", token).put("expires_at", now + SESSION_SECONDS))
                .put("preferences", service.optJSONObject("preferences"))
                .put("providers", service.optJSONArray("providers"))
                .put("nav", service.optJSONObject("nav"));
        if (!"extra-clients".equals(service.getString("id"))) {
            answer.put("playlist", new JSONObject().put("playlist_server", service.getString("server"))
                    .put("playlist_username", account.getString("username"))
                    .put("playlist_password", account.getString("password")));
        }
        return answer;
    }

    private static final class Refusal extends Exception {
        private final int code;

        Refusal(int code, String message) {
            super(message);
            this.code = code;
        }
    }
}
