/*
 * Holds one AppDatabase and passes each DAO request straight to it, giving callers a concrete
 * class to depend on. The constructor does no null check, so a null database fails only when the
 * first DAO is requested.
 */
package net.pelvevik.android.core.database;

public class AppDatabaseWrapper {
    private final AppDatabase appDatabase;

    public AppDatabaseWrapper(AppDatabase appDatabase) {
        this.appDatabase = appDatabase;
    }

    public BeaconDao beaconDao() {
        return appDatabase.beaconDao();
    }

    public SettingsDao settingsDao() {
        return appDatabase.settingsDao();
    }

    public SurfaceDao surfaceDao() {
        return appDatabase.surfaceDao();
    }

    public ZoneDao zoneDao() {
        return appDatabase.zoneDao();
    }

    public SDKStatusDao sdkStatusDao() {
        return appDatabase.sdkStatusDao();
    }
}
