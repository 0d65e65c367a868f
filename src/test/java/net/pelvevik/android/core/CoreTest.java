/*
 * Each test either starts the SDK through TestSdk or builds API objects itself, against the
 * backend of SdkTestBase, and checks what reaches that backend or the SDK's database file. Counter
 * takes the place of GEO, IPS or BACKGROUND so a test can count starts, stops, heartbeats and
 * monitoring reads, and can hold starts and heartbeats on a latch. The process lifecycle is static
 * and driven by hand, so it is set back to CREATED after each test.
 */
package net.pelvevik.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.work.WorkManager;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.function.Supplier;

import net.pelvevik.android.core.database.AppDatabaseWrapper;
import net.pelvevik.android.core.modules.Beacon;
import net.pelvevik.android.core.modules.BeaconType;
import net.pelvevik.android.core.modules.BluetoothObservation;
import net.pelvevik.android.core.modules.GeoZone;
import net.pelvevik.android.core.modules.Module;
import net.pelvevik.android.core.modules.MonitoringInfo;
import net.pelvevik.android.core.modules.Settings;
import net.pelvevik.android.core.modules.Step;
import net.pelvevik.android.core.modules.Surface;
import net.pelvevik.android.geo.GeoModule;
import net.pelvevik.backend.BackendServer;

/** Data sending, device status, foreground/background, server time, settings cache and events. */
public class CoreTest extends SdkTestBase {

    @After
    public void resetProcessLifecycle() {
        process().setCurrentState(Lifecycle.State.CREATED); // static: leave it as the next test expects
    }

    @Test
    public void dataJobPostsQueuedRecordsOnce() throws Exception {
        TestSdk.start(application, new GeoModule());
        Core core = PelveVik.getInstance().getCore();
        Position position = new Position(1000L, 1.5, 2.0, "indoor-1", 3, 0L, 7, "cart", 0, 0, 0, "1", 0);
        BluetoothObservation observation = new BluetoothObservation("f7826da6-4fa2-4e98-8024-bc5b71e0893e:1:1", 1000L, 1005L, -70, 8);
        core.processPosition(position);
        core.addKinesisSenderData(observation);
        core.addKinesisSenderData(new Step(1000L, 1005L, 90.0, 9));

        // The data job is unique work named PelveVik_Core_OBS; marking its initial delay as met
        // runs it at once in the test driver.
        UUID id = WorkManager.getInstance(application).getWorkInfosForUniqueWork("PelveVik_Core_OBS").get().get(0).getId();
        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(application);
        driver.setInitialDelayMet(id);
        // Each record is "deviceId,item,appKey" inside {"records":[...]}, with the item written by
        // its own toString.
        String prefix = "{\"records\":[\"" + new Persistence().getStoredDeviceId(application) + ",";
        String suffix = "," + TestSdk.APP_KEY + "\"]}";
        assertEquals(prefix + position + suffix, last("positions"));
        assertEquals(prefix + observation + suffix, last("bluetooth-observations"));
        // Step(1000, 1005, 90.0, 9) is written heading first, as "90.0,1000,1005,9".
        assertEquals(prefix + "90.0,1000,1005,9" + suffix, last("steps"));

        // The periodic run finds the queues empty, so each path still counts one post.
        driver.setPeriodDelayMet(id);
        for (String path : List.of("positions", "bluetooth-observations", "steps")) {
            assertEquals(path, 1, backend.count(path));
        }

        // Settings that turn position data off stop positions from being queued.
        AppConfiguration config = core.getApi().getSettings();
        config.getSettings().setSendPositionData(false);
        core.transferConfig(config);
        core.processPosition(position);
        core.addKinesisSenderData(new Step(2000L, 2005L, 90.0, 10));
        // With position data off only the step is queued, so steps reach 2 while positions stay at
        // 1.
        driver.setPeriodDelayMet(id);
        assertEquals(2, backend.count("steps"));
        assertEquals(1, backend.count("positions"));
    }

    @Test
    public void statusIsPostedOnlyWhenChanged() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false); // a status is posted without Bluetooth too
        TestSdk.start(application, new GeoModule());
        TestSdk.await(() -> backend.count("device-status") == 1);
        // A status is expected at start even with no Bluetooth adapter, and it reports
        // nearbyDevices as "true".
        assertTrue(last("device-status").contains("\"nearbyDevices\":\"true\""));
        Core core = PelveVik.getInstance().getCore();
        AppDatabaseWrapper db = core.getAppDatabaseWrapper();

        // Nothing has changed since the first status, so this check posts nothing.
        core.sendStatusIfChanged();
        // Core's database thread runs in order: a save queued now ends after the check above.
        AppConfiguration config = core.getApi().getSettings();
        // The zones are deleted first so that their return proves the save has run.
        onDbThread(() -> { db.zoneDao().deleteAll(); return null; });
        core.save(config);
        TestSdk.await(() -> !column("SELECT id FROM GeoZone").isEmpty());
        // Saving the same configuration again does not count as a status change.
        assertEquals(1, backend.count("device-status"));

        core.setAlias("loyalty", "42");
        // A new alias key changes the status, which lists it under aliasKeysSet.
        TestSdk.await(() -> backend.count("device-status") == 2);
        assertTrue(last("device-status").contains("\"aliasKeysSet\":[\"loyalty\"]"));
    }

    @Test
    public void savedConfigurationReplacesThePreviousOne() {
        TestSdk.start(application, new GeoModule()); // saves the example settings
        Core core = PelveVik.getInstance().getCore();

        // The settings, beacon, zone and surface all use app key key-2, and after the save each
        // table holds only these rows.
        core.save(new AppConfiguration(
                new Settings("key-2", null, null, 15, true, List.of("u2"), List.of(), true, true, true, -60.0, true, 10, 60, 3, 3),
                List.of(new Beacon("b-2", "s-2", "s-2,0.0,0.0,1", -59, "key-2", BeaconType.IBEACON)),
                List.of(new GeoZone("zone-2", "key-2", 1, 2, 10, 20)),
                List.of(new Surface("s-2", "S2", 0, 0, "key-2", 1, false, null, null, "IPS", null, null, null, null, null, null))));
        // Beacons are saved last.
        TestSdk.await(() -> column("SELECT rfid FROM Beacon").equals(List.of("b-2")));
        assertEquals(List.of("key-2"), column("SELECT appKey FROM Settings"));
        assertEquals(List.of("zone-2"), column("SELECT id FROM GeoZone"));
        assertEquals(List.of("s-2"), column("SELECT surfaceId FROM Surface"));
    }

    @Test
    public void foregroundOnlyStopsInBackgroundAndStartsInForeground() {
        Counter geo = new Counter("GEO");
        TestSdk.start(application, geo);
        // ON_CREATE then ON_START bring the app to the foreground, and the first heartbeat
        // follows; TestSdk.start already counted one start, so the restart after ON_STOP makes 2.
        process().handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
        process().handleLifecycleEvent(Lifecycle.Event.ON_START);
        TestSdk.await(() -> geo.heartbeats == 1);

        process().handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        TestSdk.await(() -> geo.stops == 1);
        process().handleLifecycleEvent(Lifecycle.Event.ON_START);
        TestSdk.await(() -> geo.starts == 2);

        assertStoppedAfterQuickForeground(geo);
    }

    @Test
    public void ipsOnlyStopsInBackgroundWithoutANewBeacon() {
        Counter ips = new Counter("IPS");
        // IPS runs alongside a BACKGROUND module; after the first heartbeat only the
        // quick-foreground case is checked.
        TestSdk.start(application, ips, new Counter("BACKGROUND"));
        process().handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
        process().handleLifecycleEvent(Lifecycle.Event.ON_START);
        TestSdk.await(() -> ips.heartbeats == 1);

        assertStoppedAfterQuickForeground(ips);
    }

    /**
     * A foreground whose start check is still queued, then the background again: the module ends
     * stopped, as the stop runs after that check.
     */
    private static void assertStoppedAfterQuickForeground(Counter module) {
        // The test waits until the module is stopped, then holds every start and heartbeat on the
        // latch while two foreground and background pairs are queued.
        process().handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        TestSdk.await(() -> module.stops == module.starts);
        int starts = module.starts;
        module.gate = new CountDownLatch(1);
        process().handleLifecycleEvent(Lifecycle.Event.ON_START);
        process().handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        process().handleLifecycleEvent(Lifecycle.Event.ON_START);
        process().handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        module.gate.countDown();
        // Once the latch opens, each ON_START has produced one start and each ON_STOP one stop, so
        // the module ends stopped with starts + 2 and stops equal to starts.
        TestSdk.await(() -> module.starts == starts + 2 && module.stops == module.starts);
    }

    @Test
    public void backgroundModeKeepsRunningOnlyInAGeoZone() {
        Counter geo = new Counter("GEO");
        // geo.reads counts getMonitoringInfo calls; each background entry here reads the last fix
        // once.
        geo.info.setLatestLatLng(51.5007, -0.1246, 0); // zone-1 of the example settings
        TestSdk.start(application, geo, new Counter("BACKGROUND"));
        process().handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
        process().handleLifecycleEvent(Lifecycle.Event.ON_START);
        process().handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        // Inside the zone the background keeps the modules running, so no stop is counted yet.
        TestSdk.await(() -> geo.reads == 1);

        // At 0,0 the fix is outside zone-1, and the next background stops the module.
        geo.info.setLatestLatLng(0, 0, 0);
        process().handleLifecycleEvent(Lifecycle.Event.ON_START);
        process().handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        TestSdk.await(() -> geo.reads == 2 && geo.stops == 1);
        // Had the first background stopped them, the foreground would have started them again.
        assertEquals(1, geo.starts);
    }

    @Test
    public void responseDateMovesServerTime() {
        // The backend's clock runs one hour ahead, and the registration response moves the
        // handler's time by that offset.
        backend.setClockOffsetMillis(3600_000);
        TimeHandler timeHandler = new TimeHandler();
        api(timeHandler, new Persistence()).registerDevice("15", "1", "model");

        // The 2000 ms tolerance absorbs the request's duration. An elapsed-realtime stamp of 5 s
        // ago maps to the current server time minus 5000 ms, within 100 ms.
        assertEquals(3600_000, timeHandler.getCurrentTime() - System.currentTimeMillis(), 2000);
        long fiveSecondsAgo = SystemClock.elapsedRealtimeNanos() - 5_000_000_000L;
        assertEquals(timeHandler.getCurrentTime() - 5000, timeHandler.getObservationTime(fiveSecondsAgo), 100);
    }

    @Test
    public void eventIsPostedOnlyWithADeviceId() {
        Persistence persistence = new Persistence();
        API api = api(new TimeHandler(), persistence);
        // No device id is stored yet, so no event is posted.
        api.sendEvent("unregistered");
        assertEquals(0, backend.count("events"));

        persistence.persistDeviceId(application, "device-1");
        // A refused sign-in leaves no token: the event is not sent, and the caller goes on.
        new API(application, new Authenticator(application, "device-user", "", persistence),
                TestSdk.APP_KEY, new TimeHandler(), persistence).sendEvent("hello");
        assertEquals(0, backend.count("events"));
        api.sendEvent("hello");
        assertEquals(1, backend.count("events"));
        // An event body holds only the device id and the message.
        assertEquals("{\"deviceId\":\"device-1\",\"message\":\"hello\"}", last("events"));
    }

    private API api(TimeHandler timeHandler, Persistence persistence) {
        return new API(application, new Authenticator(application, "device-user", "secret", persistence),
                TestSdk.APP_KEY, timeHandler, persistence);
    }

    private String last(String path) {
        String body = null;
        for (BackendServer.Received request : backend.getReceived()) {
            // Keeps the body of the last request on the path, or null when there was none.
            body = request.path.equals(path) ? request.body : body;
        }
        return body;
    }

    /** The first column of a plain query on the SDK's database file. */
    private List<String> column(String sql) {
        // Opens the database file read-only alongside Room and returns column 0 of every row as a
        // string.
        String path = application.getDatabasePath(PelveVik.DATABASE_NAME).getPath();
        try (SQLiteDatabase database = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = database.rawQuery(sql, null)) {
            List<String> values = new ArrayList<>();
            while (cursor.moveToNext()) {
                values.add(cursor.getString(0));
            }
            return values;
        }
    }

    /** Room refuses queries on the main thread, which is the test's. */
    private static <T> T onDbThread(Supplier<T> call) {
        // supplyAsync runs the call on the common pool, and join waits for it, rethrowing a
        // failure wrapped in CompletionException.
        return CompletableFuture.supplyAsync(call).join();
    }

    private static LifecycleRegistry process() {
        // ProcessLifecycleOwner's registry is process-wide, so the tests drive it directly and
        // reset it after each test.
        return (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
    }

    /** A module that counts what Core asks of it, and reports a last fix as GeoModule does. */
    @Test
    public void moduleStartErrorEndsTheStart() {
        Counter ips = new Counter("IPS");
        // A non-null string returned by a module's start is the failure status: the start ends
        // with it and leaves no SDK instance.
        ips.startError = StatusCallback.FAILED_TO_CREATE_POSITIONER;

        assertEquals(StatusCallback.FAILED_TO_CREATE_POSITIONER, TestSdk.start(application, ips).failure);
        assertEquals(null, PelveVik.getInstance());
    }

    private static class Counter implements Module {
        private final String name;
        final MonitoringInfo info = new MonitoringInfo();
        /**
         * Volatile so that the test thread, polling these counts, sees values written on other
         * threads.
         */
        volatile int starts, stops, heartbeats, reads;
        String startError;
        volatile CountDownLatch gate;

        Counter(String name) {
            this.name = name;
        }

        @Override public String getName() { return name; }
        /**
         * start returns startError, so null means success; start and heartbeat both wait on the
         * gate whenever one is set.
         */
        @Override public String start(Context context, TimeHandler timeHandler, Core core) { ++starts; await(gate); return startError; }
        @Override public void stop() { ++stops; }
        @Override public void heartbeat() { ++heartbeats; await(gate); }
        @Override public MonitoringInfo getMonitoringInfo() { ++reads; return info; }
        @Override public void transferConfig(AppConfiguration config, boolean reset) { }
        @Override public void flushData() { }
        @Override public void startNavigation() { }
        @Override public void stopNavigation() { }

        /**
         * A null gate returns at once, and an interrupted wait fails the test.
         */
        private static void await(CountDownLatch gate) {
            try {
                if (gate != null) {
                    gate.await();
                }
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
