/*
 * Holds a snapshot of device and SDK state and turns it into a JSON report. The Context
 * constructor fills it from Build, the app's manifest, granted runtime permissions, the Bluetooth
 * adapter and the flags and alias keys kept by Persistence; the all-argument constructor and the
 * setters let callers set each field by hand. toJson nests the values into modules, manifest
 * entries, alias keys, position flags and Android permission summaries, and returns an empty
 * object if any step throws. equals and hashCode use the same fields, bluetooth included.
 */
package net.pelvevik.android.core;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class SDKStatus {
    private String deviceId;
    private String deviceModel;
    private String deviceOs;
    private String osVersion;
    private String sdkVersion;
    private int buildVersion;
    /**
     * Mode enum name as set by the Context constructor; toJson lower-cases it.
     */
    private String mode;

    private Set<String> modules;
    /**
     * Runtime permissions granted when the snapshot was taken, by full Android permission name.
     */
    private Set<String> userPermissions;
    /**
     * Permissions from the checked list that the app's manifest requests; null when none of them
     * match.
     */
    private Set<String> manifestEntries;
    /**
     * Split from the comma-joined string Persistence stores; null when none are stored.
     */
    private Set<String> aliasKeys;

    private boolean ipsGenerated;
    private boolean gpsGenerated;
    private boolean gpsInZoneGenerated;
    /**
     * True only when the adapter reported STATE_ON at construction.
     */
    private boolean bluetooth;

    public SDKStatus() {
    }

    public SDKStatus(String deviceId, String deviceModel, String deviceOs, String osVersion,
                     String sdkVersion, int buildVersion, String mode, Set<String> modules,
                     Set<String> userPermissions, Set<String> manifestEntries, Set<String> aliasKeys,
                     boolean ipsGenerated, boolean gpsGenerated, boolean gpsInZoneGenerated, boolean isBluetoothConnected) {
        this.deviceId = deviceId;
        this.deviceModel = deviceModel;
        this.deviceOs = deviceOs;
        this.osVersion = osVersion;
        this.sdkVersion = sdkVersion;
        this.buildVersion = buildVersion;
        this.mode = mode;
        this.modules = modules;
        this.userPermissions = userPermissions;
        this.manifestEntries = manifestEntries;
        this.aliasKeys = aliasKeys;
        this.ipsGenerated = ipsGenerated;
        this.gpsGenerated = gpsGenerated;
        this.gpsInZoneGenerated = gpsInZoneGenerated;
        this.bluetooth = isBluetoothConnected;
    }

    public SDKStatus(Context appContext, Mode mode, Set<String> modules, String deviceId,
                     Persistence persistence) {
        this.deviceId = deviceId;
        this.deviceOs = "android";
        this.osVersion = Integer.toString(Build.VERSION.SDK_INT);
        this.sdkVersion = "2.1.0";
        // Spaces become hyphens, e.g. "Pixel 7 Pro" becomes "Pixel-7-Pro".
        this.deviceModel = Build.MODEL.replace(" ", "-");

        try {
            PackageInfo pInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
            // If the package is not found, buildVersion keeps its default of 0.
            this.buildVersion = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Not found
        }

        this.mode = mode.name();
        // Copied into a new HashSet, so later changes to the caller's set do not show here.
        this.modules = new HashSet<String>(modules);
        String storedAliasKeysString = persistence.getStoredAliasKeys(appContext);
        if (storedAliasKeysString != null) {
            // "a,b" becomes {"a","b"}. Set.of gives an unmodifiable set and rejects repeated
            // entries; addStoredAliasKey stores each key once.
            this.aliasKeys = Set.of(storedAliasKeysString.split(","));
        }

        // Uses the read-only getters, so building a status never marks a position as generated.
        this.ipsGenerated = persistence.getIpsGenerated(appContext);
        this.gpsGenerated = persistence.getGpsGenerated(appContext);
        this.gpsInZoneGenerated = persistence.getGpsInZoneGenerated(appContext);

        try {
            PackageManager pm = appContext.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(appContext.getPackageName(), PackageManager.GET_PERMISSIONS);
            // requestedPermissions lists what the manifest asks for, whether granted or not.
            List<String> requestedPermissions = Arrays.asList(packageInfo.requestedPermissions);
            String[] checkingPermissions = new String[]{
                    android.Manifest.permission.ACCESS_COARSE_LOCATION,
                    android.Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.BLUETOOTH,
                    Manifest.permission.BLUETOOTH_ADMIN,
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.FOREGROUND_SERVICE,
                    Manifest.permission.FOREGROUND_SERVICE_LOCATION,
                    Manifest.permission.INTERNET,
            };
            // Only the listed permissions are reported; other manifest entries are ignored.
            for (String permission : checkingPermissions) {
                if (requestedPermissions.contains(permission)) {
                    if (manifestEntries == null) {
                        manifestEntries = new HashSet<>();
                    }
                    manifestEntries.add(permission);
                }
            }

        } catch (PackageManager.NameNotFoundException e) {
            // Not found
        }

        // Only the location pair and the Bluetooth pair for this API level are checked for a
        // grant.
        for (String permission : getRequiredPermissions()) {
            if (ActivityCompat.checkSelfPermission(appContext, permission)
                    == PackageManager.PERMISSION_GRANTED) {
                if (userPermissions == null) {
                    userPermissions = new HashSet<>();
                }
                userPermissions.add(permission);
            }
        }
        // Makes the set non-null so the notification entry below can be added even when nothing
        // was granted.
        if (userPermissions == null) {
            userPermissions = new HashSet<>();
        }
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU).
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    appContext,
                    android.Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED) {
                userPermissions.add(android.Manifest.permission.POST_NOTIFICATIONS);
            }
        } else {
            // API < 33, no runtime permission required.
            userPermissions.add(android.Manifest.permission.POST_NOTIFICATIONS);
        }

        // bluetooth is true only for STATE_ON. Turning on, turning off, off and no adapter all
        // give false.
        BluetoothManager bluetoothManager = (BluetoothManager) appContext.getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        int bluetoothState = bluetoothAdapter == null ? BluetoothAdapter.STATE_OFF : bluetoothAdapter.getState();
        this.bluetooth = (bluetoothState == BluetoothAdapter.STATE_ON);
    }

    private static Set<String> getRequiredPermissions() {
        // Built fresh on each call from the running device's API level.
        Set<String> permissions = new HashSet<>();

        permissions.add(android.Manifest.permission.ACCESS_COARSE_LOCATION);
        permissions.add(android.Manifest.permission.ACCESS_FINE_LOCATION);

        // From API 31 on the new Bluetooth permissions replace the legacy ones
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            permissions.add(android.Manifest.permission.BLUETOOTH_SCAN);
            permissions.add(android.Manifest.permission.BLUETOOTH_CONNECT);
        } else {
            permissions.add(android.Manifest.permission.BLUETOOTH);
            permissions.add(android.Manifest.permission.BLUETOOTH_ADMIN);
        }

        return permissions;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public void setDeviceOs(String deviceOs) {
        this.deviceOs = deviceOs;
    }

    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public void setBuildVersion(int buildVersion) {
        this.buildVersion = buildVersion;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public void setModules(Set<String> modules) {
        this.modules = modules;
    }

    public void setUserPermissions(Set<String> userPermissions) {
        this.userPermissions = userPermissions;
    }

    public void setManifestEntries(Set<String> manifestEntries) {
        this.manifestEntries = manifestEntries;
    }

    public void setAliasKeys(Set<String> aliasKeys) {
        this.aliasKeys = aliasKeys;
    }

    public void setIpsGenerated(boolean ipsGenerated) {
        this.ipsGenerated = ipsGenerated;
    }

    public void setGpsGenerated(boolean gpsGenerated) {
        this.gpsGenerated = gpsGenerated;
    }

    public void setGpsInZoneGenerated(boolean gpsInZoneGenerated) {
        this.gpsInZoneGenerated = gpsInZoneGenerated;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public String getDeviceOs() {
        return deviceOs;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public int getBuildVersion() {
        return buildVersion;
    }

    public String getMode() {
        return mode;
    }

    public Set<String> getModules() {
        return modules;
    }

    public Set<String> getUserPermissions() {
        return userPermissions;
    }

    public Set<String> getManifestEntries() {
        return manifestEntries;
    }

    public Set<String> getAliasKeys() {
        return aliasKeys;
    }

    public boolean isIpsGenerated() {
        return ipsGenerated;
    }

    public boolean isGpsGenerated() {
        return gpsGenerated;
    }

    public boolean isGpsInZoneGenerated() {
        return gpsInZoneGenerated;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SDKStatus)) return false;
        SDKStatus sdkStatus = (SDKStatus) o;
        // Compares the same fields that hashCode hashes, so equal statuses hash alike.
        return buildVersion == sdkStatus.buildVersion && ipsGenerated == sdkStatus.ipsGenerated && gpsGenerated == sdkStatus.gpsGenerated && gpsInZoneGenerated == sdkStatus.gpsInZoneGenerated && Objects.equals(deviceId, sdkStatus.deviceId) && Objects.equals(deviceModel, sdkStatus.deviceModel) && Objects.equals(deviceOs, sdkStatus.deviceOs) && Objects.equals(osVersion, sdkStatus.osVersion) && Objects.equals(sdkVersion, sdkStatus.sdkVersion) && Objects.equals(mode, sdkStatus.mode) && Objects.equals(modules, sdkStatus.modules) && Objects.equals(userPermissions, sdkStatus.userPermissions) && Objects.equals(manifestEntries, sdkStatus.manifestEntries) && Objects.equals(aliasKeys, sdkStatus.aliasKeys) && Objects.equals(bluetooth, sdkStatus.bluetooth);
    }

    @Override
    public int hashCode() {
        return Objects.hash(deviceId, deviceModel, deviceOs, osVersion, sdkVersion, buildVersion, mode, modules, userPermissions, manifestEntries, aliasKeys, ipsGenerated, gpsGenerated, gpsInZoneGenerated, bluetooth);
    }

    public JSONObject toJson() {
        // Result shape: scalar fields plus includedModules {name: true}, manifestEntries [...],
        // aliasKeysSet [...], positionsGenerated {ips, gps, gpsInZone} and userRuntimePermissions
        // {android {notifications, location, nearbyDevices}}.
        JSONObject root = new JSONObject();
        JSONObject includedModules = new JSONObject();
        JSONObject locationStatesJson = new JSONObject();
        JSONObject userRuntimePermissions = new JSONObject();
        JSONObject androidPermissions = new JSONObject();

        JSONArray manifestEntriesJson = new JSONArray();
        JSONArray aliasKeysJson = new JSONArray();

        try {
            locationStatesJson.put("ips", ipsGenerated);
            locationStatesJson.put("gps", gpsGenerated);
            locationStatesJson.put("gpsInZone", gpsInZoneGenerated);

            for (String module : modules) {
                // Module names become lower-case keys, e.g. "Beacons" gives "beacons": true.
                includedModules.put(module.toLowerCase(Locale.ROOT), true);
            }

            for (String entry : manifestEntries) {
                manifestEntriesJson.put(entry);
            }

            try {
                // If aliasKeys is null the loop throws, the empty catch swallows it and
                // aliasKeysSet goes out as an empty array.
                for (String aliasKey : aliasKeys) {
                    aliasKeysJson.put(aliasKey);
                }
            } catch (Exception e) {

            }

            root
                    .put("deviceId", deviceId)
                    .put("deviceModel", deviceModel)
                    .put("os", deviceOs)
                    .put("osVersion", osVersion)
                    .put("buildVersion", "" + buildVersion)
                    .put("libraryVersion", sdkVersion)
                    .put("mode", mode.toLowerCase(Locale.ROOT))
                    .put("includedModules", includedModules)
                    .put("manifestEntries", manifestEntriesJson)
                    .put("aliasKeysSet", aliasKeysJson)
                    .put("positionsGenerated", locationStatesJson);
            // userRuntimePermissions and androidPermissions are attached before they are filled;
            // the later puts still show in root because it holds the same objects.
            root
                    .put("userRuntimePermissions", userRuntimePermissions);
            userRuntimePermissions
                    .put("android", androidPermissions);

            try {
                // Values go out as the strings "true" or "false"; the catch covers a null
                // userPermissions.
                androidPermissions.put("notifications", "" + userPermissions.contains(Manifest.permission.POST_NOTIFICATIONS));
            } catch (Exception e) {
                Log.i("STATUS", "Notifications permission not found");
                androidPermissions.put("notifications", "false");
            }

            try {
                // location is "true" only when both coarse and fine location are granted.
                androidPermissions.put("location", "" + (userPermissions.contains(android.Manifest.permission.ACCESS_COARSE_LOCATION) && userPermissions.contains(android.Manifest.permission.ACCESS_FINE_LOCATION)));
            } catch (Exception e) {
                Log.i("STATUS", "Fine location permission not found");
                androidPermissions.put("location", "false");
            }

            try {
                // nearbyDevices needs the Bluetooth pair of the device's API level: the legacy pair
                // up to API 30, the scan/connect pair from API 31.
                androidPermissions.put("nearbyDevices", "" + (Build.VERSION.SDK_INT > Build.VERSION_CODES.R
                        ? userPermissions.contains(android.Manifest.permission.BLUETOOTH_SCAN) && userPermissions.contains(android.Manifest.permission.BLUETOOTH_CONNECT)
                        : userPermissions.contains(android.Manifest.permission.BLUETOOTH) && userPermissions.contains(android.Manifest.permission.BLUETOOTH_ADMIN)));
            } catch (Exception e) {
                Log.i("STATUS", "Nearby devices permission not found");
                androidPermissions.put("nearbyDevices", "false");
            }


        } catch (Exception e) {
            // A failure in any step above, such as a null modules or manifestEntries set, discards
            // the partial output and returns an empty object.
            Log.e("STATUS", "Error converting device status into JSON");
            return new JSONObject();
        }

        return root;
    }

    public boolean isBluetooth() {
        return bluetooth;
    }

    public void setBluetooth(boolean bluetooth) {
        this.bluetooth = bluetooth;
    }
}
