package net.pelvevik.android.ips;

/**
 * Thrown when the native positioning engine could not create a positioner.
 */
public class PositionerException extends Exception {
}
