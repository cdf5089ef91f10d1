package com.htc.pitroad.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.shadows.ShadowSystemProperties;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * The start of the replacements of the app's servers (not built into the app): the lock code
 * server ({@link LockCodeServer}), the gift server ({@link GiftServer}), the sync server
 * ({@link SyncServer}) and the log client's config and log server ({@link LogServer}). Each runs
 * on 127.0.0.1 at a port chosen at start, once in the JVM of a run; {@link #start} points the
 * app's address settings (Android system properties) at them, and names the remote config's data
 * (remote-config.properties) to its stand-in, ConfigManager.
 *
 * They answer from the requests and the data file servers.properties beside them (or the file
 * that -Dpitroad.servers.data names), read at each request. What they mail, store and log goes to
 * a folder of its own for each JVM under -Dpitroad.servers.out (target/servers by default).
 */
public final class Servers {

    private static final String DATA = "stubs/servers/servers.properties";
    /** The remote config's data, which its stand-in (ConfigManager) reads when a run gives none. */
    private static final String REMOTE_CONFIG = "stubs/servers/remote-config.properties";
    private static final Map<String, String> settings = new LinkedHashMap<>();

    private Servers() {
    }

    /** Starts the replacements once, and points the app's settings at them. */
    public static synchronized void start() {
        if (settings.isEmpty()) {
            String lockCode = run(new LockCodeServer());
            String sync = run(new SyncServer());
            String log = run(new LogServer());
            settings.put("com.htc.pitroad.lockcodeserver", lockCode);
            settings.put("com.htc.pitroad.lockcodeserver_alt", lockCode);
            settings.put("com.htc.pitroad.giftserver", run(new GiftServer()));
            settings.put("com.htc.pitroad.syncserver", sync);
            settings.put("com.htc.pitroad.syncserver_alt", sync);
            settings.put("com.htc.pitroad.bi.configserver", log);
            settings.put("com.htc.pitroad.bi.logserver", log);
            settings.put("com.htc.pitroad.bi.logserver_staging", log);
        }
        settings.forEach(ShadowSystemProperties::override);
        System.setProperty("com.htc.lib1.dm.server", REMOTE_CONFIG);
    }

    private static String run(HttpHandler handler) {
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", handler);
            server.start();
            return "http://127.0.0.1:" + server.getAddress().getPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The data file, as it is now. */
    static Properties data() throws IOException {
        return load(System.getProperty("pitroad.servers.data", DATA));
    }

    private static Properties load(String file) throws IOException {
        Properties data = new Properties();
        try (Reader in = Files.newBufferedReader(Paths.get(file))) {
            data.load(in);
        }
        return data;
    }

    /**
     * A run's own input: from now on the replacements answer from the data file with the given
     * keys set to the values after them (a copy in a new file); with none, from the data file.
     */
    public static void serve(String... changes) throws IOException {
        if (changes.length == 0) {
            System.clearProperty("pitroad.servers.data");
            return;
        }
        Properties data = load(DATA);
        for (int i = 0; i < changes.length; i += 2) {
            data.setProperty(changes[i], changes[i + 1]);
        }
        Path file = Files.createTempFile("servers", ".properties");
        file.toFile().deleteOnExit();
        try (Writer out = Files.newBufferedWriter(file)) {
            data.store(out, null);
        }
        System.setProperty("pitroad.servers.data", file.toString());
    }

    /** A file in the folder of this JVM's replacements. */
    public static Path file(String name) {
        return Paths.get(System.getProperty("pitroad.servers.out", "target/servers"),
                String.valueOf(ProcessHandle.current().pid()), name);
    }

    static void append(String name, String text) throws IOException {
        Path path = file(name);
        Files.createDirectories(path.getParent());
        Files.write(path, text.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    /** The request's body, unpacked when it came gzipped. */
    static byte[] body(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))
                || "application/gzip".equals(exchange.getRequestHeaders().getFirst("Content-Type"))) {
            in = new GZIPInputStream(in);
        }
        return in.readAllBytes();
    }

    /** The fields of a form body. */
    static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> fields = new HashMap<>();
        for (String pair : new String(body(exchange), StandardCharsets.UTF_8).split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                fields.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** The code mailed last to the address, or null. */
    public static String mailedCode(String address) throws IOException {
        Path mail = file("mail/" + address);
        String code = null;
        if (Files.exists(mail)) {
            Matcher matcher = Pattern.compile("code is (\\d+)").matcher(Files.readString(mail));
            while (matcher.find()) {
                code = matcher.group(1);
            }
        }
        return code;
    }

    /**
     * Verification codes for addresses: made and mailed on request (the mail is written to
     * mail/ADDRESS), good for the data file's code.minutes, used up when checked right.
     */
    static final class Codes {

        private final Map<String, String> codes = new HashMap<>();
        private final Map<String, Long> made = new HashMap<>();
        private final Random random = new SecureRandom();

        /** 0: a new code is mailed; 1: the code mailed before still holds and is not sent again. */
        synchronized int send(String key, String address, boolean resend, String subject) throws IOException {
            if (!resend && holds(key)) {
                return 1;
            }
            String code = String.format("%06d", random.nextInt(1000000));
            codes.put(key, code);
            made.put(key, System.currentTimeMillis());
            append("mail/" + address, "To: " + address + "\nSubject: " + subject + "\n\nYour verification code is "
                    + code + ".\n\n");
            return 0;
        }

        /** 0: right; 1: wrong, or none was made; 2: right but expired. */
        synchronized int check(String key, String code) throws IOException {
            if (!Objects.equals(code, codes.get(key))) {
                return 1;
            }
            if (!holds(key)) {
                return 2;
            }
            codes.remove(key);
            return 0;
        }

        private boolean holds(String key) throws IOException {
            long minutes = Long.parseLong(data().getProperty("code.minutes"));
            return codes.containsKey(key) && System.currentTimeMillis() - made.get(key) < minutes * 60000;
        }
    }
}
