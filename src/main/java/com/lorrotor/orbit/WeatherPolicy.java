package com.lorrotor.orbit;

/**
 * Decides whether a stored weather reading can still be shown without fetching again.
 */
final class WeatherPolicy {
    private WeatherPolicy() {
    }

    /**
     * True for a stored reading younger than WeatherService.INTERVAL, not from the future, and taken
     * within .01° of the point asked for.
     */
    static boolean fresh(boolean ready, long now, long last, float lat, float lon,
                         float savedLat, float savedLon) {
        long age = now - last;
        return ready && age >= 0L && age < WeatherService.INTERVAL
                && Math.abs(lat - savedLat) < .01f && Math.abs(lon - savedLon) < .01f;
    }
}
