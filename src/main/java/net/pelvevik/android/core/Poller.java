/*
 * Schedules two recurring background jobs through WorkManager: a settings poll running
 * SettingsPollWorker and a data poll running SendDataWorker. start schedules both once per
 * instance, guarded by the in-memory started flag, and stopAll cancels both by tag and resets the
 * flag. Each job is enqueued as unique periodic work named after its tag with REPLACE, so
 * scheduling again supersedes the earlier request instead of adding a second one. Changing the
 * poll interval while started reschedules only the settings poll.
 */
package net.pelvevik.android.core;

import android.content.Context;
import android.util.Log;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

class Poller {
    private static final String TAG = "CORE_POLLER";
    private static final String POLLER_TAG_SETTINGS = "PelveVik_Core_SETTINGS";
    private static final String POLLER_TAG_DATA = "PelveVik_Core_OBS";

    private final Context applicationContext;
    /**
     * Applies only to the settings poll; the data poll uses a fixed 15 minutes.
     */
    private int pollIntervalMins = 15;
    private boolean started = false;

    public Poller(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    public void setPollIntervalMins(int pollIntervalMins) {
        // While running, a new value takes effect by cancelling and rescheduling with a
        // full-interval first delay, e.g. 30 puts the next settings run about 30 minutes out;
        // while stopped it is only stored for start().
        if (pollIntervalMins != this.pollIntervalMins && started) {
            this.pollIntervalMins = pollIntervalMins;

            stopSettingsPoll();
            startSettingsPoll(false);
            Log.i(TAG, "Stopped and started poller with new interval " + this.pollIntervalMins);
        } else {
            this.pollIntervalMins = pollIntervalMins;
            Log.i(TAG, "Set poll interval to " + this.pollIntervalMins);
        }
    }

    void start() {
        Log.i(TAG, "Starting poller");

        if (!started) {
            startSettingsPoll(true);
            startSendObservationsPoll();
            started = true;
        }
    }

    public void stopAll() {
        stopSettingsPoll();
        stopSendObservationsPoll();
        started = false;
    }

    private void stopSettingsPoll() {
        Log.i(TAG, "Stopping all config polling");

        WorkManager.getInstance(applicationContext).cancelAllWorkByTag(POLLER_TAG_SETTINGS);
    }

    private void startSettingsPoll(boolean pollNow) {
        Log.i(TAG, "Starting settings poll");

        // pollNow gives a first run right away; otherwise the first run waits one whole interval.
        int delay = pollNow ? 0 : pollIntervalMins;

        PeriodicWorkRequest workRequest = new PeriodicWorkRequest.Builder(SettingsPollWorker.class, pollIntervalMins, TimeUnit.MINUTES)
                .setInitialDelay(delay, TimeUnit.MINUTES)
                .addTag(POLLER_TAG_SETTINGS)
                .build();

        WorkManager.getInstance(applicationContext).enqueueUniquePeriodicWork(POLLER_TAG_SETTINGS, ExistingPeriodicWorkPolicy.REPLACE, workRequest);
    }



    public void startSendObservationsPoll() {
        Log.i(TAG, "Starting send observations poll");

        // The first send comes 15 minutes after scheduling, then repeats every 15 minutes; calling
        // this directly replaces any data poll already queued.
        PeriodicWorkRequest workRequest = new PeriodicWorkRequest.Builder(SendDataWorker.class, 15, TimeUnit.MINUTES)
                .addTag(POLLER_TAG_DATA)
                .setInitialDelay(15, TimeUnit.MINUTES)
                .build();

        WorkManager.getInstance(applicationContext).enqueueUniquePeriodicWork(POLLER_TAG_DATA, ExistingPeriodicWorkPolicy.REPLACE, workRequest);
    }

    private void stopSendObservationsPoll() {
        Log.i(TAG, "Stopping send observations poll");

        WorkManager.getInstance(applicationContext).cancelAllWorkByTag(POLLER_TAG_DATA);
    }
}
