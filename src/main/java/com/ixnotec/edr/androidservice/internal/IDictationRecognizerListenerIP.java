/*
 * Defines a Binder callback channel through which a remote process delivers three kinds of
 * notifications to a listener: events carrying an optional Bundle, responses carrying three ints
 * and two strings, and service-state updates carrying an int and a string. A caller turns an
 * IBinder into this interface with Stub.asInterface, which returns either the local object or a
 * Proxy. The Proxy writes each call's arguments into a Parcel and sends it one-way, so calls
 * return without waiting for the receiver and no reply is read. On the receiving side,
 * Stub.onTransact reads the same fields in the same order and dispatches to the abstract methods a
 * subclass implements.
 */
package com.ixnotec.edr.androidservice.internal;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IDictationRecognizerListenerIP extends IInterface
{
  
    /**
     * Receiving side: a listener subclasses this and implements the three methods, and the Binder
     * runtime calls onTransact with each incoming parcel.
     */
    public static abstract class Stub extends Binder implements IDictationRecognizerListenerIP
    {
        /**
         * Must match the token written by every Proxy call, or enforceInterface in onTransact
         * rejects the parcel.
         */
        private static final String DESCRIPTOR = "com.ixnotec.edr.androidservice.internal.IDictationRecognizerListenerIP";
        /**
         * Transaction codes shared by Proxy and onTransact; changing one side without the other
         * sends calls to the wrong method.
         */
        static final int TRANSACTION_onEvent = 1;
        static final int TRANSACTION_onResponse = 2;
        static final int TRANSACTION_onServiceState = 3;
        
        public Stub()
        {
            // Registering the local interface lets asInterface in the same process return this
            // object directly instead of wrapping it in a Proxy.
            attachInterface(this, DESCRIPTOR);
        }
        
        /**
         * Returns null for a null binder, the local implementation when the binder lives in this
         * process, and otherwise a Proxy that marshals calls across processes.
         */
        public static IDictationRecognizerListenerIP asInterface(IBinder obj)
        {
            IDictationRecognizerListenerIP ip;
            
            if(obj == null) {
                ip = null;
            } else {
                IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
     
                if(iin != null && iin instanceof IDictationRecognizerListenerIP) {
                    ip = (IDictationRecognizerListenerIP)iin;
                } else {
                    ip = new Proxy(obj);
                }
                
            }
            return ip;
        }
        
        public IBinder asBinder()
        {
            return this;
        }
        
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException
        {
            boolean result;
            switch(code)
            {
                // Answers a descriptor query by writing the interface name into the reply without
                // reading any input.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    result = true;
                    break;
                case TRANSACTION_onEvent:
                    // Rejects a parcel whose interface token differs from this descriptor before
                    // any field is read.
                    data.enforceInterface(DESCRIPTOR);
                    int connectionId = data.readInt();
                    int requestId = data.readInt();
                    Bundle bundle;
                    // A leading int flags whether a Bundle follows: nonzero means present, zero
                    // means the listener receives null; this mirrors the 1 or 0 the Proxy writes.
                    if(data.readInt() != 0) {
                        bundle = Bundle.CREATOR.createFromParcel(data);
                    } else {
                        bundle = null;
                    }
                    onEvent(connectionId, requestId, bundle);
                    result = true;
                    break;
                case TRANSACTION_onResponse:
                    data.enforceInterface(DESCRIPTOR);
                    // Fields are read in the exact order Proxy.onResponse writes them, three ints
                    // then two strings; reordering either side shifts every value.
                    int connectionId1 = data.readInt();
                    int requestId1 = data.readInt();
                    int requestType = data.readInt();
                    String requestState = data.readString();
                    String returnCode = data.readString();
                    onResponse(connectionId1, requestId1, requestType, requestState, returnCode);
                    result = true;
                    break;
                case TRANSACTION_onServiceState:
                    data.enforceInterface(DESCRIPTOR);
                    int responseId = data.readInt();
                    String responseState = data.readString();
                    onServiceState(responseId, responseState);
                    result = true;
                    break;
                default:
                    // Unknown codes go to the Binder base class, which handles its own system
                    // transactions and otherwise returns false.
                    result = super.onTransact(code, data, reply, flags);
                    break;
            }
            return result;
        }
        
        /**
         * Sending side: each method packs its arguments into a pooled Parcel and forwards it to
         * the remote binder.
         */
        private static class Proxy
            implements IDictationRecognizerListenerIP
        {
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }
            
            /**
             * Binder of the remote listener; every call goes through it and asBinder returns it.
             */
            private IBinder mRemote;
            
            Proxy(IBinder remote)
            {
                mRemote = remote;
            }
            
            public IBinder asBinder()
            {
                return mRemote;
            }
            
            public void onEvent(int connectionId, int requestId, Bundle bundle)
                throws RemoteException
            {
                // Taken from the Parcel pool and recycled in finally, so it goes back to the pool
                // even if transact throws.
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(connectionId);
                    data.writeInt(requestId);
                    // Writes 1 then the Bundle, or just 0 for null, matching the flag check in
                    // onTransact.
                    if(bundle != null) {
                        data.writeInt(1);
                        bundle.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // FLAG_ONEWAY makes the call asynchronous, so the reply parcel is null,
                    // nothing is read back, and an exception thrown by the remote listener does
                    // not reach this caller.
                    mRemote.transact(TRANSACTION_onEvent, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
            
            public void onResponse(int connectionId, int requestId, int requestType, String requestState,
                                   String returnCode)
                throws RemoteException
            {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(connectionId);
                    data.writeInt(requestId);
                    data.writeInt(requestType);
                    data.writeString(requestState);
                    data.writeString(returnCode);
                    mRemote.transact(TRANSACTION_onResponse, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
            
            public void onServiceState(int connectionId, String state)
                throws RemoteException
            {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(connectionId);
                    data.writeString(state);
                    mRemote.transact(TRANSACTION_onServiceState, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
        
    }
    
    /**
     * Receives the connection, the request id and an optional Bundle, which is null when the
     * sender passed null.
     */
    void onEvent(int connectionId, int requestId, Bundle bundle)
        throws RemoteException;
    
    void onResponse(int connectionId, int requestId, int requestType, String requestState, String returnCode)
        throws RemoteException;
    
    void onServiceState(int connectionId, String state)
        throws RemoteException;
    
}
