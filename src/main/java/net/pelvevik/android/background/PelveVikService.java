/*
 * Runs as an Android service that is both started and bound, and on each start command moves
 * itself to the foreground with a notification whose icon and text come from the PelveVik
 * instance. If that instance is missing or building the notification fails, it sets a failure flag
 * and stops itself for that start id. Clients bind through the inner binder, which returns the
 * service object itself, so they can read the flag and stop the foreground state directly. The
 * other lifecycle callbacks only log.
 */
package net.pelvevik.android.background;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import net.pelvevik.android.core.PelveVik;

/**
 * Foreground service that keeps the Crowd Connected SDK running, shown with an ongoing notification.
 */
public class PelveVikService extends Service {

    private static final String TAG_SERVICE = "CORE_SERVICE";

    /**
     * Cleared at the top of each onStartCommand and set on either failure path, so it reflects
     * only the latest start request.
     */
    private boolean serviceFailed = false;

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG_SERVICE, "onBind called");
        // Each bind gets the single binder created with the service, which is why a client can
        // cast the IBinder back to PelveVikServiceBinder.
        return pelveVikServiceBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG_SERVICE, "onStartCommand called");
        serviceFailed = false;
        // Checked before any notification work because both the icon and the text are read from
        // this instance.
        if (PelveVik.getInstance() != null) {
            try {
                // Build intent so when clicked the code goes to your app
                Intent notificationIntent = new Intent(this, PelveVik.class);
                PendingIntent contentIntent = null;
                // From Android 12 (API 31) a PendingIntent must state its mutability, so the flag
                // is passed only there; older versions get no flags.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_MUTABLE);
                } else {
                    contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
                }

                // The channel id must match a channel already created on the device, or Android 8
                // and above will not post the notification.
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "pelveVikChannelId");
                notificationBuilder.setSmallIcon(PelveVik.getInstance().getServiceNotificationIcon());
                notificationBuilder.setContentText(PelveVik.getInstance().getServiceNotificationText());

                // Set notification flags
                notificationBuilder.setOngoing(false);
                notificationBuilder.setCategory(NotificationCompat.CATEGORY_SERVICE);

                notificationBuilder.setContentIntent(contentIntent);

                // Start service in the foreground
                startForeground(1, notificationBuilder.build());
            } catch (Exception e) {
                Log.e(TAG_SERVICE, "Failed to start the foreground service", e);
                serviceFailed = true;
                // Passing the start id stops the service only if no newer start request has
                // arrived since this one.
                stopSelf(startId);
            }
        } else {
            Log.e(TAG_SERVICE, "Tried to create service but the Crowd Connected instance was null");
            serviceFailed = true;
            stopSelf(startId);
        }

        // Returned on the success path and on both failure paths, asking the system to recreate
        // the service if its process is killed.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        Log.i(TAG_SERVICE, "onCreate called");
    }

    @Override
    public void onDestroy() {
        Log.i(TAG_SERVICE, "onDestroy called");
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.i(TAG_SERVICE, "onUnbind called");
        return super.onUnbind(intent);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.i(TAG_SERVICE, "onTaskRemoved called");
        super.onTaskRemoved(rootIntent);
    }

    public boolean isServiceFailed() { return serviceFailed; }

    /*****************************************************************************************************************
     * SERVICE BINDER
     ****************************************************************************************************************/
    private final IBinder pelveVikServiceBinder = new PelveVikServiceBinder();

    public class PelveVikServiceBinder extends Binder {

        /**
         * Package-private, so only code in this package can reach the service object through the
         * binder.
         */
        PelveVikService getService() {
            return PelveVikService.this;
        }
    }
}
