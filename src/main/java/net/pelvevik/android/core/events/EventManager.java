/*
 * Stores tasks in a concurrent map keyed by name and, on each triggered event, runs the tasks
 * whose trigger lists contain that event type.
 */
package net.pelvevik.android.core.events;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EventManager {

    private final Map<String, EventTask> eventTasks;

    public EventManager() {
        eventTasks = new ConcurrentHashMap<>();
    }

    public void eventTrigger(EventType eventType) {
        // Visits tasks in no set order, and changes to the map during the loop raise no
        // ConcurrentModificationException.
        for (EventTask task : eventTasks.values()) {
            if (task.isRelevantEvent(eventType)) {
                task.eventFunction(eventType);
            }
        }
    }

    public void addTask(EventTask eventTask) {
        // A repeated name replaces the earlier task.
        eventTasks.put(eventTask.getName(), eventTask);
    }

    public void removeTask(String taskName) {
        eventTasks.remove(taskName);
    }

    public void removeAllTasks() {
        eventTasks.clear();
    }
}
