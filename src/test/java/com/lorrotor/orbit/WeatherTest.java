/*
 * Checks the weather label on the main screen, the freshness rule in WeatherPolicy.fresh, and the
 * periodic job that refreshes a stale reading. Network results come from OpenMeteoStub on a free
 * port, and the orbit.weather property is restored after each test.
 */
package com.lorrotor.orbit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobScheduler;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.OpenMeteoStub;

@RunWith(RobolectricTestRunner.class)
public class WeatherTest {
    private static final String NOTHING = System.getProperty("orbit.weather");
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same preferences the app reads; the job test writes a reading into them directly.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("orbit", 0);
    private HttpServer server;

    /**
     * Uses the server's formula at the current quarter hour, rounded to a signed whole degree:
     * 12.4 gives "+12°C · обновлено ".
     */
    private static String expected(double lat, double lon) {
        return String.format(Locale.getDefault(), "%+.0f°C · обновлено ",
                (float) OpenMeteoStub.temperature(lat, lon, OpenMeteoStub.now()));
    }

    private void standIn() throws Exception {
        server = OpenMeteoStub.start(0);
        System.setProperty("orbit.weather", "http://localhost:" + server.getAddress().getPort());
    }

    @After
    public void nothingListens() {
        System.setProperty("orbit.weather", NOTHING);
        // server stays null in tests that never call standIn.
        if (server != null) server.stop(0);
    }

    @Test
    public void labelShowsTheFailureThenTheStandInsTemperature() throws Exception {
        // No server is started yet, so the first refresh must end with the failure text.
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        TextView label = MainActivityTest.find(activity, TextView.class, "◉");
        OrbitStart.awaitWeather(label);
        assertTrue(label.getText().toString().endsWith("Пока не удалось получить температуру. Проверьте интернет и нажмите «Обновить погоду»."));
        standIn();
        MainActivityTest.click(activity, "Обновить погоду");
        OrbitStart.awaitWeather(label);
        // Assumes the screen's refresh uses the point 55.05, 60.1.
        assertTrue(label.getText().toString(), label.getText().toString().contains(expected(55.05, 60.1)));
    }

    @Test
    public void readingIsFreshOnlyWhenRecentAndForTheSamePoint() {
        // With now = 100,000,000 ms and hour = 3,600,000 ms: an hour-old ready reading for the
        // same point is fresh; not ready, exactly INTERVAL old, dated an hour ahead, or a
        // different latitude or longitude is stale.
        long now = 100_000_000L, hour = 3_600_000L;
        assertTrue(WeatherPolicy.fresh(true, now, now - hour, 55.05f, 60.1f, 55.05f, 60.1f));
        assertFalse(WeatherPolicy.fresh(false, now, now - hour, 55.05f, 60.1f, 55.05f, 60.1f));
        assertFalse(WeatherPolicy.fresh(true, now, now - WeatherService.INTERVAL, 55.05f, 60.1f, 55.05f, 60.1f));
        assertFalse(WeatherPolicy.fresh(true, now, now + hour, 55.05f, 60.1f, 55.05f, 60.1f));
        assertFalse(WeatherPolicy.fresh(true, now, now - hour, 55.05f, 60.1f, 55.7558f, 60.1f));
        assertFalse(WeatherPolicy.fresh(true, now, now - hour, 55.05f, 60.1f, 55.05f, 37.6173f));
    }

    @Test
    public void jobIsScheduledOnceAndRefreshesAStaleReading() throws Exception {
        WeatherJobService.schedule(app);
        // Scheduling twice still leaves a single pending job whose period is INTERVAL.
        WeatherJobService.schedule(app);
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        assertEquals(1, jobs.getAllPendingJobs().size());
        assertEquals(WeatherService.INTERVAL, jobs.getAllPendingJobs().get(0).getIntervalMillis());
        // The reading is one ms older than INTERVAL for the same point, so it is stale and the job
        // must fetch.
        prefs.edit().putFloat("latitude", 52.3676f).putFloat("longitude", 4.9041f).putBoolean("weatherReady", true)
                .putFloat("weatherLatitude", 52.3676f).putFloat("weatherLongitude", 4.9041f)
                .putLong("weatherAt", System.currentTimeMillis() - WeatherService.INTERVAL - 1).commit();
        standIn();
        WeatherJobService job = Robolectric.setupService(WeatherJobService.class);
        // true means the work continues in the background; the wait ends when the shadow reports
        // jobFinished.
        assertTrue(job.onStartJob(null));
        OrbitStart.await(shadowOf(job)::getIsJobFinished);
        assertTrue(WeatherService.label(prefs).startsWith(expected(52.3676f, 4.9041f)));
    }
}
