/*
 * Tests IPS and steps on Robolectric's shadow Bluetooth and sensor managers. Scans of the
 * configured beacons give a position and unknown majors give none. A simulated walk gives steps
 * with a heading. A scan registration failure restarts Bluetooth only after the observer switched
 * it off itself. start() runs the SDK with IPSModule, sends positions into got and returns the
 * single registered ScanCallback, which the tests feed with results from scan(). records() reads
 * the backend bodies as JSON "records" arrays.
 */
package net.pelvevik.android.ips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.pelvevik.android.core.Core;
import net.pelvevik.android.core.Location;
import net.pelvevik.android.core.PelveVik;
import net.pelvevik.android.core.SdkTestBase;
import net.pelvevik.android.core.TestSdk;
import net.pelvevik.backend.BackendServer;

/** IPS and steps, with the example settings' beacons 1:1, 1:2, 1:3 at (0,0), (10,0), (0,10) on "indoor-1". */
public class IpsTest extends SdkTestBase {
    private static final UUID BEACONS = UUID.fromString("f7826da6-4fa2-4e98-8024-bc5b71e0893e");
    private final List<Location> got = new CopyOnWriteArrayList<>();
    private Core core;

    @Before
    public void enableBluetooth() {
        // The scanner is reached through the default adapter, so the adapter is enabled before any
        // test starts the SDK.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @Test
    public void scansOfConfiguredBeaconsGivePositionWithFloorAndLatLng() {
        // Major 1 with minors 1 to 3 matches the configured beacons.
        scanRounds(start(), 1);
        TestSdk.await(() -> !got.isEmpty());
        Location location = got.get(0);
        assertEquals("indoor-1", location.getSurfaceId());
        assertEquals(Integer.valueOf(1), location.getFloor());
        // Every scan has the same -60 RSSI. The expected x, (0 + 10 + 0) / 3, is the mean of the
        // three beacons' x positions.
        assertEquals(10.0 / 3, location.getXMetres(), 1e-6);
        assertEquals(51.5007 + location.getYMetres() / 111258, location.getLatitude(), 1e-6);
        assertEquals(-0.1246 + location.getXMetres() / 69440, location.getLongitude(), 1e-6);

        core.sendObservations();
        // Each observation record starts with the UUID, major and minor, followed by the scanned
        // RSSI of -60.
        assertTrue(records("bluetooth-observations").toString().contains(BEACONS + ":1:3,-60,"));
        core.sendMonitoringInfo();
        assertTrue(records("beacons/last-seen").toString().contains(BEACONS + ":1:2,"));
    }

    @Test
    public void unknownBeaconsGiveNoPosition() {
        // No beacon is configured with major 7.
        scanRounds(start(), 7);
        core.sendObservations();
        // scanRounds gives 9 results plus 1 a second later, so 10 observation records are sent.
        assertEquals(10, records("bluetooth-observations").size());
        assertTrue(got.isEmpty());
    }

    @Test
    public void walkingGivesStepsWithHeading() {
        // The sensors are added before start(), so they exist when the module starts.
        ShadowSensorManager sensors = shadowOf((SensorManager) application.getSystemService(Context.SENSOR_SERVICE));
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_GAME_ROTATION_VECTOR);
        sensors.addSensor(accelerometer);
        sensors.addSensor(rotation);
        start();

        // A quarter turn clockwise about the vertical axis: facing east.
        long time = SystemClock.elapsedRealtimeNanos();
        // The values are the quaternion's x, y, z and w. With z = -sin 45° and w = cos 45°, this
        // is a -90° rotation about the vertical axis.
        float half = (float) Math.sqrt(0.5);
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotation)
                .setValues(new float[]{0, 0, -half, half}).setTimestamp(time).build());
        // 3 s at 100 Hz of walking at 2 steps a second, in one event object that each sample
        // refills, as the framework does.
        SensorEvent sample = SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[3]).build();
        for (int i = 0; i < 300; i++) {
            // Gravity plus a 3 m/s² sine at 2 Hz. At 100 samples a second, one period is 50
            // samples, so 300 samples hold six peaks.
            sample.values[2] = 9.81f + 3 * (float) Math.sin(2 * Math.PI * 2 * i / 100);
            sample.timestamp = time + i * 10_000_000L;
            sensors.sendSensorEventToListeners(sample);
        }

        List<String> steps = new ArrayList<>();
        // Steps may arrive over several sends. Each pass sends again and rereads every steps
        // request, so the list is cleared first.
        TestSdk.await(() -> {
            core.sendObservations();
            steps.clear();
            steps.addAll(records("steps"));
            return steps.size() >= 5;
        });
        // Peaks every 0.5 s; the first comes after the first dip below gravity, so 5 steps.
        assertEquals(5, steps.size());
        for (String step : steps) {
            // The second field of each step record is the heading in degrees: 90 while facing
            // east.
            assertEquals(90, Double.parseDouble(step.split(",")[1]), 0.1);
        }
    }

    @Test
    public void registrationFailureRestartsBluetoothOnlyAfterItsOwnSwitchOff() {
        ScanCallback callback = start();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Without the permission nothing is switched, so the user's later switch-off stays.
        shadowOf(application).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        callback.onScanFailed(ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED);
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // The test switches Bluetooth off as a user would. The observer switched nothing, so it
        // must not switch Bluetooth back on.
        adapter.disable();
        bluetoothStateChanged(BluetoothAdapter.STATE_OFF);
        assertFalse(adapter.isEnabled());

        // Below API 31 the admin permission lets the observer switch Bluetooth off and on again.
        adapter.enable();
        shadowOf(application).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_ADMIN);
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to 30 by reflection and restored in finally, so later tests see the
        // real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);
        try {
            callback.onScanFailed(ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED);
            // This time the observer switches the adapter off itself, and the OFF broadcast that
            // follows makes it switch Bluetooth on again.
            assertFalse(adapter.isEnabled());
            bluetoothStateChanged(BluetoothAdapter.STATE_OFF);
            assertTrue(adapter.isEnabled());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    private void bluetoothStateChanged(int state) {
        // idleMain delivers the broadcast to the receivers registered on the main looper.
        application.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        idleMain();
    }

    private ScanCallback start() {
        assertTrue(TestSdk.start(application, new IPSModule()).success);
        core = PelveVik.getInstance().getCore();
        core.registerPositionCallback(got::add);
        // A start soon after a stop is deferred by up to 5 s; this also leaves the device up for a while.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        // Exactly one scan must be registered, and its callback is the one handed back.
        assertEquals(1, scanner.getScanCallbacks().size());
        return scanner.getScanCallbacks().iterator().next();
    }

    /** Three rounds of the three beacons, then one more a second later, when a position may be computed again. */
    private static void scanRounds(ScanCallback callback, int major) {
        // Minors cycle 1, 2, 3 through 1 + i % 3, three times over.
        for (int i = 0; i < 9; i++) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, scan(major, 1 + i % 3));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, scan(major, 1));
    }

    private static ScanResult scan(int major, int minor) {
        // 9 header bytes, 16 UUID bytes, 2 bytes of major, 2 of minor and one signed byte of -59
        // make the 30 bytes allocated.
        ByteBuffer record = ByteBuffer.allocate(30).put(new byte[]{2, 1, 6, 26, (byte) 0xFF, 0x4C, 0, 2, 0x15})
                .putLong(BEACONS.getMostSignificantBits()).putLong(BEACONS.getLeastSignificantBits())
                .putShort((short) major).putShort((short) minor).put((byte) -59);
        // Every result has an RSSI of -60 and the current elapsed realtime.
        return new ScanResult(null, ScanRecord.parseFromBytes(record.array()), -60, SystemClock.elapsedRealtimeNanos());
    }

    /**
     * Collects the record strings from every request to the path, in the order they were received.
     */
    private List<String> records(String path) {
        List<String> records = new ArrayList<>();
        for (BackendServer.Received request : backend.getReceived()) {
            if (request.path.equals(path)) {
                try {
                    JSONArray array = new JSONObject(request.body).getJSONArray("records");
                    for (int i = 0; i < array.length(); i++) {
                        records.add(array.getString(i));
                    }
                } catch (JSONException e) {
                    throw new AssertionError(e);
                }
            }
        }
        return records;
    }
}
