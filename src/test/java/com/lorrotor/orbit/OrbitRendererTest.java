package com.lorrotor.orbit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.PowerManager;
import android.view.Surface;

import java.time.Instant;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OrbitRendererTest {
    private static final long EQUINOX_18_UTC = Instant.parse("2026-03-20T18:00:00Z").toEpochMilli();
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("orbit", Context.MODE_PRIVATE);

    /**
     * The point 0°, 0° faces the viewer; at 18:00 UTC the Sun stands over about 90° W, on the left.
     */
    private Bitmap frame(long now) {
        prefs.edit().putFloat("latitude", 0f).putFloat("longitude", 0f).putFloat("speed", 0f)
                .putFloat("tilt", 0f).putBoolean("autoTilt", false).putBoolean("stars", false)
                .putBoolean("milkyWay", false).putBoolean("lights", false).commit();
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        new OrbitRenderer(app).draw(new Canvas(bitmap), now);
        return bitmap;
    }

    private static int luminance(Bitmap b, int x, int y) {
        int c = b.getPixel(x, y);
        return Color.red(c) + Color.green(c) + Color.blue(c);
    }

    @Test
    public void subsolarPointFollowsTheSeasonsAndTheDay() {
        double[] june = OrbitRenderer.subsolar(Instant.parse("2026-06-21T12:00:00Z").toEpochMilli());
        double[] december = OrbitRenderer.subsolar(Instant.parse("2026-12-21T12:00:00Z").toEpochMilli());
        assertEquals(23.43, june[0], .1);
        assertEquals(-23.43, december[0], .1);
        assertEquals(0, june[1], 3);
        assertEquals(0, december[1], 3);
        assertEquals(-90, OrbitRenderer.subsolar(EQUINOX_18_UTC)[1], 3);
    }

    @Test
    public void frameIsLitOnTheSunsSideAndReflectsTheSettings() {
        Bitmap frame = frame(EQUINOX_18_UTC);
        assertTrue(luminance(frame, 40, 100) > 4 * luminance(frame, 160, 100) + 60);
        // The marker's temperature is drawn to its upper right once a reading is stored.
        prefs.edit().putBoolean("showMarker", true).putBoolean("weatherReady", true).putFloat("weatherTemp", 21f).commit();
        Bitmap marked = frame(EQUINOX_18_UTC);
        int changed = 0;
        for (int x = 100; x < 200; x++) for (int y = 60; y < 100; y++) if (marked.getPixel(x, y) != frame.getPixel(x, y)) changed++;
        assertTrue(changed > 50);
        // size .9 of 200 px reaches x = 15; at .5 the globe ends at x = 50.
        prefs.edit().putFloat("size", .5f).commit();
        assertTrue(luminance(frame(EQUINOX_18_UTC), 40, 100) < 30);
    }

    @Test
    public void foldSensorHandsTheHingeToTheRendererWhichFadesOnClosing() {
        SensorManager sensors = app.getSystemService(SensorManager.class);
        OrbitRenderer renderer = new OrbitRenderer(app);
        assertFalse(new FoldSensor(app, renderer).available());
        Sensor hinge = ShadowSensor.newInstance(Sensor.TYPE_HINGE_ANGLE);
        shadowOf(sensors).addSensor(hinge);
        FoldSensor fold = new FoldSensor(app, renderer);
        assertTrue(fold.available());
        frame(EQUINOX_18_UTC);
        fold.start();
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(hinge).setValues(new float[]{5f}).build());
        Bitmap closed = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        renderer.draw(new Canvas(closed), EQUINOX_18_UTC);
        assertEquals(0, luminance(closed, 40, 100));
        fold.stop();
        assertFalse(shadowOf(sensors).hasListener(fold));
        prefs.edit().putBoolean("fold", false).commit();
        fold.start();
        assertFalse(shadowOf(sensors).hasListener(fold));
    }

    @Test
    public void rendererDrawsOnItsSurfaceUntilStopped() throws Exception {
        AtomicInteger frames = new AtomicInteger();
        Bitmap target = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        Surface surface = new Surface() {
            @Override
            public boolean isValid() {
                return true;
            }

            @Override
            public Canvas lockCanvas(Rect dirty) {
                return new Canvas(target);
            }

            @Override
            public void unlockCanvasAndPost(Canvas canvas) {
                frames.incrementAndGet();
            }
        };
        OrbitRenderer renderer = new OrbitRenderer(app);
        renderer.start(null, 64, 64);
        renderer.stop();
        renderer.start(surface, 64, 64);
        for (int i = 0; i < 100 && frames.get() < 3; i++) Thread.sleep(20);
        renderer.stop();
        int drawn = frames.get();
        assertTrue(drawn >= 3 && luminance(target, 32, 32) > 0);
        Thread.sleep(100);
        assertEquals(drawn, frames.get());
    }

    @Test
    public void frameRateFollowsEcoAndPowerSaving() {
        OrbitRenderer renderer = new OrbitRenderer(app);
        assertEquals(30, renderer.fps());
        prefs.edit().putBoolean("eco", true).commit();
        assertEquals(12, renderer.fps());
        shadowOf(app.getSystemService(PowerManager.class)).setIsPowerSaveMode(true);
        assertEquals(10, renderer.fps());
    }

    @Test
    public void wallpaperDrawsOnlyWhileVisible() {
        SensorManager sensors = app.getSystemService(SensorManager.class);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_HINGE_ANGLE));
        EarthWallpaperService.OrbitEngine engine = (EarthWallpaperService.OrbitEngine)
                Robolectric.setupService(EarthWallpaperService.class).onCreateEngine();
        engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBX_8888, 100, 200);
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        engine.onVisibilityChanged(true);
        assertEquals(1, shadowOf(sensors).getListeners().size());
        engine.onVisibilityChanged(false);
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }
}
