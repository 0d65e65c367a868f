package net.pelvevik.android.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import net.pelvevik.android.background.PelveVikService;
import net.pelvevik.backend.BackendServer;

/**
 * The backend stand-in and a granted application for each test; the SDK is stopped after it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    protected BackendServer backend;
    protected Application application;

    @Before
    public void startBackend() throws Exception {
        backend = TestSdk.startBackend();
        application = TestSdk.grantedApplication();
    }

    @After
    public void stopAll() {
        TestSdk.stop();
        backend.stop();
    }

    /**
     * The unfinished run of a Poller job, or null.
     */
    protected WorkInfo work(String uniqueName) {
        try {
            for (WorkInfo info : WorkManager.getInstance(application).getWorkInfosForUniqueWork(uniqueName).get()) {
                if (!info.getState().isFinished()) {
                    return info;
                }
            }
            return null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    protected TestDriver driver() {
        return WorkManagerTestInitHelper.getTestDriver(application);
    }

    /**
     * A created PelveVikService that a bindService call receives, as on a device.
     */
    protected ServiceController<PelveVikService> bindableService() {
        // A device up for over a minute: the module starts no service within a minute of its last
        // stop, and a stop time of 0 counts as one.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        ServiceController<PelveVikService> service = Robolectric.buildService(PelveVikService.class).create();
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, PelveVikService.class), service.get().onBind(null));
        return service;
    }

    protected static void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
