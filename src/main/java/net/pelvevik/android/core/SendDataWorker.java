/*
 * Runs on each period of the data poll that Poller schedules: it finds the PelveVik singleton's
 * Core and asks it to send observations, then stored aliases, then monitoring info. When there is
 * no instance or no Core it reports failure and sends nothing.
 */
package net.pelvevik.android.core;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class SendDataWorker extends Worker {
    public SendDataWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Worker.Result doWork() {
        final String TAG = "SEND_DATA_POLL";
        Log.i(TAG, "Send Data worker");

        PelveVik instance = PelveVik.getInstance();
        if (instance == null) {
            Log.i(TAG, "Instance was null");
            return Result.failure();
        }

        Core core = instance.getCore();
        if (core == null) {
            Log.i(TAG, "Core was null");
            return Result.failure();
        }
        core.sendObservations();
        core.sendStoredAliases();
        core.sendMonitoringInfo();
        return Result.success();

    }
}
