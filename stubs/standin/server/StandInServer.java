/*
 * Stand-in for the servers the app talks to: the account server, the network cloud, and the hosts
 * that serve the update file, share links and log uploads. Those servers can't be had here, so this
 * is one small in-memory HTTP server (the JDK's com.sun.net.httpserver) on 127.0.0.1. Each part of
 * the app installs the routes it calls in installRoutes; the route classes keep, in memory, what the
 * app's own requests create. The app reaches it through settings (system properties read where the
 * base URLs are built), never through a fixed address. The JDK server refuses a request whose target
 * is no valid URI (400 "Bad request URI"), as the app's raw JSON queries (?body={"accessToken":...})
 * are, where the real servers take them: the app reaches it through a small relay (front) that
 * percent-encodes such characters in the request line, which the routes decode as before.
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StandInServer {

    private static HttpServer server;
    /** The port the app reaches; each connection is relayed to the server (relay). */
    private static ServerSocket front;
    private static final ExecutorService relays = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "standin-relay");
        t.setDaemon(true);
        return t;
    });

    private StandInServer() {
    }

    /** Starts the server once (on a free port) and returns its base URL, e.g. http://127.0.0.1:40123. */
    public static synchronized String start() throws IOException {
        if (server == null) {
            HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            s.setExecutor(Executors.newCachedThreadPool());
            installRoutes(s);
            s.start();
            server = s;
            ServerSocket f = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            int port = s.getAddress().getPort();
            relays.execute(() -> {
                while (!f.isClosed()) {
                    try {
                        Socket client = f.accept();
                        relays.execute(() -> relay(client, port));
                    } catch (IOException e) {
                        return;
                    }
                }
            });
            front = f;
        }
        return baseUrl();
    }

    public static synchronized String baseUrl() {
        return server == null ? null : "http://127.0.0.1:" + front.getLocalPort();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
            try {
                front.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * One request per connection: its head goes to the server with the target made a valid URI and
     * "Connection: close", its body as it comes; the answer's head comes back with "Connection: close",
     * so the client opens a new connection for its next request, then the answer's body as it comes.
     */
    private static void relay(Socket client, int port) {
        try (client; Socket server = new Socket(InetAddress.getLoopbackAddress(), port)) {
            InputStream in = client.getInputStream();
            OutputStream toServer = server.getOutputStream();
            String[] head = head(in);
            if (head.length == 0) return;
            StringBuilder target = new StringBuilder();
            for (char c : head[0].toCharArray()) {
                boolean legal = c < 0x7f && (Character.isLetterOrDigit(c) || "-._~:/?#@!$&'()*+,;=% ".indexOf(c) >= 0);
                target.append(legal ? String.valueOf(c) : String.format("%%%02X", (int) c));
            }
            head[0] = target.toString();
            toServer.write(closing(head));
            toServer.flush();
            relays.execute(() -> {
                try {
                    in.transferTo(toServer);
                } catch (IOException ignored) {
                    // the answer is in and both sockets are closed
                }
            });
            InputStream fromServer = server.getInputStream();
            client.getOutputStream().write(closing(head(fromServer)));
            fromServer.transferTo(client.getOutputStream());
        } catch (IOException ignored) {
            // the client or the server went away
        }
    }

    /** The lines of a message head up to the empty line, read byte by byte (nothing of the body); none at the end of the stream. */
    private static String[] head(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0) {
            out.write(c);
            if (c == '\n' && out.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) break;
        }
        String text = out.toString(StandardCharsets.ISO_8859_1).trim();
        return text.isEmpty() ? new String[0] : text.split("\r\n");
    }

    /** The head with its Connection header replaced by "Connection: close". */
    private static byte[] closing(String[] head) {
        StringBuilder out = new StringBuilder();
        for (String line : head) {
            if (!line.regionMatches(true, 0, "Connection:", 0, 11)) out.append(line).append("\r\n");
        }
        return out.append("Connection: close\r\n\r\n").toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /** Each part registers the path prefixes it serves here. */
    private static void installRoutes(HttpServer s) {
        AccountRoutes.install(s);
        CloudRoutes.install(s);
        PlatformRoutes.install(s);
    }

    static void route(HttpServer s, String prefix, HttpHandler handler) {
        s.createContext(prefix, exchange -> {
            try {
                handler.handle(exchange);
            } catch (RuntimeException e) {
                send(exchange, 500, "{\"rspCode\":500,\"reason\":\"" + e + "\"}");
            }
        });
    }

    /** The request body as text (empty when there is none). */
    public static String body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }

    /** The value of one query parameter, URL-decoded, or null. */
    public static String query(HttpExchange exchange, String name) {
        String q = exchange.getRequestURI().getRawQuery();
        if (q == null) {
            return null;
        }
        for (String pair : q.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            if (key.equals(name)) {
                return eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    public static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
