/*
 * Stand-in for the NoodleNews service, on the port of noodlenews.server: answers
 * POST /session/{apiKey} from a JSON data file and the request, and GET /media/NAME with a file
 * beside the data file. It prints each request and keeps the session requests.
 */
package com.ixvazo.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class NewsService {

    private static NewsService running;

    public volatile File dataFile;
    public final List<JSONObject> requests = new CopyOnWriteArrayList<>();

    /**
     * Starts the service once, and from now on answers from the given data file.
     */
    public static NewsService serve(File dataFile) throws IOException {
        if (running == null) {
            URI server = URI.create(System.getProperty("noodlenews.server"));
            HttpServer httpServer = HttpServer.create(new InetSocketAddress(server.getHost(), server.getPort()), 0);
            running = new NewsService();
            httpServer.createContext(server.getPath(), running::handle);
            httpServer.start();
        }
        running.dataFile = dataFile;
        running.requests.clear();
        return running;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(exchange.getHttpContext().getPath().length());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println("service: " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
        int status = 404;
        byte[] answer = new byte[0];
        try {
            if (path.startsWith("session/")) {
                JSONObject data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
                status = 403;
                if (path.substring("session/".length()).equals(data.getString("api_key"))) {
                    JSONObject request = new JSONObject(body);
                    requests.add(request);
                    answer = session(data, request).toString().getBytes(StandardCharsets.UTF_8);
                    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                    status = 200;
                }
            } else if (path.startsWith("media/")) {
                File media = new File(dataFile.getParentFile(), path.substring("media/".length()));
                if (media.isFile()) {
                    answer = Files.readAllBytes(media.toPath());
                    status = 200;
                }
            }
        } catch (JSONException e) {
            status = 400;
        }
        exchange.sendResponseHeaders(status, answer.length > 0 ? answer.length : -1);
        exchange.getResponseBody().write(answer);
        exchange.close();
    }

    /**
     * The data file's answer, leaving out each campaign whose game the request lists as installed.
     */
    private static JSONObject session(JSONObject data, JSONObject request) throws JSONException {
        JSONArray installed = request.optJSONArray("games");
        Object campaigns = data.get("campaigns");
        if (campaigns instanceof JSONArray) {
            JSONArray kept = new JSONArray();
            for (int i = 0; i < ((JSONArray) campaigns).length(); i++) {
                JSONObject campaign = ((JSONArray) campaigns).getJSONObject(i);
                if (installed == null || !installed.toString().contains("\"" + campaign.optString("game") + "\"")) {
                    kept.put(campaign);
                }
            }
            campaigns = kept;
        }
        return new JSONObject()
                .put("campaigns", campaigns)
                .put("games", data.get("games"))
                .put("game_details", data.get("game_details"))
                .put("support_id", "NN-" + request.getString("id").substring(0, 8).toUpperCase(Locale.ROOT))
                .put("support_responses", data.get("support_responses"));
    }
}
