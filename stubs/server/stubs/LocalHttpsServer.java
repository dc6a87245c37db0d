/*
 * Stand-in for the outside web servers that the app calls, on https://127.0.0.1:443. The build's
 * hosts file (target/hosts) points the app's hosts here and its trust store holds this server's
 * certificate (scripts/prepare-android.sh), so the app's URLs stay as they are.
 *  - Static files that the caller hands it by URL: the update site (updates.example), the release
 *    list and downloads (api.github.com, github.com) and the video host
 *    (video.cartoonstream.example, which refuses requests without the site's Referer header).
 *  - The pairing API (upload.pairsite.example, POST /tv-pair/start and /tv-pair/status) and its
 *    approval page (pairsite.example/tv-login.html?pair=…), which stands for the website's
 *    signed-in user approving the code. An approved pair gets an unsigned custom token whose
 *    "uid" claim names that website user.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class LocalHttpsServer {
    private static LocalHttpsServer running;
    private final HttpsServer server;
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, Pairing> pairings = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    /** How long a new pairing code stays valid. */
    public volatile long pairLifetimeMs = 5 * 60 * 1000;

    private static final class Pairing {
        final String secret;
        final long expiresAt;
        volatile boolean approved;

        Pairing(String secret, long expiresAt) {
            this.secret = secret;
            this.expiresAt = expiresAt;
        }
    }

    /** Starts the server once for this process, or returns the one that runs. */
    public static synchronized LocalHttpsServer start() throws Exception {
        if (running == null) running = new LocalHttpsServer();
        return running;
    }

    /** Stops the running server, so that its hosts refuse connections until the next start. */
    public static synchronized void stop() {
        if (running != null) running.server.stop(0);
        running = null;
    }

    private LocalHttpsServer() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/stub-tls.p12")) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        managers.init(keys, "changeit".toCharArray());
        // Under Robolectric, Conscrypt is the first provider and the JDK's own TLS engine fails.
        SSLContext tls = Security.getProvider("Conscrypt") != null
                ? SSLContext.getInstance("TLS", "Conscrypt") : SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    /** Serves body for GET requests to url's host and path, whatever the query. */
    public void serve(String url, byte[] body) {
        URI uri = URI.create(url);
        files.put(uri.getHost() + uri.getPath(), body);
    }

    private void handle(HttpExchange exchange) {
        try (exchange) {
            String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
            String path = exchange.getRequestURI().getPath();
            if (host.equals("upload.pairsite.example") && path.startsWith("/tv-pair/")) {
                pairingApi(exchange, path);
            } else if (host.equals("pairsite.example") && path.equals("/tv-login.html")) {
                String query = exchange.getRequestURI().getQuery();
                Pairing pairing = pairings.get(query == null ? "" : query.replaceFirst("^pair=", ""));
                boolean ok = pairing != null && System.currentTimeMillis() < pairing.expiresAt;
                if (ok) pairing.approved = true;
                reply(exchange, ok ? 200 : 404, "text/html", ok ? "<p>This device is now signed in.</p>" : "<p>Unknown or expired code.</p>");
            } else if (host.equals("video.cartoonstream.example")
                    && !"https://cartoonstream.example/".equals(exchange.getRequestHeaders().getFirst("Referer"))) {
                reply(exchange, 403, "text/plain", "Referer required");
            } else {
                byte[] body = files.get(host + path);
                if (body == null) {
                    reply(exchange, 404, "text/plain", "Not found");
                } else {
                    exchange.sendResponseHeaders(200, body.length);
                    exchange.getResponseBody().write(body);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void pairingApi(HttpExchange exchange, String path) throws Exception {
        if (!exchange.getRequestMethod().equals("POST")) {
            reply(exchange, 405, "application/json", "{\"error\":\"POST only\"}");
            return;
        }
        JSONObject out = new JSONObject();
        if (path.equals("/tv-pair/start")) {
            String pair = hex(16);
            Pairing pairing = new Pairing(hex(32), System.currentTimeMillis() + pairLifetimeMs);
            pairings.put(pair, pairing);
            out.put("pair", pair).put("deviceSecret", pairing.secret)
                    .put("code", String.format("%06d", random.nextInt(1000000)))
                    .put("url", "https://pairsite.example/tv-login.html?pair=" + pair)
                    .put("expiresAt", pairing.expiresAt);
        } else if (path.equals("/tv-pair/status")) {
            JSONObject in = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String pair = in.optString("pair");
            Pairing pairing = pairings.get(pair);
            if (pairing == null || !pairing.secret.equals(in.optString("deviceSecret"))) {
                reply(exchange, 403, "application/json", "{\"error\":\"Unknown pairing\"}");
                return;
            }
            if (System.currentTimeMillis() >= pairing.expiresAt) out.put("status", "expired");
            else if (!pairing.approved) out.put("status", "pending");
            else out.put("status", "approved").put("customToken", base64("{\"alg\":\"none\"}") + "."
                    + base64(new JSONObject().put("uid", "site-" + pair.substring(0, 12)).toString()) + ".");
        } else {
            reply(exchange, 404, "application/json", "{\"error\":\"Not found\"}");
            return;
        }
        reply(exchange, 200, "application/json", out.toString());
    }

    private String hex(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        StringBuilder out = new StringBuilder();
        for (byte b : value) out.append(String.format("%02x", b & 255));
        return out.toString();
    }

    private static String base64(String text) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int status, String type, String body) throws Exception {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
