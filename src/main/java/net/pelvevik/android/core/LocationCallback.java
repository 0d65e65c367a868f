package net.pelvevik.android.core;

/**
 * Registered through Core.registerPositionCallback to receive each utilised position.
 */
public interface LocationCallback {
    void onLocationUpdate(Location location);
}
