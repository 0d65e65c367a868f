/*
 * Wraps the backend's HTTP interface for the SDK core: it fetches a device ID and the settings
 * document, turns that JSON into an AppConfiguration of settings, beacons, surfaces and geo zones,
 * and posts records, aliases, events and status. Every request goes through get or post, which
 * take a token from the authenticator, call getResponse or postResponse, and on a 401 force one
 * new login and retry once; only a 200 counts as success. Each round trip also passes the server's
 * Date header and its duration to the time handler. The battery-level flag set by getSettings is
 * shared state that later gates both beacon batch senders.
 */
package net.pelvevik.android.core;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.pelvevik.android.core.modules.Beacon;
import net.pelvevik.android.core.modules.BeaconBatteryLevel;
import net.pelvevik.android.core.modules.BeaconLastSeen;
import net.pelvevik.android.core.modules.BeaconType;
import net.pelvevik.android.core.modules.GeoZone;
import net.pelvevik.android.core.modules.Settings;
import net.pelvevik.android.core.modules.Surface;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Constructed only inside this package; every field except the two flags is fixed at construction.
 */
public class API {
    private final Context applicationContext;
    private final String appKey;
    private final TimeHandler timeHandler;
    private final Persistence persistence;
    private final Authenticator authenticator;
    /**
     * Starts true, so beacon battery and last-seen data are sent until a settings response
     * arrives; getSettings then sets it false only when dataSending.batteryLevel is present and
     * false.
     */
    private boolean sendBeaconBatteryLevel = true;
    private boolean debug = false;
    /**
     * Content type for every POST body built by postResponse.
     */
    private final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /**
     * One client serves all calls; requests run with execute(), so each public method blocks its
     * calling thread until the backend answers.
     */
    private final OkHttpClient client = new OkHttpClient.Builder().build();
    /**
     * The backend's address; the system property pelvevik.api.url, read when API is made, points
     * it elsewhere (a local backend).
     */
    private final String baseUrl = System.getProperty("pelvevik.api.url", "https://api.service.example/prod/");

    /**
     * Path names for sendRecords; each is appended to baseUrl as the endpoint.
     */
    static final String POSITIONS = "positions";
    static final String BLUETOOTH_OBSERVATIONS = "bluetooth-observations";
    static final String STEPS = "steps";

    API(Context applicationContext, Authenticator authenticator, String appKey, TimeHandler timeHandler, Persistence persistence) {
        this.applicationContext = applicationContext;
        this.appKey = appKey;
        this.timeHandler = timeHandler;
        this.persistence = persistence;
        this.authenticator = authenticator;
    }

    /**
     * Fetches the registration resource and returns its deviceID, or null when the request fails
     * (no token, non-200 after the retry, I/O error) or the response lacks a deviceID string,
     * since getString then throws JSONException.
     */
    public String registerDevice(String osVersion, String libraryVersion,
                               String deviceModel) {
        try {
            String json = get("registration");
            if (json != null) {
                JSONObject obj = new JSONObject(json);
                return obj.getString("deviceID");
            } else {
                Log.e("API", "Failed to register device");
            }
        } catch (JSONException e) {
            Log.e("API", "Failed to parse JSON response from registration API", e);
        }

        return null;
    }

    /**
     * Get Settings / Configuration Data Using API
     *
     * @return an object containing the settings
     */
    public AppConfiguration getSettings() {
        // Any missing required key (geo, dataSending, pollingFrequency, active, beacons, surfaces,
        // geo.zones, or a required beacon, surface or zone field) throws JSONException, which is
        // caught below, so the whole call returns null rather than a partial configuration.
        try {
            String apiVersion = "settings";
            if(debug) {
                apiVersion = "debug-settings";
            }
            // The path is mode/appKey/deviceId, e.g. settings/abc/123, or debug-settings/abc/123
            // after setDebug(true); a null stored ID is concatenated as the text null.
            String path = apiVersion + "/" + appKey + "/" + persistence.getStoredDeviceId(applicationContext);
            String json = get(path);

            if (json != null) {
                JSONObject obj = new JSONObject(json);
                JSONArray jsonArray;
                List<String> uuidList = new ArrayList<>();
                List<String> nidList = new ArrayList<>();
                List<String> deviceIdList = new ArrayList<>();

                // Extract the UUID patterns
                if(!obj.has("uuidsToScan")){
                    jsonArray = null;
                } else {
                    jsonArray = obj.getJSONArray("uuidsToScan");
                }
                if (null != jsonArray) {
                    for (int i=0;i<jsonArray.length();i++){
                        uuidList.add(jsonArray.getString(i));
                    }
                }

                // Extract the NID patterns
                if(!obj.has("nidsToScan")){
                    jsonArray = null;
                } else {
                    jsonArray = obj.getJSONArray("nidsToScan");
                }

                if (null != jsonArray) {
                    for (int i=0;i<jsonArray.length();i++){
                        nidList.add(jsonArray.getString(i));
                    }
                }

                // Extract the Device ID list patterns
                if(!obj.has("deviceIdList")){
                    jsonArray = null;
                } else {
                    jsonArray = obj.getJSONArray("deviceIdList");
                }

                if (null != jsonArray) {
                    for (int i=0;i<jsonArray.length();i++){
                        deviceIdList.add(jsonArray.getString(i));
                    }
                }

                // The device counts as visible only when its stored ID appears in deviceIdList; an
                // absent list gives false.
                Boolean deviceVisible = deviceIdList.contains(persistence.getStoredDeviceId(applicationContext));

                JSONObject geo = obj.getJSONObject("geo");
                JSONObject dataSending = obj.getJSONObject("dataSending");
                Integer frequency2 = null;
                Integer frequency1 = null;
                Double tx = null;
                Integer minBeaconCount = null;
                Integer minObsCount = null;
                // frequency_1 and frequency_2 are read only when geo is enabled and stay null
                // otherwise; when it is enabled both keys are required.
                Boolean geoEnabled = geo.getBoolean("enabled");

                if (geoEnabled) {
                    frequency1 = geo.getInt("frequency_1");
                    frequency2 = geo.getInt("frequency_2");
                }

                // tx, minBeaconCount and minObsCount are optional top-level values that stay null
                // when absent.
                if (obj.has("tx")) {
                    tx = obj.getDouble("tx");
                }

                if (obj.has("minBeaconCount")) {
                    minBeaconCount = obj.getInt("minBeaconCount");
                }

                if (obj.has("minObsCount")) {
                    minObsCount = obj.getInt("minObsCount");
                }

                // The three dataSending flags are tri-state: null means the key was absent, and
                // Settings receives that null unchanged.
                Boolean sendRawData = dataSending.has("rawData") ? dataSending.getBoolean("rawData") : null;
                Boolean sendPositionData = dataSending.has("positionData") ? dataSending.getBoolean("positionData") : null;
                Boolean sendBeaconBatteryLevel = dataSending.has("batteryLevel") ? dataSending.getBoolean("batteryLevel") : null;

                Settings set = new Settings(appKey,deviceVisible,
                        deviceIdList,
                        obj.getInt("pollingFrequency"),
                        obj.getBoolean("active"),
                        uuidList,
                        nidList,
                        sendRawData,
                        sendPositionData,
                        sendBeaconBatteryLevel,
                        tx,
                        geoEnabled,
                        frequency2,
                        frequency1,
                        minBeaconCount,
                        minObsCount);

                // Beacons are required; each entry needs RFID, surfaceId, encryptedValue and
                // encryptedValueLength, and the app key is attached to every beacon.
                JSONArray beaconsJson = obj.getJSONArray("beacons");

                List<Beacon> beacons = new ArrayList<>();

                for (int i = 0; i < beaconsJson.length(); i++) {
                    JSONObject objItem = beaconsJson.getJSONObject(i);

                    // An absent type becomes null, which makes Enum.valueOf throw
                    // NullPointerException below.
                    String type = objItem.has("type") ? objItem.getString("type"): null;
                    BeaconType beaconType;

                    // Unknown type names skip the beacon entirely, while a missing type falls back
                    // to IBEACON; e.g. type "FOO" is dropped, and an entry with no type is kept as
                    // IBEACON.
                    try {
                        beaconType = BeaconType.valueOf(type);
                    } catch (IllegalArgumentException e) {
                        Log.w("API", "Unrecognised beacon type");
                        continue;
                    } catch (NullPointerException e) {
                        Log.w("API", "Missing beacon type");
                        beaconType = BeaconType.IBEACON;
                    }

                    Beacon beacon = new Beacon(objItem.getString("RFID"),
                            objItem.getString("surfaceId"),
                            objItem.getString("encryptedValue"),
                            objItem.getInt("encryptedValueLength"),
                            appKey,
                            beaconType);
                    beacons.add(beacon);
                }

                List<Surface> surfaces = new ArrayList<>();
                JSONArray surfacesJson = obj.getJSONArray("surfaces");
                for(int i = 0; i < surfacesJson.length(); i++) {
                    JSONObject obj2 = surfacesJson.getJSONObject(i);
                    String surfaceId = obj2.getString("surfaceId");
                    String name = obj2.getString("name");

                    // Surface coordinates default to 0, the correction scales to 1.0,
                    // geoConversion to false and the type to IPS; the remaining optional fields
                    // stay null when absent.
                    double latitude = 0;
                    if (obj2.has("approxLat")) {
                        latitude = obj2.getDouble("approxLat");
                    }

                    double longitude = 0;
                    if (obj2.has("approxLng")) {
                        longitude = obj2.getDouble("approxLng");
                    }

                    Integer floor = obj2.has("floor") ? obj2.getInt("floor") : null;

                    boolean coord = false;
                    if (obj2.has("geoConversion")) {
                        coord = obj2.getBoolean("geoConversion");
                    }

                    Double xCorrectionScale = 1.0;
                    if (obj2.has("xCorrectionScale")) {
                        xCorrectionScale = obj2.getDouble("xCorrectionScale");
                    }

                    Double yCorrectionScale = 1.0;
                    if (obj2.has("yCorrectionScale")) {
                        yCorrectionScale = obj2.getDouble("yCorrectionScale");
                    }

                    String locationType = "IPS";
                    if(obj2.has("type")) {
                        locationType = obj2.getString("type");
                    }

                    Integer versions = obj2.has("versions") ? obj2.getInt("versions") : null;
                    Integer zoom = obj2.has("zoom") ? obj2.getInt("zoom") : null;
                    Double xMax = obj2.has("max_x") ? obj2.getDouble("max_x") : null;
                    Double yMin = obj2.has("min_y") ? obj2.getDouble("min_y") : null;
                    Double xScale = obj2.has("xScalingFactor") ? obj2.getDouble("xScalingFactor") : null;
                    Double yScale = obj2.has("yScalingFactor") ? obj2.getDouble("yScalingFactor") : null;

                    surfaces.add(new Surface(surfaceId, name, latitude, longitude, appKey, floor, coord, xCorrectionScale, yCorrectionScale, locationType, versions, zoom, xMax, yMin, xScale, yScale));
                }

                // Zones are read even when geo is disabled, so geo.zones must still be present;
                // each zone needs zoneID, lat, lng, radius_1 and radius_2.
                JSONArray geoArray = obj.getJSONObject("geo").getJSONArray("zones");
                List<GeoZone> zones = new ArrayList<>();
                for (int i = 0; i < geoArray.length(); i++) {
                    JSONObject objItem = geoArray.getJSONObject(i);
                    GeoZone geoZone = new GeoZone(objItem.getString("zoneID"),
                            appKey,
                            objItem.getDouble("lat"),
                            objItem.getDouble("lng"),
                            objItem.getInt("radius_1"),
                            objItem.getInt("radius_2"));

                    zones.add(geoZone);
                }

                Log.i("API", set.toString());
                // Refreshes the shared flag: an absent or true value enables battery and last-seen
                // sending, and only an explicit false disables it.
                this.sendBeaconBatteryLevel = set.getSendBeaconBatteryLevel() == null || set.getSendBeaconBatteryLevel();

                return new AppConfiguration(set, beacons, zones, surfaces);
            } else {
                Log.e("API", "Failed to get settings");
            }
        } catch (JSONException e) {
            Log.e("API", "Failed to parse settings JSON", e);
        }

        return null;
    }

    public void sendBeaconBatteryLevels(List<BeaconBatteryLevel> beaconBatteryLevels) {
        // Nothing at all is sent while the flag is off.
        if (sendBeaconBatteryLevel) {
            String deviceId = persistence.getStoredDeviceId(applicationContext);
            JSONArray dataArray = new JSONArray();
            int count = 0;

            // Each record is one comma-joined string deviceId,level,appKey, using the level's
            // toString().
            for (BeaconBatteryLevel beaconBatteryLevel : beaconBatteryLevels) {
                dataArray.put(deviceId + "," + beaconBatteryLevel + "," + appKey);
                ++count;

                // Flushes every 500 records and starts a fresh array; a failed batch is only
                // logged and the loop goes on.
                if (count == 500) {
                    if (sendDataBatch("beacons/battery", dataArray)) {
                        Log.i("API", "Send beacon battery levels");
                    } else {
                        Log.e("API", "Failed to send beacon battery levels");
                    }

                    dataArray = new JSONArray();
                    count = 0;
                }
            }

            // The remainder is always posted, even when empty: 1200 levels give batches of 500,
            // 500 and 200, exactly 500 give one full batch and then an empty one, and an empty
            // list posts one empty batch.
            if (sendDataBatch("beacons/battery", dataArray)) {
                Log.i("API", "Send beacon battery levels");
            } else {
                Log.e("API", "Failed to send beacon battery levels");
            }
        }
    }

    public void sendBeaconLastSeen(List<BeaconLastSeen> beaconsLastSeen) {
        // Gated by the same settings flag as sendBeaconBatteryLevels.
        if (sendBeaconBatteryLevel) {
            String deviceId = persistence.getStoredDeviceId(applicationContext);
            JSONArray dataArray = new JSONArray();
            int count = 0;

            for (BeaconLastSeen beaconLastSeen : beaconsLastSeen) {
                dataArray.put(deviceId + "," + beaconLastSeen + "," + appKey);
                ++count;

                if (count == 500) {
                    if (sendDataBatch("beacons/last-seen", dataArray)) {
                        Log.i("API", "Send beacon last seen");
                    } else {
                        Log.e("API", "Failed to send beacon last seen");
                    }

                    dataArray = new JSONArray();
                    count = 0;
                }
            }

            // As with battery levels, the remainder is posted even when empty.
            if (sendDataBatch("beacons/last-seen", dataArray)) {
                Log.i("API", "Send beacon last seen");
            } else {
                Log.e("API", "Failed to send beacon last seen");
            }
        }
    }

    /**
     * Posts the data sender's records, each "deviceId,record,appKey", in batches of 500 to one of
     * the record endpoints (POSITIONS, BLUETOOTH_OBSERVATIONS, STEPS). True only when every batch
     * was posted.
     */
    public boolean sendRecords(String path, List<?> records) {
        // The device ID is not checked here; a null one goes into each record as the text null.
        String deviceId = persistence.getStoredDeviceId(applicationContext);
        boolean allSent = true;
        // start steps 0, 500, 1000, and so on; for 1200 records the sublists are [0,500),
        // [500,1000) and [1000,1200). An empty list posts nothing and returns true.
        for (int start = 0; start < records.size(); start += 500) {
            JSONArray dataArray = new JSONArray();
            for (Object record : records.subList(start, Math.min(start + 500, records.size()))) {
                dataArray.put(deviceId + "," + record + "," + appKey);
            }
            // The &= keeps sending later batches after a failure while remembering it; batches
            // already posted are not undone.
            allSent &= sendDataBatch(path, dataArray);
        }
        return allSent;
    }

    /**
     * Posts the alias twice, first as a JSON object to the cached endpoint and then as one record
     * string to the storage endpoint; both are attempted regardless of the other's outcome, and
     * the result is true only when both return 200.
     */
    public boolean sendAlias(String key, String value) {
        boolean success = false;
        boolean successCache = false;
        String deviceId = persistence.getStoredDeviceId(applicationContext);

        // A null or empty device ID returns false before any request.
        if (deviceId != null && !deviceId.equalsIgnoreCase("")) {
            try {

                JSONObject jsonObj = new JSONObject();
                jsonObj.put("appKey", appKey);
                jsonObj.put("deviceID", deviceId);
                jsonObj.put("aliasKey", key);
                jsonObj.put("aliasValue", value);

                if (post("device-alias/cached", jsonObj)) {
                    successCache = true;
                    Log.i("API", "Sent to alias cache");
                } else {
                    Log.e("API", "Failed to send to alias storage API");
                }

            } catch (JSONException e) {
                Log.e("API", "Failed to create JSON to send to alias cache");
            }

            try {

                JSONObject jsonObj = new JSONObject();
                // The record has the same deviceId,payload,appKey layout as batched records, with
                // key,value as the payload.
                jsonObj.put("record", deviceId + "," + (key + "," + value) + "," + appKey);

                if (post("device-alias", jsonObj)) {
                    success = true;
                    Log.i("API", "Sent to alias storage");
                } else {
                    Log.e("API", "Failed to send to alias storage API");
                }

            } catch (JSONException e) {
                Log.e("API", "Failed to create JSON to send to alias storage");
            }
        } else {
            Log.e("API", "Device ID is null, can't send an alias");
            return false;
        }

        return successCache && success;
    }

    /**
     * Returns the body of a 200 response, or null for anything else: no token, other status codes,
     * an I/O error, or a retry that isn't 200.
     */
    private String get(String path) {
        String authToken = authenticator.getAuthToken();

        if (null == authToken) {
            return null;
        }

        // try-with-resources closes the response, so the body must be read into a String inside
        // the block, before the close.
        try (Response response = getResponse(path, authToken)) {
            if (response != null) {
                // A 401 triggers one forced login and a single retry with the new token; if
                // forcedLogin yields null, getResponse returns null and the call fails without a
                // second request.
                if (response.code() == 401) {
                    Log.e("API", "Attempting re-logging for get");

                    authToken = authenticator.forcedLogin();

                    try (Response innerResponse = getResponse(path, authToken)) {
                        if (innerResponse != null) {
                            if (innerResponse.code() == 200) {
                                return innerResponse.body().string();
                            }
                        }
                    } catch (IOException ignored) { }
                } else if (response.code() == 200) {
                    return response.body().string();
                }
            }
        } catch (IOException ignored) { }

        return null;
    }

    /**
     * Builds a GET to baseUrl plus path with the token header and runs it synchronously.
     */
    private Response getResponse(String path, String currentAuthToken) throws IOException {
        // Without a token no request is sent; callers treat a null response as a failure.
        if (currentAuthToken == null) {
            return null;
        }
        Request request = new Request.Builder()
                .url(baseUrl + path)
                .header("x-cognito-token", currentAuthToken)
                .build();

        // elapsedRealtime is monotonic, so the round trip isn't skewed by wall-clock changes
        // during the call.
        long start = SystemClock.elapsedRealtime();
        Response response = client.newCall(request).execute();
        long end = SystemClock.elapsedRealtime();

        long roundTripTime = end - start;
        // The server Date header (null when absent) and the round-trip time go to the time handler
        // after every request, whatever the status code.
        timeHandler.processAPITime(response.header("Date"), roundTripTime);

        return response;
    }


    private boolean post(String path, JSONObject json) {
        // Unlike get, a missing token is only logged; postResponse then returns null and the call
        // reaches the final failure branch without sending anything.
        String authToken = authenticator.getAuthToken();

        if (authToken == null) {
            Log.e("API", "Failed to get auth token");
        }

        try (Response response = postResponse(path, json, authToken)) {
            if (response != null) {
                // Same single re-login and retry as in get.
                if (response.code() == 401) {
                    Log.e("API", "Attempting re-logging for get");
                    authToken = authenticator.forcedLogin();

                    try (Response innerResponse = postResponse(path, json, authToken)) {
                        if (innerResponse != null) {
                            if (innerResponse.code() == 200) {
                                return true;
                            }
                        }

                        // Any non-200 on the retry, including a second 401, is final.
                        Log.e("API", "Failed to Post to API " + path);
                        return false;
                    } catch (IOException e) {
                        Log.e("API", "Failed to Post to API " + path);
                        return false ;
                    }
                } else if (response.code() == 200) {
                    return true;
                }
            }
        } catch (IOException e) {
            Log.e("API", "Failed to Post to API " + path);
            return false;
        }

        // Reached for a null response or a first status other than 200 or 401.
        Log.e("API", "Failed to Post to API " + path);
        return false;
    }

    private Response postResponse(String path, JSONObject json, String currentAuthToken) throws IOException {
        // Without a token no request is sent; callers treat a null response as a failure.
        if (currentAuthToken == null) {
            return null;
        }
        // The JSON object is serialised with toString() and sent as a UTF-8 JSON body.
        Request request = new Request.Builder()
                .url(baseUrl + path)
                .header("x-cognito-token", currentAuthToken)
                .post(RequestBody.create(json.toString(), JSON))
                .build();

        long start = SystemClock.elapsedRealtime();
        Response response = client.newCall(request).execute();
        long end = SystemClock.elapsedRealtime();

        long roundTripTime = end - start;
        timeHandler.processAPITime(response.header("Date"), roundTripTime);

        return response;
    }

    /**
     * Sending Data Using API
     *
     * @param path   API name
     * @param recordArray   Data as JSONArray
     * @return true if successfully sends the data, otherwise false
     */
    private boolean sendDataBatch(String path, JSONArray recordArray) {
        try {
            JSONObject obj = new JSONObject();
            // Wraps the array as {"records": [...]} before posting; only a JSONException here, not
            // a failed post, takes the catch branch.
            obj.put("records", recordArray);

            return post(path, obj);

        } catch (JSONException e) {
            Log.e("API", "Failed to create JSON to send data to " + path);
        }

        return false;
    }

    /**
     * Sending Some Logs and Statistics to the API
     *
     * @param statusObject Status objects which includes all the required data
     * @return true if successfully sends the data, otherwise false
     */
    public boolean postStatus(SDKStatus statusObject) {
        // Success means the backend answered 200, after at most one re-login.
        String api = "device-status";
        return post(api, statusObject.toJson());
    }

    /**
     * Takes effect from the next getSettings call, which then reads the debug-settings path.
     */
    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    /**
     * Posts deviceId and message to events; a failure is only logged, and nothing is sent without
     * a stored device ID.
     */
    public void sendEvent(String event) {
        String deviceId = persistence.getStoredDeviceId(applicationContext);
        if (deviceId != null && !deviceId.equalsIgnoreCase("")) {
            try {
                JSONObject jsonObj = new JSONObject();
                jsonObj.put("deviceId", deviceId);
                jsonObj.put("message", event);

                if (post("events", jsonObj)) {
                    Log.i("API", "Sent Event " + event);
                } else {
                    Log.w("API", "Failed to send Event " + event);
                }

            } catch (JSONException e) {
                Log.e("API", "Failed to create JSON to send data to events");
            }
        } else {
            Log.e("API", "Device ID is null, can't send an alias");
        }
    }
}
