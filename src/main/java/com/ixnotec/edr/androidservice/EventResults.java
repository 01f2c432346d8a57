/*
 * Carries the n-best recognition strings from the service as a RESULTS event. EventFactory reads
 * the array from the bundle key KEY_EVENT_RESULTS and passes it in unchanged.
 */
package com.ixnotec.edr.androidservice;

/**
 * Event class for receiving results from server.
 */
public class EventResults extends Event {

    // The results of the recognition in string array format.
    // Each element in the array is a distinct utterance. The first
    // entry holds the most likely utterance, second entry the next most
    // likely, etc.
    private String[] mResults = null;

    /**
     * Create the recognition results event. Internal use only.
     *
     * @param type Event type.
     * @param results The information for the server results.
     */
    public EventResults(EventType type, String[] results) {
        super(type);
        // The reference is kept as given, with no copy, so the event and the array's other holders
        // share it; it is null when the bundle had no results array.
        mResults = results;
    }

    /**
     * Retrieves the results of the recognition.
     *
     * @return The results of the recognition in string array format.
     * Each element in the array is a distinct utterance. The first
     * entry holds the most likely utterance, second entry the next most
     * likely, etc.
     */
    public String[] getResults() {
        return mResults;
    }
}
