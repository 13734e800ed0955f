/*
 * Tests the update check against a local feed server from UpdateFeedStub. check() writes a
 * temporary APK, starts the feed for a version, points the orbit.update property at it, registers
 * a PackageInstaller callback that records each finished session, then clicks the check button. It
 * waits until either a dialog appears or the toast no longer starts with "Проверяем". accept()
 * confirms the 0.3.28 offer and waits for a finished session or a given toast. stop() restores the
 * property and frees the server and file after each test.
 */
package com.lorrotor.orbit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.PackageInstaller;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.UpdateFeedStub;

@RunWith(RobolectricTestRunner.class)
public class UpdateServiceTest {
    /**
     * Read once when the class loads, so stop() can put back whatever value the JVM started with.
     */
    private static final String NOTHING = System.getProperty("orbit.update");
    /**
     * setup() takes the activity through create, start, resume and visible, so each test begins on
     * a live screen.
     */
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    private final MainActivity activity = controller.get();
    /**
     * One entry per finished install session, in order, true on success; List.of(true) therefore
     * means exactly one successful commit.
     */
    private final List<Boolean> finished = new ArrayList<>();
    private HttpServer server;
    private Path apk;

    /**
     * Starts the feed stand-in with the version and checks for updates as the button does.
     */
    private void check(String version, boolean corrupt) throws Exception {
        apk = Files.createTempFile("orbit", ".apk");
        // The feed hashes the file once at start, but /orbit.apk reads it again on each request.
        Files.write(apk, new byte[]{'P', 'K', 3, 4, 1});
        server = UpdateFeedStub.start(version, apk, 0);
        // Changing the last byte after start makes the downloaded bytes disagree with the
        // advertised sha256.
        if (corrupt) Files.write(apk, new byte[]{'P', 'K', 3, 4, 2});
        System.setProperty("orbit.update", "http://localhost:" + server.getAddress().getPort() + "/update.json");
        // The handler puts onFinished on the main looper, so entries only arrive while await idles
        // that looper.
        activity.getPackageManager().getPackageInstaller().registerSessionCallback(new PackageInstaller.SessionCallback() {
            public void onCreated(int id) {}
            public void onBadgingChanged(int id) {}
            public void onActiveChanged(int id, boolean active) {}
            public void onProgressChanged(int id, float progress) {}
            public void onFinished(int id, boolean success) {
                finished.add(success);
            }
        }, new Handler(Looper.getMainLooper()));
        MainActivityTest.click(activity, "Проверить обновления");
        OrbitStart.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                || !ShadowToast.getTextOfLatestToast().startsWith("Проверяем"));
    }

    private void accept(String toast) throws Exception {
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Доступна версия 0.3.28", shadowOf(offer).getTitle().toString());
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The success test passes "" so this wait ends through finished rather than a toast.
        OrbitStart.await(() -> !finished.isEmpty() || toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    @After
    public void stop() throws Exception {
        System.setProperty("orbit.update", NOTHING);
        server.stop(0);
        Files.delete(apk);
    }

    @Test
    public void newerVersionIsVerifiedAndCommitted() throws Exception {
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        check("0.3.28", false);
        accept("");
        assertEquals(List.of(true), finished);
    }

    @Test
    public void wrongChecksumInstallsNothing() throws Exception {
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        check("0.3.28", true);
        // A checksum mismatch must show this toast, open no session and leave no update.apk in the
        // cache directory.
        accept("Контрольная сумма не совпала: обновление удалено.");
        assertTrue(finished.isEmpty());
        assertFalse(activity.getCacheDir().toPath().resolve("update.apk").toFile().exists());
    }

    @Test
    public void sameVersionIsTheLatest() throws Exception {
        // No offer is made for the installed version, so the toast reports it and no dialog
        // exists.
        check("0.3.27", false);
        assertEquals("Установлена последняя версия 0.3.27.", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void installWaitsForThePermissionAndResumesOnce() throws Exception {
        // Denied permission: accepting shows the toast and opens the unknown-sources settings
        // screen.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        check("0.3.28", false);
        accept("Разрешите установку из этого источника и вернитесь в NM Orbit.");
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).getNextStartedActivity().getAction());
        // Resuming while still denied must not install.
        controller.pause().resume();
        assertTrue(finished.isEmpty());
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // The first resume after granting picks the pending install back up.
        controller.pause().resume();
        OrbitStart.await(() -> !finished.isEmpty());
        // A later resume, plus a sleep and idle for any late work, must not start a second
        // session, so finished stays [true].
        controller.pause().resume();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(true), finished);
    }
}
