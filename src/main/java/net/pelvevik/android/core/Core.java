/*
 * Coordinates the registered modules, keyed by name. It receives their positions, decides whether
 * each one is used, queues data on the KinesisSender and passes usable positions to the app's
 * LocationCallback, converted to pixels through the surface scaling factors. Server configuration
 * arrives through transferConfig, which applies it in memory and hands it to every module, and
 * through save, which writes it to the database. Status checks and saves run on one single-thread
 * executor, and a status is posted only when it differs from the last one stored. zones and
 * surfaceMap stay null until transferConfig runs, so the geo-zone check in processPosition and
 * getSurfaces depend on it having run first.
 */
package net.pelvevik.android.core;

import android.app.Application;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.pelvevik.android.core.database.AppDatabaseWrapper;
import net.pelvevik.android.core.events.EventManager;
import net.pelvevik.android.core.modules.BeaconBatteryLevel;
import net.pelvevik.android.core.modules.BeaconLastSeen;
import net.pelvevik.android.core.modules.BluetoothObservation;
import net.pelvevik.android.core.modules.GeoZone;
import net.pelvevik.android.core.modules.Module;
import net.pelvevik.android.core.modules.MonitoringInfo;
import net.pelvevik.android.core.modules.Settings;
import net.pelvevik.android.core.modules.Step;
import net.pelvevik.android.core.modules.Surface;

public class Core {

	private final KinesisSender kinesisSender;
	private final AppDatabaseWrapper appDatabaseWrapper;
	private final Persistence persistence;
	private final Application application;
	private final TimeHandler timeHandler;
	private final Poller poller;
	private final Mode mode;

	private final Map<String, Module> registeredModules;
	private boolean active;
	private final API api;
	private final EventManager eventManager;
	private LocationCallback locationCallback;
	/**
	 * Starts true. transferConfig sets it false only when the settings explicitly hold false.
	 */
	private boolean sendPositionData = true;
	private Map<String, Surface> surfaceMap;
	/**
	 * A single thread runs the status checks and config saves one at a time, in the order they
	 * were submitted, off the caller's thread.
	 */
	private final ExecutorService databaseExecutorService = Executors.newSingleThreadExecutor();
	private boolean modulesRunning = false;
	private boolean serviceRunning = false;
	private List<GeoZone> zones;
	private boolean foreground = true;
	private boolean debug;
	private boolean navigationRunning = false;

	/**
	 * The latest position of each type, which utilise compares against to choose between the geo
	 * and cart sources.
	 */
	private Position lastGeoPosition = null;
	private Position lastIPSPosition = null;

	/**
	 * Maps the key "alias,value" to the time in milliseconds it was last set. It lives in memory
	 * only, so each new Core starts empty.
	 */
	private final Map<String, Long> aliasLastSet = new HashMap<>();
	private long lastServiceStop = 0;

	public Core(API api, Map<String, Module> registeredModules, AppDatabaseWrapper appDatabaseWrapper, KinesisSender kinesisSender, Persistence persistence, Application application, TimeHandler timeHandler, Poller poller, Mode mode) {
		this.api = api;
		this.registeredModules = registeredModules;
		this.eventManager = new EventManager();
		this.appDatabaseWrapper = appDatabaseWrapper;
		this.kinesisSender = kinesisSender;
		this.persistence = persistence;
		this.application = application;
		this.timeHandler = timeHandler;
		this.poller = poller;
		this.mode = mode;
	}

	public void processPosition(Position position) {

		if (position != null) {
			Log.i("CORE", "Position: " + position);

			// Computed against the previous positions, before the latest position of this type is
			// replaced below.
			boolean utilise = utilise(lastGeoPosition, lastIPSPosition, position);
			position.setUtilise(utilise);

			if (position.getType().equals("cart")) {
				lastIPSPosition = position;

				if (persistence.ipsGenerated(application)) {
					sendStatusIfChanged();
				}
			} else if (position.getType().equals("geo")) {
				lastGeoPosition = position;

				if (persistence.gpsGenerated(application)) {
					sendStatusIfChanged();
				}

				// See if the first time in a zone has been generated
				boolean firstGpsZone = persistence.getGpsInZoneGenerated(application);
				// The zone check runs only while the first-in-zone flag is not yet recorded.
				// Because && short-circuits, gpsInZoneGenerated is called only for a zone that
				// contains the position.
				if (!firstGpsZone) {
					for (GeoZone zone : zones) {
						// The haversine result in metres is compared directly with getRadius2().
						if (distance(position.getLat(), position.getLng(), zone.getLat(), zone.getLng()) < zone.getRadius2()
								&& persistence.gpsInZoneGenerated(application)) {
							sendStatusIfChanged();
						}
					}
				}
			}

			// While the settings allow sending position data, cart positions are always queued;
			// other types only when the position's own send flag is set.
			if (sendPositionData(position)) {
				kinesisSender.add(position);
			} else {
				Log.i("CORE", "Not sending position");
			}

			if (utilise && locationCallback != null) {
				Location location = new Location(position);

				// Before transferConfig runs, surfaceMap is null and no pixel values are set.
				Surface surface = surfaceMap == null ? null : surfaceMap.get(location.getSurfaceId());

				if (surface != null && surface.getXScalingFactor() != null && surface.getYScalingFactor() != null) {

					// The scaling factors are metres per pixel. Example: 12.0 m with a factor of
					// 0.05 gives 240 pixels.
					location.setXPixels(location.getXMetres() / surface.getXScalingFactor());
					location.setYPixels(location.getYMetres() / surface.getYScalingFactor());

					Log.i("CORE", "Set pixels on location: " + location);
				}

				// The callback still receives the location when no surface or scaling factor was
				// found, just without pixel values.
				locationCallback.onLocationUpdate(location);
			}
		}
	}

	private boolean sendPositionData(Position position) {
		// Example: with sending allowed, a "cart" position is always queued, while a "geo"
		// position whose send flag is false is not.
		return sendPositionData && (position.getType().equals("cart") || position.getSend());
	}

	void sendStatusIfChanged() {
		databaseExecutorService.execute(() -> {
			String deviceId = persistence.getStoredDeviceId(application);
			SDKStatus sdkStatus = new SDKStatus(application, mode, registeredModules.keySet(), deviceId, persistence);
			SDKStatus lastSDKStatus = getAppDatabaseWrapper().sdkStatusDao().get(deviceId);

			// On the first check no status is stored, so the lookup gives null and the new status
			// counts as changed, by the equals contract for null.
			boolean statusChanged = !sdkStatus.equals(lastSDKStatus);
			// The new status is stored only after a successful post. After a failed post the
			// stored status still differs, so the next call tries again.
			if (!statusChanged || !getApi().postStatus(sdkStatus)) {
				if (statusChanged) {
					Log.i("CORE", "Failed to send SDK status");
				}
			} else {
				Log.i("CORE", "Sent SDK Status");
				getAppDatabaseWrapper().sdkStatusDao().insert(sdkStatus);
			}
		});
	}

	public void sendObservations() {
		kinesisSender.sendPositions();
		kinesisSender.sendObservations();
	}

	public void sendPositions() {
		kinesisSender.sendPositions();
	}

	public void sendMonitoringInfo() {
		MonitoringInfo monitoringInfo;
		for (Module module : registeredModules.values()) {
			monitoringInfo = module.getMonitoringInfo();
			if (monitoringInfo != null && monitoringInfo.getBeaconBatteryLevels() != null
					&& !monitoringInfo.getBeaconBatteryLevels().isEmpty()) {
				sendBeaconBatteryLevels(monitoringInfo.getBeaconBatteryLevels());
			}
			if (monitoringInfo != null && monitoringInfo.getBeaconsLastSeen() != null
					&& !monitoringInfo.getBeaconsLastSeen().isEmpty()) {
				sendBeaconLastSeen(monitoringInfo.getBeaconsLastSeen());
			}
		}
	}

	public void sendBeaconBatteryLevels(List<BeaconBatteryLevel> batteryLevels) {

		if (batteryLevels == null || batteryLevels.isEmpty()) {
			return;
		}

		Log.i("CORE", "Sending beacon battery levels");
		api.sendBeaconBatteryLevels(batteryLevels);
	}

	public void sendBeaconLastSeen(List<BeaconLastSeen> beaconsLastSeen) {

		if (beaconsLastSeen == null || beaconsLastSeen.isEmpty()) {
			return;
		}

		Log.i("CORE", "Sending beacon last seen");
		api.sendBeaconLastSeen(beaconsLastSeen);
	}

	public void setAlias(String alias, String value) {
		String key = alias + "," + value;
		Log.i("CORE", "Setting alias " + key);

		// put returns the previous time and records now even when this call sends nothing, so each
		// repeat pushes the window forward. Example: set at minute 0, again at minute 10
		// (suppressed), and again at minute 20, which is only 10 minutes after the last record and
		// is suppressed too.
		Long lastTime = aliasLastSet.put(key, System.currentTimeMillis());

		boolean sentAlias;
		// 15 * 60 * 1000 = 900000 ms, or 15 minutes.
		if (lastTime != null && System.currentTimeMillis() - lastTime <= 15 * 60 * 1000) {
			sentAlias = false;
		} else {
			Log.i("CORE", "Sending alias immediately " + key);
			sentAlias = api.sendAlias(alias, value);
		}

		// Both suppressed and failed sends are persisted, to be sent later by sendStoredAliases.
		if (!sentAlias) {
			Log.i("CORE", "Persisting alias to send later " + key);
			persistence.persistAlias(application.getApplicationContext(), alias, value);
		}

		persistence.addStoredAliasKey(application.getApplicationContext(), alias);

		sendStatusIfChanged();
	}

	public void sendStoredAliases() {
		String storedAliasesSet = persistence.getStoredAliases(application.getApplicationContext());

		if (storedAliasesSet == null) {
			return;
		}

		// The stored text holds ";"-separated "alias,value" entries.
		String[] aliasesArray = storedAliasesSet.split(";");

		boolean allSent = true;

		for (String s : aliasesArray) {

			String[] keyValuePair = s.split(",");

			boolean sentAlias = api.sendAlias(keyValuePair[0], keyValuePair[1]);

			// allSent can only become false. One failure keeps the whole stored list, so entries
			// that did send are sent again next time.
			if (!allSent || !sentAlias) {
				allSent = false;
			}
		}

		if (allSent) {
			persistence.clearAliases(application.getApplicationContext());
		}
	}

	public void transferConfig(AppConfiguration config) {
		Settings settings = config.getSettings();
		active = settings.getActive();

		for (Module m : registeredModules.values()) {
			m.transferConfig(config, foreground);
		}

		// Debug is on only when the flag is true and this device's stored ID is in the debug list.
		// A null flag or a null list counts as off.
		debug = settings.getDebugEnabled() != null && settings.getDebugEnabled() &&
			settings.getDebugDeviceIdList() != null &&
			settings.getDebugDeviceIdList().contains(persistence.getStoredDeviceId(application));
		getApi().setDebug(debug);

		// A missing value means sending stays allowed.
		sendPositionData = settings.getSendPositionData() == null || settings.getSendPositionData();

		// The map is rebuilt on every call, so surfaces left out of the new config disappear. Of
		// two surfaces with the same ID, the later one wins.
		surfaceMap = new HashMap<>();
		for (Surface surface : config.getSurfaces()) {
			surfaceMap.put(surface.getSurfaceId(), surface);
		}

		zones = config.getZones();
		// Without a polling frequency, the poller keeps its previous interval.
		if (settings.getPollingFrequency() != null) {
			poller.setPollIntervalMins(settings.getPollingFrequency());
		}
	}

	public void save(AppConfiguration config) {
		// All four tables are cleared and then refilled in one executor task. Tasks run in order
		// on the single thread, so two saves never interleave.
		databaseExecutorService.execute(() -> {
			appDatabaseWrapper.beaconDao().deleteAll();
			appDatabaseWrapper.settingsDao().deleteAll();
			appDatabaseWrapper.zoneDao().deleteAll();
			appDatabaseWrapper.surfaceDao().deleteAll();

			appDatabaseWrapper.settingsDao().insert(config.getSettings());
			appDatabaseWrapper.zoneDao().insertAll(config.getZones());
			appDatabaseWrapper.surfaceDao().insertAll(config.getSurfaces());
			appDatabaseWrapper.beaconDao().insertAll(config.getBeacons());
		});

		// Runs on the caller's thread and can finish before the database writes above.
		persistence.persistSettingsTimestamp(application.getApplicationContext(), timeHandler.getCurrentTime());
	}

	/**
	 * Registering a callback starts navigation on every module. Deregistering stops it.
	 */
	public void registerPositionCallback(LocationCallback locationCallback) {
		this.locationCallback = locationCallback;
		startNavigation();
	}

	public void deregisterPositionCallback() {
		this.locationCallback = null;
		stopNavigation();
	}

	public void heartbeat() {
		for (Module m : registeredModules.values()) {
			m.heartbeat();
		}
	}

	public API getApi() {
		return api;
	}

	public EventManager getEventManager() {
		return eventManager;
	}

	public AppDatabaseWrapper getAppDatabaseWrapper() {
		return appDatabaseWrapper;
	}

	/**
	 * The first call starts the modules; later calls only heartbeat them. Status is checked on
	 * every call. Returns the first start error a module gave, or null.
	 */
	public String startModules() {
		String error = null;

		if (!modulesRunning) {
			for (Module m : registeredModules.values()) {
				String moduleError = m.start(application.getApplicationContext(), timeHandler, this);
				// Only the first non-null error is kept, and the remaining modules are still
				// started.
				if (error == null) {
					error = moduleError;
				}
			}
			// Set even when a module reported an error, so later calls heartbeat the modules
			// instead of starting them again.
			modulesRunning = true;
		} else {
			for (Module m : registeredModules.values()) {
				m.heartbeat();
			}
		}

		sendStatusIfChanged();
		return error;
	}

	public void stopModules() {
		if (modulesRunning) {
			for (Module m : registeredModules.values()) {
				m.stop();
			}
			modulesRunning = false;
		}
	}

	public long getBTLastSeen() {
		// Returns 0 when there is no "IPS" module or it has no monitoring info.
		Module module = registeredModules.get("IPS");

		if (module != null && module.getMonitoringInfo() != null) {
			return module.getMonitoringInfo().getLatestBt();
		}

		return 0L;
	}

	public boolean inGeoZone() {
		if (zones == null || zones.isEmpty()) {
			return false;
		}

		// Uses the GEO module's latest reported coordinates. It is false with no zones, no GEO
		// module or no monitoring info.
		Module module = registeredModules.get("GEO");

		if (module == null) { return false; }

		MonitoringInfo monitoringInfo = module.getMonitoringInfo();

		if (monitoringInfo == null) { return false; }

		for (GeoZone zone : zones) {
			if (distance(monitoringInfo.getLatestLat(), monitoringInfo.getLatestLng(), zone.getLat(), zone.getLng()) < zone.getRadius2()) {
				return true;
			}
		}


		return false;
	}

	public TimeHandler getTimeHandler() {
		return timeHandler;
	}

	// Haversine distance in metres
	private double distance(double lat1, double lon1, double lat2, double lon2) {
		// The radius is in kilometres and is scaled to metres at the end. Example: points 0.001°
		// of latitude apart give c ≈ 1.745e-5 rad, about 111.2 m.
		final double RadiusOfTheEarth = 6371.0088; // Mean Earth radius in kilometres
		double diffLong = toRad(lon2 - lon1);
		double diffLat = toRad(lat2 - lat1);
		double sa = Math.sin(diffLat / 2);
		double sa2 = Math.sin(diffLong / 2);
		double a = sa * sa +
				Math.cos(toRad(lat1)) * Math.cos(toRad(lat2)) *
						sa2 * sa2;
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
		// Metres
		return c * RadiusOfTheEarth * 1000.0;
	}

	private double toRad(double degrees) {
		return degrees * Math.PI / 180;
	}

	public boolean isForeground() {
		return foreground;
	}

	public boolean isActive() {
		return active;
	}

	public void setForeground(boolean foreground) {
		this.foreground = foreground;
	}

	public Mode getMode() {
		return mode;
	}

	public boolean hasModule(String name) {
		return registeredModules.containsKey(name);
	}

	public void startNavigation() {
		for (Module m : registeredModules.values()) {
			m.startNavigation();
		}
		navigationRunning = true;
	}

	public void stopNavigation() {
		for (Module m : registeredModules.values()) {
			m.stopNavigation();
		}
		navigationRunning = false;
	}

	public boolean isNavigationRunning() {
		return navigationRunning;
	}

	private boolean utilise(Position lastGeoPosition, Position lastIPSPosition, Position position) {
		boolean utilise = false;
		if (position.getType().equals("geo")) {
			// Example: a cart fix 5 s old with quality 3. A geo fix of quality 3 is not used,
			// because the cart fix is within 10 s and the quality is not higher. A geo fix of
			// quality 4 is used. A cart fix has a 30 s window and wins ties (>=). Positions of any
			// other type are never used.
			if (lastIPSPosition == null || timeHandler.getCurrentTime() - lastIPSPosition.getTimestamp() > 10000 || position.getPosition_quality() > lastIPSPosition.getPosition_quality()) {
				utilise = true;
			}
		} else if (position.getType().equals("cart")) {
			if (lastGeoPosition == null || timeHandler.getCurrentTime() - lastGeoPosition.getTimestamp() > 30000 || position.getPosition_quality() >= lastGeoPosition.getPosition_quality()) {
				utilise = true;
			}
		}

		return utilise;
	}

	public List<Surface> getSurfaces() {
		// Returns a new list, so changes by the caller leave surfaceMap untouched. surfaceMap must
		// have been set by transferConfig first.
		return new ArrayList<>(surfaceMap.values());
	}

	public void addKinesisSenderData(BluetoothObservation bluetoothObservation) {
		kinesisSender.add(bluetoothObservation);
	}

	public void addKinesisSenderData(Step step) {
		kinesisSender.add(step);
	}

	public boolean getDebug() {
		return debug;
	}
}
