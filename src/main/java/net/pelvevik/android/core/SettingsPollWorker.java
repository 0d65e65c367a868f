package net.pelvevik.android.core;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

/**
 * Run by the settings job that Poller schedules every pollingFrequency minutes: fetches, caches
 * and applies the settings as start does.
 */
public class SettingsPollWorker extends Worker {
    public SettingsPollWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Worker.Result doWork() {
        Log.i("SETTINGS_POLL", "Settings poll worker");

        PelveVik instance = PelveVik.getInstance();
        if (instance == null) {
            Log.i("SETTINGS_POLL", "Instance was null");
            return Result.failure();
        }
        return instance.updateSettings() ? Result.success() : Result.failure();
    }
}
