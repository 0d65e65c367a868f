/*
 * Runs the IPS module through the Module lifecycle: transferConfig stores beacons, settings and
 * surfaces and pushes them into any live components, and start builds the positioner, data
 * handler, beacon monitor and observers from whatever is stored. The Bluetooth and inertial
 * observers feed the data handler, which feeds the positioner, while the beacon monitor collects
 * battery and last-seen data for flushData and getMonitoringInfo. stop tears down the observers
 * and the positioner, and start calls it first. Two event tasks reset a stalled inertial observer
 * and trigger core.sendPositions at most once a minute.
 */
package net.pelvevik.android.ips;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.util.Log;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.pelvevik.android.core.AppConfiguration;
import net.pelvevik.android.core.Core;
import net.pelvevik.android.core.TimeHandler;
import net.pelvevik.android.core.events.EventFunction;
import net.pelvevik.android.core.events.EventTask;
import net.pelvevik.android.core.events.EventType;
import net.pelvevik.android.core.modules.Beacon;
import net.pelvevik.android.core.modules.MonitoringInfo;
import net.pelvevik.android.core.modules.Module;
import net.pelvevik.android.core.modules.Settings;
import net.pelvevik.android.core.modules.Surface;

public class IPSModule implements Module {
    private Core core;

    private Positioner positioner;
    private List<Surface> surfaces;
    private List<Beacon> beacons;
    private BluetoothObserver bluetoothObserver;
    private InertialObserver inertialObserver;
    private GeneratedDataHandler generatedDataHandler;
    private BeaconMonitor beaconMonitor;
    private Settings settings;

    private final ExecutorService executorService = Executors.newSingleThreadExecutor();

    @Override
    public String getName() {
        return "IPS";
    }

    /**
     * Creates the positioner and starts the bluetooth observer and, if an accelerometer is present,
     * the inertial observer.
     *
     * @param context context to get the SensorManager and start the BluetoothObserver
     * @return an error message, or null on success
     */
    @Override
    public String start(Context context, TimeHandler timeHandler, Core core) {
        this.core = core;
        // Calling stop first tears down any observers and positioner left from an earlier start,
        // so start can be called again to restart the module.
        stop();

        try {
            // Any null setting, or no settings at all, makes the positioner fall back to its own
            // defaults.
            positioner = new Positioner(timeHandler,
                    settings == null ? null : settings.getStartingTx(),
                    settings == null ? null : settings.getMinBeaconCount(),
                    settings == null ? null : settings.getMinObsCount()
            );
        } catch (PositionerException e) {
            Log.e("IPS_Module", "Failed to create positioner");
            // On failure nothing is started, and the observers stopped above stay stopped.
            return "Failed to create positioner";
        }

        // Surfaces may still be null here; the handler then starts with an empty surface table
        // until transferConfig supplies one.
        generatedDataHandler = new GeneratedDataHandler(core, positioner, surfaces);
        if (settings != null) {
            generatedDataHandler.applySettings(settings);
        }

        beaconMonitor = new BeaconMonitor(timeHandler);
        // Without beacons the positioner's table stays empty, so it rejects every Bluetooth
        // observation and no position is computed from them.
        if (beacons != null) {
            positioner.updateBeacons(beacons);
        }

        bluetoothObserver = new BluetoothObserver(context, timeHandler, beaconMonitor, core.getEventManager(), generatedDataHandler);
        if (settings != null) {
            bluetoothObserver.applySettings(settings);
        }
        bluetoothObserver.start();

        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // The event tasks, including the periodic position send, are registered only on this
        // branch, so a device without an accelerometer never gets them.
        if (sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null) {
            Log.i("IPS_Module", "Inertial observer started");
            inertialObserver = new InertialObserver(sensorManager, timeHandler, core.getEventManager(), generatedDataHandler);
            inertialObserver.start();
            addEventManagerTasks();
        } else {
            Log.i("IPS_Module", "Accelerometer not found, inertial observer not started");
        }

        Log.i("IPS_Module", "IPS Module started");

        return null;
    }

    @Override
    public void stop() {
        // stop leaves generatedDataHandler and beaconMonitor in place, so flushData and
        // getMonitoringInfo keep reading the last monitor after a stop.
        if (bluetoothObserver != null) {
            bluetoothObserver.stop();
            bluetoothObserver = null;
        }

        if (inertialObserver != null) {
            inertialObserver.stop();
            inertialObserver = null;
        }

        if (positioner != null) {
            positioner.destroy();
            positioner = null;
        }
    }

    @Override
    public void transferConfig(AppConfiguration appConfiguration, boolean restart) {
        // Each value is stored for the next start and also pushed into whichever components are
        // already running.
        this.beacons = appConfiguration.getBeacons();
        if (positioner != null) {
            positioner.updateBeacons(this.beacons);
        }

        this.settings = appConfiguration.getSettings();
        if (bluetoothObserver != null) {
            bluetoothObserver.applySettings(this.settings);
            // The Bluetooth observer is restarted only when asked to; the new settings are applied
            // to it either way.
            if (restart) {
                bluetoothObserver.stop();
                bluetoothObserver.start();
            }
        }
        if (generatedDataHandler != null) {
            generatedDataHandler.applySettings(this.settings);
        }

        this.surfaces = appConfiguration.getSurfaces();
        if (generatedDataHandler != null) {
            generatedDataHandler.updateSurfaces(this.surfaces);
        }
    }

    @Override
    public void flushData() {
        if (core != null && beaconMonitor != null) {
            core.sendBeaconBatteryLevels(beaconMonitor.getBeaconBatteryLevels());
            core.sendBeaconLastSeen(beaconMonitor.getLastSeen());
        }
    }

    @Override
    public void startNavigation() {

    }

    @Override
    public void stopNavigation() {

    }

    @Override
    public void heartbeat() {
        if (bluetoothObserver != null) {
            bluetoothObserver.heartbeat();
        }
    }

    @Override
    public MonitoringInfo getMonitoringInfo() {
        MonitoringInfo monitoringInfo = new MonitoringInfo();
        // Before the first start the returned info is left empty.
        if (beaconMonitor != null) {
            monitoringInfo.setBeaconBatteryLevels(beaconMonitor.getBeaconBatteryLevels());
            monitoringInfo.setBeaconsLastSeen(beaconMonitor.getLastSeen());
            monitoringInfo.setLatestBt(beaconMonitor.getLatestBt());
        }
        return monitoringInfo;
    }

    private void addEventManagerTasks() {
        if (inertialObserver != null) {
            // Both tasks run on every event type, so their checks are driven by incoming events
            // rather than by a timer.
            core.getEventManager().addTask(new EventTask("INERTIAL_CHECK", EventType.all(), getInertialCheckEventFunction()));
        }
        core.getEventManager().addTask(new EventTask("POSITION_SEND", EventType.all(), getSendPositionsEventFunction()));
    }

    private EventFunction getInertialCheckEventFunction() {
        return new EventFunction() {
            private long lastAccelerometerObservation;
            private long lastRotationVectorObservation;

            @Override
            public void run(EventType eventType) {
                if (eventType.equals(EventType.ACCELEROMETER)) {
                    lastAccelerometerObservation = System.currentTimeMillis();
                }
                if (eventType.equals(EventType.ROTATION_VECTOR)) {
                    lastRotationVectorObservation = System.currentTimeMillis();
                }

                // Both timestamps start at 0, so the first event after registration sees a gap far
                // over 1000 ms and calls reset; InertialObserver.reset ignores such a call within
                // 10 s of its start.
                if (System.currentTimeMillis() - lastAccelerometerObservation > 1000 || System.currentTimeMillis() - lastRotationVectorObservation > 1000) {
                    if (inertialObserver != null) {
                        Log.i("EVENT_FUNCTION", "Not getting accelerometer and / or rotation vector data when we should be, resetting");
                        inertialObserver.reset();
                    }
                }
            }
        };
    }

    private EventFunction getSendPositionsEventFunction() {
        return new EventFunction() {
            private long lastPositionSend;

            @Override
            public void run(EventType eventType) {
                // lastPositionSend starts at 0, so the first event sends at once and later ones at
                // most once per 60000 ms; the send runs on the module's executor, so the event
                // thread is not held up by it.
                if (System.currentTimeMillis() - lastPositionSend > 60000 && core != null) {
                    executorService.execute(() -> core.sendPositions());
                    lastPositionSend = System.currentTimeMillis();
                }
            }
        };
    }

}
