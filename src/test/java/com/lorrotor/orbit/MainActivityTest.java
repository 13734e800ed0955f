package com.lorrotor.orbit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("orbit", 0);

    static <T extends View> T find(Activity activity, Class<T> type, String label) {
        return OrbitStart.find(activity.getWindow().getDecorView(), type, label);
    }

    static void click(Activity activity, String label) {
        find(activity, Button.class, label).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void screenIsOneColumnThenSideBySideFrom600dp() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertNotNull(find(activity, View.class, "Nullus Metus"));
        assertNotNull(find(activity, Button.class, "АКТИВИРОВАТЬ NM ORBIT"));
        LinearLayout body = (LinearLayout) find(activity, SurfaceView.class, "").getParent().getParent();
        assertEquals(LinearLayout.VERTICAL, body.getOrientation());
        RuntimeEnvironment.setQualifiers("w600dp");
        activity = Robolectric.setupActivity(MainActivity.class);
        body = (LinearLayout) find(activity, SurfaceView.class, "").getParent().getParent();
        assertEquals(LinearLayout.HORIZONTAL, body.getOrientation());
    }

    @Test
    public void switchesAndSlidersStoreTheirKeys() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        find(activity, Switch.class, "Звёзды").performClick();
        assertFalse(prefs.getBoolean("stars", true));
        find(activity, Switch.class, "Вращение по реальному").performClick();
        assertTrue(prefs.getBoolean("realRotation", false) && prefs.getLong("realRotationEpoch", 0L) > 0L);
        SeekBar size = find(activity, SeekBar.class, "Масштаб Земли");
        shadowOf(size).getOnSeekBarChangeListener().onProgressChanged(size, 100, true);
        assertEquals(1.38f, prefs.getFloat("size", 0f), 1e-4);
    }

    @Test
    public void pickedCityBecomesThePointWithTheMarkerOn() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        click(activity, "Выбрать город");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("Москва", prefs.getString("place", null));
        assertEquals(37.6173f, prefs.getFloat("longitude", 0f), 1e-4);
        assertTrue(find(activity, Switch.class, "Показать мою точку").isChecked());
    }

    @Test
    public void coordinatesAreSavedOnlyWhenValid() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        click(activity, "Ввести координаты");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText lat = OrbitStart.find(dialog.getWindow().getDecorView(), EditText.class, "55");
        EditText lon = OrbitStart.find(dialog.getWindow().getDecorView(), EditText.class, "60");
        lat.setText("91");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(dialog.isShowing() && lat.getError() != null);
        assertNull(prefs.getString("place", null));
        lat.setText("-33,9");
        lon.setText("18.4");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("Своя точка", prefs.getString("place", null));
        assertEquals(-33.9f, prefs.getFloat("latitude", 0f), 1e-4);
    }

    @Test
    public void locateSavesANetworkFixOrSaysTheProviderIsOff() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        click(activity, "Определить моё положение");
        assertEquals("Включите определение местоположения или выберите город.", ShadowToast.getTextOfLatestToast());
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        click(activity, "Определить моё положение");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals("Не удалось определить точку. Можно выбрать город вручную.", ShadowToast.getTextOfLatestToast());
        click(activity, "Определить моё положение");
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(48.85);
        fix.setLongitude(2.35);
        shadowOf(locations).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Моё положение", prefs.getString("place", null));
        assertEquals(2.35f, prefs.getFloat("longitude", 0f), 1e-4);
    }

    @Test
    public void aboutOpensItsDialog() {
        click(Robolectric.setupActivity(MainActivity.class), "О приложении");
        assertEquals("NM Orbit · 0.3.27", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void activateOpensThePickerWithTheWallpaperAndClosesOnceActive() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        click(activity, "АКТИВИРОВАТЬ");
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, picker.getAction());
        assertEquals(new ComponentName(activity, EarthWallpaperService.class),
                picker.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, null);
        assertTrue(activity.isFinishing());
    }
}
