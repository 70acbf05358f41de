package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/*
 * Stand-in for the OpenWeatherMap 5 day / 3 hour forecast API: an HTTP server answering
 * GET /data/2.5/forecast?lat=..&lon=..&appid=.. with the forecast of the place in a weather data
 * file that is nearest to lat/lon. appid is not checked; temperatures are in kelvin, as the API
 * gives them without a units parameter.
 *
 * Run:   java -cp target/classes stubs.ForecastServer <weather-file> <port>    (port 0 = a free one)
 * Tests: ForecastServer s = ForecastServer.start(file, 0); s.getPort(); s.close();
 *
 * Weather file ('#' starts a comment line; no quotes in the texts):
 *   place=Moscow;RU;55.7558;37.6173      starts a place: name;country;lat;lon
 *   2026-12-17;-8;-3;85;1012;4.5;200;600;13;Snow;light snow
 *     one line a day: date (UTC);min C;max C;humidity %;pressure hPa (integer);wind m/s;wind deg;
 *     condition id;icon number;main;description
 * Each day gives eight 3-hourly steps, 00:00 to 21:00 UTC: the temperature runs on a cosine from
 * the day's min at 03:00 to its max at 15:00 (the step's temp_min and temp_max are its temp); the
 * icon gets "d" from 06:00 to 15:00 and "n" otherwise; the other values are the day's.
 *
 * Answer: {"cod":"200","message":0,"cnt":40,"list":[{"dt":1797465600,"main":{"temp":265.88,
 * "temp_min":265.88,"temp_max":265.88,"pressure":1012,"humidity":85},"weather":[{"id":600,
 * "main":"Snow","description":"light snow","icon":"13n"}],"wind":{"speed":4.5,"deg":200},
 * "dt_txt":"2026-12-17 00:00:00"},...],"city":{"name":"Moscow","coord":{"lat":55.7558,
 * "lon":37.6173},"country":"RU"}}
 */
public class ForecastServer implements Closeable {
    /** Each place: its place= fields, then its day lines split at ';'. */
    final List<List<String[]>> places = new ArrayList<>();
    final HttpServer server;

    public ForecastServer(String weatherFile, int port) throws IOException {
        for (String l : Files.readAllLines(Paths.get(weatherFile), StandardCharsets.UTF_8)) {
            l = l.trim();
            if (l.startsWith("place=")) places.add(new ArrayList<>());
            if (!l.isEmpty() && !l.startsWith("#"))
                places.get(places.size() - 1).add(l.replaceFirst("^place=", "").split("\\s*;\\s*"));
        }
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/data/2.5/forecast", this::handle);
        server.start();
    }

    public static ForecastServer start(String weatherFile, int port) throws IOException {
        return new ForecastServer(weatherFile, port);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        System.out.println("Forecast stand-in listening on port " + start(args[0], Integer.parseInt(args[1])).getPort());
    }

    void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        for (String kv : query == null ? new String[0] : query.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
        send(ex, forecast(Double.parseDouble(q.get("lat")), Double.parseDouble(q.get("lon"))));
    }

    static void send(HttpExchange ex, String json) throws IOException {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }

    String forecast(double lat, double lon) {
        List<String[]> best = null;
        double bestDist = Double.MAX_VALUE;
        for (List<String[]> p : places) {
            double dy = Double.parseDouble(p.get(0)[2]) - lat;
            double dx = (Double.parseDouble(p.get(0)[3]) - lon) * Math.cos(Math.toRadians(lat));
            if (dx * dx + dy * dy < bestDist) {
                bestDist = dx * dx + dy * dy;
                best = p;
            }
        }
        StringBuilder list = new StringBuilder();
        int n = 0;
        for (String[] d : best.subList(1, best.size())) {
            double min = Double.parseDouble(d[1]), max = Double.parseDouble(d[2]);
            for (int h = 0; h < 24; h += 3, n++) {
                String k = String.format(Locale.ROOT, "%.2f",
                        273.15 + min + (max - min) * (1 - Math.cos(Math.PI * (h - 3) / 12)) / 2);
                list.append(n > 0 ? "," : "").append(String.format(Locale.ROOT, "{\"dt\":%d,\"main\":{\"temp\":%s,"
                                + "\"temp_min\":%s,\"temp_max\":%s,\"pressure\":%s,\"humidity\":%s},\"weather\":[{\"id\":%s,"
                                + "\"main\":\"%s\",\"description\":\"%s\",\"icon\":\"%s%s\"}],\"wind\":{\"speed\":%s,"
                                + "\"deg\":%s},\"dt_txt\":\"%s %02d:00:00\"}",
                        LocalDate.parse(d[0]).toEpochDay() * 86400 + h * 3600, k, k, k, d[4], d[3], d[7],
                        d[9], d[10], d[8], h >= 6 && h <= 15 ? "d" : "n", d[5], d[6], d[0], h));
            }
        }
        String[] p = best.get(0);
        return String.format(Locale.ROOT, "{\"cod\":\"200\",\"message\":0,\"cnt\":%d,\"list\":[%s],\"city\":"
                + "{\"name\":\"%s\",\"coord\":{\"lat\":%s,\"lon\":%s},\"country\":\"%s\"}}", n, list, p[0], p[2], p[3], p[1]);
    }
}
