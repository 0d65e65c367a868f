package net.pelvevik.android.geo;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.pelvevik.android.core.Core;
import net.pelvevik.android.core.Position;
import net.pelvevik.android.core.TimeHandler;
import net.pelvevik.android.core.events.EventManager;
import net.pelvevik.android.core.events.EventType;
import net.pelvevik.android.core.modules.GeoZone;
import net.pelvevik.android.core.modules.Settings;
import net.pelvevik.android.core.modules.Surface;

/**
 * Wraps the fused location provider. It turns each fix into a Position, forwards it to the core,
 * and sets the request rate from the position relative to the zones.
 */
public class GeoObserver {

    /**
     * Frequencies are in seconds; requestLocationUpdates converts them to milliseconds.
     */
    private static final long LOW_FREQUENCY = 15 * 60; // 15 minutes - in seconds
    private static final long NAVIGATION_FREQUENCY = 1; // 1 seconds
    private final ExecutorService databaseExecutorService = Executors.newSingleThreadExecutor();

    // This application context is used for interfacing with the Fused Location Provider
    private final Context applicationContext;

    // This TimeHandler converts the location timestamps into observation times
    private final TimeHandler timeHandler;

    // The EventManager is fired via an event trigger once the observer has processed the
    // latest Geo-Spacial position
    private final EventManager eventManager;

    // The Core instance is used to process the latest position
    private final Core core;

    // The FusedLocationProviderClient vends the Geo-Spacial measurements that are provided to the
    // observer
    private FusedLocationProviderClient fusedLocationClient;

    // The LocationCallback provides a means for intercepting the location measurements once they
    // become available
    private LocationCallback locationCallback;

    // This list of Geofences (GeoZones) inform the frequency in which location updates are requested
    private List<GeoZone> zones;

    // Once this is equal to int.Max this number is reset
    private int sequenceNumber;

    private Settings settings;

    private Surface geoSurface = null;

    // Whether navigation mode is active
    private boolean navigation;

    // Mean radius of the earth in km
    private static final double R = 6371.0088;

    private Position latestPosition;

    // Timestamp of the last position marked to be sent
    private long lastSend;

    // This represents the different levels of updates that dictate the frequency of updates
    // The current level is kept so that a transition to the same level is skipped
    private GeoLevel geoLevel = GeoLevel.LOW;

    public GeoObserver(Context applicationContext,
                TimeHandler timeHandler,
                EventManager eventManager,
                Core core,
                boolean navigation) {

        this.applicationContext = applicationContext;
        this.timeHandler = timeHandler;
        this.eventManager = eventManager;
        this.core = core;
        this.navigation = navigation;
        if (navigation) {
            geoLevel = GeoLevel.NAVIGATION;
        }
    }

    /**
     * Removing the old callback first lets start() be called repeatedly, as heartbeat does,
     * without stacking requests. The current level is kept, so a restart resumes the same rate and
     * accuracy.
     */
    public void start() {
        // Stop any active updates
        if (fusedLocationClient != null && locationCallback != null) {
            fusedLocationClient.removeLocationUpdates(locationCallback);
        }

        // Start new ones
        this.fusedLocationClient = LocationServices.getFusedLocationProviderClient(applicationContext);

        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                if (locationResult == null) {
                    return;
                }

                for (Location location : locationResult.getLocations()) {
                    processLocation(location);
                }
            }
        };

        // MEDIUM and HIGH read the settings, so setSettings must have been called before start()
        // at those levels.
        switch(geoLevel) {
            case MEDIUM:
                requestLocationUpdates(settings.getGeoMediumFrequency(), LocationRequest.PRIORITY_HIGH_ACCURACY);
                break;
            case HIGH:
                requestLocationUpdates(settings.getGeoHighFrequency(), LocationRequest.PRIORITY_HIGH_ACCURACY);
                break;
            case NAVIGATION:
                requestLocationUpdates(NAVIGATION_FREQUENCY, LocationRequest.PRIORITY_HIGH_ACCURACY);
                break;
            case LOW:
            default:
                requestLocationUpdates(LOW_FREQUENCY, LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
                break;
        }
    }

    /**
     * Resetting to LOW makes the next start() begin at the slowest rate. The client and callback
     * are kept, so a transition method called after stop() requests updates again.
     */
    public void stop() {
        Log.i("GEO_OBSERVER", "Stopping geo observer");

        // Reset all variables
        latestPosition = null;
        geoLevel = GeoLevel.LOW;

        // Stop raw location updates
        if (fusedLocationClient != null && locationCallback != null) {
            fusedLocationClient.removeLocationUpdates(locationCallback);
        }
    }

    public void setGeoSurface(Surface surface) {
        // The surface must be non-null because its id is read for the log.
        Log.i("GEO_OBSERVER", "Setting geo surface: " + surface.getSurfaceId());
        this.geoSurface = surface;
    }

    public void setSettings(Settings settings) {
        this.settings = settings;
    }

    public void setZones(List<GeoZone> zones) {
        Log.i("GEO_OBSERVER", "Setting Zones");
        this.zones = zones;
    }

    /**
     * If start() has not run yet, this only records the NAVIGATION level, which start() then uses.
     */
    public void startNavigation() {
        navigation = true;
        transitionToNavigationSettings();
    }

    public void stopNavigation() {
        navigation = false;
        // Returns to HIGH whatever the position is; the next processed fix moves it to the
        // matching level.
        transitionToHighSettings();
    }

    public Position getLatestPosition() {
        return latestPosition;
    }

    public void heartbeat() {
        // Reset location requests
        Log.i("GEO_OBSERVER", "Restarting GeoObserver");
        start();
    }

    private void requestLocationUpdates(long frequency, int accuracy) {
        // Either fine or coarse permission is enough. With neither, no updates are requested and
        // nothing else signals it.
        if (ActivityCompat.checkSelfPermission(applicationContext, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(applicationContext, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            Log.w("GEO_OBSERVER", "No location permission");
            return;
        }

        // The interval and minimum interval are equal, so fixes are not delivered faster than
        // asked. A frequency of 30 gives 30 000 ms. Callbacks run on the main looper.
        LocationRequest request = new LocationRequest.Builder(accuracy, frequency * 1000)
                .setMinUpdateIntervalMillis(frequency * 1000)
                .build();
        fusedLocationClient.requestLocationUpdates(request, locationCallback, Looper.getMainLooper());

        Log.i("GEO_OBSERVER", "Started geo observer with frequency: " + frequency + " seconds");
    }

    private void transitionToLowSettings() {
        Log.i("GEO_OBSERVER", "Transitioning to low settings");

        geoLevel = GeoLevel.LOW;

        // Stop any active updates
        if (fusedLocationClient != null && locationCallback != null) {
            fusedLocationClient.removeLocationUpdates(locationCallback);

            // Start new ones
            requestLocationUpdates(LOW_FREQUENCY, LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        }
    }

    private void transitionToMediumSettings() {
        Log.i("GEO_OBSERVER", "Transitioning to medium settings");

        geoLevel = GeoLevel.MEDIUM;

        // Stop any active updates
        if (fusedLocationClient != null && locationCallback != null) {
            fusedLocationClient.removeLocationUpdates(locationCallback);

            // Start new ones
            requestLocationUpdates(settings.getGeoMediumFrequency(), LocationRequest.PRIORITY_HIGH_ACCURACY);
        }
    }

    private void transitionToHighSettings() {
        Log.i("GEO_OBSERVER", "Transitioning to high settings");

        geoLevel = GeoLevel.HIGH;

        // Stop any active updates
        if (fusedLocationClient != null && locationCallback != null) {
            fusedLocationClient.removeLocationUpdates(locationCallback);

            // Start new ones
            requestLocationUpdates(settings.getGeoHighFrequency(), LocationRequest.PRIORITY_HIGH_ACCURACY);
        }
    }

    private void transitionToNavigationSettings() {
        Log.i("GEO_OBSERVER", "Transitioning to navigation settings");

        geoLevel = GeoLevel.NAVIGATION;

        // Stop any active updates
        if (fusedLocationClient != null && locationCallback != null) {
            fusedLocationClient.removeLocationUpdates(locationCallback);

            // Start new ones
            requestLocationUpdates(NAVIGATION_FREQUENCY, LocationRequest.PRIORITY_HIGH_ACCURACY);
        }
    }

    private void processLocation(Location location) {
        // Fixes are discarded until a world surface is set, and the sequence number does not
        // advance.
        if (geoSurface == null) {
            Log.w("GEO_OBSERVER", "Dropping location because there is no geo surface");
            return;
        }

        // Accuracy bucket: 15 m or better gives 2, up to 100 m gives 1, anything worse gives 0.
        int accuracy = 0;
        if (location.getAccuracy() <= 15) {
            accuracy = 2;
        } else if (location.getAccuracy() <= 100) {
            accuracy = 1;
        }

        Position position = new Position(
                timeHandler.getObservationTime(location.getElapsedRealtimeNanos()),
                location.getLatitude(),
                location.getLongitude(),
                geoSurface.getSurfaceId(),
                accuracy,
                sequenceNumber,
                "geo");

        // Check send condition
        if (inAnyHighZone(position)) {
            if (lastSend == 0 || position.getTimestamp() - this.lastSend >= (settings.getGeoHighFrequency() * 1000)) {
                position.setSend(true);
                lastSend = position.getTimestamp();
            }
        }

        // The medium interval is measured from the same lastSend. A fix already marked by the high
        // zone check has a gap of 0 here.
        if (inAnyMedZone(position)) {
            if (lastSend == 0 || position.getTimestamp() - this.lastSend >= (settings.getGeoMediumFrequency() * 1000)) {
                position.setSend(true);
                lastSend = position.getTimestamp();
            }
        }

        // The position keeps the number it was built with, so the first fix carries 0.
        incrementSequenceNumber();

        // The send decision above uses latitude and longitude; X/Y is added only afterwards.
        latLngToXY(position, location.getAltitude());

        if (geoSurface.getFloor() != null) {
            position.setFloor(geoSurface.getFloor());
        }

        latestPosition = position;

        // The order is: the core processes the fix, GEO_OBS fires, and only then is the rate
        // adjusted. The fix that crosses a zone boundary is therefore still taken at the old rate.
        core.processPosition(position);
        eventManager.eventTrigger(EventType.GEO_OBS);

        updateLocationRequestIfNecessary(position);
    }

    /**
     * This method checks the current position against the stored GeoZones and transitions
     * the geo level to LOW, MEDIUM or HIGH if the position is outside of all GeoZones,
     * within the wider radius of a GeoZone or within the inner radius of a GeoZone respectively
     * *
     * @param position The current position
     */
    private void updateLocationRequestIfNecessary(Position position) {
        // Don't need to do anything if we are in navigation state
        if (geoLevel != GeoLevel.NAVIGATION) {
            // The inner radius is checked first, so a fix inside both radii selects HIGH.
            if (inAnyHighZone(position)) {
                if (geoLevel != GeoLevel.HIGH) {
                    transitionToHighSettings();
                }
            } else if (inAnyMedZone(position)) {
                if (geoLevel != GeoLevel.MEDIUM) {
                    transitionToMediumSettings();
                }
            } else {
                if (geoLevel != GeoLevel.LOW) {
                    transitionToLowSettings();
                }
            }
        }
    }

    /**
     * Informs whether the current position is within the inner radius of any of the GeoZones
     * *
     * @param currentPos The current position
     * @return Returns true if within any of the geozones
     */
    private boolean inAnyHighZone(Position currentPos) {
        for (GeoZone zone : zones) {
            if (distance(currentPos, zone.getLat(), zone.getLng()) < zone.getRadius1())
                return true;
        }
        return false;
    }

    /**
     * Informs whether the current position is within the wider radius of any of the GeoZones
     * *
     * @param currentPos The current position
     * @return Returns true if within any of the geozones
     */
    private boolean inAnyMedZone(Position currentPos) {
        for (GeoZone zone : zones) {
            if (distance(currentPos, zone.getLat(), zone.getLng()) < zone.getRadius2())
                return true;
        }
        return false;
    }

    /**
     * This calculates the lat/lng distance between positions.
     *
     * @param currentPos Current latest position update
     * @param lat        Latitude in the geofence
     * @param lon        Longitude in the geofence
     * @return The distance between the current position and the geofence
     */
    private double distance(Position currentPos, double lat, double lon) {
        // Haversine great-circle distance on a sphere of radius R, returned in metres, the unit
        // the zone radii are compared in. A difference of 0.001° in latitude gives about 111 m.
        double dLat = (toRad(lat - currentPos.getLat()));
        double dLon = (toRad(lon - currentPos.getLng()));
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                Math.cos(toRad(currentPos.getLat())) * Math.cos(toRad(lat)) *
                        Math.sin(dLon / 2) * Math.sin(dLon / 2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));

        double d = R * c;

        // Convert from km to m
        return d * 1000f;
    }

    /**
     * This method increments the sequence number for position records, when it reaches 2,147,483,647
     * it resets.
     */
    private void incrementSequenceNumber() {
        // Wraps to 0 after Integer.MAX_VALUE instead of overflowing to a negative number.
        // If the sequence number has gotten to the maximum int value then reset
        if (sequenceNumber == Integer.MAX_VALUE) {
            sequenceNumber = 0;
        } else {
            sequenceNumber++;
        }
    }

    /**
     * This converts the GPS-Spacial position data to the SDK's cartesian coordinate system
     * in order to facilitate existing behaviour of the SDK
     *
     * @param position The current position
     * @param height   The height variable
     */
    private void latLngToXY(Position position, double height) {
        // Squared equatorial and polar radii of the WGS84 ellipsoid (m^2)
        double equatorialRadiusSquared = 4.0680631590769E13;
        double polarRadiusSquared = 4.040829998466145E13;
        // Converts geodetic coordinates to Earth-centred X and Y in metres; Z is not computed.
        double latitude = position.getLat() / 180 * Math.PI;
        double longitude = position.getLng() / 180 * Math.PI;
        double cosLatitude = Math.cos(latitude);
        double sinLatitude = Math.sin(latitude);
        double cosLongitude = Math.cos(longitude);
        double sinLongitude = Math.sin(longitude);

        double scaledCosLatitude = equatorialRadiusSquared * cosLatitude;
        // This is the distance from the Earth's axis, (N + h)·cos(lat), where N = a² /
        // sqrt(a²cos²lat + b²sin²lat). At latitude 0, longitude 0 and height 0 this gives X = 6
        // 378 137 and Y = 0.
        double radius = height * cosLatitude + scaledCosLatitude
                / Math.sqrt(scaledCosLatitude * cosLatitude + polarRadiusSquared * sinLatitude * sinLatitude);
        position.setX(cosLongitude * radius);
        position.setY(sinLongitude * radius);
    }

    private double toRad(double value) {
        return value * Math.PI / 180f;
    }
}
