package net.pelvevik.android.core;

/**
 * A position on a surface: "geo" positions come from fused-location fixes on the world surface,
 * "cart" positions from the indoor positioning engine. Geo positions start with lat/lng and get
 * x/y later; cart positions start with x/y and may get lat/lng from their surface.
 */
public class Position implements GeneratedData {
    private long timestamp;
    private double lat;
    private double lng;
    private double x;
    private double y;
    private String surfaceId;
    private int position_quality;
    private int sequenceNumber;
    private String type;
    private Integer floor;
    private boolean send;
    private boolean utilise;

    /**
     * A geo position; quality is the accuracy bucket, 0 to 2.
     */
    public Position(long timestamp, double lat, double lng, String surfaceId, int quality, int sequenceNumber, String type) {
        this.timestamp = timestamp;
        this.lat = lat;
        this.lng = lng;
        this.surfaceId = surfaceId;
        this.position_quality = quality;
        this.sequenceNumber = sequenceNumber;
        this.type = type;
    }

    /**
     * A cart position; its quality is the number of observations the engine used. The solve time
     * and the engine's variances, floor id and sample timing are not kept.
     */
    public Position(long timestamp, double x, double y, String surfaceId, int numOfObservations, long solveTime,
                    int sequenceNumber, String type, double xVariance, double yVariance, double headingVariance,
                    String floorId, int sampleTimeDeltaRms) {
        this.timestamp = timestamp;
        this.x = x;
        this.y = y;
        this.surfaceId = surfaceId;
        this.position_quality = numOfObservations;
        this.sequenceNumber = sequenceNumber;
        this.type = type;
    }

    @Override
    public int getSequenceNumber() {
        return sequenceNumber;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public double getX() {
        return x;
    }

    public void setX(double x) {
        this.x = x;
    }

    public double getY() {
        return y;
    }

    public void setY(double y) {
        this.y = y;
    }

    public String getSurfaceId() {
        return surfaceId;
    }

    public int getPosition_quality() {
        return position_quality;
    }

    public String getType() {
        return type;
    }

    public Integer getFloor() {
        return floor;
    }

    public void setFloor(Integer floor) {
        this.floor = floor;
    }

    public boolean getSend() {
        return send;
    }

    public void setSend(boolean send) {
        this.send = send;
    }

    public void setUtilise(boolean utilise) {
        this.utilise = utilise;
    }

    /**
     * The record that is sent: type, surface id, x, y, lat, lng, floor (empty when unknown),
     * quality, timestamp and sequence number, e.g. "cart,S1,1.5,2.0,51.5,-0.1,2,12,1000,3".
     */
    @Override
    public String toString() {
        return type + "," + surfaceId + "," + x + "," + y + "," + lat + "," + lng + "," + (floor == null ? "" : floor)
                + "," + position_quality + "," + timestamp + "," + sequenceNumber;
    }
}
