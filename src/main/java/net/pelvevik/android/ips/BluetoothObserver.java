/*
 * Runs a BLE scan restricted to configured beacon filters and forwards each parsed beacon result.
 * applySettings must supply at least one filter before start() does anything. start() delays the
 * real scan until 5 s after the last recorded stop, using one runnable on the main looper; that
 * stop time is persisted so the delay also covers a new instance. Each result is parsed as
 * Eddystone or iBeacon and passed to BeaconMonitor and GeneratedDataHandler with a sequence
 * number, and a BT_OBS event is fired. heartbeat() and the adapter-state receiver restart
 * scanning, and the receiver re-enables an adapter this class disabled after a scan registration
 * failure.
 */
package net.pelvevik.android.ips;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import net.pelvevik.android.core.TimeHandler;
import net.pelvevik.android.core.events.EventManager;
import net.pelvevik.android.core.events.EventType;
import net.pelvevik.android.core.modules.BluetoothObservation;
import net.pelvevik.android.core.modules.Settings;

class BluetoothObserver {
    /**
     * Key used both to build Eddystone filters and to decide, per result, whether to parse as
     * Eddystone.
     */
    private static final ParcelUuid EDDYSTONE_SERVICE =
            ParcelUuid.fromString("0000feaa-0000-1000-8000-00805f9b34fb");
    // SharedPreferences name and key
    private static final String PREFS_NAME = "ips_bt_observer_prefs";
    /**
     * Written in stopBluetoothScan and read in the constructor, so the restart delay in start()
     * still applies after this object is recreated.
     */
    private static final String KEY_LAST_STOPPED = "lastStoppedMillis";
    // Minimum interval between scan restarts (in milliseconds)
    private static final long MIN_SCAN_RESTART_INTERVAL_MS = 5_000L;

    private final BeaconMonitor beaconMonitor;
    private final Context applicationContext;
    private final TimeHandler timeHandler;
    private final EventManager eventManager;
    /**
     * One instance is kept for the object's lifetime because unregisterReceiver must get the same
     * receiver that was registered.
     */
    private final BroadcastReceiver bluetoothStateListener = getBroadcastReceiver();
    private final GeneratedDataHandler generatedDataHandler;

    /**
     * Created once in internalStart and never replaced, because stopScan must receive the same
     * callback instance that startScan was given.
     */
    private ScanCallback scanCallback;
    private BluetoothAdapter bluetoothAdapter;
    // Prevent concurrent startBluetoothScan calls
    private volatile boolean isScanning = false;
    // track last stopped time, restored from preferences on construction
    private long lastStoppedMillis = 0L;
    private final SharedPreferences prefs;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Ensures at most one delayed start is queued; start() sets it, and the runnable or stop()
     * clears it.
     */
    private final AtomicBoolean pendingStartScheduled = new AtomicBoolean(false);
    /**
     * The flag is cleared only after internalStart returns, so start() calls made in the meantime
     * log and skip instead of queuing a second start.
     */
    private final Runnable pendingStartRunnable = new Runnable() {
        @Override
        public void run() {
            BluetoothObserver.this.internalStart();
            BluetoothObserver.this.pendingStartScheduled.set(false);
            Log.e("IPS_BT_OBSERVER", "Pending start scheduled: false");
        }
    };

    /**
     * Prevents registering the state receiver twice across repeated internalStart calls.
     */
    private boolean receiverRegistered = false;
    private List<ScanFilter> scanFilters = new ArrayList<>();
    /**
     * Caller's wish to scan; the receiver reads it on STATE_ON to decide whether to restart.
     */
    private boolean active = false;
    /**
     * True only between this class disabling the adapter and the STATE_OFF broadcast that makes
     * the receiver turn it back on.
     */
    private boolean inBTSwitch = false;
    /**
     * Written on the scan callback and read by heartbeat, hence volatile; 0 means no result yet,
     * so the first heartbeat always restarts.
     */
    private volatile long lastBtSeenMillis = 0L;
    /**
     * Numbers forwarded observations from 0, shared by Eddystone and iBeacon results.
     */
    private int sequenceNumber = 0;
    private long lastStartedMillis = 0L;

    public BluetoothObserver(final Context applicationContext,
                             final TimeHandler timeHandler,
                             final BeaconMonitor beaconMonitor,
                             final EventManager eventManager,
                             final GeneratedDataHandler generatedDataHandler) {
        this.applicationContext = applicationContext;
        this.timeHandler = timeHandler;
        this.beaconMonitor = beaconMonitor;
        this.eventManager = eventManager;
        this.generatedDataHandler = generatedDataHandler;
        this.prefs = applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Restores the persisted stop time so a stop just before recreation still delays the next
        // scan.
        this.lastStoppedMillis = prefs.getLong(KEY_LAST_STOPPED, 0L);
    }

    public void start() {
        // Set before the filter check, so active is true even when this call starts nothing.
        active = true;
        if (hasBeaconFilter()) {
            // If last stop was very recent, schedule a single delayed internalStart()
            long now = System.currentTimeMillis();
            if ((now - lastStoppedMillis) < MIN_SCAN_RESTART_INTERVAL_MS) {
                // Only schedule if none pending
                if (pendingStartScheduled.compareAndSet(false, true)) {
                    // Example: stopped at 10_000, now 12_000, gap 2_000 < 5_000, so the delay is
                    // 3_000 and scanning resumes 5 s after the stop.
                    long delay = MIN_SCAN_RESTART_INTERVAL_MS - (now - lastStoppedMillis);
                    mainHandler.postDelayed(pendingStartRunnable, delay);
                } else {
                    Log.i("IPS_BT_OBSERVER", "Start already pending, skipping schedule");
                }
                // Returns without scanning; the queued runnable later calls internalStart
                // directly, skipping the filter check and this delay logic.
                return;
            }
            internalStart();
        } else {
            Log.w("IPS_BT_OBSERVER", "Tried to start Bluetooth Observer without any beacon filters. Ignoring this start call");
        }
    }

    private void internalStart() {
        final BluetoothManager bluetoothManager =
                (BluetoothManager) applicationContext.getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
        // The adapter is fetched again on every start; startBluetoothScan and the receiver depend
        // on it being set here.
        bluetoothAdapter = bluetoothManager.getAdapter();

        if (!receiverRegistered) {
            final IntentFilter bluetoothIntentFilter = new IntentFilter();
            bluetoothIntentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            applicationContext.registerReceiver(bluetoothStateListener, bluetoothIntentFilter);
            receiverRegistered = true;
        }

        if (scanCallback == null) {
            scanCallback = getScanCallback();
        }

        // The boolean result is not used; failure cases are only logged inside startBluetoothScan.
        startBluetoothScan();
    }

    public void heartbeat() {
        Log.i("IPS_BT_OBSERVER", "Heartbeat");
        long now = System.currentTimeMillis();
        // Restarts only when no result has arrived for 5 s. A restart after an active scan records
        // a new stop time, so the start() that follows defers the real scan by about 5 s through
        // the pending runnable.
        if ((now - lastBtSeenMillis) < MIN_SCAN_RESTART_INTERVAL_MS) {
            Log.i("IPS_BT_OBSERVER", "Skipping heartbeat restart because recent scan received " + (now - lastBtSeenMillis) + "ms ago");
            return;
        }
        stop();
        start();
    }

    private boolean hasBeaconFilter() {
        return (scanFilters != null && !scanFilters.isEmpty());
    }

    public void stop() {
        // Cleared first so a STATE_ON broadcast handled after this point does not restart
        // scanning.
        active = false;
        try {
            // Unregistering also means adapter state changes go unobserved until internalStart
            // registers the receiver again.
            if (receiverRegistered) {
                applicationContext.unregisterReceiver(bluetoothStateListener);
                receiverRegistered = false;
            }
        } catch (IllegalArgumentException ex) {
            Log.w("IPS_BT_OBSERVER", "Tried to unregister a receiver that was not registered");
        }

        // Cancel any pending delayed internalStart runnable atomically
        try {
            // getAndSet clears the flag and reports whether a runnable was queued in one step, so
            // removeCallbacks runs only when something is pending.
            if (pendingStartScheduled.getAndSet(false)) {
                mainHandler.removeCallbacks(pendingStartRunnable);
                Log.i("IPS_BT_OBSERVER", "Cancelled pending start due to stop()");
            }
        } catch (Exception e) {
            Log.w("IPS_BT_OBSERVER", "Failed to cancel pending start", e);
        }

        stopBluetoothScan();
    }

    /**
     * Returns true when the scan could not start (adapter off, permission missing or an exception)
     * and false when it started or was already running. bluetoothAdapter must already be set by
     * internalStart.
     */
    private boolean startBluetoothScan() {
        if (bluetoothAdapter.isEnabled()) {
            Log.i("IPS_BT_OBSERVER", "Starting Bluetooth scan");

            // If already scanning, do nothing
            if (isScanning) {
                Log.i("IPS_BT_OBSERVER", "Already scanning - skip start");
                return false;
            }

            try {
                // From API 31 the scan needs BLUETOOTH_SCAN; before that it checks BLUETOOTH.
                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(applicationContext,
                        Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED)
                        || (Build.VERSION.SDK_INT < Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(applicationContext,
                        Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED)) {
                    Log.i("IPS_BT_OBSERVER", "No Bluetooth Scan Permission, can't start Bluetooth scan");
                    return true;
                }

                // The filters limit delivered results to configured beacons. isScanning is set
                // only after startScan returns without throwing.
                bluetoothAdapter.getBluetoothLeScanner().startScan(scanFilters, getScanSettings(), scanCallback);
                lastStartedMillis = System.currentTimeMillis();
                isScanning = true;
            } catch (Exception e) {
                Log.i("IPS_BT_OBSERVER", "No BLUETOOTH_SCAN permission or other exception, can't start Bluetooth scan", e);
                return true;
            }
        } else {
            Log.i("IPS_BT_OBSERVER", "Bluetooth off, can't start Bluetooth scan");
            return true;
        }
        return false;
    }

    private void stopBluetoothScan() {
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            Log.i("IPS_BT_OBSERVER", "Stopping Bluetooth scan");
            // Checks the same permission per API level that startBluetoothScan checks before
            // starting.
            String permission = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ? Manifest.permission.BLUETOOTH_SCAN : Manifest.permission.BLUETOOTH;
            if (ActivityCompat.checkSelfPermission(applicationContext, permission) != PackageManager.PERMISSION_GRANTED) {
                Log.i("IPS_BT_OBSERVER", "No Bluetooth Permission, can't stop Bluetooth scan");
                return;
            }

            try {
                // Calls stopScan only if this class marked a scan as running, so a stop with
                // nothing running does not reach the scanner.
                if (isScanning) {
                    bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
                }
            } catch (Exception e) {
                Log.w("IPS_BT_OBSERVER", "Exception while stopping Bluetooth scan", e);
            } finally {
                // In finally, so the stop time is recorded and persisted even when stopScan threw,
                // but only for a scan marked as running; apply() writes asynchronously.
                if (isScanning) {
                    lastStoppedMillis = System.currentTimeMillis();
                    try {
                        prefs.edit().putLong(KEY_LAST_STOPPED, lastStoppedMillis).apply();
                    } catch (Exception e) {
                        Log.w("IPS_BT_OBSERVER", "Failed to persist lastStoppedMillis", e);
                    }
                }
            }
            // isScanning is reset only when the adapter is on and permission is granted; the other
            // branches leave it unchanged.
            isScanning = false;
        } else {
            Log.i("IPS_BT_OBSERVER", "Bluetooth off, can't stop Bluetooth scan");
        }
    }

    private ScanCallback getScanCallback() {
        if (scanCallback == null) {
            scanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult scanResult) {
                    if (scanResult != null && scanResult.getScanRecord() != null) {
                        processScanResult(scanResult);
                    }
                }

                @Override
                public void onScanFailed(int errorCode) {
                    Log.e("IPS_BT_OBSERVER", "Bluetooth scan callback failed. Error Code: " + errorCode);

                    // On a registration failure, cycles the adapter: disable here, re-enable in
                    // the receiver on STATE_OFF, then restart scanning on STATE_ON if active.
                    // Without BLUETOOTH_CONNECT (API 31+) or BLUETOOTH_ADMIN, it returns and
                    // nothing is done.
                    if (errorCode == SCAN_FAILED_APPLICATION_REGISTRATION_FAILED) {
                        try {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                if (ActivityCompat.checkSelfPermission(applicationContext,
                                        Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                                    return;
                                }
                            } else {
                                if (ActivityCompat.checkSelfPermission(applicationContext,
                                        Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED) {
                                    return;
                                }
                            }
                            try {
                                // Set only for a disable this observer makes.
                                inBTSwitch = true;
                                // The flag is set before disable() so the STATE_OFF broadcast
                                // cannot arrive before the receiver can see it.
                                bluetoothAdapter.disable();
                            } catch (Exception e) {
                                inBTSwitch = false;
                                Log.e("IPS_BT_OBSERVER", "Failed to disable adapter after scan fail", e);
                            }
                        } catch (Exception e) {
                            inBTSwitch = false;
                            Log.e("IPS_BT_OBSERVER", "No BLUETOOTH_CONNECT permission or other exception. Couldn't handle scan failure", e);
                        }
                    }
                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    // Each batched result goes through the same path as a single result.
                    for (ScanResult r : results) {
                        processScanResult(r);
                    }
                }
            };
        }

        return scanCallback;
    }

    private void processScanResult(final ScanResult scanResult) {
        if (scanResult != null && scanResult.getScanRecord() != null) {
            // The wall-clock time feeds heartbeat's idle check; BeaconMonitor gets its own copy
            // for its readers.
            lastBtSeenMillis = System.currentTimeMillis();
            beaconMonitor.setLatestBt(System.currentTimeMillis());

            // timeHandler converts the result's nanosecond timestamp into the observation time;
            // the process time is taken separately from timeHandler.
            long observationTimeMillis = timeHandler.getObservationTime(scanResult.getTimestampNanos());
            long processTimeMillis = timeHandler.getCurrentTime();

            String beaconId = null;
            // Presence of the Eddystone service data selects Eddystone parsing; every other record
            // is tried as iBeacon from its raw bytes.
            if (scanResult.getScanRecord().getServiceData(EDDYSTONE_SERVICE) != null) {
                beaconId = BeaconHelper
                        .getEddystoneIdFromScanData(scanResult.getScanRecord().getServiceData(EDDYSTONE_SERVICE));
                // BeaconMonitor ignores a null id, so results that fail to parse leave its
                // last-seen map unchanged.
                beaconMonitor.eddystoneObservation(beaconId, observationTimeMillis);

                if (beaconId != null) {
                    BluetoothObservation bluetoothObservation = new BluetoothObservation(beaconId,
                            observationTimeMillis, processTimeMillis, scanResult.getRssi(), sequenceNumber);
                    incrementSequenceNumber();
                    generatedDataHandler.processBluetooth(bluetoothObservation);
                }
            } else {
                beaconId = BeaconHelper
                        .getIBeaconIdFromScanData(scanResult.getScanRecord().getBytes());
                // BeaconMonitor parses these bytes again itself rather than taking the id computed
                // above.
                beaconMonitor.iBeaconObservation(scanResult.getScanRecord().getBytes(), observationTimeMillis);
                if (beaconId != null) {
                    BluetoothObservation bluetoothObservation = new BluetoothObservation(beaconId,
                            observationTimeMillis, processTimeMillis, scanResult.getRssi(), sequenceNumber);
                    incrementSequenceNumber();
                    generatedDataHandler.processBluetooth(bluetoothObservation);
                }
            }
        }

        // Fires for every call, including null results and results whose id could not be parsed.
        eventManager.eventTrigger(EventType.BT_OBS);
    }

    private void incrementSequenceNumber() {
        // Wraps from Integer.MAX_VALUE back to 0 instead of overflowing to a negative number.
        if (sequenceNumber == Integer.MAX_VALUE) {
            sequenceNumber = 0;
        } else {
            sequenceNumber += 1;
        }
    }

    private ScanSettings getScanSettings() {
        ScanSettings.Builder builder = new ScanSettings.Builder();
        // Low-latency mode with aggressive matching and the maximum advertisement count requests
        // that every matching advertisement be reported.
        builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);

        builder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
                .setNumOfMatches(ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT);

        return builder.build();
    }

    public void applySettings(final Settings settings) {
        Log.i("IPS_BT_OBSERVER", "Applying settings");
        // Only replaces the filter list; a scan already running keeps its old filters until the
        // next startScan.
        updateScanFilters(settings);
    }

    private void updateScanFilters(final Settings settings) {
        List<ScanFilter> filterList = new ArrayList<>();

        // Null lists and empty strings add no filter. An invalid UUID makes UUID.fromString throw
        // IllegalArgumentException, which is not caught here, so applySettings fails and
        // scanFilters stays unchanged.
        if (settings.getBeaconUUIDs() != null) {
            for (String beaconUUID : settings.getBeaconUUIDs()) {
                if (!Objects.equals(beaconUUID, "")) {
                    filterList.add(getIBeaconScanFilter(beaconUUID));
                }
            }
        }

        if (settings.getBeaconNIDs() != null) {
            for (String beaconNID : settings.getBeaconNIDs()) {
                if (!Objects.equals(beaconNID, "")) {
                    // Each bad namespace id is logged and skipped on its own, so the valid ones
                    // are still used.
                    try {
                        filterList.add(getEddystoneScanFilter(beaconNID));
                    } catch (Exception e) {
                        Log.e("IPS_BT_OBSERVER", "Failed to add eddystone scan filter", e);
                    }
                }
            }
        }

        // The list is swapped in one assignment, so readers see either the old list or the
        // complete new one.
        scanFilters = filterList;
    }

    private ScanFilter getEddystoneScanFilter(final String id) {
        ScanFilter.Builder builder = new ScanFilter.Builder();
        ByteBuffer beaconData = ByteBuffer.allocate(12);
        // The id must decode to at least 10 bytes (20 hex characters); a shorter id throws in the
        // loop below and is caught by updateScanFilters. Any further characters are ignored.
        byte[] IdBytes = BeaconHelper.hexStringToByteArray(id);
        int index = 0;
        beaconData.put(index, (byte) 0x00);
        // Bytes 2 to 11 hold the namespace, the same positions getEddystoneIdFromScanData reads.
        for (index = 2; index <= 11; index++) {
            beaconData.put(index, IdBytes[index - 2]);
        }

        ByteBuffer beaconMask = ByteBuffer.allocate(12);
        // Byte 1 keeps a zero mask, so any value there matches.
        beaconMask.put(0, (byte) 0xFF);
        for (index = 2; index <= 11; index++) {
            beaconMask.put(index, (byte) 0xFF);
        }

        builder.setServiceData(EDDYSTONE_SERVICE, beaconData.array(), beaconMask.array());
        return builder.build();
    }

    private ScanFilter getIBeaconScanFilter(final String beaconUUID) {
        ScanFilter.Builder builder = new ScanFilter.Builder();
        // 23 bytes cover the two prefix bytes, the 16 UUID bytes and the trailing bytes, which
        // stay zero in both data and mask, so any major and minor match.
        ByteBuffer beaconData = ByteBuffer.allocate(23);
        ByteBuffer beaconMask = ByteBuffer.allocate(23);
        byte[] UUIDBytes = BeaconHelper.getBytesFromUUID(UUID.fromString(beaconUUID));
        beaconData.put(0, (byte) 0x02);
        beaconData.put(1, (byte) 0x15);

        int index;
        for (index = 2; index <= 17; index++) {
            beaconData.put(index, UUIDBytes[index - 2]);
        }

        // Relative puts advance the buffer position, so 18 iterations fill mask bytes 0 to 17,
        // covering the prefix and the UUID.
        for (index = 0; index <= 17; index++) {
            beaconMask.put((byte) 0xFF);
        }

        // The manufacturer id is the same one whose little-endian bytes getIBeaconIdFromScanData
        // checks after the 0xFF type byte.
        builder.setManufacturerData(0x4C, beaconData.array(), beaconMask.array());
        return builder.build();
    }

    private BroadcastReceiver getBroadcastReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();

                // Only ACTION_STATE_CHANGED is registered in internalStart; the check still guards
                // against other actions.
                if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                            BluetoothAdapter.ERROR);
                    switch (state) {
                        case BluetoothAdapter.STATE_OFF:
                            Log.i("IPS_BT_OBSERVER", "Bluetooth off");
                            if (inBTSwitch) {
                                Log.i("IPS_BT_OBSERVER", "In BT switch, enabling BT");
                                // Cleared before enable() so each disable by this class leads to
                                // at most one re-enable.
                                inBTSwitch = false;
                                try {
                                    if (ActivityCompat.checkSelfPermission(applicationContext, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                                            ? Manifest.permission.BLUETOOTH_CONNECT : Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED) {
                                        break;
                                    }
                                    bluetoothAdapter.enable();
                                } catch (Exception e) {
                                    Log.e("IPS_BT_OBSERVER", "No BLUETOOTH_CONNECT permission or other exception, couldn't restart adaptor", e);
                                }
                            }
                            break;
                        case BluetoothAdapter.STATE_ON:
                            Log.i("IPS_BT_OBSERVER", "Bluetooth on");
                            // stop() unregisters this receiver from inside its own callback, and
                            // start() may defer the scan by 5 s; until internalStart runs again,
                            // state changes are not observed.
                            if (active) {
                                stop();
                                start();
                            }
                            break;
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            Log.i("IPS_BT_OBSERVER", "Turning Bluetooth off...");
                            break;
                        case BluetoothAdapter.STATE_TURNING_ON:
                            Log.i("IPS_BT_OBSERVER", "Turning Bluetooth on...");
                            break;
                    }
                }
            }
        };
    }
}
