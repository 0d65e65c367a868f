/*
 * Describes a surface tied to a geographic origin, with floor, type, zoom, extents and correction
 * and scaling factors, and derives two scale values from the origin latitude. The scales are built
 * from cosine series and cached in latScale and lngScale the first time either getter needs them;
 * setOriginLat empties the cache so the next read recomputes both. Equality and hashing use only
 * the id, name, origin, app key, floor and geo-conversion flag.
 */
package net.pelvevik.android.core.modules;

import java.util.Objects;

public class Surface {
    /**
     * M1 to M4 weight the cosines of 0, 2, 4 and 6 times the origin latitude in calculateLatScale,
     * and P1 to P4 weight the cosines of 1, 3, 5 and 7 times it in calculateLngScale.
     */
    private static final double M1 = 111132.95255d;
    private static final double M2 = -559.84957d;
    private static final double M3 = 1.17514d;
    private static final double M4 = -0.0023d;
    private static final double P1 = 111412.87733d;
    private static final double P2 = -93.50412d;
    private static final double P3 = 0.11774d;
    private static final double P4 = -0.000165d;

    private String surfaceId;
    private String name;
    private double originLat;
    private double originLng;
    private String appKey;
    private Integer floor;
    private boolean geoConversion;
    /**
     * Not set by the constructor; both start null and are filled lazily by the scale getters.
     */
    private Double latScale;
    private Double lngScale;
    private Double xCorrectionScale;
    private Double yCorrectionScale;
    private String type;
    private Integer versions;
    private Integer zoom;
    private Double maxX;
    private Double minY;
    private Double xScalingFactor;
    private Double yScalingFactor;

    public Surface(String surfaceId, String name, double originLat, double originLng, String appKey,
                   Integer floor, boolean geoConversion,
                   Double xCorrectionScale, Double yCorrectionScale, String type, Integer versions,
                   Integer zoom, Double maxX, Double minY, Double xScalingFactor,
                   Double yScalingFactor) {
        this.surfaceId = surfaceId;
        this.name = name;
        this.originLat = originLat;
        this.originLng = originLng;
        this.appKey = appKey;
        this.floor = floor;
        this.geoConversion = geoConversion;
        this.xCorrectionScale = xCorrectionScale;
        this.yCorrectionScale = yCorrectionScale;
        this.type = type;
        this.versions = versions;
        this.zoom = zoom;
        this.maxX = maxX;
        this.minY = minY;
        this.xScalingFactor = xScalingFactor;
        this.yScalingFactor = yScalingFactor;
    }

    public String getSurfaceId() {
        return surfaceId;
    }

    public void setSurfaceId(String surfaceId) {
        this.surfaceId = surfaceId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getOriginLat() {
        return originLat;
    }

    public void setOriginLat(double originLat) {
        this.originLat = originLat;
        // The scales depend on the origin latitude, so they are worked out again.
        this.latScale = null;
    }

    public double getOriginLng() {
        return originLng;
    }

    /**
     * Leaves the cache alone because both scale formulas read only originLat.
     */
    public void setOriginLng(double originLng) {
        this.originLng = originLng;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public Integer getFloor() {
        return floor;
    }

    public void setFloor(Integer floor) {
        this.floor = floor;
    }

    public boolean isGeoConversion() {
        return geoConversion;
    }

    public void setGeoConversion(boolean geoConversion) {
        this.geoConversion = geoConversion;
    }

    public Double getXCorrectionScale() {
        return xCorrectionScale;
    }

    public void setXCorrectionScale(Double xCorrectionScale) {
        this.xCorrectionScale = xCorrectionScale;
    }

    public Double getYCorrectionScale() {
        return yCorrectionScale;
    }

    public void setYCorrectionScale(Double yCorrectionScale) {
        this.yCorrectionScale = yCorrectionScale;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Integer getVersions() {
        return versions;
    }

    public void setVersions(Integer versions) {
        this.versions = versions;
    }

    public Integer getZoom() {
        return zoom;
    }

    public void setZoom(Integer zoom) {
        this.zoom = zoom;
    }

    public Double getMaxX() {
        return maxX;
    }

    public void setMaxX(Double maxX) {
        this.maxX = maxX;
    }

    public Double getMinY() {
        return minY;
    }

    public void setMinY(Double minY) {
        this.minY = minY;
    }

    public Double getXScalingFactor() {
        return xScalingFactor;
    }

    public void setXScalingFactor(Double xScalingFactor) {
        this.xScalingFactor = xScalingFactor;
    }

    public Double getYScalingFactor() {
        return yScalingFactor;
    }

    public void setYScalingFactor(Double yScalingFactor) {
        this.yScalingFactor = yScalingFactor;
    }

    /**
     * Recomputes both scales when either is null, which is why clearing just latScale in
     * setOriginLat is enough to refresh lngScale too.
     */
    public Double getLatScale() {
        if (latScale == null || lngScale == null) {
             latScale = calculateLatScale();
             lngScale = calculateLngScale();
        }
        return latScale;
    }

    public Double getLngScale() {
        if (latScale == null || lngScale == null) {
            latScale = calculateLatScale();
            lngScale = calculateLngScale();
        }
        return lngScale;
    }

    /**
     * Converts degrees to radians with PI/180. At originLat 0 every cosine is 1, giving
     * 111132.95255 - 559.84957 + 1.17514 - 0.0023 = 110574.27582; at 90 the signs alternate and
     * the sum is 111693.97956.
     */
    private double calculateLatScale() {
        return M1 +
                (M2 * Math.cos(2 * originLat * Math.PI / 180d)) +
                (M3 * Math.cos(4 * originLat * Math.PI / 180d)) +
                (M4 * Math.cos(6d * originLat * Math.PI/ 180d));
    }

    /**
     * At originLat 0 the result is 111412.87733 - 93.50412 + 0.11774 - 0.000165 = 111319.490785;
     * at 90 every cosine is about zero, so the value falls to nearly 0.
     */
    private double calculateLngScale() {
        return (P1 * Math.cos(originLat * Math.PI / 180d)) +
                (P2 * Math.cos(3 * originLat * Math.PI / 180d)) +
                (P3 * Math.cos(5d * originLat * Math.PI/ 180d)) +
                (P4 * Math.cos(7 * originLat * Math.PI / 180d));
    }

    /**
     * Compares origins with Double.compare, so NaN equals NaN and 0.0 differs from -0.0;
     * surfaceId, name and appKey of this object must be non-null or equals throws, while floor may
     * be null.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Surface surface = (Surface) o;
        return Double.compare(surface.originLat, originLat) == 0 &&
                Double.compare(surface.originLng, originLng) == 0 &&
                geoConversion == surface.geoConversion &&
                surfaceId.equals(surface.surfaceId) &&
                name.equals(surface.name) &&
                appKey.equals(surface.appKey) &&
                Objects.equals(floor, surface.floor);
    }

    /**
     * Covers the same seven fields as equals, so the correction, scaling, zoom, type and extent
     * fields affect neither.
     */
    @Override
    public int hashCode() {
        return Objects.hash(surfaceId, name, originLat, originLng, appKey, floor, geoConversion);
    }
}
