/*
 * Rebuilds a typed Event from a service Bundle. The event type string picks the subclass, and that
 * branch reads its payload from the matching BundleConstants key.
 */
package com.ixnotec.edr.androidservice.internal;

import android.os.Bundle;

import com.ixnotec.edr.androidservice.Event;
import com.ixnotec.edr.androidservice.EventAudioSampleInfo;
import com.ixnotec.edr.androidservice.EventResults;
import com.ixnotec.edr.androidservice.EventSupportedLanguages;
import com.ixnotec.edr.androidservice.EventType;

public abstract class EventFactory {

    public static Event createEventFromBundle(Bundle bundle) {
        Event newEvent;

        // The string must exactly match an EventType name; a missing key gives null, and valueOf
        // then throws NullPointerException.
        EventType eventType = EventType.valueOf(bundle.getString(BundleConstants.KEY_EVENT_TYPE));

        switch (eventType) {

        case RESULTS: {
            String[] results = null;
            if (bundle != null) {
                results = bundle.getStringArray(BundleConstants.KEY_EVENT_RESULTS);
            }
            newEvent = new EventResults(eventType, results);
            break;
        }

        case SUPPORTED_LANGUAGES: {
            String[] languages = null;
            if (bundle != null) {
                languages = bundle.getStringArray(BundleConstants.KEY_EVENT_SUPPORTED_LANGUAGES);
            }
            newEvent = new EventSupportedLanguages(eventType, languages);
            break;
        }

        case AUDIO_SAMPLE_INFORMATION: {
            EventAudioSampleInfo.AudioSampleInfo info = new EventAudioSampleInfo.AudioSampleInfo();

            // Preset to -90.0, then replaced by the bundle value, which is 0.0 when the power key
            // is missing.
            info.mAvgPowerbBFS = -90.0f;
            if (bundle != null) {
                info.mAvgPowerbBFS = bundle.getFloat(BundleConstants.KEY_EVENT_AUDIO_SAMPLE_INFO_AVGPOWERDBFS);
            }
            newEvent = new EventAudioSampleInfo(eventType, info);
            break;
        }

        // END_OF_RECOGNITION and any other type become a plain Event carrying only the type.
        case END_OF_RECOGNITION: // This event does not have specific event
                                 // information
        default: {
            newEvent = new Event(eventType);
            break;
        }

        }
        return newEvent;
    }
}
