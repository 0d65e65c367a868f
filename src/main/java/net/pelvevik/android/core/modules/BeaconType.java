package net.pelvevik.android.core.modules;

/**
 * The beacon "type" strings of the settings response.
 */
public enum BeaconType {
    IBEACON,
    EDDYSTONE
}
