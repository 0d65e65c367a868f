/*
 * Holds the parsed result of one settings fetch, so that PelveVik.updateSettings can pass it as a
 * single value to core.save and core.transferConfig. The constructor stores the settings and the
 * three lists exactly as given, with no copy and no null check, so every caller shares the same
 * list objects.
 */
package net.pelvevik.android.core;

import java.util.List;

import net.pelvevik.android.core.modules.Beacon;
import net.pelvevik.android.core.modules.GeoZone;
import net.pelvevik.android.core.modules.Settings;
import net.pelvevik.android.core.modules.Surface;

/**
 * Everything one settings response holds: the settings, the beacons, the geo zones and the
 * surfaces.
 */
public class AppConfiguration {
    private final Settings settings;
    private final List<Beacon> beacons;
    private final List<GeoZone> zones;
    private final List<Surface> surfaces;

    public AppConfiguration(Settings settings, List<Beacon> beacons, List<GeoZone> zones, List<Surface> surfaces) {
        this.settings = settings;
        this.beacons = beacons;
        this.zones = zones;
        this.surfaces = surfaces;
    }

    public Settings getSettings() {
        return settings;
    }

    public List<Beacon> getBeacons() {
        return beacons;
    }

    public List<GeoZone> getZones() {
        return zones;
    }

    public List<Surface> getSurfaces() {
        return surfaces;
    }
}
