package net.pelvevik.android.core;

/**
 * A record generated on the device; its sequence number orders it among records of its kind.
 */
public interface GeneratedData {
    int getSequenceNumber();
}
