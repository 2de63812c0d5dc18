/*
 * Stand-in for the SDK's servers (config, passport, payment, log collectors, stores ...), which can't be
 * had here: one HTTPS server on localhost, on a free port, on the JDK's com.sun.net.httpserver, with the
 * key that the build makes for localhost with keytool (target/stub.jks). Each area adds its endpoints in
 * start(); each handler does the real work on what it is sent.
 */
package com.obterex.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {
    /** The games this server knows: game id to game key (the example's game is one). */
    public static final Map<String, String> GAMES = new java.util.concurrent.ConcurrentHashMap<>(Map.of("10001", "example-game-key"));
    private static StubServer instance;
    private final HttpsServer server;

    private StubServer(HttpsServer server) {
        this.server = server;
    }

    /** The one server of this process, started on first use. */
    public static synchronized StubServer get() {
        if (instance == null) {
            instance = start();
        }
        return instance;
    }

    private static StubServer start() {
        try {
            char[] password = "changeit".toCharArray();
            KeyStore keyStore = KeyStore.getInstance("JKS");
            try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub.jks"))) {
                keyStore.load(in, password);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
            kmf.init(keyStore, password);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            https.setExecutor(Executors.newCachedThreadPool());
            StubServer stub = new StubServer(https);
            // each area's endpoints
            https.createContext(LogCollectorHandler.PATH, new LogCollectorHandler());
            stub.handle("/api/config", new ConfigHandler());
            https.createContext(LogAgentHandler.PATH, new LogAgentHandler());
            https.createContext(CommunityHandler.PATH, new CommunityHandler());
            stub.handle("/privacy/", new PrivacyHandler());
            stub.handle("/gift_store/", new GiftStoreHandler());
            stub.handle("/client_api.php", new PassportHandler());
            FpUserCenterHandler fpUserCenter = new FpUserCenterHandler();
            stub.handle("/userapi/", fpUserCenter);
            stub.handle("/rolesapi/", fpUserCenter);
            stub.handle("/fingerprint/token", new FingerprintHandler());
            stub.handle(PaymentHandler.PATH, new PaymentHandler());
            stub.handle(FpIapHandler.PATH, new FpIapHandler());
            WechatHandler.listen(ssl);
            stub.handle(CmsHandler.PATH, new CmsHandler());
            stub.handle(KGAccountHandler.PATH, new KGAccountHandler());
            https.start();
            return stub;
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server failed to start", e);
        }
    }

    /** "localhost:port", what the SDK's set*Endpoint calls take. */
    public String host() {
        return "localhost:" + server.getAddress().getPort();
    }

    public String url(String path) {
        return "https://" + host() + path;
    }

    public void handle(String path, HttpHandler handler) {
        server.createContext(path, handler);
    }

    public static String body(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        exchange.getRequestBody().transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    /** The fields of a query string or a form body, decoded. */
    public static Map<String, String> fields(String raw) {
        Map<String, String> fields = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return fields;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            fields.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return fields;
    }

    /** Lower-case hex MD5 of the UTF-8 text (the signatures the endpoints check). */
    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A part of a multipart body: its name, its file name (null for a field) and its bytes. */
    public record Part(String name, String filename, byte[] data) {
    }

    /** The parts of a multipart/form-data body, in order; null when the body is not multipart. */
    public static List<Part> parts(HttpExchange exchange) throws IOException {
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        int b = contentType.indexOf("boundary=");
        // ISO-8859-1 keeps one char per byte, so the parts' bytes come back unchanged.
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        if (b < 0) {
            return null;
        }
        List<Part> parts = new ArrayList<>();
        for (String part : body.split(Pattern.quote("--" + contentType.substring(b + "boundary=".length()).trim()))) {
            int head = part.indexOf("\r\n\r\n");
            int name = part.indexOf("name=\"");
            if (head < 0 || name < 0 || name > head) continue;
            int file = part.substring(0, head).indexOf("filename=\"");
            parts.add(new Part(part.substring(name + 6, part.indexOf('"', name + 6)), file < 0 ? null : part.substring(file + 10, part.indexOf('"', file + 10)),
                    part.substring(head + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length()).getBytes(StandardCharsets.ISO_8859_1)));
        }
        return parts;
    }

    public static void reply(HttpExchange exchange, int status, String body) throws IOException {
        reply(exchange, status, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    public static void reply(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
