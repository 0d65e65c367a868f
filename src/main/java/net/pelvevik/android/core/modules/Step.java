/*
 * One detected step with its observation and processing timestamps, an optional heading and a
 * sequence number reported to GeneratedData; toString flattens it into comma-separated text.
 */
package net.pelvevik.android.core.modules;

import net.pelvevik.android.core.GeneratedData;

public class Step implements GeneratedData {
    private long observationTimestamp;
    private long processTimestamp;
    /**
     * Boxed so a step can carry no heading, and null is the value toString checks.
     */
    private Double heading;
    private int sequenceNumber;

    public Step(long observationTimestamp, long processTimestamp, Double heading, int sequenceNumber) {
        this.observationTimestamp = observationTimestamp;
        this.processTimestamp = processTimestamp;
        this.heading = heading;
        this.sequenceNumber = sequenceNumber;
    }

    @Override
    public int getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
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

    public Double getHeading() {
        return heading;
    }

    public void setHeading(Double heading) {
        this.heading = heading;
    }

    /**
     * With heading 90.5, timestamps 1000 and 1002 and sequence 7 the text is "90.5,1000,1002,7";
     * without a heading it is "1000,1002,7", so readers tell the forms apart by field count.
     */
    @Override
    public String toString() {
        // Heading is only prefixed when present
        return (heading == null ? "" : heading + ",") + observationTimestamp + "," + processTimestamp + "," + sequenceNumber;
    }
}
