/*
 * One Bluetooth reading of an observed id with its RSSI, observation and processing timestamps and
 * a sequence number, exposed to GeneratedData through getSequenceNumber. toString turns it into
 * one comma-separated record.
 */
package net.pelvevik.android.core.modules;

import net.pelvevik.android.core.GeneratedData;

public class BluetoothObservation implements GeneratedData {
    private String observedId;
    private long observationTimestamp;
    private long processTimestamp;
    private int rssi;
    private int sequenceNumber;

    public BluetoothObservation(String observedId, long observationTimestamp, long processTimestamp,
                                int rssi, int sequenceNumber) {
        this.observedId = observedId;
        this.observationTimestamp = observationTimestamp;
        this.processTimestamp = processTimestamp;
        this.rssi = rssi;
        this.sequenceNumber = sequenceNumber;
    }

    @Override
    public int getSequenceNumber() {
        return sequenceNumber;
    }

    /**
     * The sequence number can be reassigned after construction, so getSequenceNumber reports the
     * latest value set.
     */
    public void setSequenceNumber(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public String getObservedId() {
        return observedId;
    }

    public void setObservedId(String observedId) {
        this.observedId = observedId;
    }

    public long getObservationTimestamp() {
        return observationTimestamp;
    }

    public void setObservationTimestamp(long observationTimestamp) {
        this.observationTimestamp = observationTimestamp;
    }

    public long getProcessTimestamp() {
        return processTimestamp;
    }

    public void setProcessTimestamp(long processTimestamp) {
        this.processTimestamp = processTimestamp;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    /**
     * Field order differs from the constructor, with RSSI second. For id "b1", RSSI -70,
     * timestamps 1000 and 1005 and sequence 3 the result is "b1,-70,1000,1005,3".
     */
    @Override
    public String toString() {
        return observedId + "," + rssi + "," + observationTimestamp + "," + processTimestamp + "," + sequenceNumber;
    }
}
