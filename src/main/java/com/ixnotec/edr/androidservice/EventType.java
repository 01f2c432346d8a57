package com.ixnotec.edr.androidservice;

/**
 * Event types from the server.
 */
public enum EventType {

    // Returns results from recognition.
    RESULTS,

    // Notification of end-of-utterance, but does not include results.
    END_OF_RECOGNITION,

    // The list of supported languages from queryLanguages().
    SUPPORTED_LANGUAGES,

    // Audio Sample information.
    AUDIO_SAMPLE_INFORMATION
}
