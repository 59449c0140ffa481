package trackingserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the tracking server, which can't be had here. It takes install and event reports
 * as GET /m/v over HTTPS on localhost:443, and crash reports as POST /m/errorLog over HTTP on
 * localhost:80. Its certificate is the key in the JVM's trust store (stubs/tracking-server.p12).
 */
public class TrackingServer {
    private final String knownApp;
    private final String thankYouPage;
    private final BlockingQueue<String> reports = new LinkedBlockingQueue<>();
    private HttpsServer https;
    private HttpServer http;

    /**
     * @param knownApp     the app id that is registered here; reports of any other app get "1"
     * @param thankYouPage the page an install report is answered with, or null to answer "0"; an
     *                     empty page answers 204 No Content
     */
    public TrackingServer(String knownApp, String thankYouPage) {
        this.knownApp = knownApp;
        this.thankYouPage = thankYouPage;
    }

    public void start() throws Exception {
        https = HttpsServer.create(new InetSocketAddress("localhost", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        https.createContext("/m/v", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String query = exchange.getRequestURI().getRawQuery();
                received("GET /m/v?" + query);
                String app = parameter(query, "app");
                String answer;
                if (!knownApp.equals(app)) {
                    answer = "1";
                } else if (parameter(query, "event") == null && thankYouPage != null) {
                    answer = thankYouPage;
                } else {
                    answer = "0";
                }
                respond(exchange, answer);
            }
        });
        http = HttpServer.create(new InetSocketAddress("localhost", 80), 0);
        http.createContext("/m/errorLog", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String body;
                try (InputStream in = exchange.getRequestBody()) {
                    body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
                received("POST /m/errorLog " + body);
                respond(exchange, "");
            }
        });
        https.start();
        http.start();
    }

    public void stop() {
        https.stop(0);
        http.stop(0);
    }

    /**
     * The next report received, such as "GET /m/v?app=..." or "POST /m/errorLog {...}", or null
     * if none came within the given time.
     */
    public String nextReport(long timeoutMillis) throws InterruptedException {
        return reports.poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    private void received(String report) {
        System.out.println("tracking server received: " + report);
        reports.add(report);
    }

    private static void respond(HttpExchange exchange, String answer) throws IOException {
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(bytes.length == 0 ? 204 : 200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The raw value of a query parameter, or null when the query lacks it. */
    private static String parameter(String query, String name) {
        if (query == null) return null;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            if (key.equals(name)) return eq < 0 ? "" : pair.substring(eq + 1);
        }
        return null;
    }

    private static SSLContext sslContext() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }
}
