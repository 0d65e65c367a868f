package net.pelvevik.android.core;

/**
 * FOREGROUND_ONLY stops the modules whenever the app leaves the foreground; BACKGROUND keeps them
 * running while there is evidence of a zone or beacon, and runs the foreground service.
 */
public enum Mode {
    FOREGROUND_ONLY,
    BACKGROUND
}
