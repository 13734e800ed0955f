package com.lorrotor.orbit;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Refreshes the saved point's weather in the background once it is stale.
 */
public final class WeatherJobService extends JobService {
    private static final int JOB = 3127;

    /**
     * Every new WeatherService calls this, so a job that is already pending is left alone.
     */
    static void schedule(Context context) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        if (scheduler == null || scheduler.getPendingJob(JOB) != null) return;
        scheduler.schedule(new JobInfo.Builder(JOB, new ComponentName(context, WeatherJobService.class))
                .setPeriodic(WeatherService.INTERVAL)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build());
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        SharedPreferences prefs = getSharedPreferences("orbit", MODE_PRIVATE);
        new WeatherService(this).refreshIfNeeded(prefs.getFloat("latitude", 55.05f),
                prefs.getFloat("longitude", 60.1f), () -> jobFinished(params, false));
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return true;
    }
}
