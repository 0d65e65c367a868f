/*
 * Mutable snapshot of monitoring data: beacon battery levels, when beacons were last seen, the
 * latest Bluetooth time, and the latest latitude and longitude with their timestamp.
 */
package net.pelvevik.android.core.modules;

import java.util.List;

public class MonitoringInfo {

    /**
     * Lists are held by reference as passed and stay null until set, while the numeric fields stay
     * zero.
     */
    private List<BeaconBatteryLevel> beaconBatteryLevels;
    private List<BeaconLastSeen> beaconsLastSeen;
    private long latestBt;
    private long latestGeoTimestamp;
    private double latestLat;
    private double latestLng;

    public List<BeaconBatteryLevel> getBeaconBatteryLevels() {
        return beaconBatteryLevels;
    }

    public void setBeaconBatteryLevels(List<BeaconBatteryLevel> beaconBatteryLevels) {
        this.beaconBatteryLevels = beaconBatteryLevels;
    }

    public List<BeaconLastSeen> getBeaconsLastSeen() {
        return beaconsLastSeen;
    }

    public void setBeaconsLastSeen(List<BeaconLastSeen> beaconsLastSeen) {
        this.beaconsLastSeen = beaconsLastSeen;
    }

    public long getLatestBt() {
        return latestBt;
    }

    public void setLatestBt(long latestBt) {
        this.latestBt = latestBt;
    }

    public double getLatestLat() {
        return latestLat;
    }

    public double getLatestLng() {
        return latestLng;
    }

    public long getLatestGeoTimestamp() {
        return latestGeoTimestamp;
    }

    /**
     * The only way to change the position, so latitude, longitude and their timestamp are always
     * written together.
     */
    public void setLatestLatLng(double latestLat, double latestLng, long latestGeoTimestamp) {
        this.latestLat = latestLat;
        this.latestLng = latestLng;
        this.latestGeoTimestamp = latestGeoTimestamp;
    }
}
