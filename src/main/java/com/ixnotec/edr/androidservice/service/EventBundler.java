/*
 * Converts one recognizer Event into an Android Bundle keyed by "event_type". The server state
 * captured at construction decides whether results and audio-level events are passed on. Result
 * strings and the dBFS power are copied out of JNI wrapper objects into plain Bundle values.
 */
package com.ixnotec.edr.androidservice.service;

import android.os.Bundle;

import com.ixnotec.edr.androidservice.EventType;
import com.ixnotec.edr.androidservice.ServerState;
import com.ixnotec.edr.jni.EDRMutableRecognizerEvent;
import com.ixnotec.edr.jni.Event;
import com.ixnotec.edr.jni.EventAudioSampleInfo;
import com.ixnotec.edr.jni.EventResults;
import com.ixnotec.edr.jni.MutableFloat;
import com.ixnotec.edr.jni.MutableInteger;
import com.ixnotec.edr.jni.StringArray;

public class EventBundler {
	
    private final Event mEvent;
    private final ServerState mState;
    
    EventBundler(Event event, ServerState currentState) {
	mEvent = event;
	mState = currentState;
    }
    
    /**
     * Returns null for a null event, for any unhandled type, and for results or audio-sample
     * events that arrive outside RECOGNIZING; end-of-recognition is bundled in every state.
     */
    public Bundle toBundle() {
	Bundle result = null;

	if (mEvent != null) {
	EDRMutableRecognizerEvent type = new EDRMutableRecognizerEvent();
	mEvent.getType(type);
	switch (type.toEDRRecognizerEvent()) {

	case EDRRECOGNIZEREVENT_END_OF_RECOGNITION:
	    result = new Bundle();
	    result.putString("event_type", EventType.END_OF_RECOGNITION.name());
	    
	    break;

	case EDRRECOGNIZEREVENT_RESULTS:
	    if (mState == ServerState.RECOGNIZING) {
	    result = new Bundle();
	    EventResults e = (EventResults)mEvent;
		StringArray ra = new StringArray();
		e.getResults(ra);
		MutableInteger sz = new MutableInteger();
		ra.getSize(sz);
		// Stays null when the native array has zero entries, so the "results" key then maps to
		// null rather than to an empty array.
		String[] results = null;
		if (sz.getValue() > 0) {
		    results = new String[sz.getValue()];
		    for (int i = 0; i < sz.getValue(); i++) {
			StringBuffer val = new StringBuffer();
			ra.getStringAtIndex(i, val);
			results[i] = val.toString();
		    }
		}
		// Frees the native string array only after every entry has been copied into a Java String.
		ra.delete();

		result.putString("event_type", EventType.RESULTS.name());
		result.putStringArray("results", results);

	    }
	    break;

	case EDRRECOGNIZEREVENT_AUDIO_SAMPLE_INFORMATION:
	    if (mState == ServerState.RECOGNIZING) {
	    result = new Bundle();
	    EventAudioSampleInfo e = (EventAudioSampleInfo)mEvent;	
	    result.putString("event_type", EventType.AUDIO_SAMPLE_INFORMATION.name());
	    MutableFloat dbfs = new MutableFloat();
	    e.getPowerdBFS(dbfs);
	    result.putFloat("avg_power_dBFS", dbfs.getValue());

	    }
	    break;
	default:
	}
	}
	return result;
    }
}
