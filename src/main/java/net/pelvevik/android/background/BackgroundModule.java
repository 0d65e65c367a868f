package net.pelvevik.android.background;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import net.pelvevik.android.core.AppConfiguration;
import net.pelvevik.android.core.Core;
import net.pelvevik.android.core.TimeHandler;
import net.pelvevik.android.core.modules.Module;
import net.pelvevik.android.core.modules.MonitoringInfo;

/**
 * Module that runs the SDK's foreground service; start and stop map onto it and the other hooks do
 * nothing.
 */
public class BackgroundModule implements Module {

    private static final String TAG_SERVICE = "CORE_SERVICE";

    private boolean serviceRunning = false;
    private long lastServiceStop;

    // Service callback item and binding
    private PelveVikServiceConnection pelveVikServiceConnection;
    // The context the service is bound with, for unbinding on stop
    private Context context;

    @Override
    public String start(Context context, TimeHandler timeHandler, Core core) {
        startForegroundService(context);
        return null;
    }

    @Override
    public void stop() {
        stopForegroundService();
    }

    @Override
    public void startNavigation() {

    }

    @Override
    public void stopNavigation() {

    }

    @Override
    public String getName() {
        return "BACKGROUND";
    }

    @Override
    public void flushData() {

    }

    @Override
    public MonitoringInfo getMonitoringInfo() {
        return null;
    }

    @Override
    public void transferConfig(AppConfiguration config, boolean restart) {

    }

    @Override
    public void heartbeat() {

    }

    public boolean startForegroundService(Context context) {
        // A service that failed its start command clears the running flag, so the next call may
        // start it again instead of being blocked for good.
        if (pelveVikServiceConnection != null && pelveVikServiceConnection.getPelveVikService() != null) {
            if (pelveVikServiceConnection.getPelveVikService().isServiceFailed()) {
                serviceRunning = false;
            }
        }

        // Only start the service if it's not running AND it was last stopped more than
        // 60 seconds ago.
        if (!serviceRunning && SystemClock.elapsedRealtime() - lastServiceStop > 60000) {
            serviceRunning = true;

            // Create Notification Channel
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel id must match the one PelveVikService uses for its notification.
            NotificationChannel channel = new NotificationChannel("pelveVikChannelId", "Crowd Connected Service", NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("Crowd Connected Service Notification");
            notificationManager.createNotificationChannel(channel);

            // Create connection to the service
            pelveVikServiceConnection = new PelveVikServiceConnection();

            // Start the service
            Intent intent = new Intent(context, PelveVikService.class);
            this.context = context;
            try {
                // startService keeps the service alive apart from the binding; bindService
                // delivers the instance later and asynchronously, so it is still null when this
                // returns.
                context.startService(intent);
                context.bindService(intent, pelveVikServiceConnection, Context.BIND_AUTO_CREATE);

                Log.i(TAG_SERVICE, "Service Started");
                return true;
            } catch (Exception e) {
                // Cleared so a later call can retry.
                serviceRunning = false;
                Log.e(TAG_SERVICE, "Unable to start foreground service", e);
                return false;
            }
        } else {
            // Also reached when already running or within 60 s of the last stop.
            return false;
        }
    }

    // Stop the foreground service if its running
    public void stopForegroundService() {
        // Does nothing until the binding has delivered the service; the running flag and stop time
        // stay unchanged.
        if (pelveVikServiceConnection != null && pelveVikServiceConnection.getPelveVikService() != null) {
            // Stop the service
            Log.i(TAG_SERVICE, "Stopping service");
            lastServiceStop = SystemClock.elapsedRealtime();
            serviceRunning = false;
            // Drops the foreground state and notification, then stops and unbinds the service; the
            // next start binds a new connection.
            pelveVikServiceConnection.getPelveVikService().stopForeground(true);
            pelveVikServiceConnection.getPelveVikService().stopSelf();
            context.unbindService(pelveVikServiceConnection);
            pelveVikServiceConnection = null;
        }
    }
}
