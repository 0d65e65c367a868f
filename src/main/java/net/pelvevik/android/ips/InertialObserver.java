/*
 * Registers for game rotation vector and accelerometer samples at a 10 ms period and pairs each
 * accelerometer sample with the latest rotation vector for the StepCounter, which runs on a shared
 * single-thread executor. When the counter reports a step, the listener builds a Step with a
 * TimeHandler observation time, the current time, the heading and a wrapping sequence number,
 * hands it to GeneratedDataHandler and fires a STEP event. Rotation vector and accelerometer
 * samples also fire events, which IPSModule uses to call reset when either stream stalls. reset
 * re-registers the listener, but only once at least 10 s have passed since the last start.
 */
package net.pelvevik.android.ips;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.pelvevik.android.core.TimeHandler;
import net.pelvevik.android.core.events.EventManager;
import net.pelvevik.android.core.events.EventType;
import net.pelvevik.android.core.modules.Step;
import net.pelvevik.stepcounter.StepCounter;

@SuppressWarnings({"FieldCanBeLocal", "CanBeFinal"})
class InertialObserver {
    private static final int SAMPLING_FREQUENCY = 100;
    private final SensorManager sensorManager;
    private final SensorEventListener sensorCallback;
    private final StepCounter stepCounter;
    private final EventManager eventManager;
    // Shared by every instance, so a module restart adds no thread.
    private static final ExecutorService executorService = Executors.newSingleThreadExecutor();
    // The submitted lambda reads this field when the task runs, not when it is submitted.
    private float[] latestRotationVector;
    private int sequenceNumber = 0;
    // Wall-clock time of the latest start, which reset uses to refuse restarts within 10 s.
    private long startTime;

    public InertialObserver(SensorManager sensorManager, TimeHandler timeHandler, EventManager eventManager, GeneratedDataHandler generatedDataHandler) {
        this.sensorManager = sensorManager;
        this.sensorCallback = getSensorCallback();
        this.eventManager = eventManager;

        stepCounter = new StepCounter();
        stepCounter.addOnStepUpdateListener((timestamp, heading) -> {
            // The detector's timestamp is mapped to observation time, while the calculation time
            // is the time handler's current time.
            long obsTime = timeHandler.getObservationTime(timestamp);
            long calcTime = timeHandler.getCurrentTime();
            Log.i("IPS_INERTIAL_OBS", "Generated Step");

            Step step = new Step(obsTime, calcTime, heading, sequenceNumber);
            generatedDataHandler.processStep(step);
            // The sequence number is advanced only after the step is handed on, so the first step
            // carries 0, and the count wraps to 0 after Integer.MAX_VALUE.
            incrementSequenceNumber();

            eventManager.eventTrigger(EventType.STEP);
        });
    }

    public void start() {
        // start also runs on every reset, so each restart opens a new 10 s window in which further
        // resets are refused.
        startTime = System.currentTimeMillis();
        // Sampling period of 10000 microseconds
        sensorManager.registerListener(sensorCallback, sensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR), 10000);
        sensorManager.registerListener(sensorCallback, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), 10000);
    }

    public void stop() {
        // Unregistering by listener alone removes it from both sensors.
        sensorManager.unregisterListener(sensorCallback);
    }

    public void reset() {
        // If started at t, a reset at t+5000 only logs, while one at t+12000 unregisters and
        // re-registers both sensors.
        if (System.currentTimeMillis() - startTime > 10000) {
            stop();
            start();
        } else {
            Log.i("IPS_INERTIAL_OBS", "Started too recently to do a reset");
        }
    }

    private SensorEventListener getSensorCallback() {
        return new SensorEventListener() {
            @Override
            public void onSensorChanged(final SensorEvent sensorEvent) {
                if ((sensorEvent != null) && (sensorEvent.sensor != null)) {
                    switch (sensorEvent.sensor.getType()) {
                        case Sensor.TYPE_GAME_ROTATION_VECTOR:
                            // Holds a copy, as the framework reuses event objects. Each accelerometer
                            // sample is processed with whichever rotation vector arrived most recently.
                            latestRotationVector = sensorEvent.values.clone();
                            eventManager.eventTrigger(EventType.ROTATION_VECTOR);
                            break;
                        case Sensor.TYPE_ACCELEROMETER:
                            // Accelerometer samples that arrive before the first rotation vector
                            // are dropped and raise no ACCELEROMETER event.
                            if (latestRotationVector != null) {
                                // Step detection runs on a single-thread executor, off the sensor
                                // callback thread and in arrival order, on a copy of the sample.
                                long timestamp = sensorEvent.timestamp;
                                float[] values = sensorEvent.values.clone();
                                executorService.submit(() -> stepCounter.processSample(timestamp, values, latestRotationVector));
                                eventManager.eventTrigger(EventType.ACCELEROMETER);
                            }
                            break;
                    }
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
                Log.i("IPS_INERTIAL_OBS", "Accuracy changed");
            }
        };
    }

    private void incrementSequenceNumber() {
        if (sequenceNumber == Integer.MAX_VALUE) {
            sequenceNumber = 0;
        } else {
            sequenceNumber++;
        }
    }
}
