/*
 * Routes each Bluetooth observation and step to the positioner, first passing the raw item to the
 * core's Kinesis sender when sendRawData is set, and drops any item whose timestamp is more than
 * 10 ms older than the previous one of its kind. Accepted input can trigger a position
 * computation, throttled to one per second and run on a shared single-thread executor. The
 * resulting position gets its floor and, where the surface asks for geo conversion, its latitude
 * and longitude from the surface table before it goes to the core. updateSurfaces and
 * applySettings replace the surface table and the raw-data flag while the handler runs.
 */
package net.pelvevik.android.ips;

import android.os.SystemClock;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.pelvevik.android.core.Core;
import net.pelvevik.android.core.Position;
import net.pelvevik.android.core.modules.BluetoothObservation;
import net.pelvevik.android.core.modules.Settings;
import net.pelvevik.android.core.modules.Step;
import net.pelvevik.android.core.modules.Surface;

public class GeneratedDataHandler {
    private final Core core;
    private final Positioner positioner;
    // Shared by every instance, so a module restart adds no thread.
    private static final ExecutorService positionerExecutorService = Executors.newSingleThreadExecutor();
    private Map<String, Surface> surfaceMap = new HashMap<>();
    private int logSequenceNumber;
    private boolean sendRawData = true;
    private long lastUpdate = 0;
    private long lastBT;
    private long lastStep;

    public GeneratedDataHandler(Core core, Positioner positioner, List<Surface> surfaces) {
        this.core = core;
        this.positioner = positioner;
        updateSurfaces(surfaces);
    }

    public void processBluetooth(BluetoothObservation btObs) {
        if (sendRawData) {
            core.addKinesisSenderData(btObs);
        }
        // An observation more than 10 ms older than the previous one is dropped: with lastBT at
        // 5000, a timestamp of 4985 gives 15 and is dropped, while 4995 gives 5 and is processed.
        if (lastBT - btObs.getObservationTimestamp() > 10) {
            Log.w("IPS_POSITIONER", "Dropping BT observation because of timestamp order." + (lastBT - btObs.getObservationTimestamp()) + " millis before the last one.");
        } else {
            boolean accepted = positioner.processBluetoothObservation(btObs);
            // Only observations the positioner accepts can trigger a computation, and lastUpdate
            // is set before submitting, so further input within the next second submits nothing.
            if (accepted && shouldGeneratePosition()) {
                lastUpdate = SystemClock.elapsedRealtime();
                positionerExecutorService.submit(() -> {
                    Position pos = positioner.getPosition();
                    processPosition(pos);
                });
            }
        }
        lastBT = btObs.getObservationTimestamp();
    }

    public void processStep(Step step) {
        if (sendRawData) {
            core.addKinesisSenderData(step);
        }
        if (lastStep - step.getObservationTimestamp() > 10) {
            Log.w("IPS_POSITIONER", "Dropping Step observation because of timestamp order." + (lastStep - step.getObservationTimestamp()) + " millis before the last one.");
        } else {
            lastStep = step.getObservationTimestamp();
            positioner.processStep(step);
            if (shouldGeneratePosition()) {
                lastUpdate = SystemClock.elapsedRealtime();
                positionerExecutorService.submit(() -> {
                    Position pos = positioner.getPosition();
                    processPosition(pos);
                });
            }
        }
    }

    private void processPosition(Position pos) {
        if (pos != null) {
            // This runs on the executor thread; without a matching surface the floor and
            // coordinates are left as they are, but the position still goes to the core.
            Surface surface = surfaceMap.get(pos.getSurfaceId());
            if (surface != null) {
                if (surface.getFloor() != null) {
                    pos.setFloor(surface.getFloor());
                }
                if (surface.isGeoConversion()) {
                    double[] latLng = getLatLngFromPosition(pos, surface);
                    pos.setLat(latLng[0]);
                    pos.setLng(latLng[1]);
                }
            }
            core.processPosition(pos);
        }
    }

    private double[] getLatLngFromPosition(Position pos, Surface surface) {
        // Index 0 is latitude from y and index 1 is longitude from x: y 20, y-correction 2 and lat
        // scale 100000 give 0.0001 plus the origin latitude.
        return new double[]{
                (pos.getY() / surface.getYCorrectionScale() / surface.getLatScale()) + surface.getOriginLat(),
                (pos.getX() / surface.getXCorrectionScale() / surface.getLngScale()) + surface.getOriginLng(),
        };
    }

    private boolean shouldGeneratePosition() {
        // elapsedRealtime counts from boot and lastUpdate starts at 0, so the first check passes;
        // later checks need 1000 ms since the last submitted computation.
        return SystemClock.elapsedRealtime() - lastUpdate >= 1000;
    }

    private void incrementSequenceNumber() {
        if (logSequenceNumber == Integer.MAX_VALUE) {
            logSequenceNumber = 0;
        } else {
            logSequenceNumber++;
        }
    }

    public void updateSurfaces(List<Surface> surfaces) {
        // A null list keeps the current map; otherwise a new map is built and swapped in, and a
        // later surface with a duplicate id replaces the earlier one.
        if (surfaces != null) {
            this.surfaceMap = new HashMap<>();
            for(Surface surface : surfaces) {
                this.surfaceMap.put(surface.getSurfaceId(), surface);
            }
        }
    }

    public void applySettings(Settings settings) {
        // Raw data is sent unless the setting is explicitly false
        if (settings.getSendRawData() == null || settings.getSendRawData()) {
            sendRawData = true;
        } else {
            sendRawData = false;
        }
    }
}
