/*
 * Stand-in for the outside servers the app talks to, run on this machine over HTTPS:
 * - api.openweathermap.org: /data/2.5/weather?id=ID and /data/2.5/find?q=NAME in OpenWeatherMap's
 *   JSON shape (no units asked for: temperature in Kelvin, pressure in hPa, dt in seconds);
 * - api.awekas.at: /current.php?key=KEY in the shape the app's AWEKAS task reads;
 * - a webhook receiver: any other path answers 200 and is recorded (time and path).
 * Every answer is computed from the request and the readings file, read anew on each request.
 * The app's JVM maps both names to 127.0.0.1 (stubs/hosts) and trusts the certificate that the
 * build makes (target/tls); see README.md.
 *
 * Start: java stubs/server/weatherstub/WeatherStubServer.java [readings] [keystore] [webhook log]
 */
package weatherstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Readings file (Java properties), one block per station:
 * <pre>
 * owm.ID.name, owm.ID.lat, owm.ID.lon, owm.ID.temp (°C), owm.ID.humidity (%), owm.ID.pressure (hPa)
 * awekas.KEY.temp, .humidity, .pressure (hPa), .temp_in, .humidity_in
 * </pre>
 * An entry's optional .time (Unix seconds) is its reading time, else the file's modification time.
 */
public final class WeatherStubServer implements AutoCloseable {
    private final HttpsServer server;
    private final Path readings;
    private final Path webhookLog;
    /** The webhook calls received, each as "ISO time path?query". */
    public final List<String> webhookCalls = Collections.synchronizedList(new ArrayList<>());

    public WeatherStubServer(Path readings, Path keystore, Path webhookLog, int port) throws Exception {
        this.readings = readings;
        this.webhookLog = webhookLog;
        char[] pass = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore.toFile())) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        // the default provider: inside Robolectric that is Conscrypt, elsewhere the JDK's own
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ctx));
        server.createContext("/", this::handle);
        server.start();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
        int status = 200;
        String body;
        try {
            Properties p = loadReadings();
            if (path.equals("/data/2.5/weather")) {
                String id = query.getOrDefault("id", "");
                if (p.getProperty("owm." + id + ".name") == null) {
                    status = 404;
                    body = "{\"cod\":\"404\",\"message\":\"city not found\"}";
                } else {
                    body = owmStation(p, id);
                }
            } else if (path.equals("/data/2.5/find")) {
                String q = query.getOrDefault("q", "").split(",")[0].trim().toLowerCase(Locale.ROOT);
                List<String> list = new ArrayList<>();
                for (String id : ids(p, "owm.")) {
                    if (!q.isEmpty() && p.getProperty("owm." + id + ".name").toLowerCase(Locale.ROOT).contains(q))
                        list.add(owmStation(p, id));
                }
                body = "{\"message\":\"accurate\",\"cod\":\"200\",\"count\":" + list.size()
                        + ",\"list\":[" + String.join(",", list) + "]}";
            } else if (path.equals("/current.php")) {
                String key = query.getOrDefault("key", "");
                String k = "awekas." + key + ".";
                if (p.getProperty(k + "temp") == null) {
                    body = "{\"error\": \"invalid key\"}";
                } else {
                    body = String.format(Locale.ROOT, "{\"current\":{\"datatimestamp\":%d,\"temperature\":%s,"
                                    + "\"humidity\":%s,\"airpress_rel\":%s,\"indoortemperature\":%s,\"indoorhumidity\":%s}}",
                            time(p, k), num(p, k + "temp"), num(p, k + "humidity"), num(p, k + "pressure"),
                            num(p, k + "temp_in"), num(p, k + "humidity_in"));
                }
            } else {
                String call = Instant.now() + " " + ex.getRequestURI();
                webhookCalls.add(call);
                if (webhookLog != null)
                    Files.writeString(webhookLog, call + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                body = "OK";
            }
        } catch (Exception e) {
            status = 500;
            body = "{\"cod\":\"500\",\"message\":\"" + e.getMessage() + "\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private String owmStation(Properties p, String id) throws IOException {
        String k = "owm." + id + ".";
        double kelvin = Math.round((Double.parseDouble(p.getProperty(k + "temp")) + 273.15) * 100) / 100.0;
        return String.format(Locale.ROOT, "{\"coord\":{\"lon\":%s,\"lat\":%s},\"main\":{\"temp\":%s,"
                        + "\"pressure\":%s,\"humidity\":%s},\"dt\":%d,\"id\":%s,\"name\":\"%s\",\"cod\":200}",
                num(p, k + "lon"), num(p, k + "lat"), kelvin, num(p, k + "pressure"), num(p, k + "humidity"),
                time(p, k), id, p.getProperty(k + "name").replace("\\", "\\\\").replace("\"", "\\\""));
    }

    private Properties loadReadings() throws IOException {
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(readings, StandardCharsets.UTF_8)) {
            p.load(r);
        }
        return p;
    }

    private static TreeSet<String> ids(Properties p, String prefix) {
        TreeSet<String> ids = new TreeSet<>();
        for (String name : p.stringPropertyNames()) {
            if (name.startsWith(prefix) && name.endsWith(".name"))
                ids.add(name.substring(prefix.length(), name.length() - ".name".length()));
        }
        return ids;
    }

    /** A number from the file, checked as one so that the JSON stays valid. */
    private static String num(Properties p, String key) {
        return String.valueOf(Double.parseDouble(p.getProperty(key, "0").trim()));
    }

    private long time(Properties p, String prefix) throws IOException {
        String t = p.getProperty(prefix + "time");
        return t != null ? Long.parseLong(t.trim()) : Files.getLastModifiedTime(readings).toMillis() / 1000;
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    public static void main(String[] args) throws Exception {
        Path readings = Paths.get(args.length > 0 ? args[0] : "stubs/readings.properties");
        Path keystore = Paths.get(args.length > 1 ? args[1] : "target/tls/server.p12");
        Path log = Paths.get(args.length > 2 ? args[2] : "target/webhooks.log");
        new WeatherStubServer(readings, keystore, log, 443);
        System.out.println("Stub server on https://127.0.0.1:443, readings " + readings.toAbsolutePath()
                + ", webhook calls in " + log.toAbsolutePath());
    }
}
