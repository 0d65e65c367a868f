package net.pelvevik.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.robolectric.android.controller.ServiceController;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import net.pelvevik.android.background.BackgroundModule;
import net.pelvevik.android.background.PelveVikService;
import net.pelvevik.android.geo.GeoModule;
import net.pelvevik.android.ips.IPSModule;

public class StartTest extends SdkTestBase {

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

    @Test
    public void failedChecksReportTheirMessageAndStartNothing() {
        PackageInfo info = shadowOf(application.getPackageManager())
                .getInternalMutablePackageInfo(application.getPackageName());
        String[] declared = info.requestedPermissions;
        // The declared permissions are kept so that each check can restore them. Without INTERNET,
        // a GEO start must fail with MUST_HAVE_INTERNET.
        info.requestedPermissions = without(declared, Manifest.permission.INTERNET);
        // failureOf reads callback.failure as soon as PelveVik.start returns, so these checks must
        // report before start returns.
        assertEquals(StatusCallback.MUST_HAVE_INTERNET, failureOf(c -> TestSdk.builder(c, new GeoModule())));
        info.requestedPermissions = without(declared, Manifest.permission.BLUETOOTH_SCAN);
        // INTERNET is back and only BLUETOOTH_SCAN is missing, so the IPS module's check is the
        // one that fails.
        assertEquals(StatusCallback.MUST_HAVE_BLUETOOTH_SCAN, failureOf(c -> TestSdk.builder(c, new IPSModule())));
        info.requestedPermissions = declared;
        assertEquals(StatusCallback.NO_MODULES, failureOf(c -> TestSdk.builder(c)));
        assertEquals(StatusCallback.NULL_APP_KEY, failureOf(c -> TestSdk.builder(c, new GeoModule()).withAppKey(null)));
        // After all four failures there is no instance and the backend has received nothing, so
        // every check runs before registration.
        assertNull(PelveVik.getInstance());
        assertTrue(backend.getReceived().isEmpty());

        TestSdk.start(application, new GeoModule());
        PelveVik running = PelveVik.getInstance();
        // A second start while one is running is refused. The running instance stays in place and
        // no second registration is sent.
        assertEquals(StatusCallback.START_CALLED_WHILE_RUNNING, failureOf(c -> TestSdk.builder(c, new GeoModule())));
        assertSame(running, PelveVik.getInstance());
        assertEquals(1, backend.count("registration"));
    }

    @Test
    public void wrongCredentialsEndTheStartWithInvalidCredentialsOnly() {
        // The list records every failure message, so the test can prove that INVALID_CREDENTIALS
        // arrived exactly once. callback.failure alone would hold only the last message.
        List<String> failures = new CopyOnWriteArrayList<>();
        TestSdk.Callback callback = new TestSdk.Callback() {
            @Override
            public void onStartUpFailure(String error) {
                failures.add(error);
                super.onStartUpFailure(error);
            }
        };
        // An empty secret makes the credentials wrong.
        PelveVik.start(application, TestSdk.builder(callback, new GeoModule()).withSecret("").build());
        TestSdk.await(() -> callback.failure != null);

        assertEquals(List.of(StatusCallback.INVALID_CREDENTIALS), failures);
        assertFalse(callback.success);
        assertNull(PelveVik.getInstance());
        assertTrue(backend.getReceived().isEmpty());
    }

    @Test
    public void stopEndsTheSdkAndRestartStartsItAgainOnTheSameDevice() {
        // The bindable service is set up before start, so that the BackgroundModule's bindService
        // reaches a created PelveVikService.
        ServiceController<PelveVikService> service = bindableService();
        TestSdk.Callback callback = TestSdk.start(application, new GeoModule(), new BackgroundModule());
        // Runs the work posted to the main thread, then delivers a start command to the service as
        // the system would.
        idleMain();
        service.startCommand(0, 1);
        PelveVik first = PelveVik.getInstance();

        first.stop();
        assertNull(PelveVik.getInstance());
        // stop must take the service out of the foreground and leave no unfinished run of the OBS
        // job.
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        assertNull(work("PelveVik_Core_OBS"));

        // Resetting success makes the await below wait for the restart's own report, which arrives
        // on the same callback.
        callback.success = false;
        first.restart();
        TestSdk.await(() -> callback.success);
        assertNotNull(PelveVik.getInstance());
        assertNotSame(first, PelveVik.getInstance());
        // Still one registration, so the restart runs on the device already registered.
        assertEquals(1, backend.count("registration"));
    }

    private String failureOf(Function<TestSdk.Callback, ConfigurationBuilder> builder) {
        TestSdk.Callback callback = new TestSdk.Callback();
        PelveVik.start(application, builder.apply(callback).build());
        assertFalse(callback.success);
        return callback.failure;
    }

    /**
     * Returns a new array without every entry equal to permission. The input array is not changed,
     * so the test can restore it later.
     */
    private static String[] without(String[] permissions, String permission) {
        return Arrays.stream(permissions).filter(p -> !p.equals(permission)).toArray(String[]::new);
    }
}
