/*
 * Stand-in for a Nacos config server, which no registry serves as a runnable package. It answers
 * the HTTP calls that nacos-client 1.4.8 makes: login, get and publish of an item, and the long
 * polling listener. Items are held in memory by tenant, group and data id.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import org.apache.commons.codec.digest.DigestUtils;

import static java.nio.charset.StandardCharsets.UTF_8;

public class NacosServer {

    private static final String WORD_SEPARATOR = "\u0002";

    private static final String LINE_SEPARATOR = "\u0001";

    private final Map<String, String> items = new HashMap<>();

    private final String token = UUID.randomUUID().toString();

    private final String username;

    private final String password;

    private NacosServer(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public static HttpServer start(int port, String username, String password) throws IOException {
        NacosServer nacos = new NacosServer(username, password);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/nacos/v1/auth/users/login", nacos::login);
        server.createContext("/nacos/v1/cs/configs", nacos::configs);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), args[1], args[2]);
    }

    private void login(HttpExchange exchange) throws IOException {
        Map<String, String> params = params(exchange);
        if (username.equals(params.get("username")) && password.equals(params.get("password"))) {
            reply(exchange, 200, "{\"accessToken\":\"" + token + "\",\"tokenTtl\":18000}");
        } else {
            reply(exchange, 403, "unknown user");
        }
    }

    private void configs(HttpExchange exchange) throws IOException {
        Map<String, String> params = params(exchange);
        String key = key(params.get("tenant"), params.get("group"), params.get("dataId"));
        if (!token.equals(params.get("accessToken"))) {
            reply(exchange, 403, "no right");
        } else if (exchange.getRequestURI().getPath().endsWith("/listener")) {
            listen(exchange, params.get("Listening-Configs"));
        } else if ("POST".equals(exchange.getRequestMethod())) {
            synchronized (items) {
                items.put(key, params.get("content"));
                items.notifyAll();
            }
            reply(exchange, 200, "true");
        } else {
            String content;
            synchronized (items) {
                content = items.get(key);
            }
            reply(exchange, content == null ? 404 : 200, content == null ? "config data not exist" : content);
        }
    }

    /**
     * Answers the keys whose MD5 differs from the client's, waiting for a publish while there are
     * none, until the client's timeout runs out.
     */
    private void listen(HttpExchange exchange, String listening) throws IOException {
        long deadline = System.currentTimeMillis()
                + Long.parseLong(exchange.getRequestHeaders().getFirst("Long-Pulling-Timeout"));
        boolean hangUp = !"true".equals(exchange.getRequestHeaders().getFirst("Long-Pulling-Timeout-No-Hangup"));
        StringBuilder changed = new StringBuilder();
        synchronized (items) {
            try {
                while (true) {
                    for (String line : listening.split(LINE_SEPARATOR)) {
                        // data id, group, MD5 and, where there is one, tenant
                        String[] words = line.split(WORD_SEPARATOR, -1);
                        String tenant = words.length > 3 ? words[3] : null;
                        String content = items.get(key(tenant, words[1], words[0]));
                        if (!(content == null ? "" : DigestUtils.md5Hex(content)).equals(words[2])) {
                            changed.append(words[0]).append(WORD_SEPARATOR).append(words[1])
                                    .append(tenant == null ? "" : WORD_SEPARATOR + tenant).append(LINE_SEPARATOR);
                        }
                    }
                    long left = deadline - System.currentTimeMillis();
                    if (changed.length() > 0 || !hangUp || left <= 0) {
                        break;
                    }
                    items.wait(left);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        reply(exchange, 200, URLEncoder.encode(changed.toString(), UTF_8));
    }

    private static String key(String tenant, String group, String dataId) {
        return (tenant == null ? "" : tenant) + WORD_SEPARATOR + group + WORD_SEPARATOR + dataId;
    }

    /**
     * The query and form body parameters together.
     */
    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
        Map<String, String> params = new HashMap<>();
        for (String pair : (query == null ? body : query + "&" + body).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), UTF_8), URLDecoder.decode(pair.substring(eq + 1), UTF_8));
            }
        }
        return params;
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
