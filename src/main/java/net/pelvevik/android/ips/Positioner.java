/*
 * Holds a CWrapper built from a starting TX, a minimum beacon count and a minimum observation
 * count, each defaulting when null, along with a table of beacons keyed by rfid. Bluetooth
 * observations from known beacons and steps with a heading are passed into the wrapper.
 * getPosition makes a timed wrapper call for the current time and reads the results into a
 * Position, or returns null when there is nothing to return. Every wrapper call is made under one
 * lock and after an isDestroyed check, so after destroy the process methods do nothing and
 * getPosition returns null.
 */
package net.pelvevik.android.ips;

import android.os.SystemClock;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.pelvevik.android.core.Position;
import net.pelvevik.android.core.TimeHandler;
import net.pelvevik.android.core.modules.Beacon;
import net.pelvevik.android.core.modules.BluetoothObservation;
import net.pelvevik.android.core.modules.Step;

@SuppressWarnings("CanBeFinal")
class Positioner {
    private static final double DEFAULT_STARTING_TX = -40;
    private static final int DEFAULT_MIN_BEACON_COUNT = 3;
    private static final int DEFAULT_MIN_OBS_COUNT = 12;

    private final CWrapper cWrapper;
    private final Map<String, Beacon> beaconMap = new HashMap<>();
    private final TimeHandler timeHandler;
    /**
     * Guards the wrapper and isDestroyed, so calls from the position executor and from callers of
     * the process methods reach the wrapper one at a time.
     */
    private final Object cWrapperLock = new Object();
    /**
     * Advanced only when getPosition returns a Position, and wraps to 0 after Integer.MAX_VALUE.
     */
    private int sequenceNumber = 0;
    private boolean isDestroyed = false;

    public Positioner(TimeHandler timeHandler, Double startingTx, Integer minBeaconCount, Integer minObsCount) throws PositionerException {
        this.timeHandler = timeHandler;

        double startingTxForInit;
        // Each argument falls back to its default on its own, so settings with only some values
        // set mix provided and default values.
        if (startingTx == null) {
            Log.i("IPS_Positioner", "Starting TX is null, using default of " + DEFAULT_STARTING_TX);
            startingTxForInit = DEFAULT_STARTING_TX;
        } else {
            startingTxForInit = startingTx;
            Log.i("IPS_Positioner", "Starting TX is not null, using provided value of " + startingTxForInit);
        }

        int minBeaconCountForInit;
        if (minBeaconCount == null) {
            Log.i("IPS_Positioner", "Min Beacon Count is null, using default of " + DEFAULT_MIN_BEACON_COUNT);
            minBeaconCountForInit = DEFAULT_MIN_BEACON_COUNT;
        } else {
            minBeaconCountForInit = minBeaconCount;
            Log.i("IPS_Positioner", "Min Beacon Count is not null, using provided value of " + minBeaconCountForInit);
        }

        int minObsCountForInit;
        if (minObsCount == null) {
            Log.i("IPS_Positioner", "Min Obs Count is null, using default of " + DEFAULT_MIN_OBS_COUNT);
            minObsCountForInit = DEFAULT_MIN_OBS_COUNT;
        } else {
            minObsCountForInit = minObsCount;
            Log.i("IPS_Positioner", "Min Obs Count is not null, using provided value of " + minObsCountForInit);
        }

        Log.i("IPS_Positioner", "Starting C Library with parameters " + startingTxForInit + " " + minBeaconCountForInit + " " + minObsCountForInit);
        synchronized (cWrapperLock) {
            cWrapper = new CWrapper(startingTxForInit, minBeaconCountForInit, minObsCountForInit);
        }
    }

    public void updateBeacons(List<Beacon> beaconList) {
        // Clearing first drops beacons that are no longer in the list; when two beacons share an
        // id, the later one wins.
        beaconMap.clear();
        for (Beacon beacon : beaconList) {
            beaconMap.put(beacon.getRfid(), beacon);
        }
    }

    public boolean processBluetoothObservation(BluetoothObservation btObs) {
        String observedId = btObs.getObservedId();
        // An observation from an id missing from the table returns false without touching the
        // wrapper, and the caller then skips the position computation.
        Beacon beacon = beaconMap.get(observedId);
        if (beacon != null) {
            synchronized (cWrapperLock) {
                if (isDestroyed) {
                    return false;
                }
                cWrapper.b(cWrapper.getJavaPositioner(),
                        beacon.getEncryptedString(),
                        beacon.getPreEncryptedValueLength(),
                        btObs.getObservationTimestamp(),
                        btObs.getRssi());
                return true;
            }
        }
        return false;
    }

    public void processStep(Step step) {
        // Steps with a null heading are ignored and never reach the wrapper.
        if (step.getHeading() != null) {
            Log.i("IPS_Positioner", "Got valid step");
            synchronized (cWrapperLock) {
                if (isDestroyed) {
                    return;
                }
                cWrapper.c(cWrapper.getJavaPositioner(), step.getObservationTimestamp(), step.getHeading());
            }
        }
    }

    @SuppressWarnings("ConstantConditions")
    public Position getPosition() {
        synchronized (cWrapperLock) {
            if (isDestroyed) {
                return null;
            }

            long calculationTime = timeHandler.getCurrentTime();
            // The wrapper call between these two readings is timed with elapsedRealtime: a start
            // of 1203 and an end of 1215 put 12 ms into the Position.
            long solveStartMillis = SystemClock.elapsedRealtime();
            cWrapper.d(cWrapper.getJavaPositioner(), calculationTime);
            long solveEndMillis = SystemClock.elapsedRealtime();

            // These reads happen under the same lock as the timed call, so no other wrapper call
            // can come between them.
            String surfaceId = cWrapper.h(cWrapper.getJavaPositioner());
            int numOfObservations = cWrapper.i(cWrapper.getJavaPositioner());
            double xVariance = cWrapper.j(cWrapper.getJavaPositioner());
            double yVariance = cWrapper.k(cWrapper.getJavaPositioner());
            double headingVariance = cWrapper.l(cWrapper.getJavaPositioner());
            String floorId = cWrapper.m(cWrapper.getJavaPositioner());
            int sampleTimeDeltaRms = cWrapper.n(cWrapper.getJavaPositioner());


            // A null return leaves sequenceNumber unchanged, so numbers are used up only by
            // positions that are returned.
            if ("00000000-0000-0000-0000-000000000000".equalsIgnoreCase(surfaceId) || numOfObservations == 0) {
                Log.i("IPS_Positioner", "No position to return");
                return null;
            }

            Position pos = new Position(
                    calculationTime,
                    cWrapper.e(cWrapper.getJavaPositioner()),
                    cWrapper.f(cWrapper.getJavaPositioner()),
                    surfaceId,
                    numOfObservations,
                    solveEndMillis - solveStartMillis,
                    sequenceNumber,
                    "cart",
                    xVariance,
                    yVariance,
                    headingVariance,
                    floorId,
                    sampleTimeDeltaRms
            );

            incrementSequenceNumber();
            return pos;
        }
    }

    public void destroy() {
        Log.i("IPS_Positioner", "Destroying positioner");
        synchronized (cWrapperLock) {
            // The flag makes destroy idempotent and turns later process and getPosition calls into
            // no-ops that return false, nothing or null.
            if (!isDestroyed) {
                isDestroyed = true;
                Log.i("IPS_Positioner", "Destroying positioner Response = " + cWrapper.g(cWrapper.getJavaPositioner()));
            }
        }
    }

    private void incrementSequenceNumber() {
        if (sequenceNumber == Integer.MAX_VALUE) {
            sequenceNumber = 0;
        } else {
            sequenceNumber++;
        }
    }
}
