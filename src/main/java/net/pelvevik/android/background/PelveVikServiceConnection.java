/*
 * Takes the result of binding to PelveVikService and keeps the service object unwrapped from its
 * binder, so the owner of the connection can reach the running service through getPelveVikService.
 * The reference stays null until the system calls onServiceConnected after a successful bind.
 */
package net.pelvevik.android.background;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

/**
 * Connection used to bind to the PelveVikService
 */
public class PelveVikServiceConnection implements ServiceConnection {


    /******************************************************************************************************************
     * VARIABLES
     *****************************************************************************************************************/
    private PelveVikService pelveVikService;

    /******************************************************************************************************************
     * LIFECYCLE
     *****************************************************************************************************************/
    @Override
    public void onServiceConnected(ComponentName className, IBinder iBinder) {
        Log.i("CC_Service_Con", "Service connected");
        // The cast holds because onBind always returns a PelveVikServiceBinder.
        pelveVikService = ((PelveVikService.PelveVikServiceBinder) iBinder).getService();
        // Logs only whether a service object was obtained, not the object itself.
        Log.i("CC_Service_Con", "Service is: " + (pelveVikService != null));
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        // Only logs; the stored service reference is not cleared here, so getPelveVikService keeps
        // returning the last connected instance.
        Log.i("CC_Service_Con", "Service disconnected");
    }

    /******************************************************************************************************************
     * GETTER / SETTERS
     *****************************************************************************************************************/
    public PelveVikService getPelveVikService() { return pelveVikService; }
}
