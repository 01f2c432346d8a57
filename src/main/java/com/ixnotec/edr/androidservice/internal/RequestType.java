/*
 * Integer codes for the kinds of request a client can issue to the dictation service, from
 * server-state queries through word-set management to sleep, wake, settings and restart; BIND uses
 * -1, outside the 1 to 15 range of the others.
 */
package com.ixnotec.edr.androidservice.internal;

public abstract class RequestType {
    public static final int BIND = -1;
    public static final int SERVER_STATE = 1;
    public static final int START_LISTENING = 2;
    public static final int STOP_LISTENING = 3;
    public static final int CANCEL_RECOGNITION = 4;
    public static final int RESET_SPEAKER_PROFILE = 5;
    public static final int QUERY_LANGUAGES = 6;
    public static final int SWITCH_LANGUAGE = 7;
    public static final int REGISTER_WORD_SET = 8;
    public static final int UNREGISTER_WORD_SET = 9;
    public static final int BUILD_WORD_SETS = 10;
    public static final int UNBUILD_WORD_SETS = 11;
    public static final int SLEEP = 12;
    public static final int WAKE = 13;
    public static final int SETINITSETTINGS = 14;
    public static final int RESTART = 15;
}
