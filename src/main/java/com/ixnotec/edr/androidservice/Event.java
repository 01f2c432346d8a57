/*
 * Holds only the EventType of one recognizer notification; subclasses add a payload, and
 * EventFactory builds a plain Event when the type carries none.
 */
package com.ixnotec.edr.androidservice;

/**
 * Base class for server events.
 */
public class Event {

    private EventType mType;

    /**
     * Construct Event object using specified event type.
     *
     * @param type Event type.
     */
    public Event(EventType type) {
        mType = type;
    }

    /**
     * Retrieves event type.
     *
     * @return Event type.
     */
    public EventType getType() {
        return mType;
    }
}
