/*
 * Client-side proxy that turns each IDictationRecognizer call into a Message on a Handler and tags
 * it with a fresh request id. The Handler forwards the message to the bound service through
 * IDictationRecognizerIP.processRequest. While a bind is in flight and no binder has arrived yet,
 * messages wait in mPendingRequests. Connection.onServiceConnected registers InternalListener,
 * stores the returned connection id and then flushes that queue. Service callbacks reach
 * InternalListener, which packs them into Bundles and posts them to its own Handler; that Handler
 * turns the strings back into enums and calls the client listener.
 */
package com.ixnotec.edr.androidservice.internal;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;

import com.ixnotec.edr.androidservice.Event;
import com.ixnotec.edr.androidservice.IDictationRecognizer;
import com.ixnotec.edr.androidservice.IDictationRecognizerListener;
import com.ixnotec.edr.androidservice.IWordSet;
import com.ixnotec.edr.androidservice.RequestState;
import com.ixnotec.edr.androidservice.ReturnCode;
import com.ixnotec.edr.androidservice.ServerState;

import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

/**
 * <p>
 * Default realization of the {@link IDictationRecognizer} interface.
 * </p>
 * <p>
 * This implementation is decoupled from the activity/application calling thread
 * using {@link Handler} message pump. All calls are queued into message pump
 * and each call checks for connection and connects automatically if bind was
 * done. API calls are queued if the service is not ready.
 * </p>
 */
public final class DictationRecognizer implements IDictationRecognizer {

    private final Context mContext;

    /**
     * -1 means no registered connection. InternalListener accepts responses and events when this
     * is -1 or equals the client id the service sent.
     */
    private int mConnectionId = -1;

    /**
     * Last id handed out; it is incremented before use, so the first request gets 1.
     */
    private int mCurrentRequestId = 0;

    // Connection to the service.
    private Connection mConnection = null;

    // Service internal interface.
    private IDictationRecognizerIP mService = null;

    // Listener to handle callbacks from service.
    private InternalListener mListener = null;

    // The client listener.
    private IDictationRecognizerListener mClientListener = null;

    /**
     * While true, every BIND message schedules another one 500 ms later; onServiceConnected clears
     * it.
     */
    private boolean mServiceRestarting = false;

    /**
     * Created with the no-argument constructor, so it runs processMessage on the Looper of the
     * thread that constructs this object.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            processMessage(msg);
        }
    };

    /**
     * Holds messages issued between bind and onServiceConnected; they keep the ids already
     * returned to callers.
     */
    private final Queue<Message> mPendingRequests = new LinkedList<Message>();

    /**
     * The DictationRecognizer client constructor.
     * 
     * @param context
     *            The calling context.
     * @param listener
     *            The client listener.
     */
    public DictationRecognizer(Context context, IDictationRecognizerListener listener) {
        mContext = context;
        // InternalListener's own client reference stays null until bind copies mClientListener
        // into it, so callbacks are dropped before the first bind and after unbind.
        mListener = new InternalListener();
        mClientListener = listener;
    }

    // Public API
    // -----------------------------------------------------------------------------------------------------------------------

    @Override
    public boolean bindToService() {
        Util.checkIsCalledFromMainThread();

        return bind();
    }

    @Override
    public void unbindFromService() {
        Util.checkIsCalledFromMainThread();
        unbind();
    }

    @Override
    public int getServerState() {
        requestCheck();

        // The state itself arrives through onServiceState; the returned id only matches the
        // onResponse call for this request.
        return queueMessage(Message.obtain(mHandler, RequestType.SERVER_STATE));
    }

    @Override
    public int startListening(Map<String, String> settings) {
        requestCheck();
        Message msg = Message.obtain(mHandler, RequestType.START_LISTENING);

        // Flattens the map into two parallel arrays in the map's iteration order; for example
        // {"a":"1","b":"2"} can become keys [a,b] and values [1,2]. A null or empty map leaves
        // msg.obj null, and processRequest then receives a null Bundle.
        if (settings != null && settings.keySet().size() > 0) {
            String[] settingsKeys = new String[settings.keySet().size()];
            String[] settingsValues = new String[settings.keySet().size()];
            // Put the array values in a bundle
            int i = 0;
            for (String key : settings.keySet()) {
                settingsKeys[i] = key;
                settingsValues[i] = settings.get(key);
                i++;
            }
            Bundle bundle = new Bundle();
            bundle.putStringArray(BundleConstants.KEY_SETTINGS_MAP_KEYS, settingsKeys);
            bundle.putStringArray(BundleConstants.KEY_SETTINGS_MAP_VALUES, settingsValues);
            msg.obj = bundle;
        }

        return queueMessage(msg);

    }

    @Override
    public int stopListening() {
        requestCheck();

        return queueMessage(Message.obtain(mHandler, RequestType.STOP_LISTENING));
    }

    @Override
    public int cancelRecognition() {
        requestCheck();

        return queueMessage(Message.obtain(mHandler, RequestType.CANCEL_RECOGNITION));
    }

    @Override
    public int resetSpeakerProfile() {
        requestCheck();

        return queueMessage(Message.obtain(mHandler, RequestType.RESET_SPEAKER_PROFILE));
    }

    @Override
    public int queryLanguages() {
        requestCheck();

        return queueMessage(Message.obtain(mHandler, RequestType.QUERY_LANGUAGES));
    }

    @Override
    public int switchLanguage(String language) {
        requestCheck();
        Message msg = Message.obtain(mHandler, RequestType.SWITCH_LANGUAGE);
        Bundle bundle = new Bundle();
        bundle.putString(BundleConstants.KEY_LANGUAGE, language);
        msg.obj = bundle;
        return queueMessage(msg);
    }

    @Override
    public int registerWordSet(IWordSet wordset) {
        requestCheck();
        Message msg = Message.obtain(mHandler, RequestType.REGISTER_WORD_SET);

        Bundle bundle = new Bundle();
        // The cast accepts only the internal WordSet type; any other IWordSet implementation
        // throws ClassCastException here, on the caller's thread.
        Util.wordSetToBundle((WordSet) wordset, BundleConstants.KEY_WORD_SET, bundle);
        msg.obj = bundle;

        return queueMessage(msg);
    }

    @Override
    public int unregisterWordSet(String wordSetId) {
        requestCheck();
        Message msg = Message.obtain(mHandler, RequestType.UNREGISTER_WORD_SET);

        Bundle bundle = new Bundle();
        bundle.putString(BundleConstants.KEY_WORD_SET_ID, wordSetId);
        msg.obj = bundle;

        return queueMessage(msg);
    }

    @Override
    public int buildWordSets(String[] wordSetIds) {
        requestCheck();
        Message msg = Message.obtain(mHandler, RequestType.BUILD_WORD_SETS);
        Bundle bundle = new Bundle();
        // The same key as unregisterWordSet, but here it holds an array, so the service must read
        // it by the request code.
        bundle.putStringArray(BundleConstants.KEY_WORD_SET_ID, wordSetIds);
        msg.obj = bundle;
        return queueMessage(msg);
    }

    @Override
    public int unbuildWordSets() {
        requestCheck();
        return queueMessage(Message.obtain(mHandler, RequestType.UNBUILD_WORD_SETS));
    }

    @Override
    public int sleep() {
        requestCheck();
        return queueMessage(Message.obtain(mHandler, RequestType.SLEEP));
    }

    @Override
    public int wake() {
        requestCheck();
        return queueMessage(Message.obtain(mHandler, RequestType.WAKE));
    }

    @Override
    public int setInitialSettings(Map<String, String> settings) {
        requestCheck();
        Message msg = Message.obtain(mHandler, RequestType.SETINITSETTINGS);

        // Same flattening as startListening: parallel arrays, and no Bundle at all for a null or
        // empty map.
        if (settings != null && settings.keySet().size() > 0) {
            String[] settingsKeys = new String[settings.keySet().size()];
            String[] settingsValues = new String[settings.keySet().size()];
            // Put the array values in a bundle
            int i = 0;
            for (String key : settings.keySet()) {
                settingsKeys[i] = key;
                settingsValues[i] = settings.get(key);
                i++;
            }
            Bundle bundle = new Bundle();
            bundle.putStringArray(BundleConstants.KEY_SETTINGS_MAP_KEYS, settingsKeys);
            bundle.putStringArray(BundleConstants.KEY_SETTINGS_MAP_VALUES, settingsValues);
            msg.obj = bundle;
        }

        return queueMessage(msg);
    }

    @Override
    public int restart() {
        requestCheck();

        // re-ask for connection every 500 ms until the service is connected
        mServiceRestarting = true;
        // The BIND message calls bind, which does nothing while mConnection is set, so it only
        // rebinds once onServiceDisconnected has cleared the connection.
        mHandler.sendEmptyMessageDelayed(RequestType.BIND, 500);

        return queueMessage(Message.obtain(mHandler, RequestType.RESTART));
    }

    // Internal connection functionality
    // -----------------------------------------------------------------------------------------------------------------------

    private void requestCheck() {
        Util.checkIsCalledFromMainThread();

        // mListener.mClientListener is set by bind and cleared by unbind, so this rebinds only a
        // client that is still bound but has lost its connection.
        if (mListener.mClientListener != null && mConnection == null) {
            // Reconnect if the client is bound but the connection was lost.
            bind();
        }
    }

    private boolean bind() {
        boolean res = true;

        if (mConnection == null) {
            // Kick off services connection. All pending requests are to be
            // processed in the connection callback.
            // Make sure registration is done before connection is established
            mListener.mClientListener = mClientListener;
            mConnectionId = -1;

            Intent serviceIntent = new Intent();
            serviceIntent.setClassName("com.ixnotec.edr.androidservice.service",
                    "com.ixnotec.edr.androidservice.service.Mediator");

            mService = null;
            mConnection = new Connection();

            // Starting the service as well as binding it lets the service run on its own rather
            // than only while bound, as Android defines for started services.
            mContext.startService(serviceIntent);

            // On failure mConnection returns to null, so queueMessage sends later requests
            // straight to the Handler, where they are answered SERVICE_UNAVAILABLE, and the next
            // requestCheck tries to bind again.
            if (!mContext.bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE)) {
                mConnection = null;
                res = false;
            }
        }
        return res;
    }

    private void unbind() {
        // Cancel all pending requests that were not dispatched to the server.
        mListener.mClientListener = null;
        // Queued requests are dropped without any onResponse call.
        mPendingRequests.clear();
        // A pending restart stops reconnecting.
        mHandler.removeMessages(RequestType.BIND);
        closeConnection();
    }

    private void closeConnection() {
        // Unregisters first, while the binder is still usable, then releases the binding.
        unregisterService();

        if (mConnection != null) {
            mContext.unbindService(mConnection);
        }
        mConnection = null;
    }

    private void unregisterService() {
        if (mService != null) {
            try {
                mService.unregisterFromService(mConnectionId);
            } catch (RemoteException ignored) {
            }

            mService = null;
            mConnectionId = -1;
        }
    }

    private int queueMessage(Message msg) {
        // Wraps the counter so ids stay positive; after 2000000000 the next id is 1.
        if (mCurrentRequestId >= 2000000000) {
            mCurrentRequestId = 0;
        }

        msg.arg1 = ++mCurrentRequestId;

        // Only a bind in flight (connection object set, binder not yet received) queues the
        // message; with no connection at all it still goes to the Handler and is answered
        // SERVICE_UNAVAILABLE.
        if (mConnection != null && mService == null) {
            mPendingRequests.offer(msg);
        } else {
            mHandler.sendMessage(msg);
        }

        return msg.arg1;
    }

    private void processMessage(Message msg) {
        int requestId = msg.arg1;
        int request = msg.what;

        // BIND is the internal reconnect request.
        if (request == RequestType.BIND) {
            // Internal reconnect tick; it reschedules itself every 500 ms while a restart is
            // pending.
            bind();
            if (mServiceRestarting) {
                mHandler.sendEmptyMessageDelayed(RequestType.BIND, 500);
            }
        } else {
            if (mService == null) {
                // The local failure goes through InternalListener with the current connection id,
                // so it passes the same filter and thread hop as a real reply; the client receives
                // a null ReturnCode.
                mListener.onResponse(mConnectionId, requestId, request, RequestState.SERVICE_UNAVAILABLE.name(), null);
            } else {
                try {
                    // msg.what is the request code set by the public method; msg.obj may be null
                    // for requests without a payload.
                    mService.processRequest(mConnectionId, requestId, msg.what, (Bundle) msg.obj);

                } catch (RemoteException ex) {
                    mListener.onResponse(mConnectionId, requestId, request, RequestState.SERVICE_UNAVAILABLE.name(),
                            null);
                }

            }
        }
    }

    // Service connection callback impl.
    // -----------------------------------------------------------------------------------------------------------------------
    private class Connection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName comp, IBinder service) {
            mService = IDictationRecognizerIP.Stub.asInterface(service);

            try {
                // A negative id means the service refused registration, as does a failed call.
                mConnectionId = mService.registerToService(mListener);
            } catch (RemoteException ex) {
                mConnectionId = -1;
            }

            if (mConnectionId < 0) {
                // Some error on registration. Dispose connection.
                closeConnection();
            } else {
                // Here client should advertise himself to the service.
                queueMessage(Message.obtain(mHandler, RequestType.SERVER_STATE));
            }

            // set service restarting to false after the server state is
            // processed.
            mServiceRestarting = false;
            // Scheduled all pending requests for sending.
            while (!mPendingRequests.isEmpty()) {
                // If registration failed, closeConnection has cleared mService, so each
                // flushed request is answered SERVICE_UNAVAILABLE.
                mHandler.sendMessage(mPendingRequests.poll());
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName comp) {
            // Reports UNAVAILABLE directly to the client, bypassing InternalListener and its
            // filter.
            closeConnection();
            // fake the server state to unavailable
            mClientListener.onServiceState(ServerState.UNAVAILABLE);
        }
    }

    private class InternalListener extends IDictationRecognizerListenerIP.Stub {
        private IDictationRecognizerListener mClientListener = null;

        /**
         * Moves binder callbacks onto the Looper of the thread that constructed this listener
         * before the client listener is called.
         */
        private final Handler mInternalHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                if (mClientListener != null) {

                    switch (msg.what) {
                    // Response
                    case ListenerType.RESPONSE: {
                        // Replies tagged with another connection id are ignored; before
                        // registration finishes (-1), all are accepted.
                        if (mConnectionId == -1 || mConnectionId == msg.arg1) {
                            Bundle bundle = (Bundle) msg.obj;
                            int reqId = bundle.getInt(BundleConstants.KEY_REQUEST_ID);
                            // The state string must exactly match a RequestState name, otherwise
                            // valueOf throws IllegalArgumentException.
                            RequestState state = RequestState.valueOf(bundle
                                    .getString(BundleConstants.KEY_REQUEST_STATE));

                            ReturnCode returnCode = null;

                            // No code string, as with IN_PROGRESS, passes a null ReturnCode to the
                            // client.
                            if (bundle.getString(BundleConstants.KEY_RETURN_CODE) != null) {
                                returnCode = ReturnCode.valueOf(bundle.getString(BundleConstants.KEY_RETURN_CODE));
                            }
                            mClientListener.onResponse(reqId, state, returnCode);
                        }
                        break;
                    }

                    // Service state
                    case ListenerType.SERVER_STATE: {
                        // State updates are not filtered by connection id.
                        Bundle bundle = (Bundle) msg.obj;
                        ServerState state = ServerState
                                .valueOf(bundle.getString(BundleConstants.KEY_SERVICE_STATE_CODE));
                        mClientListener.onServiceState(state);
                        break;
                    }

                    // Event
                    case ListenerType.EVENT: {
                        if (mConnectionId == -1 || mConnectionId == msg.arg1) {
                            Bundle bundle = (Bundle) msg.obj;
                            int reqId = bundle.getInt(BundleConstants.KEY_REQUEST_ID);

                            // EventFactory picks the Event subclass from the event type string in
                            // the same bundle.
                            Event event = EventFactory.createEventFromBundle(bundle);
                            mClientListener.onEvent(reqId, event);
                        }
                        break;
                    }
                    }
                }
            }
        };

        @Override
        public void onEvent(int clientId, int requestId, Bundle evtBundle) {
            // Adds the request id to the service's own Bundle, changing it in place, so the
            // Handler can read it back.
            evtBundle.putInt(BundleConstants.KEY_REQUEST_ID, requestId);

            // arg1 carries the client id that the Handler compares with mConnectionId.
            Message.obtain(mInternalHandler, ListenerType.EVENT, clientId, 0, evtBundle).sendToTarget();
        }

        @Override
        public void onResponse(int clientId, int requestId, int requestType, String requestState, String returnCode) {
            Bundle bundle = new Bundle();
            bundle.putInt(BundleConstants.KEY_REQUEST_ID, requestId);
            bundle.putInt(BundleConstants.KEY_REQUEST_TYPE, requestType);
            bundle.putString(BundleConstants.KEY_REQUEST_STATE, requestState);
            bundle.putString(BundleConstants.KEY_RETURN_CODE, returnCode);
            Message.obtain(mInternalHandler, ListenerType.RESPONSE, clientId, 0, bundle).sendToTarget();
        }

        @Override
        public void onServiceState(int clientId, String state) {
            Bundle bundle = new Bundle();
            bundle.putString(BundleConstants.KEY_SERVICE_STATE_CODE, state);
            Message.obtain(mInternalHandler, ListenerType.SERVER_STATE, clientId, 0, bundle).sendToTarget();
        }
    }
}
