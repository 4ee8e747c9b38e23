/*
 * Stand-in for the time-clock server at https://timeclock.example that ServerSyncClient talks to.
 * Run with `java stubs/TimeclockServer.java [keystore]`: HTTPS on 127.0.0.1:443, with a certificate
 * for timeclock.example that keytool makes on the first start. Sign-in is not rebuilt: a
 * `session=<value>` cookie is a signed-in user, each value with its own data.
 *   GET  /api/reminders/schedule  {"schedule": <stored>, "status": {"should_ring_entry", "should_ring_exit"}}
 *   PUT  /api/reminders/schedule  stores the user's schedule JSON
 *   POST /api/punches {"kind": "entry"|"exit"}  records a punch today (the page where the user punches)
 * A slot should ring until it is punched today.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.LocalDate;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Keeps all state in two in-memory concurrent collections, so it is lost on restart. Punches are
 * keyed by session, the server's local date and kind, so both should_ring flags go back to true
 * when that date changes. A PUT body is stored as is, without any JSON check, and spliced into the
 * GET reply; if nothing is stored, the schedule key is left out. A request without a session
 * cookie gets 401. Another method on the schedule path gets 405. On the punch path, a method other
 * than POST, or a body with no entry or exit kind, gets 400.
 */
public class TimeclockServer {
    private static final Map<String, String> schedules = new ConcurrentHashMap<>();
    private static final Set<String> punches = ConcurrentHashMap.newKeySet();
    private static final Pattern SESSION = Pattern.compile("(?:^|;\\s*)session=([^;]+)");
    private static final Pattern KIND = Pattern.compile("\"kind\"\\s*:\\s*\"(entry|exit)\"");

    public static void main(String[] args) throws Exception {
        File keystore = new File(args.length > 0 ? args[0] : "target/stub/timeclock.p12");
        char[] password = "changeit".toCharArray();
        if (!keystore.exists()) {
            keystore.getAbsoluteFile().getParentFile().mkdirs();
            Process keytool = new ProcessBuilder("keytool", "-genkeypair", "-keystore", keystore.getPath(),
                    "-storetype", "PKCS12", "-storepass", "changeit", "-alias", "timeclock", "-keyalg", "RSA",
                    "-keysize", "2048", "-validity", "3650", "-dname", "CN=timeclock.example",
                    "-ext", "SAN=dns:timeclock.example").inheritIO().start();
            if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/api/reminders/schedule", TimeclockServer::schedule);
        server.createContext("/api/punches", TimeclockServer::punch);
        server.start();
        System.out.println("listening on https://timeclock.example (127.0.0.1:443)");
    }

    private static void schedule(HttpExchange exchange) throws IOException {
        String body = body(exchange); // read first: an unread body stalls the connection's next request
        String session = session(exchange);
        if (session == null) {
            reply(exchange, 401, null);
        } else if (exchange.getRequestMethod().equals("PUT")) {
            schedules.put(session, body);
            reply(exchange, 204, null);
        } else if (exchange.getRequestMethod().equals("GET")) {
            String stored = schedules.get(session);
            String status = "{\"should_ring_entry\": " + !punched(session, "entry")
                    + ", \"should_ring_exit\": " + !punched(session, "exit") + "}";
            reply(exchange, 200, "{" + (stored == null ? "" : "\"schedule\": " + stored + ", ")
                    + "\"status\": " + status + "}");
        } else {
            reply(exchange, 405, null);
        }
    }

    private static void punch(HttpExchange exchange) throws IOException {
        String body = body(exchange);
        String session = session(exchange);
        if (session == null) {
            reply(exchange, 401, null);
            return;
        }
        Matcher kind = KIND.matcher(body);
        if (!exchange.getRequestMethod().equals("POST") || !kind.find()) {
            reply(exchange, 400, null);
            return;
        }
        punches.add(session + "/" + LocalDate.now() + "/" + kind.group(1));
        reply(exchange, 204, null);
    }

    private static boolean punched(String session, String kind) {
        return punches.contains(session + "/" + LocalDate.now() + "/" + kind);
    }

    private static String session(HttpExchange exchange) {
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        Matcher m = cookie == null ? null : SESSION.matcher(cookie);
        return m != null && m.find() ? m.group(1) : null;
    }

    private static String body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json == null ? new byte[0] : json.getBytes(StandardCharsets.UTF_8);
        if (json != null) exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
