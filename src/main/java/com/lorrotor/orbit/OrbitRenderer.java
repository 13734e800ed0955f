package com.lorrotor.orbit;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.Surface;

import java.util.Locale;
import java.util.Random;

/**
 * Draws the globe, lit by the real Sun for the current UTC, with every setting of the prefs
 * "orbit". The globe is shaded per pixel into a small bitmap that is drawn scaled.
 */
final class OrbitRenderer {
    private static final int SIDE = 160;
    private static final long DAY = 24L * 60L * 60L * 1000L;
    /**
     * Centres of the decorative cloud patches, fixed to the Earth so that they turn with it.
     */
    private static final double[][] CLOUDS = {unit(48, -20), unit(12, 75), unit(-35, 140), unit(60, 100),
            unit(-10, -60), unit(30, -150), unit(-50, 20), unit(5, 170)};

    private final SharedPreferences prefs;
    private final PowerManager power;
    private final Bitmap globe = Bitmap.createBitmap(SIDE, SIDE, Bitmap.Config.ARGB_8888);
    private final int[] pixels = new int[SIDE * SIDE];
    private final float[] stars = new float[3 * 140];
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private volatile float hinge = 180f;
    private volatile boolean running;
    private Thread thread;

    OrbitRenderer(Context context) {
        Context app = context.getApplicationContext();
        prefs = app.getSharedPreferences("orbit", Context.MODE_PRIVATE);
        power = app.getSystemService(PowerManager.class);
        Random random = new Random(7);
        for (int i = 0; i < stars.length; i++) stars[i] = random.nextFloat();
    }

    /**
     * Draws on the surface on its own thread until stop(). A null or invalid surface gives nothing
     * to draw.
     */
    void start(Surface surface, int width, int height) {
        stop();
        if (surface == null || !surface.isValid()) return;
        running = true;
        thread = new Thread(() -> {
            while (running) {
                long begun = SystemClock.uptimeMillis();
                try {
                    Canvas canvas = surface.lockCanvas(null);
                    try {
                        draw(canvas, System.currentTimeMillis());
                    } finally {
                        surface.unlockCanvasAndPost(canvas);
                    }
                } catch (RuntimeException gone) {
                    return;
                }
                long wait = 1000L / fps() - (SystemClock.uptimeMillis() - begun);
                if (wait > 0) SystemClock.sleep(wait);
            }
        }, "NM-Orbit-Render");
        thread.start();
    }

    /**
     * Ends the drawing thread before it returns; does nothing when none runs.
     */
    void stop() {
        Thread drawing = thread;
        if (drawing == null) return;
        running = false;
        try {
            drawing.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        thread = null;
    }

    /**
     * The hinge angle from FoldSensor: 0 closed, 180 flat.
     */
    void fold(float angle) {
        hinge = angle;
    }

    int fps() {
        if (power != null && power.isPowerSaveMode()) return 10;
        return prefs.getBoolean("eco", false) ? 12 : 30;
    }

    /**
     * The subsolar point {latitude, longitude} in degrees for a UTC instant: the Sun's declination
     * and the equation of time after NOAA/Meeus.
     */
    static double[] subsolar(long utcMillis) {
        double t = ((double) utcMillis / DAY + 2440587.5 - 2451545d) / 36525d;
        double l0 = Math.toRadians((280.46646 + t * (36000.76983 + t * .0003032)) % 360);
        double m = Math.toRadians(357.52911 + t * (35999.05029 - .0001537 * t));
        double e = .016708634 - t * (.000042037 + .0000001267 * t);
        double c = Math.sin(m) * (1.914602 - t * (.004817 + .000014 * t))
                + Math.sin(2 * m) * (.019993 - .000101 * t) + Math.sin(3 * m) * .000289;
        double omega = Math.toRadians(125.04 - 1934.136 * t);
        double lambda = Math.toRadians(Math.toDegrees(l0) + c - .00569 - .00478 * Math.sin(omega));
        double epsilon = Math.toRadians(23 + (26 + (21.448 - t * (46.815 + t * (.00059 - t * .001813))) / 60) / 60
                + .00256 * Math.cos(omega));
        double declination = Math.asin(Math.sin(epsilon) * Math.sin(lambda));
        double y = Math.pow(Math.tan(epsilon / 2), 2);
        double minutes = 4 * Math.toDegrees(y * Math.sin(2 * l0) - 2 * e * Math.sin(m)
                + 4 * e * y * Math.sin(m) * Math.cos(2 * l0) - .5 * y * y * Math.sin(4 * l0)
                - 1.25 * e * e * Math.sin(2 * m));
        double hours = Math.floorMod(utcMillis, DAY) / 3_600_000d;
        double longitude = -15 * (hours - 12 + minutes / 60);
        return new double[]{Math.toDegrees(declination), (longitude + 540) % 360 - 180};
    }

    private static double[] unit(double latitude, double longitude) {
        double a = Math.toRadians(latitude), o = Math.toRadians(longitude);
        return new double[]{Math.cos(a) * Math.cos(o), Math.cos(a) * Math.sin(o), Math.sin(a)};
    }

    private static double dot(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    private static float clamp(double v) {
        return (float) Math.max(0, Math.min(1, v));
    }

    /**
     * Draws one frame for the given time onto the whole canvas.
     */
    void draw(Canvas canvas, long now) {
        int w = canvas.getWidth(), h = canvas.getHeight();
        float lat = prefs.getFloat("latitude", 55.05f), lon = prefs.getFloat("longitude", 60.1f);
        boolean real = prefs.getBoolean("realRotation", false);
        canvas.drawColor(Color.rgb(3, 6, 11));
        if (prefs.getBoolean("milkyWay", true)) {
            canvas.save();
            canvas.rotate(-28, w / 2f, h / 2f);
            float band = Math.max(w, h) * .09f;
            paint.setShader(new LinearGradient(0, h / 2f - band, 0, h / 2f + band,
                    new int[]{0, Color.argb(46, 190, 200, 255), 0}, null, Shader.TileMode.CLAMP));
            canvas.drawRect(-w, h / 2f - band, 2 * w, h / 2f + band, paint);
            paint.setShader(null);
            canvas.restore();
        }
        if (prefs.getBoolean("stars", true))
            for (int i = 0; i < stars.length; i += 3) {
                paint.setColor(Color.argb(90 + (int) (stars[i + 2] * 160), 255, 255, 255));
                canvas.drawCircle(stars[i] * w, stars[i + 1] * h, .6f + stars[i + 2] * 1.4f, paint);
            }

        // Rotation: the central meridian moves west from the saved point, counted from its epoch.
        double centre, seconds = (now - prefs.getLong("orbitEpoch", 0L)) / 1000d;
        if (real) centre = lon - 360d * Math.floorMod(now - prefs.getLong("realRotationEpoch", 0L), DAY) / DAY;
        else centre = lon - prefs.getFloat("speed", .28f) * 24d * seconds % 360d;
        double tilt = prefs.getFloat("tilt", 13.5f);
        if (!real && prefs.getBoolean("autoTilt", true))
            tilt += prefs.getFloat("tiltAmplitude", 7f) * Math.sin(2 * Math.PI * seconds / 24d);
        double pitch = prefs.getBoolean("focusCity", false) ? Math.max(-60, Math.min(60, lat - 35)) : 0;
        double[] out = unit(pitch, centre), east = unit(0, centre + 90), north = unit(pitch + 90, centre);
        double[] sunAt = subsolar(now), sun = unit(sunAt[0], sunAt[1]);
        double cos = Math.cos(Math.toRadians(tilt)), sin = Math.sin(Math.toRadians(tilt));
        float night = prefs.getFloat("night", .06f);
        boolean lights = prefs.getBoolean("lights", true), clouds = prefs.getBoolean("clouds", false);

        double[] p = new double[3];
        for (int y = 0; y < SIDE; y++)
            for (int x = 0; x < SIDE; x++) {
                double u = (x + .5) * 2 / SIDE - 1, v = 1 - (y + .5) * 2 / SIDE, rr = u * u + v * v;
                if (rr >= 1) {
                    pixels[y * SIDE + x] = 0;
                    continue;
                }
                // Undo the axis lean, then take the point from view into Earth-fixed coordinates.
                double a = u * cos + v * sin, b = v * cos - u * sin, z = Math.sqrt(1 - rr);
                for (int k = 0; k < 3; k++) p[k] = a * east[k] + b * north[k] + z * out[k];
                double lit = dot(p, sun);
                float day = clamp((lit + .08) / .16);
                float light = night + (1 - night) * day * (.45f + .55f * clamp(lit));
                float r = 28 * light, g = 92 * light, bl = 178 * light;
                if (clouds) {
                    float cover = 0;
                    for (double[] c : CLOUDS) cover = Math.max(cover, clamp((dot(p, c) - .94) / .05));
                    float white = 235 * (night + (1 - night) * day);
                    r += (white - r) * cover * .8f;
                    g += (white - g) * cover * .8f;
                    bl += (white - bl) * cover * .8f;
                }
                if (lights && day < 1) {
                    int cell = (int) Math.floor(Math.toDegrees(Math.asin(p[2]))) * 73856093
                            ^ (int) Math.floor(Math.toDegrees(Math.atan2(p[1], p[0]))) * 19349663;
                    cell = (cell ^ cell >>> 13) * 0x5bd1e995;
                    if (Math.floorMod(cell ^ cell >>> 15, 23) == 0) {
                        r += (255 - r) * (1 - day);
                        g += (196 - g) * (1 - day);
                        bl += (110 - bl) * (1 - day);
                    }
                }
                pixels[y * SIDE + x] = Color.rgb((int) Math.min(255, r), (int) Math.min(255, g), (int) Math.min(255, bl));
            }
        globe.setPixels(pixels, 0, SIDE, 0, 0, SIDE, SIDE);

        float angle = hinge;
        float scale = prefs.getBoolean("fold", true) ? .6f + .4f * clamp(angle / 180) : 1f;
        float radius = prefs.getFloat("size", .9f) * Math.min(w, h) * scale / 2, cx = w / 2f, cy = h / 2f;
        if (prefs.getBoolean("atmosphere", true)) {
            paint.setShader(new RadialGradient(cx, cy, radius * 1.08f, new int[]{0, 0, Color.argb(120, 90, 160, 255), 0},
                    new float[]{0, .9f, .93f, 1}, Shader.TileMode.CLAMP));
            canvas.drawCircle(cx, cy, radius * 1.08f, paint);
            paint.setShader(null);
        }
        paint.setAlpha(255);
        canvas.drawBitmap(globe, null, new RectF(cx - radius, cy - radius, cx + radius, cy + radius), paint);

        double[] point = unit(lat, lon);
        if (prefs.getBoolean("showMarker", false) && dot(point, out) > 0) {
            double a = dot(point, east), b = dot(point, north);
            float mx = cx + (float) (a * cos - b * sin) * radius, my = cy - (float) (a * sin + b * cos) * radius;
            paint.setColor(Color.rgb(224, 184, 106));
            canvas.drawCircle(mx, my, Math.max(3, radius * .025f), paint);
            if (prefs.getBoolean("weatherReady", false)) {
                paint.setTextSize(Math.min(w, h) * .045f * prefs.getFloat("weatherScale", 1.45f));
                canvas.drawText(String.format(Locale.getDefault(), "%+.0f°C", prefs.getFloat("weatherTemp", 0f)),
                        mx + radius * .05f, my - radius * .03f, paint);
            }
        }
        if (prefs.getBoolean("foldTransition", true) && angle < 90) {
            paint.setColor(Color.argb((int) (255 * clamp(1 - (angle - 10) / 80)), 0, 0, 0));
            canvas.drawRect(0, 0, w, h, paint);
        }
    }
}
