/*
 * Declares the three ways a caller hears about SDK start-up success, start-up failure and faults
 * raised after start-up, plus a set of fixed message strings. Fields in an interface are
 * implicitly public, static and final, so any class can read these texts as StatusCallback.NAME
 * without implementing the interface.
 */
package net.pelvevik.android.core;

/**
 * This callback interface will be notified of the success or
 * failure of starting the SDK
 */
public interface StatusCallback {
    void onStartUpSuccess();

    /**
     * The error argument is a plain String, and nothing in the interface ties it to the constants
     * below, so an implementation can receive any text.
     */
    void onStartUpFailure(String error);

    /**
     * This is separate from onStartUpFailure, so an implementation can tell errors raised after a
     * successful start apart from errors that stopped start-up.
     */
    void onRuntimeError(String error);

    /**
     * These are compile-time constants, so each use of one is inlined into the class that reads
     * it.
     */
    String UNABLE_TO_ADD_APPLICATION_OBSERVER = "Unable to add application observer";
    String FAILED_TO_LOAD_SETTINGS = "Failed to load settings";
    String FAILED_TO_CREATE_POSITIONER = "Failed to create positioner";
    String FAILED_TO_REGISTER_DEVICE = "Failed to register device";
    String FAILED_PERMISSIONS_CHECK = "Failed to retrieve app manifest permissions from package manager";
    String MUST_BE_STARTED_ON_MAIN_THREAD = "SDK must be started on the main thread";
    String INVALID_CREDENTIALS = "Invalid credentials";
    String NULL_APP_KEY = "App key must not be null";
    String NULL_SECRET = "Secret must not be null";
    String NULL_TOKEN = "Token must not be null";
    String NULL_APPLICATION = "Application must not be null";
    String MUST_HAVE_SERVICE = "Manifest must declare PelveVikService";
    String MUST_HAVE_SERVICE_NOTIFICATION = "Configuration must include service notification text and icon";
    String MUST_HAVE_FINE_LOCATION = "Manifest must declare ACCESS_FINE_LOCATION";
    String MUST_HAVE_COARSE_LOCATION = "Manifest must declare ACCESS_COARSE_LOCATION";
    /**
     * The four Bluetooth texts split by API level: the first pair names level 30 and below, the
     * second pair level 31 and above.
     */
    String MUST_HAVE_BLUETOOTH = "Manifest must declare BLUETOOTH when using IPS module in Android API level 30 and below";
    String MUST_HAVE_BLUETOOTH_ADMIN = "Manifest must declare BLUETOOTH_ADMIN when using IPS module in Android API level 30 and below";
    String MUST_HAVE_BLUETOOTH_SCAN = "Manifest must declare BLUETOOTH_SCAN when using IPS module in Android API level 31 and above";
    String MUST_HAVE_BLUETOOTH_CONNECT = "Manifest declare contain BLUETOOTH_CONNECT when using IPS module in Android API level 31 and above";
    String MUST_HAVE_INTERNET = "Manifest must declare INTERNET";
    /**
     * Both foreground-service texts name background mode as the case that needs the permission.
     */
    String MUST_HAVE_FOREGROUND_SERVICE = "Manifest must declare FOREGROUND_SERVICE when using background mode";
    String MUST_HAVE_FOREGROUND_SERVICE_LOCATION = "Manifest must declare FOREGROUND_SERVICE_LOCATION when using background mode";
    String NO_MODULES = "Configuration must include at least one of GEO and IPS modules";
    String START_CALLED_WHILE_RUNNING = "Crowd Connected has already started";
}
