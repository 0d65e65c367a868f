package net.pelvevik.android.core;

import android.os.SystemClock;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Keeps the offset of the server's clock from the device's, so that every time the SDK records is
 * in server time. Each API response's Date header, taken as half a round trip old, sets the offset.
 */
public class TimeHandler {
    private volatile long offsetMillis = 0;

    /**
     * A missing or unreadable header leaves the offset as it was.
     */
    public void processAPITime(String dateHeader, long roundTripMillis) {
        if (dateHeader == null) {
            return;
        }
        try {
            SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
            long serverTime = format.parse(dateHeader).getTime() + roundTripMillis / 2;
            offsetMillis = serverTime - System.currentTimeMillis();
        } catch (ParseException e) {
            Log.w("TIME_HANDLER", "Unreadable Date header " + dateHeader);
        }
    }

    public long getCurrentTime() {
        return System.currentTimeMillis() + offsetMillis;
    }

    /**
     * Turns an elapsed-realtime timestamp in nanoseconds (scan results, location fixes, sensor
     * events) into server time in milliseconds.
     */
    public long getObservationTime(long elapsedRealtimeNanos) {
        long ageMillis = (SystemClock.elapsedRealtimeNanos() - elapsedRealtimeNanos) / 1000000L;
        return getCurrentTime() - ageMillis;
    }
}
