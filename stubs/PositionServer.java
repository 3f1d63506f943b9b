/*
 * Stand-in for the position and aerodrome server, which cannot be had here. An HTTP server on
 * 127.0.0.1 that answers the two requests of DisplayActivity:
 * - POST /receptionADSB.php (form fields identavion, latavion, lonavion, altavion, vitavion,
 *   bearavion, timeavion) keeps that ident's latest position and answers with a JSON array of the
 *   other idents' latest positions posted in the last 30 s within 48 NM, each {"ident", "deltax",
 *   "deltay", "deltaz", "vitesse", "bearing"}: km east and km north of the poster, metres above it,
 *   and the speed and bearing they posted;
 * - GET /requestAD.php?identavion=...&latavion=...&lonavion=... answers with a JSON array
 *   {"identAD", "latAD", "lonAD", "typeAD"} of the aerodromes of its data file (one a line: ident
 *   latitude longitude type) within 48 NM of that point.
 *
 * Run: java stubs/PositionServer.java <port> <aerodromes file>
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PositionServer {

    private static final double EARTH_RADIUS_KM = 6371;
    private static final double RANGE_KM = 48 * 1.852;
    private static final long RECENT_MS = 30000;

    private final HttpServer server;
    private final List<String[]> aerodromes = new ArrayList<String[]>();
    private final Map<String, Map<String, String>> positions = new HashMap<String, Map<String, String>>();
    private final Map<String, Long> postedAt = new HashMap<String, Long>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: java stubs/PositionServer.java <port> <aerodromes file>");
            System.exit(2);
        }
        new PositionServer(Integer.parseInt(args[0]), args[1]);
        System.out.println("position server stand-in listening on 127.0.0.1:" + args[0]);
    }

    public PositionServer(int port, String aerodromesFile) throws IOException {
        for (String line : Files.readAllLines(Paths.get(aerodromesFile), StandardCharsets.UTF_8)) {
            String data = line.replaceAll("#.*", "").trim();
            if (!data.isEmpty()) {
                aerodromes.add(data.split("\\s+"));
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 10);
        server.createContext("/receptionADSB.php", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                answer(exchange, receivePosition(parse(body)));
            }
        });
        server.createContext("/requestAD.php", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange, nearbyAerodromes(parse(exchange.getRequestURI().getRawQuery())));
            }
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The requests received so far, each as its path and form or query fields. */
    public List<String> getRequests() {
        synchronized (requests) {
            return new ArrayList<String>(requests);
        }
    }

    private Map<String, String> parse(String form) throws IOException {
        Map<String, String> fields = new HashMap<String, String>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                String[] keyValue = pair.split("=", 2);
                fields.put(URLDecoder.decode(keyValue[0], "UTF-8"), keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
            }
        }
        return fields;
    }

    private void answer(HttpExchange exchange, String json) throws IOException {
        String request = exchange.getRequestURI().getPath() + " " + json;
        System.out.println("position server stand-in: " + exchange.getRequestMethod() + " " + request);
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private synchronized String receivePosition(Map<String, String> form) {
        requests.add("receptionADSB.php " + form);
        String ident = form.get("identavion");
        positions.put(ident, form);
        postedAt.put(ident, System.currentTimeMillis());
        double lat = Double.parseDouble(form.get("latavion"));
        double lon = Double.parseDouble(form.get("lonavion"));
        double alt = Double.parseDouble(form.get("altavion"));
        StringBuilder json = new StringBuilder("[");
        for (Map.Entry<String, Map<String, String>> entry : positions.entrySet()) {
            Map<String, String> other = entry.getValue();
            if (entry.getKey().equals(ident) || System.currentTimeMillis() - postedAt.get(entry.getKey()) > RECENT_MS) {
                continue;
            }
            double[] delta = offsetKm(lat, lon, Double.parseDouble(other.get("latavion")), Double.parseDouble(other.get("lonavion")));
            if (Math.hypot(delta[0], delta[1]) <= RANGE_KM) {
                json.append(json.length() > 1 ? "," : "").append(String.format(Locale.ROOT,
                        "{\"ident\":\"%s\",\"deltax\":%.4f,\"deltay\":%.4f,\"deltaz\":%.1f,\"vitesse\":%.1f,\"bearing\":%.1f}",
                        entry.getKey().replace("\"", ""), delta[0], delta[1], Double.parseDouble(other.get("altavion")) - alt,
                        Double.parseDouble(other.get("vitavion")), Double.parseDouble(other.get("bearavion"))));
            }
        }
        return json.append("]").toString();
    }

    private String nearbyAerodromes(Map<String, String> query) {
        requests.add("requestAD.php " + query);
        double lat = Double.parseDouble(query.get("latavion"));
        double lon = Double.parseDouble(query.get("lonavion"));
        StringBuilder json = new StringBuilder("[");
        for (String[] aerodrome : aerodromes) {
            double[] delta = offsetKm(lat, lon, Double.parseDouble(aerodrome[1]), Double.parseDouble(aerodrome[2]));
            if (Math.hypot(delta[0], delta[1]) <= RANGE_KM) {
                json.append(json.length() > 1 ? "," : "").append(String.format(Locale.ROOT,
                        "{\"identAD\":\"%s\",\"latAD\":%s,\"lonAD\":%s,\"typeAD\":\"%s\"}",
                        aerodrome[0], aerodrome[1], aerodrome[2], aerodrome[3]));
            }
        }
        return json.append("]").toString();
    }

    /** Km east and km north of the first point, by DrawView's flat-earth formula. */
    private static double[] offsetKm(double lat, double lon, double otherLat, double otherLon) {
        return new double[] {
                EARTH_RADIUS_KM * Math.cos(Math.toRadians(lat)) * Math.toRadians(otherLon - lon),
                EARTH_RADIUS_KM * Math.toRadians(otherLat - lat)};
    }
}
