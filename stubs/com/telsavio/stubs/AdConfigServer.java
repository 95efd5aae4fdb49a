// Stands in for the ad-config server that AdvertisementParser calls (/_ipad/getAppOptionsNew.php):
// answers from stubs/adconfig/<papername>.json, a map of config file name to its content.
package com.telsavio.stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves only the config path: it copies each config_file_list[] name found in
 * stubs/adconfig/<papername>.json under "result" and leaves out the names that file lacks. A paper
 * that is empty, contains a slash or has no file gets a bare 404.
 */
public class AdConfigServer {

    private static HttpServer server;

    // Starts on a free loopback port; returns the base URL for the "masterServer" setting.
    public static String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/_ipad/getAppOptionsNew.php", AdConfigServer::answer);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public static void stop() {
        server.stop(0);
    }

    private static void answer(HttpExchange exchange) throws IOException {
        String paper = "";
        List<String> wanted = new ArrayList<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : (query == null ? "" : query).split("&")) {
            String[] kv = pair.split("=", 2);
            String key = URLDecoder.decode(kv[0], StandardCharsets.UTF_8);
            String value = kv.length == 2 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "";
            if (key.equals("papername"))
                paper = value;
            else if (key.equals("config_file_list[]"))
                wanted.add(value);
        }
        Path file = Paths.get("stubs", "adconfig", paper + ".json");
        if (paper.isEmpty() || paper.contains("/") || !Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        JsonObject files = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        JsonObject result = new JsonObject();
        for (String name : wanted)
            if (files.has(name))
                result.add(name, files.get(name));
        JsonObject reply = new JsonObject();
        reply.add("result", result);
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
