package net.pelvevik.android.core;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import net.pelvevik.android.core.modules.Module;
import net.pelvevik.backend.BackendServer;

/**
 * Starts the backend stand-in with the example settings, points API at it, and starts the SDK
 * the way an app does, on Robolectric's main thread.
 */
public final class TestSdk {
    public static final String APP_KEY = "example-app-key";

    private TestSdk() {
    }

    public static BackendServer startBackend() throws Exception {
        BackendServer backend = new BackendServer(0, "stubs/net/pelvevik/backend/settings.json");
        backend.start();
        System.setProperty("pelvevik.api.url", backend.getBaseUrl());
        return backend;
    }

    /**
     * The test's application with location and Bluetooth granted, and a WorkManager whose jobs a
     * test runs on demand (Robolectric installs no content provider, so androidx.startup's
     * initialisation doesn't run).
     */
    public static Application grantedApplication() {
        Application application = RuntimeEnvironment.getApplication();
        WorkManagerTestInitHelper.initializeTestWorkManager(application,
                new androidx.work.Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
        return application;
    }

    public static ConfigurationBuilder builder(Callback callback, Module... modules) {
        ConfigurationBuilder builder = new ConfigurationBuilder().withAppKey(APP_KEY).withToken("device-user")
                .withSecret("secret").withStatusCallback(callback).withServiceNotificationInfo("Locating", 17);
        for (Module module : modules) {
            builder.addModule(module);
        }
        return builder;
    }

    /**
     * Starts the SDK and waits for its callback.
     */
    public static Callback start(Application application, Module... modules) {
        Callback callback = new Callback();
        PelveVik.start(application, builder(callback, modules).build());
        await(() -> callback.success || callback.failure != null);
        return callback;
    }

    /**
     * Runs the main looper until the condition holds, for at most 10 s.
     */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    /**
     * Ends a test's SDK, so that the next test starts afresh.
     */
    public static void stop() {
        if (PelveVik.getInstance() != null) {
            PelveVik.getInstance().stop();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static class Callback implements StatusCallback {
        public volatile boolean success;
        public volatile String failure;

        @Override
        public void onStartUpSuccess() {
            success = true;
        }

        @Override
        public void onStartUpFailure(String error) {
            failure = error;
        }

        @Override
        public void onRuntimeError(String error) {
            failure = error;
        }
    }
}
