/*
 * Tests the GEO module: level changes as fixes enter and leave the zone, the position callback
 * while navigating, and the choice between geo and cart positions. Each test starts the SDK with
 * one GeoModule. Fixes are handed to the observer's private locationCallback, and geoLevel is
 * read, through reflection, so renaming those fields breaks these tests. Positions passed to the
 * callback collect in got.
 */
package net.pelvevik.android.geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import com.google.android.gms.location.LocationResult;

import org.junit.Before;
import org.junit.Test;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.pelvevik.android.core.Core;
import net.pelvevik.android.core.Location;
import net.pelvevik.android.core.PelveVik;
import net.pelvevik.android.core.SdkTestBase;
import net.pelvevik.android.core.Position;
import net.pelvevik.android.core.TestSdk;
import net.pelvevik.backend.BackendServer;

/** GEO and the position callback, with the example settings' zone at 51.5007,-0.1246 (200 m / 1000 m). */
public class GeoTest extends SdkTestBase {
    /**
     * This same instance goes to start, so the tests can reach its observer by reflection.
     */
    private final GeoModule geo = new GeoModule();
    private final List<Location> got = new CopyOnWriteArrayList<>();
    private Core core;

    @Before
    public void startGeo() {
        assertTrue(TestSdk.start(application, geo).success);
        core = PelveVik.getInstance().getCore();
    }

    @Test
    public void fixInZoneIsQueuedAndRaisesRateUntilZoneIsLeft() throws Exception {
        assertEquals(GeoLevel.LOW, level());
        // A fix at the zone centre raises the level from LOW to HIGH.
        fix(51.5007, -0.1246);
        assertEquals(GeoLevel.HIGH, level());
        // The queued fix must be posted with its geo source and world surface.
        core.sendPositions();
        TestSdk.await(() -> posted("positions").contains(",geo,world,"));

        fix(51.5057, -0.1246); // 556 m out: outer radius only, and within the medium interval of the last send
        assertEquals(GeoLevel.MEDIUM, level());
        fix(52.52, 13.40); // outside every zone
        assertEquals(GeoLevel.LOW, level());
        // The request count must not grow: after the two later fixes, sendPositions has nothing
        // new to post.
        int sent = backend.count("positions");
        core.sendPositions();
        assertEquals(sent, backend.count("positions"));
    }

    @Test
    public void callbackGetsUtilisedPositionsInPixelsWhileNavigating() throws Exception {
        // Registering a callback alone switches the level to NAVIGATION.
        core.registerPositionCallback(got::add);
        assertEquals(GeoLevel.NAVIGATION, level());
        // observer() reads the field again on each call, so the level checks look at the new
        // observer.
        core.stopModules();
        core.startModules(); // a new observer keeps navigating
        assertEquals(GeoLevel.NAVIGATION, level());

        // The cart fix at 12 m, 6 m on indoor-1 arrives as 240 px, 120 px, which is 20 pixels per
        // metre.
        core.processPosition(cart(now(), 3));
        assertEquals(1, got.size());
        assertEquals(240.0, got.get(0).getXPixels(), 1e-9);
        assertEquals(120.0, got.get(0).getYPixels(), 1e-9);

        fix(51.5007, -0.1246); // quality 2 loses to the fresh cart fix of quality 3
        assertEquals(1, got.size());
        assertEquals(GeoLevel.NAVIGATION, level());

        // Navigation ends. The level falls back to HIGH, not LOW, because the last fix was at the
        // zone centre.
        core.deregisterPositionCallback();
        assertFalse(core.isNavigationRunning());
        assertEquals(GeoLevel.HIGH, level());
    }

    @Test
    public void geoWinsOverStaleOrWorseCartAndCartWinsTiesOrOverStaleGeo() {
        core.registerPositionCallback(got::add);
        // All positions share one timestamp unless they are aged on purpose. Traced in order: the
        // first geo is taken; a cart of equal quality wins the tie; an equal geo then loses; a
        // better geo wins; a worse cart loses; an 11 s old cart of quality 3 beats the quality-2
        // geo.
        long now = now();
        assertTrue(utilised(geo(now, 1)));
        assertTrue(utilised(cart(now, 1)));
        assertFalse(utilised(geo(now, 1)));
        assertTrue(utilised(geo(now, 2)));
        assertFalse(utilised(cart(now, 1)));
        assertTrue(utilised(cart(now - 11000, 3)));
        assertTrue(utilised(geo(now, 0))); // the cart fix is over 10 s old
        assertTrue(utilised(geo(now - 31000, 2)));
        assertTrue(utilised(cart(now, 0))); // the geo fix is over 30 s old
    }

    private long now() {
        // Times come from the core's own time handler, so the age checks compare against the clock
        // the core uses.
        return core.getTimeHandler().getCurrentTime();
    }

    /**
     * Reports whether processPosition passed the position to the callback, by comparing the size
     * of got before and after.
     */
    private boolean utilised(Position position) {
        int before = got.size();
        core.processPosition(position);
        return got.size() > before;
    }

    private static Position geo(long time, int quality) {
        return new Position(time, 51.5007, -0.1246, "world", quality, 0, "geo");
    }

    private static Position cart(long time, int quality) {
        return new Position(time, 12, 6, "indoor-1", quality, 0, 0, "cart", 0, 0, 0, "1", 0);
    }

    /** The fused location provider has no device here: hand the observer's callback a fix. */
    private void fix(double lat, double lng) throws Exception {
        // The fix is stamped with the current elapsed realtime and an accuracy of 10.
        android.location.Location location = new android.location.Location("fused");
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(10);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        ((com.google.android.gms.location.LocationCallback) field(observer(), "locationCallback"))
                .onLocationResult(LocationResult.create(List.of(location)));
    }

    private GeoLevel level() throws Exception {
        return (GeoLevel) field(observer(), "geoLevel");
    }

    private GeoObserver observer() throws Exception {
        return (GeoObserver) field(geo, "geoObserver");
    }

    /**
     * getDeclaredField looks only at the owner's own class, not its superclasses. A field moved to
     * a superclass makes this throw NoSuchFieldException.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * Joins the bodies of every request to the path, so a contains check matches any one of them.
     */
    private String posted(String path) {
        StringBuilder bodies = new StringBuilder();
        for (BackendServer.Received request : backend.getReceived()) {
            if (request.path.equals(path)) {
                bodies.append(request.body);
            }
        }
        return bodies.toString();
    }
}
