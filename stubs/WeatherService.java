/*
 * Stand-in for the weather service's group query (not part of the app), for running and testing
 * the app here. It answers GET /data/2.5/group?id=...&units=...&APPID=... over HTTPS on
 * 127.0.0.1:443 (bound as root), with the key and certificate of stubs/server.p12, from the city
 * records of stubs/weather-data.txt, in the order of the ids asked for. It refuses an APPID other
 * than the key that the query service stand-in hands out (WEATHERAPIKEY_AND of
 * stubs/query-data.txt).
 *
 * java stubs/WeatherService.java stubs/weather-data.txt stubs/query-data.txt stubs/server.p12
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class WeatherService {

    static final Map<String, String[]> CITIES = new HashMap<>();
    static String apiKey;

    public static void main(String[] args) throws Exception {
        for (String line : Files.readAllLines(Path.of(args[0]), StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#")) CITIES.put(line.split("\\|")[0], line.split("\\|"));
        }
        for (String line : Files.readAllLines(Path.of(args[1]), StandardCharsets.UTF_8)) {
            if (line.startsWith("WEATHERAPIKEY_AND|")) apiKey = line.substring(line.indexOf('|') + 1);
        }

        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[2])) {
            keys.load(in, "stubpass".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "stubpass".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/data/2.5/group", WeatherService::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("weather service stand-in on 127.0.0.1:443");
    }

    static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] p = pair.split("=", 2);
            query.put(p[0], p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "");
        }
        int status = 200;
        String body;
        if (!apiKey.equals(query.get("APPID"))) {
            status = 401;
            body = "{\"cod\":401,\"message\":\"Invalid API key.\"}";
        } else {
            String units = query.getOrDefault("units", "");
            StringBuilder list = new StringBuilder();
            int count = 0;
            for (String id : query.getOrDefault("id", "").split(",")) {
                String[] city = CITIES.get(id);
                if (city == null) continue;
                double temp = Double.parseDouble(city[3]);
                double wind = Double.parseDouble(city[4]);
                // Records are metric; without units the service gives Kelvin, imperial Fahrenheit
                // and miles an hour.
                if (units.equals("imperial")) {
                    temp = temp * 9 / 5 + 32;
                    wind = wind / 0.44704;
                } else if (!units.equals("metric")) {
                    temp = temp + 273.15;
                }
                list.append(count++ > 0 ? "," : "").append(String.format(java.util.Locale.ROOT,
                        "{\"id\":%s,\"name\":\"%s\",\"weather\":[{\"icon\":\"%s\"}],\"main\":{\"temp\":%.2f},\"wind\":{\"speed\":%.2f}}",
                        city[0], city[1], city[2], temp, wind));
            }
            body = "{\"cnt\":" + count + ",\"list\":[" + list + "]}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
