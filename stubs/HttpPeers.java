// Stand-in for the two HTTP peers that can't be had here, on one address (default 127.0.0.1:80):
// the gateway of GatewayClient.send (POST /callback.php/wk_gateway/index, a form of did and
// Base64 data) and UMeng's push API of UMengPusher (POST /api/send?sign=..., a JSON body).
// Callers reach it by host name with -Djdk.net.hosts.file=stubs/hosts.
// Run: java stubs/HttpPeers.java [address] [port]

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class HttpPeers {
    private static final AtomicLong messages = new AtomicLong();

    public static void main(String[] args) throws Exception {
        String address = args.length > 0 ? args[0] : "127.0.0.1";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 80;
        HttpServer server = HttpServer.create(new InetSocketAddress(address, port), 0);
        server.createContext("/callback.php/wk_gateway/index", HttpPeers::gateway);
        server.createContext("/api/send", HttpPeers::push);
        server.start();
        System.out.println("gateway and push API listening on " + address + ":" + port);
    }

    private static void gateway(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body(exchange).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        try {
            String data = new String(Base64.getDecoder().decode(form.getOrDefault("data", "")), StandardCharsets.UTF_8);
            System.out.println("gateway did=" + form.get("did") + " data=" + data);
            reply(exchange, 200, "ok");
        } catch (IllegalArgumentException e) {
            System.out.println("gateway did=" + form.get("did") + " data is not Base64");
            reply(exchange, 400, "data is not Base64");
        }
    }

    private static void push(HttpExchange exchange) throws IOException {
        String text = body(exchange);
        Object json;
        try {
            json = new Json(text).parse();
        } catch (RuntimeException e) {
            System.out.println("push rejected, body is not JSON: " + text);
            reply(exchange, 400, "{\"ret\":\"FAIL\",\"data\":{\"error_msg\":\"body is not JSON\"}}");
            return;
        }
        Map<?, ?> payload = (Map<?, ?>) get(json, "payload");
        Object alert = get(get(payload, "aps"), "alert");
        Object note = alert != null ? alert : get(payload, "body");
        System.out.println("push appkey=" + get(json, "appkey") + " alias=" + get(json, "alias")
                + " title=" + get(note, "title") + " text=" + get(note, alert != null ? "body" : "text")
                + " query=" + exchange.getRequestURI().getQuery());
        // Always answers SUCCESS with the next message number; the sign query and appkey are only
        // printed, whereas UMeng's push API checks the sign and rejects a request whose sign is
        // wrong.
        reply(exchange, 200, "{\"ret\":\"SUCCESS\",\"data\":{\"msg_id\":\"" + messages.incrementAndGet() + "\"}}");
    }

    private static Object get(Object map, String key) {
        return map instanceof Map ? ((Map<?, ?>) map).get(key) : null;
    }

    private static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** A small JSON reader: objects, arrays, strings, numbers, true, false and null. */
    private static class Json {
        private final String s;
        private int i;

        Json(String s) {
            this.s = s;
        }

        Object parse() {
            Object value = value();
            skip();
            if (i != s.length()) {
                throw new IllegalArgumentException("trailing text at " + i);
            }
            return value;
        }

        private void skip() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }

        private void expect(char c) {
            skip();
            if (i >= s.length() || s.charAt(i) != c) {
                throw new IllegalArgumentException("expected " + c + " at " + i);
            }
            i++;
        }

        private boolean next(char c) {
            skip();
            if (i < s.length() && s.charAt(i) == c) {
                i++;
                return true;
            }
            return false;
        }

        private Object value() {
            skip();
            if (i >= s.length()) {
                throw new IllegalArgumentException("unexpected end");
            }
            char c = s.charAt(i);
            if (c == '{') {
                i++;
                Map<String, Object> map = new LinkedHashMap<>();
                if (!next('}')) {
                    do {
                        skip();
                        String key = string();
                        expect(':');
                        map.put(key, value());
                    } while (next(','));
                    expect('}');
                }
                return map;
            }
            if (c == '[') {
                i++;
                List<Object> list = new ArrayList<>();
                if (!next(']')) {
                    do {
                        list.add(value());
                    } while (next(','));
                    expect(']');
                }
                return list;
            }
            if (c == '"') {
                return string();
            }
            for (String word : new String[]{"true", "false", "null"}) {
                if (s.startsWith(word, i)) {
                    i += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
                i++;
            }
            return Double.valueOf(s.substring(start, i));
        }

        private String string() {
            if (i >= s.length() || s.charAt(i) != '"') {
                throw new IllegalArgumentException("expected a string at " + i);
            }
            i++;
            StringBuilder out = new StringBuilder();
            while (true) {
                char c = s.charAt(i++);
                if (c == '"') {
                    return out.toString();
                }
                if (c == '\\') {
                    char e = s.charAt(i++);
                    switch (e) {
                        case 'n': out.append('\n'); break;
                        case 't': out.append('\t'); break;
                        case 'r': out.append('\r'); break;
                        case 'b': out.append('\b'); break;
                        case 'f': out.append('\f'); break;
                        case 'u': out.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                        default: out.append(e);
                    }
                } else {
                    out.append(c);
                }
            }
        }
    }
}
