/*
 * Carries the language list the service sent in reply to queryLanguages. EventFactory takes the
 * array from the bundle key KEY_EVENT_SUPPORTED_LANGUAGES.
 */
package com.ixnotec.edr.androidservice;

/**
 * Event class for receiving supported languages from server.
 */
public class EventSupportedLanguages extends Event {

    // The languages supported by the server.
    private String[] mLanguages = null;

    /**
     * Construct the event for Supported Languages. Internal use only.
     *
     * @param type Event type.
     * @param languages The languages supported by the server.
     */
    public EventSupportedLanguages(EventType type, String[] languages) {
        super(type);
        // Stored without copying; null when the bundle lacked the languages key.
        mLanguages = languages;
    }

    /**
     * Retrieves the languages supported by the server.
     *
     * @return The supported languages in string array format.
     */
    public String[] getSupportedLanguages() {
        return mLanguages;
    }
}
