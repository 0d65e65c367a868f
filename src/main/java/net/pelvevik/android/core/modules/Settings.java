/*
 * Mutable holder for an app's settings: its key, debug switches and device ids, polling frequency,
 * active flag, beacon UUID and NID lists, which data to send, a starting TX value, geolocation
 * switches and frequencies, and minimum beacon and observation counts. Everything is set through
 * one positional constructor and read or replaced through getters and setters, with no validation.
 */
package net.pelvevik.android.core.modules;

import java.util.List;

public class Settings {
    private String appKey;
    /**
     * Flags and numbers use wrapper types, so each can be null, and unboxing a null, as in if
     * (settings.getActive()), throws NullPointerException.
     */
    private Boolean debugEnabled;
    /**
     * List fields keep the reference passed in, so later changes to the caller's list show through
     * the getters.
     */
    private List<String> debugDeviceIdList;
    private Integer pollingFrequency;
    private Boolean active;
    private List<String> beaconUUIDs;
    private List<String> beaconNIDs;
    private Boolean sendRawData;
    private Boolean sendPositionData;
    private Boolean sendBeaconBatteryLevel;
    private Double startingTx;
    private Boolean geoEnabled;
    private Integer geoMediumFrequency;
    private Integer geoHighFrequency;
    private Integer minBeaconCount;
    private Integer minObsCount;

    /**
     * All sixteen parameters are positional and runs of them share a type, such as the three send
     * flags (Boolean) and the four Integers from geoMediumFrequency to minObsCount, so swapping
     * two neighbours still compiles.
     */
    public Settings(String appKey, Boolean debugEnabled, List<String> debugDeviceIdList, Integer pollingFrequency, Boolean active,
                    List<String> beaconUUIDs,
                    List<String> beaconNIDs,
                    Boolean sendRawData, Boolean sendPositionData, Boolean sendBeaconBatteryLevel,
                    Double startingTx, Boolean geoEnabled, Integer geoMediumFrequency,
                    Integer geoHighFrequency, Integer minBeaconCount, Integer minObsCount) {
        this.appKey = appKey;
        this.debugEnabled = debugEnabled;
        this.debugDeviceIdList = debugDeviceIdList;
        this.pollingFrequency = pollingFrequency;
        this.active = active;
        this.beaconUUIDs = beaconUUIDs;
        this.beaconNIDs = beaconNIDs;
        this.sendRawData = sendRawData;
        this.sendPositionData = sendPositionData;
        this.sendBeaconBatteryLevel = sendBeaconBatteryLevel;
        this.startingTx = startingTx;
        this.geoEnabled = geoEnabled;
        this.geoMediumFrequency = geoMediumFrequency;
        this.geoHighFrequency = geoHighFrequency;
        this.minBeaconCount = minBeaconCount;
        this.minObsCount = minObsCount;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public List<String> getBeaconUUIDs() {
        return beaconUUIDs;
    }

    /**
     * Replaces the whole list reference rather than merging into the old list.
     */
    public void setBeaconUUIDs(List<String> beaconUUIDs) {
        this.beaconUUIDs = beaconUUIDs;
    }

    public List<String> getBeaconNIDs() {
        return beaconNIDs;
    }

    public void setBeaconNIDs(List<String> beaconNIDs) {
        this.beaconNIDs = beaconNIDs;
    }

    public Boolean getSendRawData() {
        return sendRawData;
    }

    public void setSendRawData(Boolean sendRawData) {
        this.sendRawData = sendRawData;
    }

    public Boolean getSendPositionData() {
        return sendPositionData;
    }

    public void setSendPositionData(Boolean sendPositionData) {
        this.sendPositionData = sendPositionData;
    }

    public Boolean getSendBeaconBatteryLevel() {
        return sendBeaconBatteryLevel;
    }

    public void setSendBeaconBatteryLevel(Boolean sendBeaconBatteryLevel) {
        this.sendBeaconBatteryLevel = sendBeaconBatteryLevel;
    }

    public Double getStartingTx() {
        return startingTx;
    }

    public void setStartingTx(Double startingTx) {
        this.startingTx = startingTx;
    }

    public Integer getMinBeaconCount() {
        return minBeaconCount;
    }

    public void setMinBeaconCount(Integer minBeaconCount) {
        this.minBeaconCount = minBeaconCount;
    }

    public Integer getMinObsCount() {
        return minObsCount;
    }

    public void setMinObsCount(Integer minObsCount) {
        this.minObsCount = minObsCount;
    }

    /**
     * geoEnabled is stored apart from the two geo frequencies; nothing here ties them together, so
     * frequencies may be set while it is false or null.
     */
    public Boolean getGeoEnabled() {
        return geoEnabled;
    }

    public void setGeoEnabled(Boolean geoEnabled) {
        this.geoEnabled = geoEnabled;
    }

    public Integer getGeoMediumFrequency() {
        return geoMediumFrequency;
    }

    public void setGeoMediumFrequency(Integer geoMediumFrequency) {
        this.geoMediumFrequency = geoMediumFrequency;
    }

    public Integer getGeoHighFrequency() {
        return geoHighFrequency;
    }

    public void setGeoHighFrequency(Integer geoHighFrequency) {
        this.geoHighFrequency = geoHighFrequency;
    }

    public Boolean getDebugEnabled() {
        return debugEnabled;
    }

    public void setDebugEnabled(Boolean debugEnabled) {
        this.debugEnabled = debugEnabled;
    }

    public List<String> getDebugDeviceIdList() {
        return debugDeviceIdList;
    }

    public void setDebugDeviceIdList(List<String> debugDeviceIdList) {
        this.debugDeviceIdList = debugDeviceIdList;
    }

    public Integer getPollingFrequency() {
        return pollingFrequency;
    }

    /**
     * Accepts any value, including null, zero or a negative number; nothing here checks the range.
     */
    public void setPollingFrequency(Integer pollingFrequency) {
        this.pollingFrequency = pollingFrequency;
    }

    public Boolean getActive() {
        return active;
    }

    /**
     * Takes effect only for code that reads getActive afterwards, since this class notifies no
     * one.
     */
    public void setActive(Boolean active) {
        this.active = active;
    }

    /**
     * Prints fields through geoHighFrequency only: minBeaconCount and minObsCount are left out,
     * and debugDeviceIdList is labelled debugIds. Null fields print as null and lists print with
     * their own toString.
     */
    @Override
    public String toString() {
        return "Settings{" +
                "appKey='" + appKey + '\'' +
                ", debugEnabled=" + debugEnabled +
                ", debugIds=" + debugDeviceIdList +
                ", pollingFrequency=" + pollingFrequency +
                ", active=" + active +
                ", beaconUUIDs=" + beaconUUIDs +
                ", beaconNIDs=" + beaconNIDs +
                ", sendRawData=" + sendRawData +
                ", sendPositionData=" + sendPositionData +
                ", sendBeaconBatteryLevel=" + sendBeaconBatteryLevel +
                ", startingTx=" + startingTx +
                ", geoEnabled=" + geoEnabled +
                ", geoMediumFrequency=" + geoMediumFrequency +
                ", geoHighFrequency=" + geoHighFrequency +
                '}';
    }
}
