package com.htc.pitroad.servers;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Replacement of the log client's config and log server (com.htc.BiLogClient: RemoteConfig,
 * LogUploader):
 * - POST /init/N/ (body: the environment): the config, from the data file's log.expire_time,
 *   log.compress, log.package_size, log.package_line and log.version, with the url for the
 *   environment pointing back here at /log/;
 * - POST /log/s/ (the log lines, gzip when the Content-Type is application/gzip, else plain):
 *   stores the lines in the file logs and answers 200.
 */
final class LogServer implements HttpHandler {

    private static final String[] CONFIG = {"expire_time", "compress", "package_size", "package_line", "version"};

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.matches("/init/\\d+/")) {
            Properties data = Servers.data();
            JsonObject config = new JsonObject();
            for (String key : CONFIG) {
                config.add(key, new JsonParser().parse(data.getProperty("log." + key)));
            }
            JsonObject url = new JsonObject();
            url.addProperty(new String(Servers.body(exchange), StandardCharsets.UTF_8),
                    "http://127.0.0.1:" + exchange.getLocalAddress().getPort() + "/log/");
            config.add("url", url);
            Servers.answer(exchange, 200, config.toString());
        } else if (path.equals("/log/s/")) {
            Servers.append("logs", new String(Servers.body(exchange), StandardCharsets.UTF_8));
            Servers.answer(exchange, 200, "");
        } else {
            Servers.answer(exchange, 404, "");
        }
    }
}
