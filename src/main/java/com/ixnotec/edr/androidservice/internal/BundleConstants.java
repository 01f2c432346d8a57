/*
 * Keys for the Bundle fields exchanged with the service. DictationRecognizer writes request
 * payloads under these keys and reads responses, state and events back; EventFactory reads the
 * event fields.
 */
package com.ixnotec.edr.androidservice.internal;

/**
 * The string values must match what the service side uses, because both ends look up fields by
 * these exact names.
 */
public abstract class BundleConstants {

    // The id returned from the Service for this request.
    public final static String KEY_REQUEST_ID = "request_id";

    // The type of request
    public final static String KEY_REQUEST_TYPE = "request_type";

    // The current state of the request.
    public final static String KEY_REQUEST_STATE = "request_state";

    // The error code returned by the Service.
    public final static String KEY_RETURN_CODE = "error_code";

    // The current state of the service.
    public final static String KEY_SERVICE_STATE_CODE = "service_state_code";

    // The Event from the Service.
    public final static String KEY_EVENT_TYPE = "event_type";

    // The (n)-best results of the recognition.
    public final static String KEY_EVENT_RESULTS = "results";

    // The supported languages.
    public final static String KEY_EVENT_SUPPORTED_LANGUAGES = "supported_languages";

    // The average power of the audio sample, in dBFS.
    public final static String KEY_EVENT_AUDIO_SAMPLE_INFO_AVGPOWERDBFS = "avg_power_dBFS";

    // The ID of the word set to build
    public final static String KEY_WORD_SET_ID = "word_set_id";

    // The wordset to register
    public final static String KEY_WORD_SET = "word_set";

    // Settings
    public final static String KEY_SETTINGS_MAP_KEYS = "settings map keys";
    /**
     * Parallel to KEY_SETTINGS_MAP_KEYS: the value at index i belongs to the key at index i, and
     * both arrays have the same length.
     */
    public final static String KEY_SETTINGS_MAP_VALUES = "settings map values";

    /**
     * Written by switchLanguage as a single string. KEY_WORD_SET_ID, by contrast, holds a string
     * for unregisterWordSet and a string array for buildWordSets.
     */
    public final static String KEY_LANGUAGE = "language";
}
