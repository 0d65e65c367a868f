package net.pelvevik.stepcounter;

import android.hardware.SensorManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Detects steps in accelerometer samples: a peak of the low-pass filtered acceleration magnitude
 * above PEAK_THRESHOLD, after a dip below gravity, is a step when at least MIN_STEP_INTERVAL_NS
 * has passed since the previous step. Each step is reported with its sensor timestamp and the
 * azimuth of the latest game rotation vector, in degrees [0, 360).
 */
public class StepCounter {
    public interface OnStepUpdateListener {
        void onStepUpdate(long timestamp, Double heading);
    }

    // Smoothing factor of the low-pass filter; at 100 Hz it keeps the walking rhythm.
    private static final float ALPHA = 0.2f;
    private static final float PEAK_THRESHOLD = 10.8f;
    private static final long MIN_STEP_INTERVAL_NS = 300_000_000L;

    private final List<OnStepUpdateListener> listeners = new ArrayList<>();
    private final float[] rotationMatrix = new float[9];
    private final float[] orientation = new float[3];
    private float filtered = SensorManager.GRAVITY_EARTH;
    private boolean dipped;
    private long lastStepTimestamp;

    public void addOnStepUpdateListener(OnStepUpdateListener listener) {
        listeners.add(listener);
    }

    /**
     * Timestamps are sensor timestamps in nanoseconds.
     */
    public void processSample(long timestamp, float[] accelerometer, float[] rotationVector) {
        float magnitude = (float) Math.sqrt(accelerometer[0] * accelerometer[0]
                + accelerometer[1] * accelerometer[1]
                + accelerometer[2] * accelerometer[2]);
        float previous = filtered;
        filtered += ALPHA * (magnitude - filtered);

        // The previous sample was a peak when the filtered magnitude turns down after it. A peak
        // used up by a step, or too soon after one, needs a new dip before the next step.
        if (dipped && filtered < previous && previous > PEAK_THRESHOLD) {
            dipped = false;
            if (timestamp - lastStepTimestamp >= MIN_STEP_INTERVAL_NS) {
                lastStepTimestamp = timestamp;
                Double heading = getHeading(rotationVector);
                for (OnStepUpdateListener listener : listeners) {
                    listener.onStepUpdate(timestamp, heading);
                }
            }
        }
        if (filtered < SensorManager.GRAVITY_EARTH) {
            dipped = true;
        }
    }

    // Azimuth from the rotation vector, turned from radians in [-pi, pi] into degrees [0, 360).
    private Double getHeading(float[] rotationVector) {
        SensorManager.getRotationMatrixFromVector(rotationMatrix, rotationVector);
        SensorManager.getOrientation(rotationMatrix, orientation);
        return (Math.toDegrees(orientation[0]) + 360) % 360;
    }
}
