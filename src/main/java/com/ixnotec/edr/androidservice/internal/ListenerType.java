/*
 * Integer tags for the three listener callback kinds: event, response and server state.
 */
package com.ixnotec.edr.androidservice.internal;

public abstract class ListenerType {
    public static final int EVENT = 1;
    public static final int RESPONSE = 2;
    public static final int SERVER_STATE = 3;
}
