package net.pelvevik.android.core.events;

import java.util.Arrays;
import java.util.List;

/**
 * What an observer has just produced; EventManager runs the tasks that listen for it.
 */
public enum EventType {
    GEO_OBS,
    BT_OBS,
    STEP,
    ACCELEROMETER,
    ROTATION_VECTOR;

    /**
     * Every event type, for tasks that run on any event.
     */
    public static List<EventType> all() {
        return Arrays.asList(values());
    }
}
