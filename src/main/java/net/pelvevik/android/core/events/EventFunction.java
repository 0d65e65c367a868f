package net.pelvevik.android.core.events;

/**
 * The work an EventTask runs for an event it listens for.
 */
public interface EventFunction {
    void run(EventType eventType);
}
