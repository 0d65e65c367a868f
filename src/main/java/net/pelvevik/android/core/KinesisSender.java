/*
 * Buffers generated records in three thread-safe queues, one per record kind, and drains a queue
 * into a single batch when a send method is called, so add may run on any thread while sending
 * runs on another. A failed batch is appended to the tail of its queue and retried on the next
 * send, behind any records added in the meantime.
 */
package net.pelvevik.android.core;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.pelvevik.android.core.modules.BluetoothObservation;
import net.pelvevik.android.core.modules.Step;

/**
 * Queues the records the SDK generates (positions, bluetooth observations, steps) and posts them
 * through API's record endpoints. Records of a batch that failed go back to the queue.
 */
public class KinesisSender {
    private final API api;
    private final Queue<Position> positions = new ConcurrentLinkedQueue<>();
    private final Queue<BluetoothObservation> bluetoothObservations = new ConcurrentLinkedQueue<>();
    private final Queue<Step> steps = new ConcurrentLinkedQueue<>();

    public KinesisSender(API api) {
        this.api = api;
    }

    public void add(Position position) {
        positions.add(position);
    }

    public void add(BluetoothObservation bluetoothObservation) {
        bluetoothObservations.add(bluetoothObservation);
    }

    public void add(Step step) {
        steps.add(step);
    }

    public void sendPositions() {
        send(API.POSITIONS, positions);
    }

    /**
     * Bluetooth observations, then steps.
     */
    public void sendObservations() {
        send(API.BLUETOOTH_OBSERVATIONS, bluetoothObservations);
        send(API.STEPS, steps);
    }

    private <T> void send(String path, Queue<T> queue) {
        List<T> records = new ArrayList<>();
        // Draining with poll means a record added while this loop runs either joins this batch or
        // stays in the queue for the next send, and is never lost.
        for (T record = queue.poll(); record != null; record = queue.poll()) {
            records.add(record);
        }
        // An empty queue makes no request at all.
        if (!records.isEmpty() && !api.sendRecords(path, records)) {
            Log.w("KINESIS_SENDER", "Failed to send " + records.size() + " records to " + path);
            queue.addAll(records);
        }
    }
}
