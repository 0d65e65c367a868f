package net.pelvevik.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.pelvevik.android.geo.GeoModule;
import net.pelvevik.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private BackendServer backend;
    private Application application;

    @Before
    public void setUp() throws Exception {
        backend = TestSdk.startBackend();
        application = TestSdk.grantedApplication();
    }

    @After
    public void tearDown() {
        TestSdk.stop();
        backend.stop();
    }

    @Test
    public void startRegistersLoadsSettingsAndStartsModules() {
        TestSdk.Callback callback = TestSdk.start(application, new GeoModule());

        assertNull(callback.failure);
        assertTrue(callback.success);
        assertEquals(1, backend.count("registration"));
        // Start's own fetch, and the settings poll that the poller runs at once.
        assertEquals(2, backend.count("settings/"));
        // The modules' start posts the device status.
        TestSdk.await(() -> backend.count("device-status") == 1);
    }
}
