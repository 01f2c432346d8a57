/*
 * Defines the Binder channel through which a client reaches the dictation service: it registers
 * a listener and gets a connection id back, unregisters that id, and sends requests carrying a
 * request id, a task id and an optional Bundle. A caller turns an IBinder into this interface with
 * Stub.asInterface, which returns either the local object or a Proxy. The Proxy writes each call's
 * arguments into a Parcel; registerToService waits for the reply holding the id, while the other
 * two calls are sent one-way. On the receiving side, Stub.onTransact reads the same fields in the
 * same order and dispatches to the abstract methods a subclass implements.
 */
package com.ixnotec.edr.androidservice.internal;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IDictationRecognizerIP extends IInterface
{
  
    /**
     * Receiving side: the service subclasses this and implements the three methods, and the
     * Binder runtime calls onTransact with each incoming parcel.
     */
    public static abstract class Stub extends Binder implements IDictationRecognizerIP
    {
        private static final String DESCRIPTOR = "com.ixnotec.edr.androidservice.internal.IDictationRecognizerIP";
        /**
         * Transaction codes shared by Proxy and onTransact.
         */
        static final int TRANSACTION_registerToService = 1;
        static final int TRANSACTION_unregisterFromService = 2;
        static final int TRANSACTION_processRequest = 3;
        
        public Stub()
        {
            attachInterface(this, DESCRIPTOR);
        }
        
        /**
         * Returns null for a null binder, the local implementation when the binder lives in this
         * process, and otherwise a Proxy that marshals calls across processes.
         */
        public static IDictationRecognizerIP asInterface(IBinder obj)
        {
            IDictationRecognizerIP ip;
            
            if(obj == null) {
                ip = null;
            } else {
                IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
     
                if(iin != null && iin instanceof IDictationRecognizerIP) {
                    ip = (IDictationRecognizerIP)iin;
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
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    result = true;
                    break;
                case TRANSACTION_registerToService:
                    data.enforceInterface(DESCRIPTOR);
                    // The listener travels as its binder and comes back as a local object or a
                    // Proxy to the client.
                    IDictationRecognizerListenerIP listener = IDictationRecognizerListenerIP.Stub.asInterface(data.readStrongBinder());
                    int connectionId = registerToService(listener);
                    reply.writeNoException();
                    reply.writeInt(connectionId);
                    result = true;
                    break;
                case TRANSACTION_unregisterFromService:
                    data.enforceInterface(DESCRIPTOR);
                    unregisterFromService(data.readInt());
                    result = true;
                    break;
                case TRANSACTION_processRequest:
                    data.enforceInterface(DESCRIPTOR);
                    int connectionId1 = data.readInt();
                    int requestId = data.readInt();
                    int taskId = data.readInt();
                    Bundle params;
                    // A leading int flags whether a Bundle follows, as the Proxy writes it.
                    if(data.readInt() != 0) {
                        params = Bundle.CREATOR.createFromParcel(data);
                    } else {
                        params = null;
                    }
                    processRequest(connectionId1, requestId, taskId, params);
                    result = true;
                    break;
                default:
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
            implements IDictationRecognizerIP
        {
            private IBinder mRemote;
            
            Proxy(IBinder remote)
            {
                mRemote = remote;
            }
            
            public IBinder asBinder()
            {
                return mRemote;
            }
            
            public int registerToService(IDictationRecognizerListenerIP listener)
                throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    // Not one-way: the call waits for the reply that holds the connection id.
                    mRemote.transact(TRANSACTION_registerToService, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            
            public void unregisterFromService(int connectionId)
                throws RemoteException
            {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(connectionId);
                    mRemote.transact(TRANSACTION_unregisterFromService, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
            
            public void processRequest(int connectionId, int requestId, int taskId, Bundle params)
                throws RemoteException
            {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(connectionId);
                    data.writeInt(requestId);
                    data.writeInt(taskId);
                    if(params != null) {
                        data.writeInt(1);
                        params.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    mRemote.transact(TRANSACTION_processRequest, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
        
    }
    
    /**
     * Returns the connection id given to the listener, or -1 when the service refuses it.
     */
    int registerToService(IDictationRecognizerListenerIP listener)
        throws RemoteException;
    
    void unregisterFromService(int connectionId)
        throws RemoteException;
    
    void processRequest(int connectionId, int requestId, int taskId, Bundle params)
        throws RemoteException;
    
}
