package net.pelvevik.android.core.modules;

/**
 * A circular zone: inside radius1 (metres) geo fixes are taken at the high rate, inside radius2 at
 * the medium rate.
 */
public class GeoZone {
    private String id;
    private String appKey;
    private double lat;
    private double lng;
    private int radius1;
    private int radius2;

    public GeoZone(String id, String appKey, double lat, double lng, int radius1, int radius2) {
        this.id = id;
        this.appKey = appKey;
        this.lat = lat;
        this.lng = lng;
        this.radius1 = radius1;
        this.radius2 = radius2;
    }

    public String getId() {
        return id;
    }

    public String getAppKey() {
        return appKey;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public int getRadius1() {
        return radius1;
    }

    public int getRadius2() {
        return radius2;
    }
}
