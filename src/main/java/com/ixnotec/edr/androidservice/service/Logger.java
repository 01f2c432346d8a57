/*
 * Routes log messages under the single Android tag "edrService", both from this service's own
 * callers and from the native engine through ILogListener. EDR levels 1 to 6 map onto wtf, e, w,
 * i, d and v.
 */
package com.ixnotec.edr.androidservice.service;

import android.util.Log;

import com.ixnotec.edr.jni.EDRLogLevel;
import com.ixnotec.edr.jni.ILogListener;

public class Logger implements ILogListener {
    
    private final String mTag;
    private static final String SERVICE_TAG = "edrService";
    
    public Logger(String tag) {
	mTag = tag;
    }
    
    // EDR log levels: 1 fatal, 2 error, 3 warning, 4 info, 5 debug, 6 trace
    public void fatal(final String msg) {
	log(mTag, 1, msg);
    }

    public void error(final String msg) {
	log(mTag, 2, msg);
    }
    
    public void warning(final String msg) {
	log(mTag, 3, msg);
    }
    
    public void info(final String msg) {
	log(mTag, 4, msg);
    }
    
    public void debug(final String msg) {
	log(mTag, 5, msg);
    }
    
    public void trace(final String msg) {
	log(mTag, 6, msg);
    }
    
    /**
     * Synchronized, so only one thread formats and writes at a time. The source tag is folded into
     * the message text unless it is "S2". Example: info("x") on a Logger tagged "MemUtil" becomes
     * Log.i("edrService", "MemUtil: x").
     */
    @Override
    synchronized public void log(final String tag, final int level, final String message) {

	String msg;

	EDRLogLevel logLevel = EDRLogLevel.intToEnum(level);
	if (!tag.equals("S2")) {
	    msg = tag + ": " + message;
	}
	else {
	    msg = message;
	}

	switch (logLevel) {
	case EDRLOGLEVEL_FATAL:
	    Log.wtf(SERVICE_TAG, msg);
	    break;
	case EDRLOGLEVEL_ERROR:
	    Log.e(SERVICE_TAG, msg);
	    break;
	case EDRLOGLEVEL_WARNING:
	    Log.w(SERVICE_TAG, msg);
	    break;
	case EDRLOGLEVEL_INFO:
	    Log.i(SERVICE_TAG, msg);
	    break;
	case EDRLOGLEVEL_DEBUG:
	    Log.d(SERVICE_TAG, msg);
	    break;
	case EDRLOGLEVEL_TRACE:
	    Log.v(SERVICE_TAG, msg);
	    break;
	default:
	    break;
	}
    }

}
