package net.pelvevik.android.geo;

import android.content.Context;
import android.util.Log;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.pelvevik.android.core.AppConfiguration;
import net.pelvevik.android.core.Core;
import net.pelvevik.android.core.Position;
import net.pelvevik.android.core.TimeHandler;
import net.pelvevik.android.core.events.EventFunction;
import net.pelvevik.android.core.events.EventTask;
import net.pelvevik.android.core.events.EventType;
import net.pelvevik.android.core.modules.GeoZone;
import net.pelvevik.android.core.modules.Module;
import net.pelvevik.android.core.modules.MonitoringInfo;
import net.pelvevik.android.core.modules.Settings;
import net.pelvevik.android.core.modules.Surface;

/**
 * Bridges the core and GeoObserver. The observer only runs while the module is active, the
 * settings pass validSettings and at least one zone is known. Whichever of start() or
 * transferConfig() runs second brings it up.
 */
public class GeoModule implements Module {

  // Instance of the Core
  private Core core;

  // The GeoObserver interacts with the native Android location libraries to provide raw
  // Geo-Spacial measurements
  private GeoObserver geoObserver;

  // The settings from the app configuration enable geo positioning and set its update frequencies
  private Settings settings;

  // A List of GeoZones dictates when Geo-Spacial positioning should be used to enhance the position
  // quality
  private List<GeoZone> zones = Collections.emptyList();

  // Whether the module is currently running (set in start(), cleared in stop())
  private boolean active;

  // Surface related to the Geo-Spacial position data. Required for formatting Position records
  // submitted to the core
  private Surface geoSurface;

  // Executor used to manage threads
  private final ExecutorService executorService = Executors.newSingleThreadExecutor();

  // Navigation used to allow a navigation behaviour representing a state where position updates are
  // more frequently calculated and sent
  private boolean navigation = false;

  @Override
  public String getName() {
    return "GEO";
  }

  /**
   * Starts the module: creates the GeoObserver, hands it any settings, zones and geo surface
   * already received, starts it if settings are valid and zones exist, and registers a task
   * that periodically sends positions through the core
   *
   * @param applicationContext the Android application context
   * @param timeHandler the time handler
   * @param core the Core
   * @return null
   */
  @Override
  public String start(Context applicationContext, TimeHandler timeHandler, Core core) {
    Log.i("GEO_MODULE", "Starting geo module");
    this.core = core;
    active = true;

    // The navigation flag is passed in so a startNavigation() call made before start() still
    // reaches the new observer.
    geoObserver = new GeoObserver(applicationContext, timeHandler, core.getEventManager(), core, navigation);

    // Set observer initial params if they already exist, they will get set later for sure if they
    // are not available at start
    if (settings != null && validSettings(settings)) {
      geoObserver.setSettings(settings);
    }

    if (zones != null) {
      geoObserver.setZones(zones);
    }

    if (geoSurface != null) {
      geoObserver.setGeoSurface(geoSurface);
    }

    // Without valid settings or zones the observer stays idle; transferConfig() starts it once
    // both arrive.
    if (validSettings(settings) && !(zones.isEmpty())) {
      geoObserver.start();
      Log.i("GEO_OBSERVER", "Geo Observer started on startup");
    }

    // Set a event task to send positions periodically
    core.getEventManager().addTask(new EventTask("POSITION_SEND",
            EventType.all(),
            getSendPositionsEventFunction()));

    Log.i("GEO_MODULE", "Started geo module");
    return null;
  }

  @Override
  public void stop() {

    Log.i("GEO_MODULE", "Stopping geo module");

    active = false;
    if (geoObserver != null) {
      geoObserver.stop();
    }

    Log.i("GEO_MODULE", "Stopped geo module");
  }

  @Override
  public void transferConfig(AppConfiguration appConfig, boolean restart) {

    // Check to see if we need to update the geo observer's settings
    Settings newSettings = appConfig.getSettings();
    // With no running observer the settings are only stored below, and start() hands them over
    // later.
    if (geoObserver != null && active) {
      // A config that disables geo, or lacks a frequency, stops location updates straight away.
      if (!validSettings(newSettings)) {
        geoObserver.stop();
      } else if (settingsChange(settings, newSettings)) {
        Log.i("GEO_OBSERVER", "Sending new changed settings to observer");
        geoObserver.setSettings(newSettings);

        // Try to start the geo observer after getting settings
        if (!zones.isEmpty()) {
          geoObserver.start();
          Log.i("GEO_OBSERVER", "Geo Observer started after fetching settings");
        } else {
          Log.i("GEO_OBSERVER", "Geo Observer not started after fetching settings - no zones");
        }
      }
    } else {
      Log.i("GEO_OBSERVER", "Storing new settings - no Geo Observer yet");
    }

    // Stored even when invalid; every later use goes through validSettings first.
    settings = appConfig.getSettings();

    for (Surface surface : appConfig.getSurfaces()) {
      // The surface type is matched case-insensitively, and if several match, the last one wins.
      if ("worldSurface".equalsIgnoreCase(surface.getType())) {
        geoSurface = surface;

        // Update the geo surface if the observer already exists
        if (geoObserver != null && active) {
          geoObserver.setGeoSurface(surface);
        }
      }
    }

    List<GeoZone> newZones = appConfig.getZones();
    if (geoObserver != null && active) {
      // Zones are handed over before any restart so that zone checks on the next fix use the new
      // list.
      geoObserver.setZones(newZones);

      // Check if we can start the geo observer
      if (newZones.isEmpty()) {

        // If there are no zones fetched, the observer should be stopped
        geoObserver.stop();
      } else if (validSettings(settings) && zones.isEmpty()) {

        // If there were no zones before, but there are now, we should start the observer
        geoObserver.start();
        Log.i("GEO_OBSERVER", "Geo Observer started after fetching zones");
      }
    }
    zones = newZones;
  }

  @Override
  public void heartbeat() {
    // Make sure location is still being updated
    if (active && geoObserver != null) {
      // The heartbeat restarts updates only when the observer is allowed to run at all.
      if (validSettings(settings) && !(zones.isEmpty())) {
        geoObserver.heartbeat();
      }
    }
  }

  @Override
  public void flushData() {

  }

  @Override
  public MonitoringInfo getMonitoringInfo() {

    if (geoObserver != null) {
      Position latestPosition = geoObserver.getLatestPosition();
      if (latestPosition != null) {
        MonitoringInfo monitoringInfo = new MonitoringInfo();
        monitoringInfo.setLatestLatLng(latestPosition.getLat(),
                latestPosition.getLng(),
                latestPosition.getTimestamp());
        return monitoringInfo;
      }
    }

    // Null when there is no observer or no fix yet; GeoObserver.stop() also clears the fix.
    return null;
  }

  @Override
  public void startNavigation() {
    // Kept even without an observer, so the next start() creates one in navigation mode.
    navigation = true;

    if (geoObserver != null) {
      geoObserver.startNavigation();
    }
  }

  @Override
  public void stopNavigation() {
    navigation = false;

    if (geoObserver != null) {
      geoObserver.stopNavigation();
    }
  }

  private boolean validSettings(Settings settings) {
    // getGeoEnabled() is a Boolean, so it is null-checked before being unboxed.
    return (settings != null && settings.getGeoEnabled() != null && settings.getGeoEnabled() &&
            settings.getGeoMediumFrequency() != null && settings.getGeoHighFrequency() != null);
  }

  private boolean settingsChange(Settings oldSettings, Settings newSettings) {
    // Only the two frequencies are compared. newSettings must already have passed validSettings,
    // since its frequencies are dereferenced without null checks. A null oldSettings counts as a
    // change.
    return oldSettings == null || (!newSettings.getGeoMediumFrequency().equals(oldSettings.getGeoMediumFrequency()) ||
            !newSettings.getGeoHighFrequency().equals(oldSettings.getGeoHighFrequency()));
  }

  private EventFunction getSendPositionsEventFunction() {
    return new EventFunction() {

      // Starts at 0, so the first event after start sends at once.
      private long lastPositionSend;

      @Override
      public void run(EventType eventType) {

        // Sends only when strictly more than 60 000 ms have passed. sendPositions runs on the
        // single-thread executor, off the event caller, in order.
        if (System.currentTimeMillis() - lastPositionSend > (60 * 1000) && core != null) {
          executorService.execute(() -> core.sendPositions());
          // The timer counts from when the send was queued, not when it finished.
          lastPositionSend = System.currentTimeMillis();
        }
      }
    };
  }
}
