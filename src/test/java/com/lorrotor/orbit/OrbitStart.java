package com.lorrotor.orbit;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSurfaceView;

import stubs.OpenMeteoStub;

/**
 * The start: Robolectric plays Android's part. It starts the Open-Meteo stand-in, opens the
 * settings screen, shows the wallpaper, and writes target/orbit-settings.png and
 * target/orbit-wallpaper.png. Run with: mvn -B test -Dtest=OrbitStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class OrbitStart {
    @Test
    public void start() throws Exception {
        HttpServer weather = OpenMeteoStub.start(0);
        System.setProperty("orbit.weather", "http://localhost:" + weather.getAddress().getPort());
        try {
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible();
            MainActivity activity = controller.get();
            View window = activity.getWindow().getDecorView();
            SurfaceView preview = find(window, SurfaceView.class, "");
            ((ShadowSurfaceView.FakeSurfaceHolder) preview.getHolder()).emitSurfaceChanged(PixelFormat.RGBX_8888,
                    preview.getWidth(), preview.getHeight());

            EarthWallpaperService.OrbitEngine engine = (EarthWallpaperService.OrbitEngine)
                    Robolectric.setupService(EarthWallpaperService.class).onCreateEngine();
            engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBX_8888, 1080, 2400);
            engine.onVisibilityChanged(true);

            // The weather refresh that onCreate started comes back on the main looper. Then, as a user
            // would, "Выбрать город" → Миасс shows the marker and fetches again.
            TextView label = find(window, TextView.class, "◉");
            awaitWeather(label);
            find(window, Button.class, "Выбрать город").performClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
            awaitWeather(label);

            Bitmap settings = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(settings);
            window.draw(canvas);
            // The preview's surface is composited by Android; here the renderer's frame takes its place.
            Bitmap frame = Bitmap.createBitmap(preview.getWidth(), preview.getHeight(), Bitmap.Config.ARGB_8888);
            new OrbitRenderer(activity).draw(new Canvas(frame), System.currentTimeMillis());
            int[] at = new int[2];
            preview.getLocationInWindow(at);
            canvas.drawBitmap(frame, at[0], at[1], null);
            save(settings, "target/orbit-settings.png");

            Bitmap wallpaper = Bitmap.createBitmap(1080, 2400, Bitmap.Config.ARGB_8888);
            engine.renderer.draw(new Canvas(wallpaper), System.currentTimeMillis());
            save(wallpaper, "target/orbit-wallpaper.png");
            System.out.println("Weather label: " + label.getText());
            engine.onDestroy();
            controller.pause().stop().destroy();
        } finally {
            weather.stop(0);
        }
    }

    static void awaitWeather(TextView label) throws InterruptedException {
        await(() -> !label.getText().toString().contains("обновляем"));
    }

    /**
     * Lets background work post back to the main looper until done, for 10 s at most.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    private static void save(Bitmap bitmap, String path) throws Exception {
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote " + path);
    }

    /**
     * The first view of the type, depth first, whose text (else its description) starts with prefix.
     */
    static <T extends View> T find(View view, Class<T> type, String prefix) {
        CharSequence label = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
        if (type.isInstance(view) && String.valueOf(label).startsWith(prefix)) return type.cast(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type, prefix);
                if (found != null) return found;
            }
        }
        return null;
    }
}
