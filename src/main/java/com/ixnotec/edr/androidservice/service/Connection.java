/*
 * Pairs an IDictationRecognizerListenerIP with a millisecond timestamp of the last exchange.
 * setLastExchangeTime stores the toMillis(false) value of a Time set to now, and
 * elapseTimeSinceLastExchange subtracts that stored value from another such reading.
 */
package com.ixnotec.edr.androidservice.service;

import android.text.format.Time;

import com.ixnotec.edr.androidservice.internal.IDictationRecognizerListenerIP;

public class Connection {

    final IDictationRecognizerListenerIP mListener;
    long mLastExchangeTime = 0;
    
    Connection(IDictationRecognizerListenerIP listener) {
	mListener = listener;
    }
    
    void setLastExchangeTime() {
	final Time timeNow = new Time();
	timeNow.setToNow();
	mLastExchangeTime = timeNow.toMillis(false);
    }
    
    long elapseTimeSinceLastExchange() {
	final Time timeNow = new Time();
	timeNow.setToNow();
	final long currentTime = timeNow.toMillis(false);
	return (currentTime - mLastExchangeTime);
    }
    
    IDictationRecognizerListenerIP getListener() {
	return mListener;
    }
}
