/*
 * Ties the SDK core to the app's foreground and background lifecycle. onStart marks the core as
 * foregrounded, stamps the time and queues a task that starts modules only when the PelveVik
 * instance reports settings within range and the core is active; onStop marks background and
 * either stops modules or keeps them when a beacon has been seen since that stamp or the device is
 * inside a geo zone. Queued work runs on one background thread in submission order, so a stop
 * queued after a start runs after it.
 */
package net.pelvevik.android.core;

import android.util.Log;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ApplicationObserver implements DefaultLifecycleObserver {

    private final Core core;
    /**
     * One worker thread keeps queued starts and stops in submission order.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();

    /**
     * Set on each onStart and read later by queued onStop checks; a beacon seen after it keeps
     * scanning alive, e.g. foreground at 1000 and last seen at 1500 continues, while last seen at
     * 900 stops.
     */
    private long foregroundTime;

    public ApplicationObserver(Core core) {
        this.core = core;
    }

    @Override
    public void onStart(LifecycleOwner owner) {
        Log.i("APP_OBS", "onForeground");
        core.setForeground(true);
        foregroundTime = System.currentTimeMillis();

        // The settings check and module start run on the worker thread, not on the thread of the
        // lifecycle callback.
        executorService.execute(() -> {
            PelveVik pelveVikInstance = PelveVik.getInstance();
            if (null == pelveVikInstance) {
                Log.e("APP_OBS", "Crowd Connected SDK instance could not be found");
                return;
            }
            // Any exception from the checks or startModules is logged instead of escaping the
            // task.
            try {
                if (pelveVikInstance.isSettingsWithinRange()) {
                    if (core.isActive()) {
                        core.startModules();
                    } else {
                        Log.i("APP_OBS", "Time is false, not starting modules");
                    }
                } else {
                    Log.i("APP_OBS", "Active API response was null or is old, not starting modules");
                }
            } catch (Exception e) {
                Log.e("APP_OBS", "Error while evaluating settings/onStart logic", e);
            }
        });

    }

    @Override
    public void onStop(LifecycleOwner owner) {
        Log.i("APP_OBS", "onBackground");
        core.setForeground(false);

        if (core.getMode().equals(Mode.FOREGROUND_ONLY)) {
            Log.i("APP_OBS", "Foreground Mode, just stopping modules");
            // Queued, so it runs after any pending onStart task instead of before it.
            executorService.execute(core::stopModules);
            return;
        }

        // An inactive core stops its modules here at once, on the callback's thread, without
        // queuing.
        if (!core.isActive()) {
            stopInBackground();
        } else {
            // Each check is queued behind any pending onStart task. With neither IPS nor GEO
            // present, no branch matches and the modules are left running.
            if (core.hasModule("IPS") &&
                    !core.hasModule("GEO")) {

                executorService.execute(() -> {
                    // Scanning for Beacon
                    if (core.getBTLastSeen() > foregroundTime) {
                        Log.i("APP_OBS", "Continuing in background");
                        return;
                    }

                    stopInBackground();
                });
            } else if (!core.hasModule("IPS") &&
                    core.hasModule("GEO")) {

                executorService.execute(() -> {
                    // Checking for GEO Zone
                    if (core.inGeoZone()) {
                        Log.i("APP_OBS", "Continuing in background");
                        return;
                    }

                    stopInBackground();
                });
            } else if (core.hasModule("IPS") &&
                    core.hasModule("GEO")) {

                executorService.execute(() -> {
                    // Scanning for Beacon
                    if (core.getBTLastSeen() > foregroundTime) {
                        Log.i("APP_OBS", "Continuing in background");
                        return;
                    }

                    // Checking for GEO Zone
                    if (core.inGeoZone()) {
                        Log.i("APP_OBS", "Continuing in background");
                        return;
                    }

                    stopInBackground();
                });
            }
        }
    }

    /**
     * Shared end of every background-stop path.
     */
    private void stopInBackground() {
        Log.i("APP_OBS", "Stopping in background");
        core.stopModules();
    }
}
