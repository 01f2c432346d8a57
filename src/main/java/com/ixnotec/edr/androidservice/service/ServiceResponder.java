/*
 * Abstract bound-service base that tracks client connections and routes work between clients and a
 * subclass. Clients register a listener through the binder and get a connection ID. Their requests
 * are wrapped in Messages and handed to the subclass's dispatchProcessRequest. The subclass
 * reports back through Callback, which posts to its own Handler; from there the listener calls are
 * made, and a RemoteException drops that connection. mListeners and mCurrentConnectionId are
 * shared by binder threads and the handler, and every access in the shown code holds the service's
 * monitor.
 */
package com.ixnotec.edr.androidservice.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.SparseArray;

import com.ixnotec.edr.androidservice.RequestState;
import com.ixnotec.edr.androidservice.ReturnCode;
import com.ixnotec.edr.androidservice.ServerState;
import com.ixnotec.edr.androidservice.internal.IDictationRecognizerIP;
import com.ixnotec.edr.androidservice.internal.IDictationRecognizerListenerIP;

import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * Class that provides common functionality for
 * a Dictation Recognizer service, where clients
 * subscribe to a {@link IDictationRecognizerIP} interface
 * and receive callbacks to a {@link IDictationRecognizerListenerIP}
 * interface.  This class keeps track of clients, along with
 * the activity of each connection.  It assigns a connection ID
 * to each client (a positive integer included in each callback),
 * and drops connections that haven't been active for {@link #INACTIVITY_TIMEOUT}
 * once more than {@link #MAXIMUM_CONNECTIONS} are registered.
 */
public abstract class ServiceResponder extends Service {

	protected static final int INACTIVITY_TIMEOUT = 1000 * 60 * 30; // 30 minutes
	/**
	 * Idle connections are pruned only when more than this many are stored, and registration is
	 * refused if the count is still above it. So at most 16 are held: with 15 stored a client is
	 * accepted, and with 16 stored and none idle it gets -1.
	 */
	protected static final int MAXIMUM_CONNECTIONS = 15;
	
	protected Preferences mPreferences = null;
	
	/**
	 * Maps each connection ID to its listener and last activity time.
	 */
	SparseArray<Connection> mListeners = new SparseArray<Connection>();
	
	/**
	 * The last ID handed out. IDs start at 1 and increase by one per registration.
	 */
	int mCurrentConnectionId = 0;
	
	private ServiceResponderBinder mBinder = new ServiceResponderBinder(this);
	
	protected Callback mCallback = new Callback(this);
	
	/**
	 * Negative task IDs used as Message.what for requests the service raises itself.
	 * onStartCommand sends TASK_INITIAL_SETUP.
	 */
	protected static final int TASK_INITIAL_SETUP = -1;
	protected static final int ASR_EVENT = -2;
	protected static final int CANCEL_RECOGNITION_EVENT = -3;
	protected static final int AUDIO_DATA_EVENT = -4;
	
	/**
	 * Lets the subclass report from any thread. Each public method packs its arguments into a
	 * Message and posts it. The Handler, tied to the Looper of the thread that constructs the
	 * service, then makes the binder calls to clients.
	 */
	protected static class Callback {
		private static final int CALLBACK_ON_EVENT = 1;
		private static final int CALLBACK_ON_RESPONSE = 2;
		private static final int CALLBACK_ON_SERVICE_STATE_CHANGE = 3;
		private final ServiceResponder mInternalService;
		private final Handler mInternalHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what) {
				case CALLBACK_ON_EVENT:
					dispatchEvent(msg);
					break;
				case CALLBACK_ON_RESPONSE:
					dispatchResponse(msg);
					break;
				case CALLBACK_ON_SERVICE_STATE_CHANGE:
					dispatchServiceState(msg);
					break;
				}
			}
		};
		public Callback(ServiceResponder service) {
			this.mInternalService = service;
		}

		public void onEvent(int connectionId, int requestId, Bundle event) {
			Message msg = Message.obtain(mInternalHandler, CALLBACK_ON_EVENT, connectionId, requestId, event);
			mInternalHandler.sendMessage(msg);
		}

		/**
		 * requestState must be non-null, since its name is read. A null returnCode is sent as a
		 * null error_code.
		 */
		public void onResponse(int connectionId, int requestId, int requestType, RequestState requestState, ReturnCode returnCode) {
			Bundle bundle = new Bundle();
			bundle.putInt("request_id", requestId);
			bundle.putInt("request_type", requestType);
			bundle.putString("request_state", requestState.name());
			if(returnCode != null) {
				bundle.putString("error_code", returnCode.name());
			}
			else {
				bundle.putString("error_code", null);
			}
			Message msg = Message.obtain(mInternalHandler, CALLBACK_ON_RESPONSE, connectionId, requestId, bundle);
			mInternalHandler.sendMessage(msg);
		}

		public void onServiceState(ServerState serviceState) {
			Bundle bundle = new Bundle();
			bundle.putString("service_state_code", serviceState.name());
			Message msg = Message.obtain(mInternalHandler, CALLBACK_ON_SERVICE_STATE_CHANGE, 0, 0, bundle);
			mInternalHandler.sendMessage(msg);
		}

		/**
		 * If the connection was removed after posting, it is not found and the event is dropped. A
		 * successful call refreshes the activity time used for pruning. A RemoteException, for
		 * example from a dead client process, unregisters the connection.
		 */
		private void dispatchEvent(Message msg) {
			int connectionId = msg.arg1;
			int requestId = msg.arg2;
			Bundle event = (Bundle) msg.obj; 
			synchronized (mInternalService) {
				if(mInternalService != null) {
					Connection con = mInternalService.mListeners.get(connectionId);
					if(con != null) {
						try {
							con.getListener().onEvent(connectionId, requestId, event);		
							con.setLastExchangeTime();
						}
						catch (RemoteException e) {
							mInternalService.unregisterConnection(connectionId);
						}
					}
				}

			}
		}

		private void dispatchResponse(Message msg) {
			int connectionId = msg.arg1;
			int requestId = msg.arg2;
			Bundle bundle = (Bundle) msg.obj; 
			int requestType = bundle.getInt("request_type");
			String requestStateCode = bundle.getString("request_state");
			String errorCode = bundle.getString("error_code");
			synchronized (mInternalService) {
				if(mInternalService != null) {
					Connection con = mInternalService.mListeners.get(connectionId);
					if(con != null) {
						try {
							con.getListener().onResponse(connectionId, requestId, requestType, requestStateCode, errorCode);
							con.setLastExchangeTime();
						}
						catch (RemoteException e) { 
							mInternalService.unregisterConnection(connectionId);
						}
					}
				}
			}
		}

		/**
		 * Broadcasts the state to every registered connection, passing each one its own ID.
		 */
		private void dispatchServiceState(Message msg) {
			Bundle bundle = (Bundle) msg.obj;
			String serviceStateCode = bundle.getString("service_state_code");
			synchronized (mInternalService) {
				if(mInternalService != null) {
					for(int i = 0; i < mInternalService.mListeners.size(); i++) {
						int key = mInternalService.mListeners.keyAt(i);
						Connection con = mInternalService.mListeners.get(key);
						try {
							con.getListener().onServiceState(key, serviceStateCode);
						}
						catch (RemoteException e) {
							mInternalService.unregisterConnection(key);
							// The entries after it have moved down one index.
							i--;
						}
					}
				}
			}
		}
	}

	private static class ServiceResponderBinder extends IDictationRecognizerIP.Stub {

		private final ServiceResponder mInternalService;

		public ServiceResponderBinder(ServiceResponder service) {
			this.mInternalService = service;
		}
		
		@Override
		public int registerToService(IDictationRecognizerListenerIP listener) {
			synchronized (mInternalService) {
				if(mInternalService == null) {
					return -1;
				}
				return mInternalService.registerConnection(listener);
			}
		}

		@Override
		public void unregisterFromService(int connectionId) {
			synchronized (mInternalService) {
				if(mInternalService != null) {
					mInternalService.unregisterConnection(connectionId);
				}
			}
		}

		/**
		 * Requests from unknown IDs are ignored. The task ID becomes what, the connection and
		 * request IDs become arg1 and arg2, and params becomes obj. The message targets the
		 * subclass handler, but dispatchProcessRequest decides how to deliver it.
		 */
		@Override
		public void processRequest(int connectionId, int requestId, int taskId, Bundle params) {
			synchronized (mInternalService) {
				if(mInternalService != null) {
					Connection con = mInternalService.mListeners.get(connectionId);
					if(con != null) {
						Message msg = Message.obtain(mInternalService.getRequestHandler(), taskId, connectionId, requestId, params);
						mInternalService.dispatchProcessRequest(msg);	
						con.setLastExchangeTime();
					}
				}
			}
		}
	}

	/**
	 * Runs with the service monitor held by registerToService. It returns the new ID, or -1 when
	 * the limit is reached.
	 */
	private int registerConnection(IDictationRecognizerListenerIP listener) {
		//Reset connection ID counter
		if(mCurrentConnectionId > 2000000000) {
			mCurrentConnectionId = 0;
		}
		if(mListeners.size() > MAXIMUM_CONNECTIONS) {
			// Keys are collected first and removed afterwards, because removing entries while
			// scanning the SparseArray by index would shift the ones not yet checked.
			LinkedHashSet<Integer> deadConnections = new LinkedHashSet<Integer>();
			for(int i = 0; i < mListeners.size(); i++) {
				int key = mListeners.keyAt(i);
				Connection con = mListeners.get(key);
				if(con.elapseTimeSinceLastExchange() > INACTIVITY_TIMEOUT) {
					deadConnections.add(key);
				}
			}
			Iterator<Integer> it = deadConnections.iterator();
			while(it.hasNext()) {
				Integer deadConnection = it.next();
				mListeners.remove(deadConnection);
			}
		}
		if(mListeners.size() > MAXIMUM_CONNECTIONS) {
			// Connection limit reached. Return error ID.
			return -1;
		}
		else {
			mCurrentConnectionId++;
			Connection con = new Connection(listener);
			con.setLastExchangeTime();
			mListeners.put(mCurrentConnectionId, con);
		}
		return mCurrentConnectionId;
	}

	private void unregisterConnection(int connectionId) {
		mListeners.remove(connectionId);
	}

	protected abstract void dispatchProcessRequest(Message msg);

	@Override
	public void onCreate() {
		super.onCreate();
		mPreferences = new Preferences(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The default is START_STICKY. It becomes START_NOT_STICKY when the stored sticky flag is
		// absent, false or unparsable. Every start command queues the initial setup task, carrying
		// whether the start came from the boot-completed broadcast.
		int retValue = START_STICKY;
		Boolean bootIntentFilter;
		if((intent != null) && (intent.getAction() != null) && (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED))) {
			bootIntentFilter = true;
		}
		else {
			bootIntentFilter = false;
		}
		dispatchProcessRequest(Message.obtain(getRequestHandler(), TASK_INITIAL_SETUP, bootIntentFilter));
		if(!mPreferences.getStickyServiceEnabled()) {
			retValue = START_NOT_STICKY;	
		}
		return retValue;
	}
	protected abstract Handler getRequestHandler();

}
