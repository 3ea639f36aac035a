/*
 * Stand-in for the terminal operator's query service (not part of the app), for running and
 * testing the app here. It answers GET /invoke/TPT_MobileApps.services/QRequest over HTTPS on
 * 127.0.0.1, at the port of the app's R.string.port_number, to requests that carry the app's Basic
 * credentials (from the same strings.xml), with the key and certificate of stubs/server.p12. It
 * selects from the records of stubs/query-data.txt by the request's parameters and answers as the
 * real service does: the JSON, HTML-escaped, in a table cell; a data-table indented by two spaces,
 * whose single row comes as an object instead of an array.
 *
 * java stubs/QueryService.java stubs/query-data.txt stubs/server.p12 src/main/res/values/strings.xml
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
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class QueryService {

    /** One table of records: its columns ("*" marks one that selects but is not sent), the
     *  request parameters that select on a column, and its rows. */
    static class Table {
        String[] columns;
        Map<String, Integer> filters = new HashMap<>();
        List<String[]> rows = new ArrayList<>();
    }

    static final Map<String, Table> TABLES = new HashMap<>();
    static String expectedAuthorization;

    public static void main(String[] args) throws Exception {
        load(Path.of(args[0]));
        String strings = Files.readString(Path.of(args[2]));
        String credentials = string(strings, "username") + ":" + string(strings, "password");
        expectedAuthorization = "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));

        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[1])) {
            keys.load(in, "stubpass".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "stubpass".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        int port = Integer.parseInt(string(strings, "port_number"));
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/invoke/TPT_MobileApps.services/QRequest", QueryService::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("query service stand-in on 127.0.0.1:" + port);
    }

    static String string(String stringsXml, String name) {
        Matcher m = Pattern.compile("name=\"" + name + "\">([^<]*)<").matcher(stringsXml);
        if (!m.find()) throw new IllegalArgumentException("no string " + name);
        return m.group(1);
    }

    /** Reads the sections of the data file: "[NAME ...]", an optional "filter" line, the columns,
     *  then one row a line, fields split at "|". */
    static void load(Path file) throws IOException {
        Table table = null;
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            if (line.startsWith("[")) {
                table = new Table();
                for (String name : line.substring(1, line.indexOf(']')).split(" ")) TABLES.put(name, table);
            } else if (line.startsWith("filter ")) {
                for (String pair : line.substring(7).split("\\|")) {
                    String[] p = pair.split("=", 2);
                    table.filters.put(p[0], List.of(table.columns).indexOf(p[1]));
                }
            } else if (table.columns == null) {
                table.columns = line.split("\\|", -1);
            } else {
                table.rows.add(line.split("\\|", -1));
            }
        }
    }

    static void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String name = query.get("inRequestName");
        if (!exchange.getRequestURI().getPath().equals("/invoke/TPT_MobileApps.services/QRequest")) {
            status = 404;
            body = "Not found";
        } else if (!expectedAuthorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            status = 401;
            body = "Unauthorized";
            exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"QRequest\"");
        } else if (name == null || !TABLES.containsKey(name)) {
            status = 400;
            body = "Unknown request " + name;
        } else if (name.equals("MOBICONFIG")) {
            body = page(config(query.get("inRequestId")));
        } else {
            Map<String, String> params = new LinkedHashMap<>();
            for (int i = 1; query.containsKey("inParamName" + i); i++) {
                params.put(query.get("inParamName" + i), query.getOrDefault("inParamValue" + i, ""));
            }
            Table table = TABLES.get(name);
            body = page(dataTable(table, select(table, params)));
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "text/html; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            String[] p = pair.split("=", 2);
            query.put(URLDecoder.decode(p[0], StandardCharsets.UTF_8),
                    p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    /** The rows that every parameter with a filter column selects: "ALL" and "--" select all,
     *  and an empty cell (such as a public announcement's recipient) matches any value. */
    static List<String[]> select(Table table, Map<String, String> params) {
        List<String[]> found = new ArrayList<>();
        for (String[] row : table.rows) {
            boolean match = true;
            for (Map.Entry<String, String> param : params.entrySet()) {
                Integer column = table.filters.get(param.getKey());
                String value = param.getValue();
                if (column == null || value.equals("ALL") || value.equals("--")) continue;
                match &= row[column].isEmpty() || row[column].equals(value);
            }
            if (match) found.add(row);
        }
        return found;
    }

    /** The MOBICONFIG answer: the configured keys, and ANNOUNCEMENTS_FOUND for the device that
     *  asks. */
    static String config(String device) {
        Map<String, String> announcementsFor = new HashMap<>();
        announcementsFor.put("AnnType", "ALL");
        announcementsFor.put("RecipientMacId", device == null ? "" : device);
        boolean found = !select(TABLES.get("GET_ANNOUNCEMENTS"), announcementsFor).isEmpty();
        StringBuilder json = new StringBuilder("{\n");
        for (String[] row : TABLES.get("MOBICONFIG").rows) {
            json.append("  ").append(quote(row[0])).append(" : ").append(quote(row[1])).append(",\n");
        }
        return json.append("  \"ANNOUNCEMENTS_FOUND\" : ").append(quote(String.valueOf(found))).append("\n}").toString();
    }

    static String dataTable(Table table, List<String[]> rows) {
        List<Integer> sent = new ArrayList<>();
        for (int i = 0; i < table.columns.length; i++) {
            if (!table.columns[i].startsWith("*")) sent.add(i);
        }
        StringBuilder json = new StringBuilder();
        json.append("{\n  \"outResponseDoc\" : {\n    \"outResponseDocList\" : {\n      \"query-response\" : {\n");
        json.append("        \"data-table\" : {\n          \"@count\" : \"").append(rows.size()).append("\",\n");
        json.append("          \"columns\" : {\n            \"column\" : ").append(list(table.columns, sent)).append("\n          },\n");
        json.append("          \"rows\" : {\n            \"row\" : ");
        if (rows.size() != 1) json.append("[ ");
        for (int r = 0; r < rows.size(); r++) {
            json.append(r > 0 ? ", " : "").append("{\n              \"field\" : ").append(list(rows.get(r), sent)).append("\n            }");
        }
        if (rows.size() != 1) json.append(" ]");
        return json.append("\n          }\n        }\n      }\n    }\n  }\n}").toString();
    }

    static String list(String[] values, List<Integer> indexes) {
        StringBuilder list = new StringBuilder("[ ");
        for (int i = 0; i < indexes.size(); i++) {
            list.append(i > 0 ? ", " : "").append(quote(values[indexes.get(i)]));
        }
        return list.append(" ]").toString();
    }

    static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static String page(String json) {
        String escaped = json.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
        return "<HTML><HEAD><TITLE>QRequest</TITLE></HEAD><BODY>\n<TABLE>\n<TR><TD>" + escaped + "</TD></TR>\n</TABLE>\n</BODY></HTML>\n";
    }
}
