package com.htc.pitroad.servers;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Replacement of the app data sync server (appminer/database/ServerDataHelper):
 * - POST /app/meta/get?hc=… (form c, l, av, pkg, v): the package's figures {c, am, mm, lr, gt, nu,
 *   ng, bp, fp}: those of the data file's app.PACKAGE (in that order, comma-separated; category
 *   "Games" marks a game), with each device's latest upload counted in: one more device for nu
 *   and ng, one more lock (lr) or game tuning (gt) when it reports one, the larger peak memory,
 *   averaged memory and power (each only where the upload measured it: above 0);
 * - POST /app/meta/update (gzip JSON {id, meta: [{p, v, mm, am, ad, l, gt, bp, fp}], …}): stores
 *   the upload, one a line, in the file sync-uploads;
 * - GET /power/profile/version: the data file's power.version;
 * - POST /power/profile/get (gzip JSON {pkgs, plt, ver}): {"profiles": […]} from the data file's
 *   power.PACKAGE (Platform|Version|Project|Sku|ActivityName|Profile|AllowUserOnOff) for the
 *   platform and version asked.
 */
final class SyncServer implements HttpHandler {

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Properties data = Servers.data();
        switch (exchange.getRequestURI().getPath()) {
        case "/app/meta/get":
            Servers.answer(exchange, 200, figures(data, Servers.form(exchange).get("pkg")).toString());
            break;
        case "/app/meta/update":
            JsonObject upload = new JsonParser().parse(new String(Servers.body(exchange), StandardCharsets.UTF_8))
                    .getAsJsonObject();
            Servers.append("sync-uploads", upload + "\n");
            Servers.answer(exchange, 200, "");
            break;
        case "/power/profile/version":
            Servers.answer(exchange, 200, data.getProperty("power.version"));
            break;
        case "/power/profile/get":
            Servers.answer(exchange, 200, profiles(data, new JsonParser().parse(
                    new String(Servers.body(exchange), StandardCharsets.UTF_8)).getAsJsonObject()).toString());
            break;
        default:
            Servers.answer(exchange, 404, "");
        }
    }

    private static JsonObject figures(Properties data, String packageName) throws IOException {
        String[] held = data.getProperty("app." + packageName, ",0,0,0,0,0,0,0,0").split(",");
        long am = Long.parseLong(held[1]);
        long mm = Long.parseLong(held[2]);
        long lr = Long.parseLong(held[3]);
        long gt = Long.parseLong(held[4]);
        long nu = Long.parseLong(held[5]);
        long ng = Long.parseLong(held[6]);
        double bp = Double.parseDouble(held[7]);
        double fp = Double.parseDouble(held[8]);
        // the devices that each average counts: an upload's figure only where it is above 0, the
        // app's "not measured"
        long amDevices = nu;
        long bpDevices = nu;
        long fpDevices = nu;
        for (JsonObject meta : latestUploads(packageName).values()) {
            if (meta.get("am").getAsLong() > 0) {
                am = (am * amDevices + meta.get("am").getAsLong()) / ++amDevices;
            }
            if (meta.get("bp").getAsDouble() > 0) {
                bp = (bp * bpDevices + meta.get("bp").getAsDouble()) / ++bpDevices;
            }
            if (meta.get("fp").getAsDouble() > 0) {
                fp = (fp * fpDevices + meta.get("fp").getAsDouble()) / ++fpDevices;
            }
            mm = Math.max(mm, meta.get("mm").getAsLong());
            lr += meta.get("l").getAsLong() > 0 ? 1 : 0;
            gt += meta.get("gt").getAsLong() > 0 ? 1 : 0;
            nu++;
            ng++;
        }
        JsonObject figures = new JsonObject();
        figures.addProperty("c", held[0]);
        figures.addProperty("am", am);
        figures.addProperty("mm", mm);
        figures.addProperty("lr", lr);
        figures.addProperty("gt", gt);
        figures.addProperty("nu", nu);
        figures.addProperty("ng", ng);
        figures.addProperty("bp", bp);
        figures.addProperty("fp", fp);
        return figures;
    }

    /** Each device's latest upload of the package's figures. */
    private static Map<String, JsonObject> latestUploads(String packageName) throws IOException {
        Map<String, JsonObject> latest = new HashMap<>();
        if (Files.exists(Servers.file("sync-uploads"))) {
            for (String line : Files.readAllLines(Servers.file("sync-uploads"))) {
                JsonObject upload = new JsonParser().parse(line).getAsJsonObject();
                for (JsonElement meta : upload.getAsJsonArray("meta")) {
                    if (packageName.equals(meta.getAsJsonObject().get("p").getAsString())) {
                        latest.put(upload.get("id").getAsString(), meta.getAsJsonObject());
                    }
                }
            }
        }
        return latest;
    }

    private static JsonObject profiles(Properties data, JsonObject query) {
        JsonArray profiles = new JsonArray();
        for (JsonElement packageName : query.getAsJsonArray("pkgs")) {
            String[] held = data.getProperty("power." + packageName.getAsString(), "").split("\\|");
            if (held.length == 7 && held[0].equals(query.get("plt").getAsString())
                    && held[1].equals(query.get("ver").getAsString())) {
                JsonObject profile = new JsonObject();
                profile.addProperty("PackageName", packageName.getAsString());
                profile.addProperty("Platform", held[0]);
                profile.addProperty("Version", held[1]);
                profile.addProperty("Project", held[2]);
                profile.addProperty("Sku", held[3]);
                profile.addProperty("ActivityName", held[4]);
                profile.addProperty("Profile", held[5]);
                profile.addProperty("AllowUserOnOff", Boolean.parseBoolean(held[6]));
                profiles.add(profile);
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("profiles", profiles);
        return answer;
    }
}
