/*
 * The binder interface across a process boundary: a Proxy over a binder that is not the local
 * object marshals each call into a Parcel, and Stub.onTransact reads it back into the same call.
 */
package com.ixnotec.edr.androidservice.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IDictationRecognizerIPTest {
    /**
     * Each call the stub receives adds entries here in arrival order, so the assertions read them
     * by index: 0 is the listener, 1 the unregistered id, and 2 to 5 hold two entries for each of
     * the two processRequest calls.
     */
    private final List<Object> mCalls = new ArrayList<Object>();

    /**
     * Receiving side of the channel. It always answers registration with 7, so the test can see
     * that value travel back through the reply parcel.
     */
    private final IDictationRecognizerIP.Stub mService = new IDictationRecognizerIP.Stub() {
        @Override
        public int registerToService(IDictationRecognizerListenerIP listener) {
            mCalls.add(listener);
            // Any value works here; 7 is then reused as the connection id for the later calls.
            return 7;
        }

        @Override
        public void unregisterFromService(int connectionId) {
            mCalls.add(connectionId);
        }

        @Override
        public void processRequest(int connectionId, int requestId, int taskId, Bundle params) {
            mCalls.add(connectionId + "/" + requestId + "/" + taskId);
            // Records the Bundle's language, or null when no Bundle arrived, so both branches of
            // the presence int that the Proxy writes ahead of the Bundle are checked.
            mCalls.add(params == null ? null : params.getString("language"));
        }
    };

    /**
     * Its methods do nothing, because only its binder identity matters: registerToService sends it
     * as a strong binder, and the receiving side must turn that back into this same object.
     */
    private final IDictationRecognizerListenerIP.Stub mListener = new IDictationRecognizerListenerIP.Stub() {
        @Override
        public void onEvent(int connectionId, int eventId, Bundle bundle) {
        }

        @Override
        public void onResponse(int connectionId, int responseType, int completionReason, String requestState,
                String context) {
        }

        @Override
        public void onServiceState(int connectionId, String eventId) {
        }
    };

    @Test
    public void callsRoundTripThroughParcels() throws RemoteException {
        // A binder that only forwards transactions, as a remote one does, so asInterface gives a Proxy.
        Binder remote = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                // Hands the raw parcels straight to the stub, so every call passes through the
                // full write and read path.
                return mService.onTransact(code, data, reply, flags);
            }
        };
        // This plain Binder never called attachInterface, so queryLocalInterface finds nothing and
        // asInterface wraps it in a Proxy instead of returning the stub.
        IDictationRecognizerIP proxy = IDictationRecognizerIP.Stub.asInterface(remote);
        // A Proxy's asBinder gives back the binder it wraps, not itself.
        assertSame(remote, proxy.asBinder());

        // Registration is the one call that is not one-way, so the 7 is read from the reply after
        // readException.
        assertEquals(7, proxy.registerToService(mListener));
        assertSame(mListener, mCalls.get(0));
        // Binder.transact runs onTransact on this thread before it returns, even for a one-way
        // call, so the entry is already recorded when the next line checks it.
        proxy.unregisterFromService(7);
        assertEquals(7, mCalls.get(1));
        Bundle params = new Bundle();
        params.putString("language", "eng-USA");
        // One request carries a Bundle and one does not, so the presence flag is written both as 1
        // and as 0.
        proxy.processRequest(7, 3, 8, params);
        proxy.processRequest(7, 4, 1, null);
        // The override joins connectionId, requestId and taskId with slashes; this shows the three
        // ints were read back in the order they were written.
        assertEquals("7/3/8", mCalls.get(2));
        assertEquals("eng-USA", mCalls.get(3));
        assertEquals("7/4/1", mCalls.get(4));
        // No Bundle was sent, so params reaches the stub as null.
        assertNull(mCalls.get(5));
    }
}
