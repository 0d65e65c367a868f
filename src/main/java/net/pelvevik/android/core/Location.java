/*
 * Copies a Position's surface id, metric coordinates, lat/lng, floor and timestamp at
 * construction, so later setX or setLat calls on that Position don't change an existing Location.
 * Only the pixel coordinates stay mutable; they are filled in afterwards through their setters.
 */
package net.pelvevik.android.core;

/**
 * What the app receives for a utilised position: metres on the surface, and pixels when the
 * surface has scaling factors.
 */
public class Location {
    private final String surfaceId;
    private final double xMetres;
    private final double yMetres;
    /**
     * Boxed so that null can mean no pixel coordinates; the constructor never sets them.
     */
    private Double xPixels;
    private Double yPixels;
    private final double latitude;
    private final double longitude;
    /**
     * Null when the Position had no floor set.
     */
    private final Integer floor;
    private final long timestamp;

    public Location(Position position) {
        this.surfaceId = position.getSurfaceId();
        this.xMetres = position.getX();
        this.yMetres = position.getY();
        this.latitude = position.getLat();
        this.longitude = position.getLng();
        this.floor = position.getFloor();
        this.timestamp = position.getTimestamp();
    }

    public String getSurfaceId() {
        return surfaceId;
    }

    public double getXMetres() {
        return xMetres;
    }

    public double getYMetres() {
        return yMetres;
    }

    /**
     * Null unless the surface has scaling factors.
     */
    public Double getXPixels() {
        return xPixels;
    }

    public void setXPixels(Double xPixels) {
        this.xPixels = xPixels;
    }

    public Double getYPixels() {
        return yPixels;
    }

    public void setYPixels(Double yPixels) {
        this.yPixels = yPixels;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public Integer getFloor() {
        return floor;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public String toString() {
        // Unset pixel fields and an unknown floor print as null.
        return "Location{surfaceId=" + surfaceId + ", x=" + xMetres + ", y=" + yMetres + ", xPixels=" + xPixels
                + ", yPixels=" + yPixels + ", lat=" + latitude + ", lng=" + longitude + ", floor=" + floor
                + ", time=" + timestamp + "}";
    }
}
