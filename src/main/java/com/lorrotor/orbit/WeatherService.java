/*
 * Fetches the current temperature, weather code and wind speed for a coordinate over HTTP on a
 * background thread and caches them in the "orbit" SharedPreferences, which label() reads to build
 * a status line. refreshIfNeeded gates refresh with WeatherPolicy.fresh and a one-minute wait
 * after a failure. refresh runs one fetch at a time per process through a static flag and posts
 * the callback on the main looper. fetch tries two URL shapes in order, get reads the body within
 * status and size limits, and parse picks the matching JSON shape. parse leaves code and wind in
 * instance fields that refresh then writes beside the temperature.
 */
package com.lorrotor.orbit;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

final class WeatherService {
    interface Callback {
        void done();
    }

    /**
     * Three hours in milliseconds (10,800,000); label treats data older than twice this as stale.
     */
    static final long INTERVAL = 3L * 60L * 60L * 1000L;

    /**
     * Static, so the one-fetch-at-a-time rule spans every instance in the process.
     */
    private static final AtomicBoolean fetching = new AtomicBoolean();

    private final Context context;
    private final SharedPreferences prefs;
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Written by parse on the fetch thread and read right after by refresh on that same thread;
     * they hold only the last parsed values.
     */
    private int lastCode = 0;
    private float lastWind = 0f;

    WeatherService(Context appContext) {
        context = appContext.getApplicationContext();
        prefs = context.getSharedPreferences("orbit", Context.MODE_PRIVATE);
        WeatherJobService.schedule(context);
    }

    static String label(SharedPreferences prefs) {
        if (prefs.getBoolean("weatherReady", false)) {
            long age = System.currentTimeMillis() - prefs.getLong("weatherAt", 0L);
            // A reading from seven hours ago gives an age of 25,200,000, which is over 21,600,000,
            // so the manual-refresh suffix is appended.
            String stale = age > 2 * INTERVAL ? " · обновите вручную" : "";
            // The format "%+.0f" always prints a sign, so 3.4 becomes "+3".
            return String.format(Locale.getDefault(),
                    "%+.0f°C · обновлено %s%s",
                    prefs.getFloat("weatherTemp", 0f),
                    time(prefs.getLong("weatherAt", 0L)), stale);
        }
        // Reached only when no reading is ready; a stored failure time of zero counts as no
        // failure.
        if (prefs.getLong("weatherFailAt", 0L) > 0L)
            return "Пока не удалось получить температуру. Проверьте интернет и нажмите «Обновить погоду».";
        return "Температура обновляется…";
    }

    void refreshIfNeeded(float lat, float lon, Callback callback) {
        long now = System.currentTimeMillis();
        long last = prefs.getLong("weatherAt", 0L);

        // Refreshes only when the cached reading is not fresh for these coordinates and the last
        // failure is at least 60 s old or lies in the future. A failure 30 s ago gives 30,000 <
        // 60,000, so the fetch is skipped and the callback is still posted. With no failure
        // stored, now minus 0 passes.
        if (!WeatherPolicy.fresh(prefs.getBoolean("weatherReady", false), now, last,
                lat, lon, prefs.getFloat("weatherLatitude", 999f),
                prefs.getFloat("weatherLongitude", 999f))
                && (now - prefs.getLong("weatherFailAt", 0L) < 0L
                || now - prefs.getLong("weatherFailAt", 0L) >= 60_000L))
            refresh(lat, lon, callback);
        else if (callback != null) main.post(callback::done);
    }

    void refresh(float lat, float lon, Callback callback) {
        if (!fetching.compareAndSet(false, true)) {
            // While another fetch runs, the whole check is retried after one second instead of
            // starting a second request; without a callback the call is dropped.
            if (callback != null) main.postDelayed(() -> refreshIfNeeded(lat, lon, callback), 1_000L);
            return;
        }
        new Thread(() -> {
            try {
                float value = fetch(lat, lon);
                // NaN, infinities and values outside -100..70 go to the failure path.
                if (!Float.isFinite(value) || value < -100f || value > 70f)
                    throw new IOException("invalid temperature");
                // If the saved location moved more than 0.01 degrees during the fetch, the result
                // is dropped without recording success or failure; finally still clears the flag
                // and calls back.
                if (Math.abs(lat - prefs.getFloat("latitude", 55.05f)) > .01f
                        || Math.abs(lon - prefs.getFloat("longitude", 60.10f)) > .01f)
                    return;
                // commit writes before returning, so the callback posted in finally runs after the
                // new values are stored.
                prefs.edit()
                        .putBoolean("weatherReady", true)
                        .putFloat("weatherTemp", value)
                        .putInt("weatherCode", lastCode)
                        .putFloat("weatherWind", lastWind)
                        .putFloat("weatherLatitude", lat)
                        .putFloat("weatherLongitude", lon)
                        .putLong("weatherAt", System.currentTimeMillis())
                        .remove("weatherFailAt")
                        .commit();
            } catch (Exception ignored) {
                prefs.edit().putLong("weatherFailAt", System.currentTimeMillis()).apply();
            } finally {
                // Cleared in finally so an exception or early return never leaves the flag set.
                fetching.set(false);
                if (callback != null) main.post(callback::done);
            }
        }, "NM-Orbit-Weather").start();
    }


    private float fetch(float lat, float lon) throws Exception {
        // The second URL asks for the older current_weather shape and is tried only when the first
        // fails; the last error is rethrown. The orbit.weather property replaces scheme and host.
        String host = System.getProperty("orbit.weather", "https://api.open-meteo.com");
        String[] urls = {
                String.format(Locale.US,
                        host + "/v1/forecast" +
                                "?latitude=%.4f&longitude=%.4f" +
                                "&current=temperature_2m,weather_code,wind_speed_10m,is_day" +
                                "&timezone=UTC", lat, lon),
                String.format(Locale.US,
                        host + "/v1/forecast" +
                                "?latitude=%.4f&longitude=%.4f" +
                                "&current_weather=true&timezone=UTC", lat, lon)
        };
        Exception last = null;
        for (String url : urls) {
            try {
                return parse(get(url));
            } catch (Exception error) {
                last = error;
            }
        }
        // last is null only if the URL array were empty.
        throw last == null ? new IOException("weather unavailable") : last;
    }

    static String get(String endpoint) throws Exception {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(endpoint).openConnection();
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(16_000);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", "NM-Orbit/0.3.27 Android");
            // Redirects are not followed, so a 3xx response fails the 200 check.
            connection.setInstanceFollowRedirects(false);
            int responseCode = connection.getResponseCode();
            if (responseCode != 200)
                throw new IOException("HTTP " + responseCode);
            StringBuilder response = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
                char[] buffer = new char[4096];
                int read;
                while ((read = reader.read(buffer)) != -1) {
                    // Checked before appending, so the body never grows past 65,536 characters.
                    if (response.length() + read > 65_536)
                        throw new IOException("Response too large");
                    response.append(buffer, 0, read);
                }
            }
            return response.toString();
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private float parse(String json) throws Exception {
        JSONObject root = new JSONObject(json);
        JSONObject current;
        String temperatureKey;
        // The newer "current" shape is checked first, so a document carrying both uses it.
        if (root.has("current")) {
            current = root.getJSONObject("current");
            validateObservation(current);
            lastCode = current.optInt("weather_code", 0);
            lastWind = (float) current.optDouble("wind_speed_10m", 0d);
            temperatureKey = "temperature_2m";
        } else if (root.has("current_weather")) {
            current = root.getJSONObject("current_weather");
            validateObservation(current);
            lastCode = current.optInt("weathercode", 0);
            lastWind = (float) current.optDouble("windspeed", 0d);
            temperatureKey = "temperature";
        } else {
            throw new JSONException("temperature missing");
        }
        // getDouble throws when the temperature is absent, while code and wind fall back to 0.
        return (float) current.getDouble(temperatureKey);
    }

    private static void validateObservation(JSONObject current) throws Exception {
        // Requests use timezone=UTC, so parse the observation time as UTC, not device time.
        SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.US);
        parser.setTimeZone(TimeZone.getTimeZone("UTC"));
        parser.setLenient(false);
        long observedAt = parser.parse(current.getString("time")).getTime();
        long age = System.currentTimeMillis() - observedAt;
        // Accepts observations from 30 minutes ahead to 2 hours old; a time 2h15m ago throws, so
        // fetch moves on to the second URL or the failure is recorded.
        if (age < -30L * 60L * 1000L || age > 2L * 60L * 60L * 1000L)
            throw new IOException("Outdated observation");
    }

    /**
     * Zero or negative millis yields the not-yet-updated text instead of a clock time.
     */
    private static String time(long millis) {
        return millis <= 0 ? "ещё не обновлялось"
                : new SimpleDateFormat("HH:mm", Locale.getDefault())
                .format(new Date(millis));
    }
}
