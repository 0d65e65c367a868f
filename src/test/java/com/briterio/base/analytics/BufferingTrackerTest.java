/*
 * Checks a tracker wrapper that holds events until consent is given, then forwards them in order
 * to a recording Tracker, and queues them again once consent is withdrawn.
 */
package com.briterio.base.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import co.novemberfive.android.analytics.Tracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class BufferingTrackerTest {
    private final List<String> tracked = new ArrayList<>();
    /**
     * The fake records each call as "name type properties", so the expected strings compare the
     * name, the type and the map's toString, which prints null for a null map.
     */
    private final Tracker real = new Tracker() {
        public boolean isLoaded() { return true; }
        public void load() { }
        public void track(String name, String type, Map<String, String> properties) { tracked.add(name + " " + type + " " + properties); }
        public Tracker setHashedUserId(String userId) { return this; }
    };

    @Test
    public void eventsWaitForConsentThenReachTheTrackerInOrder() {
        BufferingTracker tracker = new BufferingTracker(real);
        Map<String, String> properties = new HashMap<>(Map.of("a", "1"));
        tracker.track("e1", "view", properties);
        // The map is changed after e1 was queued, yet the expected output keeps a=1, so the test
        // expects the buffer to hold the properties as they were when tracked.
        properties.put("a", "2");
        tracker.track("e2", "click", null);
        assertEquals(List.of(), tracked);

        tracker.setConsent(true);
        tracker.track("e3", "view", null);
        assertEquals(List.of("e1 view {a=1}", "e2 click null", "e3 view null"), tracked);

        // Withdrawn consent queues again; chained calls keep the wrapper.
        tracker.setConsent(false);
        assertSame(tracker, tracker.setHashedUserId("h"));
        tracker.track("e4", "view", null);
        // Still three records, so e4 was held back and not forwarded.
        assertEquals(3, tracked.size());
    }
}
