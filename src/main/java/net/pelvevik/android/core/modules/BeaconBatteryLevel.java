/*
 * Pairs a beacon's RFID with its battery level and writes them as one comma-joined record; a null
 * RFID prints as "null".
 */
package net.pelvevik.android.core.modules;

public class BeaconBatteryLevel {

    private final String beaconRFID;
    private final int batteryLevel;

    public BeaconBatteryLevel(String beaconRFID, int batteryLevel) {
        this.beaconRFID = beaconRFID;
        this.batteryLevel = batteryLevel;
    }

    /**
     * Serialised as "rfid,batteryLevel", for example "B1,87".
     */
    @Override
    public String toString() {
        return beaconRFID + "," + batteryLevel;
    }
}
