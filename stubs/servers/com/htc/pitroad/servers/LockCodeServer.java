package com.htc.pitroad.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;

/**
 * Replacement of the app lock's code server (applock/util/LockCodeClient), for a forgotten pattern
 * with a Google-account backup: POST /lockapps/code/generate (form ea, rs, c, l) mails a code to
 * the address ea and answers {"gr":0}, or {"gr":1} when the code mailed before still holds and rs
 * is not true; POST /lockapps/code/verify (ea, vc, c, l) answers {"vr":0} for the right code,
 * 1 for a wrong one, 2 for an expired one.
 */
final class LockCodeServer implements HttpHandler {

    private final Servers.Codes codes = new Servers.Codes();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = Servers.form(exchange);
        String address = form.get("ea");
        switch (exchange.getRequestURI().getPath()) {
        case "/lockapps/code/generate":
            Servers.answer(exchange, 200, "{\"gr\":"
                    + codes.send(address, address, "true".equals(form.get("rs")), "Your app lock code") + "}");
            break;
        case "/lockapps/code/verify":
            Servers.answer(exchange, 200, "{\"vr\":" + codes.check(address, form.get("vc")) + "}");
            break;
        default:
            Servers.answer(exchange, 404, "");
        }
    }
}
