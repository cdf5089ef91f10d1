package com.htc.pitroad.servers;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * Replacement of the gift server (GiftConfig.giftServer, called through GiftServerAdapter). The
 * event (gift.event) and its dates (gift.activate, gift.waiting, gift.publish) come from the data
 * file; its status from today's date: 100 before activate, 102 open until waiting, 103 until
 * publish, 104 from publish on.
 * - POST /gift/status/get: {"ac": event, "as": status};
 * - POST /gift/date/get (ac): {"dr":0, "av", "wt", "pb": the dates}, dr 1 for another event;
 * - POST /gift/email/update (ac, ea, rs, c, l): mails a code to ea, {"gr":0}, or 1 when the code
 *   mailed before still holds and rs is not true;
 * - POST /gift/code/update (ac, ea, vc, c, l): {"vr":0} right, 1 wrong, 2 expired.
 * The last two answer 10 for another event and 11 while the event is not open.
 */
final class GiftServer implements HttpHandler {

    private final Servers.Codes codes = new Servers.Codes();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Properties data = Servers.data();
        Map<String, String> form = Servers.form(exchange);
        String event = data.getProperty("gift.event");
        int status = status(data);
        boolean thisEvent = event.equals(form.get("ac"));
        String key = form.get("ea");
        JsonObject answer = new JsonObject();
        switch (exchange.getRequestURI().getPath()) {
        case "/gift/status/get":
            answer.addProperty("ac", event);
            answer.addProperty("as", status);
            break;
        case "/gift/date/get":
            answer.addProperty("dr", thisEvent ? 0 : 1);
            if (thisEvent) {
                answer.addProperty("av", data.getProperty("gift.activate"));
                answer.addProperty("wt", data.getProperty("gift.waiting"));
                answer.addProperty("pb", data.getProperty("gift.publish"));
            }
            break;
        case "/gift/email/update":
            answer.addProperty("gr", !thisEvent ? 10 : status != 102 ? 11
                    : codes.send(key, key, "true".equals(form.get("rs")), "Your gift event code"));
            break;
        case "/gift/code/update":
            answer.addProperty("vr", !thisEvent ? 10 : status != 102 ? 11 : codes.check(key, form.get("vc")));
            break;
        default:
            Servers.answer(exchange, 404, "");
            return;
        }
        Servers.answer(exchange, 200, answer.toString());
    }

    private static int status(Properties data) {
        long now = System.currentTimeMillis();
        return now < time(data, "gift.activate") ? 100 : now < time(data, "gift.waiting") ? 102
                : now < time(data, "gift.publish") ? 103 : 104;
    }

    private static long time(Properties data, String key) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ", Locale.US).parse(data.getProperty(key)).getTime();
        } catch (ParseException e) {
            throw new IllegalStateException(key, e);
        }
    }
}
