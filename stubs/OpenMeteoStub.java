// Stand-in for the Open-Meteo forecast API (GET /v1/forecast), which this machine cannot reach.
// It answers the two shapes that WeatherService.parse() reads, with values computed from the point
// and the time. Run: java stubs/OpenMeteoStub.java PORT, then -Dorbit.weather=http://localhost:PORT.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public final class OpenMeteoStub {
    private static final long QUARTER = 15L * 60L * 1000L;

    /**
     * Starts the stand-in on localhost; port 0 takes a free one.
     */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/v1/forecast", OpenMeteoStub::forecast);
        server.start();
        return server;
    }

    /**
     * The current UTC time to the quarter hour.
     */
    public static long now() {
        return System.currentTimeMillis() / QUARTER * QUARTER;
    }

    /**
     * Colder towards the poles, warmest in the local afternoon; one decimal.
     */
    public static double temperature(double lat, double lon, long time) {
        double solarHour = (time % 86_400_000L) / 3_600_000d + lon / 15;
        return Math.round(10 * (28 - .55 * Math.abs(lat) + 6 * Math.sin((solarHour - 9) * Math.PI / 12))) / 10d;
    }

    private static void forecast(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        for (String pair : String.valueOf(exchange.getRequestURI().getQuery()).split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? kv[1] : "");
        }
        double lat = Double.parseDouble(query.get("latitude")), lon = Double.parseDouble(query.get("longitude"));
        long time = now();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        double temperature = temperature(lat, lon, time), wind = 3 + Math.abs(lat - lon) % 9;
        int code = (int) Math.abs(lat + lon) % 4;
        int day = Math.cos((time % 86_400_000L / 3_600_000d + lon / 15 - 12) * Math.PI / 12) > 0 ? 1 : 0;
        String body = query.containsKey("current")
                ? String.format(Locale.US, "{\"current\":{\"time\":\"%s\",\"temperature_2m\":%.1f,\"weather_code\":%d,"
                + "\"wind_speed_10m\":%.1f,\"is_day\":%d}}", format.format(time), temperature, code, wind, day)
                : String.format(Locale.US, "{\"current_weather\":{\"time\":\"%s\",\"temperature\":%.1f,\"weathercode\":%d,"
                + "\"windspeed\":%.1f}}", format.format(time), temperature, code, wind);
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
        System.out.println("Open-Meteo stand-in on http://localhost:" + args[0]);
    }
}
