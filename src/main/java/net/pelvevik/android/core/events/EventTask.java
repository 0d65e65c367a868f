/*
 * Binds a name to a list of event types and a callback: the list decides whether an event concerns
 * the task, and the callback is run with that event type.
 */
package net.pelvevik.android.core.events;

import java.util.List;

public class EventTask {

    private final String name;
    private final List<EventType> eventTriggers;
    private final EventFunction eventFunction;

    public EventTask(String name, List<EventType> eventTriggers, EventFunction eventFunction) {
        this.name = name;
        this.eventTriggers = eventTriggers;
        this.eventFunction = eventFunction;
    }

    public String getName() {
        return name;
    }

    public boolean isRelevantEvent(EventType eventType) {
        return eventTriggers.contains(eventType);
    }

    public void eventFunction(EventType eventType) {
        eventFunction.run(eventType);
    }
}
