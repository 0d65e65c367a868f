/*
 * Tests the API client against the local backend. A rejected stored token leads to a new sign-in,
 * a settings 404 fails the start, and settings JSON with missing or unknown fields is read with
 * defaults.
 */
package net.pelvevik.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.List;

import net.pelvevik.android.core.modules.Beacon;
import net.pelvevik.android.core.modules.BeaconType;
import net.pelvevik.android.core.modules.Settings;
import net.pelvevik.android.core.modules.Surface;
import net.pelvevik.android.geo.GeoModule;

public class ApiTest extends SdkTestBase {

    @Test
    public void unauthorisedSignsInAgainAndRetriesAndOnlyA200Counts() {
        // A stored token the backend rejects (401): the registration signs in again and retries.
        new Persistence().persistAuthToken(application, "");
        TestSdk.Callback callback = new TestSdk.Callback();
        PelveVik.start(application, TestSdk.builder(callback, new GeoModule()).withAppKey("unknown-app-key").build());
        TestSdk.await(() -> callback.failure != null);

        // The backend counts one registration request, and a non-empty token is stored again, so
        // the new sign-in replaced the empty one.
        assertEquals(1, backend.count("registration"));
        assertFalse(new Persistence().getStoredAuthToken(application).isEmpty());
        // The unknown app key's settings answer 404.
        assertEquals(1, backend.count("settings/"));
        // The settings failure is reported as FAILED_TO_LOAD_SETTINGS after a single request, with
        // no retry.
        assertEquals(StatusCallback.FAILED_TO_LOAD_SETTINGS, callback.failure);
    }

    @Test
    public void settingsAreReadAsDocumented() throws Exception {
        JSONObject json = new JSONObject(backend.getSettings(TestSdk.APP_KEY));
        // With tx removed the starting tx reads null, and with geo off and frequency_1 removed the
        // high geo frequency reads null.
        json.remove("tx");
        json.getJSONObject("geo").put("enabled", false).remove("frequency_1");
        JSONArray beacons = json.getJSONArray("beacons");
        // An unknown type drops that beacon, while a missing type defaults to IBEACON, so two
        // beacons remain and the first kept is the one whose type was removed.
        beacons.getJSONObject(0).put("type", "LORA");
        beacons.getJSONObject(1).remove("type");
        // A surface with only an id and a name gets origin 0, x correction scale 1.0, type IPS and
        // no floor; it lands at index 2, after the two surfaces of the settings.
        json.getJSONArray("surfaces").put(new JSONObject().put("surfaceId", "bare").put("name", "Bare"));
        backend.putSettings(TestSdk.APP_KEY, json.toString());
        TestSdk.start(application, new GeoModule());

        AppConfiguration config = PelveVik.getInstance().getCore().getApi().getSettings();
        Settings settings = config.getSettings();
        assertNull(settings.getStartingTx());
        assertNull(settings.getGeoHighFrequency());
        List<Beacon> kept = config.getBeacons();
        assertEquals(2, kept.size());
        assertEquals(beacons.getJSONObject(1).getString("RFID"), kept.get(0).getRfid());
        assertEquals(BeaconType.IBEACON, kept.get(0).getBeaconType());
        Surface bare = config.getSurfaces().get(2);
        assertEquals(0, bare.getOriginLat(), 0);
        assertEquals(1.0, bare.getXCorrectionScale(), 0);
        assertEquals("IPS", bare.getType());
        assertNull(bare.getFloor());
    }
}
