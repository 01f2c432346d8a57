package com.ixnotec.edr.androidservice;

/**
 * Request processing states.
 */
public enum RequestState {

    // Request has not been accepted for processing. The ReturnCode might
    // indicate a reason, if possible.
    SERVICE_UNAVAILABLE,

    // The request is in process but not completed yet. Final result will be
    // delivered later. ReturnCode will be not returned.
    IN_PROGRESS,

    // The request was completed. ReturnCode indicates completion status.
    COMPLETED,

}
