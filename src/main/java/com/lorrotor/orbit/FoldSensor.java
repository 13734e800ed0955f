package com.lorrotor.orbit;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Hands the hinge angle of a foldable device to the renderer while "fold" is on.
 */
final class FoldSensor implements SensorEventListener {
    private final SensorManager sensors;
    private final Sensor hinge;
    private final OrbitRenderer renderer;
    private final Context context;

    FoldSensor(Context context, OrbitRenderer renderer) {
        this.context = context.getApplicationContext();
        this.renderer = renderer;
        sensors = this.context.getSystemService(SensorManager.class);
        hinge = sensors == null ? null : sensors.getDefaultSensor(Sensor.TYPE_HINGE_ANGLE);
    }

    boolean available() {
        return hinge != null;
    }

    void start() {
        if (hinge != null && context.getSharedPreferences("orbit", Context.MODE_PRIVATE).getBoolean("fold", true))
            sensors.registerListener(this, hinge, SensorManager.SENSOR_DELAY_UI);
    }

    void stop() {
        if (hinge != null) sensors.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        renderer.fold(event.values[0]);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
