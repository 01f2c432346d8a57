package com.ixnotec.edr.androidservice;

/**
 * Service event listener.
 */
public interface IDictationRecognizerListener {

    /**
     * Callback for Engine events sent by the framework.
     * 
     * @param requestId
     *            The integer id returned from the corresponding recognizer
     *            request.
     * @param event
     *            The event.
     */
    public void onEvent(int requestId, Event event);

    /**
     * Callback for response to a Request.
     * 
     * @param requestId
     *            The integer id returned from the corresponding recognizer
     *            request.
     * @param requestState
     *            {@link RequestState} Request state.
     * @param returnCode
     *            {@link ReturnCode} Request return code indicating success,
     *            failure or specific failure reason.
     */
    public void onResponse(int requestId, RequestState requestState, ReturnCode returnCode);

    /**
     * Callback for the ServerState of the framework - public API only.
     * 
     * @param serviceState
     *            {@link ServerState} - Current state of the Server.
     */
    public void onServiceState(ServerState serviceState);
}
