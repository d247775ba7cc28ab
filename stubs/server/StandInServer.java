/*
 * Stand-in (not the real thing) for the two servers that cacheDataSync posts to and that can't be had here:
 * the Kafka REST proxy that takes events, and the app's own API that takes default calls.
 * It listens on localhost on the port it is given (0 = any free port) and prints each request and its answer.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandInServer {

    private final HttpServer server;
    private final Map<String, JSONArray> topics = new HashMap<>();

    public StandInServer(final int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public synchronized JSONArray getTopic(final String topic) {
        return topics.computeIfAbsent(topic, name -> new JSONArray());
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(final HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getPath();
        final String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int code = 200;
        String answer;
        try {
            final JSONObject request = new JSONObject(body);
            if (request.has("records")) {
                answer = append(path.substring(path.lastIndexOf('/') + 1), request.getJSONArray("records")).toString();
            } else if (request.has("msg_id")) {
                answer = new JSONObject().put("msg_id", request.get("msg_id")).put("acknowledgement", "success").toString();
            } else {
                code = 400;
                answer = "{\"error\": \"msg_id missing\"}";
            }
        } catch (final JSONException e) {
            code = 400;
            answer = "{\"error\": \"body is not JSON\"}";
        }
        System.out.println("stand-in server: POST " + path + " " + body + " -> " + code + " " + answer);
        final byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized JSONObject append(final String topic, final JSONArray records) throws JSONException {
        final JSONArray log = getTopic(topic);
        final JSONArray offsets = new JSONArray();
        for (int i = 0; i < records.length(); i++) {
            // Every record is put in partition 0, with offsets counting up from the topic's
            // current length. A real Kafka REST proxy picks each record's partition itself.
            offsets.put(new JSONObject().put("partition", 0).put("offset", log.length())
                    .put("error_code", JSONObject.NULL).put("error", JSONObject.NULL));
            log.put(records.get(i));
        }
        return new JSONObject().put("offsets", offsets);
    }
}
