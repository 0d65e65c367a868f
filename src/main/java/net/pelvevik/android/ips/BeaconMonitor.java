/*
 * Records, per beacon id, the newest observation time reported by BluetoothObserver, plus the
 * wall-clock time of the latest Bluetooth result. iBeacon observations arrive as raw bytes and are
 * parsed here. Eddystone observations arrive already parsed. Both paths feed one map, and readers
 * get snapshot lists built from the concurrent maps.
 */
package net.pelvevik.android.ips;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.pelvevik.android.core.TimeHandler;
import net.pelvevik.android.core.modules.BeaconBatteryLevel;
import net.pelvevik.android.core.modules.BeaconLastSeen;

class BeaconMonitor {

    private final Map<String, BeaconBatteryLevel> iBeaconBatteryLevel = new ConcurrentHashMap<>();
    /**
     * Keyed by the id strings from BeaconHelper, so iBeacon and Eddystone ids share one map; the
     * values are observation times.
     */
    private final Map<String, Long> lastSeen = new ConcurrentHashMap<>();
    private long latestBt;
    private final TimeHandler timeHandler;

    public BeaconMonitor(final TimeHandler timeHandler) {
        this.timeHandler = timeHandler;
    }

    public void iBeaconObservation(final byte[] scanData, final long observationTime) {
        final String id = BeaconHelper.getIBeaconIdFromScanData(scanData);

        if (id != null) {
            updateLastSeen(id, observationTime);
        }
    }

    public void eddystoneObservation(final String beaconId, final long observationTime) {
        if (beaconId != null) {
            updateLastSeen(beaconId, observationTime);
        }
    }

    private void updateLastSeen(final String beaconId, final long observationTime) {
        final Long previous = lastSeen.get(beaconId);
        // Keeps only the newest time per id: if the stored time is 1000, an observation at 900 is
        // ignored. A missing entry counts as 0, so a time of 0 or below is never stored.
        if (observationTime > (previous == null ? 0L : previous)) {
            lastSeen.put(beaconId, observationTime);
        }
    }

    public List<BeaconBatteryLevel> getBeaconBatteryLevels() {
        // Returns a new list, so callers can change it without touching the map.
        return new ArrayList<>(iBeaconBatteryLevel.values());
    }

    public List<BeaconLastSeen> getLastSeen() {
        final List<BeaconLastSeen> beaconLastSeenList = new ArrayList<>();
        // Builds a fresh list on each call; iteration over the ConcurrentHashMap does not block
        // writers, and the order is unspecified.
        for (final Map.Entry<String, Long> beaconLastSeen : lastSeen.entrySet()) {
            beaconLastSeenList.add(new BeaconLastSeen(beaconLastSeen.getKey(), beaconLastSeen.getValue()));
        }

        return beaconLastSeenList;
    }

    public long getLatestBt() {
        return latestBt;
    }

    public void setLatestBt(final long time) {
        latestBt = time;
    }
}
