/*
 * Carries the average audio power of one buffer as a recognizer event. EventFactory fills the
 * nested AudioSampleInfo holder from the service bundle and wraps it here; the getter reads the
 * value straight from that holder.
 */
package com.ixnotec.edr.androidservice;

/**
 * Event class for engine audio sample information.
 */
public class EventAudioSampleInfo extends Event {

    /**
     * Audio sample information.
     */
    public static class AudioSampleInfo {
        /**
         * Average power of the buffer of audio data.
         */
        public float mAvgPowerbBFS;
    }

    // Audio sample information.
    private final AudioSampleInfo mInfo;

    /**
     * Create audio sample information. Internal use only.
     *
     * @param type Event type.
     * @param info Audio sample information.
     */
    public EventAudioSampleInfo(EventType type, AudioSampleInfo info) {
        super(type);
        mInfo = info;
    }

    /**
     * Retrieves average power of the buffer of audio data.
     *
     * @return Average power of the buffer of audio data, in dBFS (decibel relative to full scale).
     */
    public float getPowerdBFS() {
        // Reads through the holder passed to the constructor, so a null info fails here with
        // NullPointerException rather than at construction.
        return mInfo.mAvgPowerbBFS;
    }
}
