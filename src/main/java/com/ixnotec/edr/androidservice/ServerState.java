package com.ixnotec.edr.androidservice;

/**
 * Server status to return to client, including Event handling states. UNAVAILABLE: service has yet to be established READY: Service ready for recognition
 * request. LOADING: Service paused, and is loading the recognizer engine. PROCESSING: service is processing the recognition request and has stopped listening
 * RECOGNIZING: service is currently listening for a dictated utterance SLEEPING: service is sleeping
 */
public enum ServerState {

    // Services not available for client.
    UNAVAILABLE,

    // Services paused for recognizer engine loading.
    LOADING,

    // Services ready for client requests.
    READY,

    // Service is processing client request.
    PROCESSING,

    // Service is currently recognizing.
    RECOGNIZING,

    // Services are sleeping.
    SLEEPING
}
