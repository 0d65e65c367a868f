/*
 * Immutable pair of a beacon RFID and a timestamp, which toString writes as "rfid,timestamp", for
 * example "B7,1000".
 */
package net.pelvevik.android.core.modules;

public class BeaconLastSeen {

    private final String beaconRFID;
    private final long timestamp;

    public BeaconLastSeen(String beaconRFID, long timestamp) {
        this.beaconRFID = beaconRFID;
        this.timestamp = timestamp;
    }

    @Override
    public String toString() {
        return beaconRFID + "," + timestamp;
    }
}
