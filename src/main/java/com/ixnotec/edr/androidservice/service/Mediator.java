/*
 * Runs a dictation recognition service: client requests and internal events are funnelled onto one
 * looper thread, where each is checked against the server state, carried out on the native
 * recognizer and answered through mCallback. Client requests enter through dispatchProcessRequest,
 * which admits one at a time through the mProcessing flag and reposts it to the executor thread's
 * handler; internal events, which the handler tells apart by a negative message type, are posted
 * to that handler directly. Recognizer events reach RecognizerListener, are tagged with the ids of
 * the last listening request and reposted as ASR_EVENT, so they too are handled on the executor
 * thread. Most dispatchers leave the state at PROCESSING or a final state, and after each handled
 * message the handler normalizes it to READY, SLEEPING or UNAVAILABLE unless a recognition is
 * under way. The constructor waits until the executor thread's handler exists, because every other
 * path needs it.
 */
package com.ixnotec.edr.androidservice.service;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ixnotec.edr.androidservice.EventType;
import com.ixnotec.edr.androidservice.RequestState;
import com.ixnotec.edr.androidservice.ReturnCode;
import com.ixnotec.edr.androidservice.ServerState;
import com.ixnotec.edr.androidservice.internal.RequestType;
import com.ixnotec.edr.androidservice.internal.Util;
import com.ixnotec.edr.androidservice.internal.WordSet;
import com.ixnotec.edr.androidservice.internal.WordSetContact;
import com.ixnotec.edr.androidservice.internal.WordSetDefault;
import com.ixnotec.edr.jni.DictationRecognizer;
import com.ixnotec.edr.jni.EDRReturnCode;
import com.ixnotec.edr.jni.Event;
import com.ixnotec.edr.jni.IDictationRecognizerListener;
import com.ixnotec.edr.jni.StringArray;
import com.ixnotec.edr.jni.StringMap;
import com.ixnotec.edr.jni.edr;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shares one DictationRecognizer and one microphone recorder across all client connections; mState
 * and the current-request snapshot are also read from RecognizerListener, which is why they are
 * accessed under the Mediator lock.
 */
public class Mediator extends ServiceResponder {
	// EDR initial settings names
	private static final String EDR_SLEEP_ON_STARTUP_KEY = "recognizer.sleepState.onStartup";

	/**
	 * Upper bound on one live recognition in milliseconds (1000 * 60 = 60000, one minute), used as
	 * the delay of the CANCEL_RECOGNITION_EVENT scheduled in dispatchStartListening.
	 */
	private static final int MAX_RECORDING_TIME = 1000 * 60;

	static {
		// Loaded once when the class is initialized, before the DictationRecognizer in the field
		// initializers is constructed.
		System.loadLibrary("mrec");
		System.loadLibrary("textproc");
		System.loadLibrary("server");
		System.loadLibrary("edrjni");
	}

	private final Logger mLogger = new Logger("Service");

	/**
	 * Starts UNAVAILABLE until initialSetup succeeds.
	 */
	private ServerState mState = ServerState.UNAVAILABLE;
	/**
	 * True from the moment shouldProcess admits a client request until the handler has finished
	 * that message, so a second request arriving meanwhile is refused with
	 * INVALID_IN_CURRENT_STATE instead of being queued.
	 */
	private AtomicBoolean mProcessing = new AtomicBoolean(false);
	/**
	 * Started in the constructor; owns the Looper on which every request and internal event runs.
	 */
	private RequestExecutorThread mRequestThread = new RequestExecutorThread();

	/**
	 * Copy of the last start- or stop-listening request; its arg1 and arg2 (connection and request
	 * ids) label every recognizer event forwarded to clients, and while it is null the listener
	 * drops events.
	 */
	private Message mCurrentRequestProcudingEvent = null;
	/**
	 * Set when the recognizer initializes and cleared when a language switch fails; the
	 * end-of-message step in handleMessage uses it to choose between READY and UNAVAILABLE.
	 */
	private boolean mServiceInitialized = false;
	/**
	 * Folder name of the datapack in use, such as eng-USA, from which the language code is
	 * derived.
	 */
	private String mCurentDatapackLoaded = null;
	/**
	 * Native recognizer wrapper; set to null after a failed init or a restart, and replaced on a
	 * language switch.
	 */
	private DictationRecognizer mRecognizer = new DictationRecognizer();
	/**
	 * Single listener passed to every startRecognition call.
	 */
	private RecognizerListener mRecognizerListener = new RecognizerListener();
	/**
	 * Built in the constructor only after the executor handler exists, because it is given that
	 * handler.
	 */
	private MicRecorder mRecorder;

	public Mediator() {
		mRequestThread.start();
		try {
			// Wait for the thread to be ready; it may have notified before this waits.
			synchronized (mRequestThread.mReadyLock) {
				// The loop also covers spurious wakeups of wait().
				while (mRequestThread.mHandler == null) {
					mRequestThread.mReadyLock.wait();
				}
			}
		} catch (InterruptedException e) {
		}

		mRecorder = new MicRecorder(getRequestHandler());
	}

	// Sends the request to a thread dedicated to process the requests.
	@Override
	protected void dispatchProcessRequest(Message msg) {
		// A refused request has already been answered inside shouldProcess. A new Message with the
		// same fields is posted instead of msg itself, since msg is still in use by the dispatch
		// that delivered it.
		if (shouldProcess(msg)) {
			Message newMsg = Message.obtain(getRequestHandler(), msg.what, msg.arg1, msg.arg2, msg.obj);
			getRequestHandler().sendMessage(newMsg);
		}
	}

	/**
	 * Takes the first two hyphen-joined alphanumeric tokens of a datapack folder name as the
	 * language code: eng-USA gives eng-USA, and eng-USA-large also gives eng-USA because the
	 * tokens cannot contain hyphens and the rest is absorbed by -*.*. A name without such a pair,
	 * for example english, does not match and yields an empty string.
	 */
	private String getLanguageCodeFromDatapackName(String datapackName) {
		Pattern p = Pattern.compile("([a-zA-Z0-9]+-[a-zA-Z0-9]+)-*.*");
		Matcher m = p.matcher(datapackName);
		String languageCode = "";
		if (m.matches()) {
			languageCode = m.group(1);
		}
		return languageCode;
	}

	/**
	 * Installs datapacks and initializes the recognizer once; when mServiceInitialized is already
	 * true the call does nothing. msg may be null, and its obj is read as a Boolean boot flag. On
	 * success the state is left LOADING or SLEEPING and the handler's end-of-message step turns
	 * LOADING into READY; on any failure mServiceInitialized stays false and that step sets
	 * UNAVAILABLE.
	 */
	protected void initialSetup(Message msg) {
		if (mServiceInitialized == false) {
			setState(ServerState.LOADING);

			PackageInstaller packageInstaller = new PackageInstaller(Mediator.this);

			// A failed install leaves the recognizer uninitialized and nothing else is tried.
			if (packageInstaller.install() == false) {
				mLogger.fatal("Couldn\'t install the datapacks.");
			} else {
				edr.EDRRegisterLogCallback(mLogger);
				
				// Use the latest datapacks loaded.
				String latestDatapackLoaded = mPreferences.getLatestDatapackLanguageCode();
				// The datapack saved by the last successful language switch is reused; eng-USA is
				// the fallback when none was saved.
				if (latestDatapackLoaded != null) {
					mCurentDatapackLoaded = latestDatapackLoaded;
				} else {
					mCurentDatapackLoaded = "eng-USA";
				}

				StringMap initialSettings = getRecognizerInitialSettings(getLanguageCodeFromDatapackName(mCurentDatapackLoaded),
						mCurentDatapackLoaded);

				// A null msg or a null or false msg.obj counts as not booting.
				boolean serviceBootingUp = false;
				if (msg != null) {
					Boolean bootValue = (Boolean) msg.obj;
					if (bootValue != null && bootValue == true) {
						serviceBootingUp = true;
					}
				}

				// Null when the setting is absent or its value cannot be parsed, otherwise the
				// parsed choice.
				Boolean userDefinedStartInSleepState = null;
				StringBuffer userDefinedStartInSleepValue = new StringBuffer();

				// Check whether the user defined a startup sleep state
				if (initialSettings.getValueForKey(EDR_SLEEP_ON_STARTUP_KEY, userDefinedStartInSleepValue) == EDRReturnCode.EDRRETURNCODE_SUCCESS) {
					try {
						userDefinedStartInSleepState = Preferences.getBooleanValue(userDefinedStartInSleepValue.toString());
					} catch (Exception ex) {
						mLogger.error("Received invalid value for \'" + EDR_SLEEP_ON_STARTUP_KEY + "\'. Reason: " + ex.getMessage());
					}
				}

				// It could have failed, so we check to see if we must go to
				// sleep or not on startup
				boolean lastRecordedSleepState = mPreferences.getLastSleepState();
				// An explicit user value always decides: true sleeps, and false stays awake even
				// after a recorded sleep or at boot. Only when no usable value was given does a
				// recorded sleep or booting put the recognizer to sleep; for example, no user
				// value, last state awake and boot flag true gives startInSleepState true.
				boolean startInSleepState = false;

				// Start in sleep state if the user asked for it
				if (userDefinedStartInSleepState != null && userDefinedStartInSleepState == true) {
					startInSleepState = true;
				}

				// Do we start in sleep state because the user didn't specify
				// and the last time we went in sleep state?
				if (userDefinedStartInSleepState == null && lastRecordedSleepState == true) {
					startInSleepState = true;
				}

				// Do we start in sleep state because the service is booting up?
				if (userDefinedStartInSleepState == null && serviceBootingUp) {
					startInSleepState = true;
				}

				// Add the initial startup state property into the initial
				// settings. If needed.
				if (startInSleepState) {
					// Written only when sleeping is chosen; otherwise the map keeps the user's own
					// entry, if any, as it was.
					initialSettings.setValueForKey(EDR_SLEEP_ON_STARTUP_KEY, "true");
				}

				// Initialize the recognizer
				EDRReturnCode ret = mRecognizer.init(initialSettings);
				// The native map is released once init has returned; each StringMap, StringArray
				// and native word set in this class is released the same way after the call that
				// uses it.
				initialSettings.delete();

				if (ret == EDRReturnCode.EDRRETURNCODE_SUCCESS) {
					mServiceInitialized = true;

					// The recognizer started asleep, so the reported state must match; otherwise
					// LOADING is left for the end-of-message step to turn into READY.
					if (startInSleepState) {
						setState(ServerState.SLEEPING);
					}
				} else {
					// With the state ending UNAVAILABLE, dispatchSwitchLanguage, which accepts
					// that state and checks for a null recognizer, is the path that builds a new
					// one.
					mRecognizer.finish();
					mRecognizer.delete();
					mRecognizer = null;
				}
			}
		}
	}

	/**
	 * Every request and internal event is posted to this handler and handled in order.
	 */
	@Override
	protected Handler getRequestHandler() {
		return mRequestThread.mHandler;
	}

	/**
	 * Builds the recognizer's start-up settings for a datapack folder under the app's external
	 * files directory. The caller owns the returned native map and must delete it.
	 */
	private StringMap getRecognizerInitialSettings(String languageCode, String folderName) {
		// Get the external folder
		File externalFolder = getExternalFilesDir(null);
		File tempFolder = getCacheDir();
		String profilesFolderPath = externalFolder.getPath() + "/profiles";

		File profileFolderDir = new File(profilesFolderPath);

		// Create root folder path to store user profiles
		if (profileFolderDir.exists() == false) {
			// A failure is only logged; the profiles path is still handed to the recognizer.
			if (profileFolderDir.mkdirs() == false || profileFolderDir.isDirectory() == false) {
				mLogger.fatal("Can\'t create the root folder path to store the users profiles at \'" + profilesFolderPath + "\'.");
			}
		}

		StringMap initialSettings = new StringMap();

		initialSettings.setValueForKey("log.level", "4");
		initialSettings.setValueForKey("recognizer.languageCode", languageCode);
		// For folderName eng-USA this is the external files directory followed by
		// /datapacks/eng-USA.
		initialSettings.setValueForKey("recognizer.datapackPath", externalFolder.getPath() + "/datapacks/" + folderName);
		initialSettings.setValueForKey("recognizer.profilesPath", profilesFolderPath);
		initialSettings.setValueForKey("tempPath", tempFolder.getPath());
		initialSettings.setValueForKey("event.audioSampleInformation.enabled", "true");
		initialSettings.setValueForKey("recognizer.utteranceDetection", "true");
		initialSettings.setValueForKey("recognizer.sleepState.unloadAcousticModel", "true");
		initialSettings.setValueForKey("recognizer.sleepState.unloadTopicModel", "true");
		initialSettings.setValueForKey("recognizer.sleepState.topicUnloadStrategy", "0");
		initialSettings.setValueForKey("recognizer.updateUserAcousticProfile", "true");

		Map<String, String> settingsMap = mPreferences.getInitialValues();

		// Applied after the defaults, so a stored key such as log.level replaces the default 4 set
		// above.
		for (String key : settingsMap.keySet()) {
			initialSettings.setValueForKey(key, settingsMap.get(key));
		}

		return initialSettings;
	}

	// Make sure the event/request must be processed
	private boolean shouldProcess(Message msg) {
		// The flag taken here is released by the executor handler after the admitted message has
		// been handled, not in this method.
		boolean ret = true;

		// Requests for the server state (1) are always processed
		if (msg.what != RequestType.SERVER_STATE) {
			// compareAndSet returns true only if it sets the AtomicBoolean,
			// which means no other request is being processed.
			// false->true succeeds: not processing, this request is taken.
			// true->true fails: a request is already being processed.
			if (mProcessing.compareAndSet(false, true) == false) {
				sendInvalidInCurrentState(msg);
				ret = false;
			}
		}

		return ret;
	}

	// This must be use instead of mState
	private synchronized void setState(ServerState state) {
		// The callback fires only on a real change, so repeated calls with the same value, as in
		// the end-of-message step, send nothing.
		if (mState != state) {
			mState = state;

			mCallback.onServiceState(state);
		}
	}

	private synchronized ServerState getState() {
		return mState;
	}

	// Sends a response back to the client when the request has
	// been completed.
	private void sendCompletedResponse(Message msg, ReturnCode code) {
		// msg.arg1 = connection id
		// msg.arg2 = req id
		int connectionId = msg.arg1;
		int requestId = msg.arg2;

		int requestType = msg.what;

		// COMPLETED responses end a request; IN_PROGRESS ones from sendInProgressResponse carry no
		// code, and each dispatcher that sends one follows it with a COMPLETED response.
		mCallback.onResponse(connectionId, requestId, requestType, RequestState.COMPLETED, code);
	}

	// Sends a response back to the client when the request is being
	// processed
	private void sendInProgressResponse(Message msg) {
		// msg.arg1 = connection id
		// msg.arg2 = req id
		int connectionId = msg.arg1;
		int requestId = msg.arg2;

		int requestType = msg.what;

		mCallback.onResponse(connectionId, requestId, requestType, RequestState.IN_PROGRESS, null);
	}

	// Sends an invalid state response to the client
	private void sendInvalidInCurrentState(Message msg) {
		// msg.arg1 = connection id
		// msg.arg2 = req id
		int connectionId = msg.arg1;
		int requestId = msg.arg2;

		int requestType = msg.what;

		mCallback.onResponse(connectionId, requestId, requestType, RequestState.COMPLETED, ReturnCode.INVALID_IN_CURRENT_STATE);
	}

	// Duplicates a message
	private Message copyRequestContent(Message original) {
		// A plain new Message rather than one from the pool, so it stays valid after the Looper
		// recycles the original once handleMessage returns; the listener reads its arg1 and arg2
		// later.
		Message cpy = new Message();

		cpy.what = original.what;
		cpy.arg1 = original.arg1;
		cpy.arg2 = original.arg2;
		cpy.obj = original.obj;

		return cpy;
	}

	/**
	 * Synchronized on the Mediator, the same lock RecognizerListener holds while reading the
	 * snapshot, so the listener always sees the latest one.
	 */
	private synchronized void setCurrentRequestProcudingEvent(Message msg) {
		mCurrentRequestProcudingEvent = copyRequestContent(msg);
	}

	/**
	 * Handles events reposted by RecognizerListener; msg.obj is the event bundle and arg1/arg2 the
	 * ids of the request it belongs to. The event is forwarded before the state changes, so
	 * clients receive END_OF_RECOGNITION while the state is still RECOGNIZING.
	 */
	private void dispatchASREvent(Message msg) {
		Bundle bundle = (Bundle) msg.obj;
		int connectionId = msg.arg1;
		int requestId = msg.arg2;

		// valueOf throws IllegalArgumentException for a name outside EventType, so the bundle must
		// carry an EventType name under event_type.
		EventType eventType = EventType.valueOf(bundle.getString("event_type"));

		mCallback.onEvent(connectionId, requestId, bundle);

		// Clear the pending timeout once the recognition ended
		switch (eventType) {
		// This is what returns the server to READY after a stop request, since
		// dispatchStopListening leaves the state RECOGNIZING; the pending one-minute cancel is
		// removed so it does not fire afterwards.
		case END_OF_RECOGNITION:
			getRequestHandler().removeMessages(CANCEL_RECOGNITION_EVENT);
			setState(ServerState.READY);
			break;
		default:
			break;
		}
	}

	/**
	 * Starts a recognition session from READY. Per-session settings come from two parallel arrays
	 * in the bundle and are used only when both exist, are non-empty and have equal lengths;
	 * otherwise an empty map is passed. A recognition.filePath key marks file input, in which case
	 * the microphone is not started. On success the state becomes RECOGNIZING, which the
	 * end-of-message step leaves untouched.
	 */
	private void dispatchStartListening(Message msg) {
		if (getState() != ServerState.READY) {
			sendInvalidInCurrentState(msg);
		} else {
			setState(ServerState.PROCESSING);

			// Recorded before startRecognition so events raised during the start already carry
			// this request's ids.
			setCurrentRequestProcudingEvent(msg);

			Bundle bundle = (Bundle) msg.obj;

			// Create the settings
			StringMap settings = new StringMap();

			boolean fileBasedRecognition = false;

			if (bundle != null) {
				String[] keys = bundle.getStringArray("settings map keys");
				String[] values = bundle.getStringArray("settings map values");

				if (keys != null && values != null && keys.length > 0 && keys.length == values.length) {
					mLogger.info("Received the following recognition settings.");

					int i = 0;

					// Keys and values are paired by position: keys[i] goes with values[i].
					for (String key : keys) {
						if (key.equals("recognition.filePath")) {
							fileBasedRecognition = true;
						}

						settings.setValueForKey(key, values[i]);

						mLogger.info("\'" + key + "\'=\'" + values[i] + "\'");

						i++;
					}
				}
			}

			EDRReturnCode ret = mRecognizer.startRecognition(settings, mRecognizerListener);

			settings.delete();

			// The microphone is started only after the recognizer accepted the session; if the
			// microphone then fails, the session is cancelled and reported as FAILED through the
			// mapper.
			if ((ret == EDRReturnCode.EDRRETURNCODE_SUCCESS) && (fileBasedRecognition == false) && (mRecorder.startRecording() == false)) {
				mRecognizer.cancelRecognition();
				ret = EDRReturnCode.EDRRETURNCODE_FAILED;
			}

			if (ret == EDRReturnCode.EDRRETURNCODE_SUCCESS) {
				setState(ServerState.RECOGNIZING);
				sendCompletedResponse(msg, ReturnCode.SUCCESSFUL);

				// Add a message to make sure that the recording doesn't exceed
				// 1 minute max.
				getRequestHandler().removeMessages(CANCEL_RECOGNITION_EVENT);

				// Removing any earlier timeout first keeps at most one pending; if it fires while
				// still RECOGNIZING, dispatchInternalCancelEvent ends the session without a client
				// response.
				Message newMsg = Message.obtain(getRequestHandler(), CANCEL_RECOGNITION_EVENT, 0, 0, null);
				getRequestHandler().sendMessageDelayed(newMsg, MAX_RECORDING_TIME);
			} else {
				// A failed start returns to READY directly, and the mapped code tells the client
				// why.
				setState(ServerState.READY);

				// Form an error code.
				sendCompletedResponse(msg, ReturnCodeMapper.EDRReturnCodeToServiceReturnCode(ret));
			}
		}
	}

	/**
	 * Ends audio input but leaves the state RECOGNIZING: the recognizer still has to finish, and
	 * its END_OF_RECOGNITION event sets READY. Updating the snapshot makes the remaining events
	 * carry the stop request's ids instead of the start request's.
	 */
	private void dispatchStopListening(Message msg) {
		if (getState() != ServerState.RECOGNIZING) {
			sendInvalidInCurrentState(msg);
		} else {
			// Keep a copy of this request so the recognizer events are sent for it.
			setCurrentRequestProcudingEvent(msg);

			// Removed so the timeout cannot cancel the session while the final result is pending.
			getRequestHandler().removeMessages(CANCEL_RECOGNITION_EVENT);

			mRecorder.stopRecording();

			EDRReturnCode ret = mRecognizer.stopRecognition();

			// Audio buffers still queued behind this request are discarded; since the state stays
			// RECOGNIZING, dispatchAudioDataEvent would otherwise push them after stopRecognition.
			getRequestHandler().removeMessages(AUDIO_DATA_EVENT);

			if (ret == EDRReturnCode.EDRRETURNCODE_SUCCESS) {
				sendCompletedResponse(msg, ReturnCode.SUCCESSFUL);
			} else {
				sendCompletedResponse(msg, ReturnCodeMapper.EDRReturnCodeToServiceReturnCode(ret));
			}
		}
	}

	/**
	 * Unlike stop, cancel does not update the snapshot and sets READY itself.
	 */
	private void dispatchCancelRecognition(Message msg) {
		if (getState() != ServerState.RECOGNIZING) {
			sendInvalidInCurrentState(msg);
		} else {
			getRequestHandler().removeMessages(CANCEL_RECOGNITION_EVENT);

			mRecorder.stopRecording();

			EDRReturnCode ret = mRecognizer.cancelRecognition();
			
			getRequestHandler().removeMessages(AUDIO_DATA_EVENT);

			if (ret == EDRReturnCode.EDRRETURNCODE_SUCCESS) {
				sendCompletedResponse(msg, ReturnCode.SUCCESSFUL);
			} else {
				sendCompletedResponse(msg, ReturnCodeMapper.EDRReturnCodeToServiceReturnCode(ret));
			}

			// READY is set even when cancelRecognition failed.
			setState(ServerState.READY);
		}
	}

	/**
	 * Pushes one audio buffer, carried as a byte array in msg.obj; buffers arriving in any other
	 * state or after the recognizer was torn down are dropped without a response.
	 */
	private void dispatchAudioDataEvent(Message msg) {
		// The buffer can only be pushed when in recording state
		if (getState() == ServerState.RECOGNIZING && mRecognizer != null) {
			// Note: next line of code may throw ClassCastException if obj
			// is not a byte array.
			byte[] audioData = (byte[]) msg.obj;

			// Make sure the data is not null
			if (audioData != null) {
				mRecognizer.pushAudio(audioData);
			}
		}
	}

	/**
	 * Runs when the delayed CANCEL_RECOGNITION_EVENT fires after MAX_RECORDING_TIME. It sends no
	 * response and does nothing if the session already ended.
	 */
	private void dispatchInternalCancelEvent(Message msg) {
		if (getState() == ServerState.RECOGNIZING) {
			mRecorder.stopRecording();
			mRecognizer.cancelRecognition();

			setState(ServerState.READY);
		}
	}

	/**
	 * Like most request handlers below, it leaves the state PROCESSING and relies on the
	 * end-of-message step in handleMessage to return to READY.
	 */
	private void dispatchResetSpeakerProfile(Message msg) {
		if (getState() != ServerState.READY) {
			sendInvalidInCurrentState(msg);
		} else {
			setState(ServerState.PROCESSING);

			sendInProgressResponse(msg);

			EDRReturnCode ret = mRecognizer.resetSpeakerProfile();

			if (ret == EDRReturnCode.EDRRETURNCODE_SUCCESS) {
				sendCompletedResponse(msg, ReturnCode.SUCCESSFUL);
			} else {
				sendCompletedResponse(msg, ReturnCodeMapper.EDRReturnCodeToServiceReturnCode(ret));
			}
		}
	}

	/**
	 * Also allowed while SLEEPING or LOADING, as it only lists installed datapacks and does not
	 * touch the recognizer; entered from SLEEPING, the end-of-message step puts the state back to
	 * SLEEPING. The list goes out as a SUPPORTED_LANGUAGES event before the completion response.
	 */
	private void dispatchQueryLanguages(Message msg) {
		if (getState() != ServerState.READY && getState() != ServerState.SLEEPING && getState() != ServerState.LOADING) {
			sendInvalidInCurrentState(msg);
		} else {
			setState(ServerState.PROCESSING);

			int connectionId = msg.arg1;
			int requestId = msg.arg2;

			PackageInstaller packageInstaller = new PackageInstaller(Mediator.this);

			// Get the datapacks installed
			String[] languages = packageInstaller.getInstalledDatapacks();

			Bundle bundle = new Bundle();

			bundle.putString("event_type", EventType.SUPPORTED_LANGUAGES.name());
			bundle.putStringArray("supported_languages", languages);

			mCallback.onEvent(connectionId, requestId, bundle);

			sendCompletedResponse(msg, ReturnCode.SUCCESSFUL);
		}
	}

	/**
	 * Replaces the recognizer with one built for another installed datapack. It is also accepted
	 * while UNAVAILABLE, which makes it the way back after a failed initialization. Asking for the
	 * datapack already in use answers SUCCESSFUL without reloading, and a failed init clears
	 * mServiceInitialized so the end-of-message step reports UNAVAILABLE.
	 */
	private void dispatchSwitchLanguage(Message msg) {
		if (getState() != ServerState.READY && getState() != ServerState.UNAVAILABLE) {
			sendInvalidInCurrentState(msg);
		} else {
			setState(ServerState.PROCESSING);

			sendInProgressResponse(msg);

			Bundle bundle = (Bundle) msg.obj;

			// The bundle must hold a language string; it is compared exactly with the installed
			// datapack names.
			String askedDatapack = bundle.getString("language");

			// Nothing to reload if the language is the same.
			if (askedDatapack.equals(mCurentDatapackLoaded) == false) {
				PackageInstaller packageInstaller = new PackageInstaller(Mediator.this);

				String[] datapacks = packageInstaller.getInstalledDatapacks();

				boolean found = false;

				for (String datapack : datapacks) {
					if (askedDatapack.equals(datapack)) {
						found = true;
						break;
					}
				}

				if (found == false) {
					mLogger.error("The datapack \'" + askedDatapack + "\' is not available.");
					sendCompletedResponse(msg, ReturnCode.FAILED);
					// Returns with the state still PROCESSING; the end-of-message step restores
					// READY or UNAVAILABLE from mServiceInitialized.
					return;
				} else {
					// Use the asked datapack
					mCurentDatapackLoaded = askedDatapack;

					// None is left after a failed init.
					if (mRecognizer != null) {
						mRecognizer.finish();
						mRecognizer.delete();
					}

					mRecognizer = new DictationRecognizer();

					// mCurentDatapackLoaded already names the asked datapack here, even if init
					// below fails.
					StringMap initialSettings = getRecognizerInitialSettings(getLanguageCodeFromDatapackName(mCurentDatapackLoaded),
							mCurentDatapackLoaded);
					EDRReturnCode ret = mRecognizer.init(initialSettings);
					initialSettings.delete();

					if (ret == EDRReturnCode.EDRRETURNCODE_SUCCESS) {
						// Saved only on success, so initialSetup on the next start reloads the
						// last datapack that initialized.
						mPreferences.saveLatestDatapackLanguageCode(askedDatapack);

						mServiceInitialized = true;

						sendCompletedResponse(msg, ReturnCode.SUCCESSFUL);
					} else {
						mServiceInitialized = false;

						mRecognizer.finish();
						mRecognizer.delete();
						mRecognizer = null;

						// Form an error code.
						sendCompletedResponse(msg, ReturnCodeMapper.EDRReturnCodeToServiceReturnCode(ret));
					}
				}
			} else {
				sendCompletedResponse(msg, ReturnCode.SUCCESSFUL);
			}
		}
	}

	/**
	 * Converts the client's word set, sent as bytes under word_set, into the matching native type
	 * and registers it. Contact sets are rebuilt entry by entry, each map becoming one contact;
	 * default sets copy each item string. A bundle without word_set bytes gets INVALID_PARAMETER,
	 * and a type that is neither class gets FAILED.
	 */
	private void dispatchRegisterWordSet(Message msg) {
		if (getState() != ServerState.READY) {
			sendInvalidInCurrentState(msg);
		} else {
			setState(ServerState.PROCESSING);

			Bundle bundle = (Bundle) msg.obj;

			if (bundle.getByteArray("word_set") == null) {
				sendCompletedResponse(msg, ReturnCode.INVALID_PARAMETER);
			} else {
				WordSet wordSet = Util.bundleToWordSet(bundle, "word_set");

				EDRReturnCode ret;

				if (wordSet instanceof WordSetContact) {
					mLogger.info("Received a contact word set.");

					WordSetContact wsContact = (WordSetContact) wordSet;

					com.ixnotec.edr.jni.WordSetContact wsC = new com.ixnotec.edr.jni.WordSetContact();

					wsC.init(wsContact.getId(), wsContact.getOptions());

					Iterator<HashMap<String, String>> itr = wsContact.getContent();

					while (itr.hasNext()) {
						HashMap<String, String> map = itr.next();

						// Fields missing from an entry are passed as empty strings; keys other
						// than the five name keys are logged and ignored.
						String fullname = "";
						String firstname = "";
						String lastname = "";
						String middlename = "";
						String nickname = "";

						for (Map.Entry<String, String> entry : map.entrySet()) {
							String key = entry.getKey();
							String value = entry.getValue();

							if (key.equals(WordSetContact.CONTACT_FULLNAME)) {
								fullname = value;
							} else if (key.equals(WordSetContact.CONTACT_FIRSTNAME)) {
								firstname = value;
							} else if (key.equals(WordSetContact.CONTACT_LASTNAME)) {
								lastname = value;
							} else if (key.equals(WordSetContact.CONTACT_MIDDLENAME)) {
								middlename = value;
							} else if (key.equals(WordSetContact.CONTACT_NICKNAME)) {
								nickname = value;
							} else {
								mLogger.warning("Received a default word set.");
							}
						}

						wsC.addContact(fullname, firstname, lastname, middlename, nickname);
					}

					ret = mRecognizer.registerWordSet(wsC);

					wsC.delete();
				} else if (wordSet instanceof WordSetDefault) {
					mLogger.info("Received a default word set.");

					WordSetDefault wsDefault = (WordSetDefault) wordSet;

					com.ixnotec.edr.jni.WordSetDefault wsD = new com.ixnotec.edr.jni.WordSetDefault();

					wsD.init(wsDefault.getId(), wsDefault.getOptions());

					Iterator<String> itr = wsDefault.getContent();

					while (itr.hasNext()) {
						String item = itr.next();

						wsD.addItem(item);
					}

					ret = mRecognizer.registerWordSet(wsD);

					wsD.delete();
				} else {
					mLogger.error("Unknown WordSet type.");

					ret = EDRReturnCode.EDRRETURNCODE_FAILED;
				}

				if (ret == EDRReturnCode.EDRRETURNCODE_SUCCESS) {
					sendCompletedResponse(msg, ReturnCode.SUCCESSFUL);
				} else {
					sendCompletedResponse(msg, ReturnCodeMapper.EDRReturnCodeToServiceReturnCode(ret));
				}
			}
		}
	}

	private void dispatchUnregisterWordSet(Message msg) {
		if (getState() != ServerState.READY) {
			sendInvalidInCurrentState(msg);
		} else {
			setState(ServerState.PROCESSING);

			Bundle bundle = (Bundle) msg.obj;

			// A missing word_set_id answers INVALID_PARAMETER before the recognizer is called.
			String id = bundle.getString("word_set_id");

			if (id == null) {
				sendCompletedResponse(msg, ReturnCode.INVALID_PARAMETER);
			} else {
				EDRReturnCode ret = mRecognizer.unregisterWordSet(id);

				if (ret == EDRReturnCode.EDRRETURNCODE_SUCCESS) {
					sendCompletedResponse(msg, ReturnCode.SUCCESSFUL);
				} else {
					sendCompletedResponse(msg, ReturnCodeMapper.EDRReturnCodeToServiceReturnCode(ret));
				}
			}
		}
	}

	private void dispatchBuildWordSets(Message msg) {
		if (getState() != ServerState.READY) {
			sendInvalidInCurrentState(msg);
		} else {
			setState(ServerState.PROCESSING);

			sendInProgressResponse(msg);

			Bundle bundle = (Bundle) msg.obj;
			// Here word_set_id is read as a string array, unlike the single id used for
			// unregistering.
			String[] ids = bundle.getStringArray("word_set_id");

			if (ids == null) {
				sendCompletedResponse(msg, ReturnCode.INVALID_PARAMETER);
			} else {
				StringArray idArray = new StringArray();

				// Copies the ids in order into a native array; an empty array is passed on as is.
				for (int i = 0; i != ids.length; ++i) {
					idArray.push(ids[i]);
				}

				EDRReturnCode ret = mRecognizer.buildWordSets(idArray);

				idArray.delete();

				if (ret == EDRReturnCode.EDRRETURNCODE_SUCCESS) {
					sendCompletedResponse(msg, ReturnCode.SUCCESSFUL);
				} else {
					sendCompletedResponse(msg, ReturnCodeMapper.EDRReturnCodeToServiceReturnCode(ret));
				}
			}
		}
	}

	private void dispatchUnbuildWordSets(Message msg) {
		if (getState() != ServerState.READY) {
			sendInvalidInCurrentState(msg);
		} else {
			setState(ServerState.PROCESSING);

			sendInProgressResponse(msg);

			EDRReturnCode ret = mRecognizer.unbuildWordSets();

			if (ret == EDRReturnCode.EDRRETURNCODE_SUCCESS) {
				sendCompletedResponse(msg, ReturnCode.SUCCESSFUL);
			} else {
				sendCompletedResponse(msg, ReturnCodeMapper.EDRReturnCodeToServiceReturnCode(ret));
			}
		}
	}

	/**
	 * Puts the recognizer to sleep from READY and persists that, so initialSetup starts asleep
	 * next time unless the user set recognizer.sleepState.onStartup. On failure the state is
	 * PROCESSING, which the end-of-message step turns back into READY.
	 */
	private void dispatchSleepEvent(Message msg) {
		if (getState() != ServerState.READY) {
			sendInvalidInCurrentState(msg);
		} else {
			setState(ServerState.PROCESSING);

			sendInProgressResponse(msg);

			EDRReturnCode ret = mRecognizer.sleep();

			// Run the garbage collection to get rid of the memory.
			System.gc();

			if (ret == EDRReturnCode.EDRRETURNCODE_SUCCESS) {
				mPreferences.setLastSleepState(true);

				setState(ServerState.SLEEPING);

				sendCompletedResponse(msg, ReturnCode.SUCCESSFUL);
			} else {
				sendCompletedResponse(msg, ReturnCodeMapper.EDRReturnCodeToServiceReturnCode(ret));
			}
		}
	}

	/**
	 * Wakes the recognizer from SLEEPING and persists the awake state. If wake fails, previous
	 * state SLEEPING and current PROCESSING make the end-of-message step restore SLEEPING.
	 */
	private void dispatchWakeEvent(Message msg) {
		if (getState() != ServerState.SLEEPING) {
			sendInvalidInCurrentState(msg);
		} else {
			setState(ServerState.PROCESSING);

			sendInProgressResponse(msg);

			EDRReturnCode ret = mRecognizer.wake();

			if (ret == EDRReturnCode.EDRRETURNCODE_SUCCESS) {
				mPreferences.setLastSleepState(false);

				setState(ServerState.READY);

				sendCompletedResponse(msg, ReturnCode.SUCCESSFUL);
			} else {
				sendCompletedResponse(msg, ReturnCodeMapper.EDRReturnCodeToServiceReturnCode(ret));
			}
		}
	}

	/**
	 * Stores start-up settings read by later initializations; nothing is applied to the running
	 * recognizer and no state check is made. Pairs with a null key or value are skipped,
	 * mismatched or empty arrays fail the whole request, and a missing bundle counts as success.
	 */
	private void dispatchSetInitialSettings(Message msg) {
		if (mPreferences == null) {
			sendCompletedResponse(msg, ReturnCode.FAILED);
		} else {
			Bundle bundle = (Bundle) msg.obj;

			if (bundle == null) {
				// Do nothing
				sendCompletedResponse(msg, ReturnCode.SUCCESSFUL);
			} else {
				String[] keys = bundle.getStringArray("settings map keys");
				String[] values = bundle.getStringArray("settings map values");

				HashMap<String, String> settings = new HashMap<String, String>();

				if (keys != null && values != null && keys.length > 0 && keys.length == values.length) {
					mLogger.info("Received the following initial settings.");

					int i = 0;

					for (String key : keys) {
						if (key != null && values[i] != null) {
							settings.put(key, values[i]);

							mLogger.info("\'" + key + "\'=\'" + values[i] + "\'");
						}

						i++;
					}

					mPreferences.setInitialValues(settings);

					sendCompletedResponse(msg, ReturnCode.SUCCESSFUL);
				} else {
					sendCompletedResponse(msg, ReturnCode.FAILED);
				}
			}
		}
	}

	/**
	 * Tears down the recognizer and ends the process with System.exit(0) right after the response,
	 * so the end-of-message step and flag reset never run for this request.
	 */
	private void dispatchRestart(Message msg) {
		if (getState() != ServerState.READY && getState() != ServerState.SLEEPING) {
			sendInvalidInCurrentState(msg);
		} else {
			setState(ServerState.PROCESSING);

			mRecognizer.finish();
			mRecognizer.delete();

			mRecognizer = null;

			sendCompletedResponse(msg, ReturnCode.SUCCESSFUL);

			// Terminate the process.
			System.exit(0);
		}
	}

	// The listener for the recognizer
	private class RecognizerListener implements IDictationRecognizerListener {
		/**
		 * Reposts each recognizer event to the executor thread as ASR_EVENT, tagged with the
		 * snapshot's connection and request ids. The Mediator lock is held while reading the
		 * snapshot and state; getState locks the same monitor, which is reentrant. Events before
		 * any listening request, or that EventBundler turns into a null bundle, are dropped.
		 */
		@Override
		public void eventCallback(Event event) {
			synchronized(Mediator.this) {
				if ( mCurrentRequestProcudingEvent != null ) {
					EventBundler bundler = new EventBundler(event, getState());
					Bundle bundle = bundler.toBundle();

					if (bundle != null) {
						Message msg = Message.obtain(getRequestHandler(), ASR_EVENT, mCurrentRequestProcudingEvent.arg1,
								mCurrentRequestProcudingEvent.arg2, bundle);
						getRequestHandler().sendMessage(msg);
					}
				}
			}
		}
	}

	// The request executor thread
	private class RequestExecutorThread extends Thread {
		/**
		 * Assigned on the executor thread inside run; the constructor waits on mReadyLock until it
		 * is set.
		 */
		public Handler mHandler = null;
		public Object mReadyLock = new Object();

		@Override
		public void run() {
			// Must precede the Handler below, whose no-argument constructor binds to this thread's
			// Looper.
			Looper.prepare();

			mHandler = new Handler() {
				// Handles one message at a time in post order, so requests never overlap with
				// audio pushes or recognizer events.
				@Override
				public void handleMessage(Message msg) {
					// Captured before dispatch so the end-of-message step can tell that a request
					// started from SLEEPING.
					ServerState previousState = Mediator.this.getState();

					// Negative types are internal events, positive types are client requests
					if(msg.what < 0) {
						// Internal types other than the four listed, and client request types not
						// listed below, are ignored.
						switch(msg.what) {
							case CANCEL_RECOGNITION_EVENT:
								dispatchInternalCancelEvent(msg);
								break;
							case AUDIO_DATA_EVENT:
								dispatchAudioDataEvent(msg);
								break;
							case ASR_EVENT:
								dispatchASREvent(msg);
								break;	
							case TASK_INITIAL_SETUP:
								initialSetup(msg);
								break;
						}
					} else {
						switch (msg.what) {
						// Answered only with the current state; this request gets no COMPLETED
						// response.
						case RequestType.SERVER_STATE:
							mCallback.onServiceState(Mediator.this.getState());
							break;
						case RequestType.START_LISTENING:
							dispatchStartListening(msg);
							break;
						case RequestType.STOP_LISTENING:
							dispatchStopListening(msg);
							break;
						case RequestType.CANCEL_RECOGNITION:
							dispatchCancelRecognition(msg);
							break;
						case RequestType.RESET_SPEAKER_PROFILE:
							dispatchResetSpeakerProfile(msg);
							break;
						case RequestType.QUERY_LANGUAGES:
							dispatchQueryLanguages(msg);
							break;
						case RequestType.SWITCH_LANGUAGE:
							dispatchSwitchLanguage(msg);
							break;
						case RequestType.REGISTER_WORD_SET:
							dispatchRegisterWordSet(msg);
							break;
						case RequestType.UNREGISTER_WORD_SET:
							dispatchUnregisterWordSet(msg);
							break;
						case RequestType.BUILD_WORD_SETS:
							dispatchBuildWordSets(msg);
							break;
						case RequestType.UNBUILD_WORD_SETS:
							dispatchUnbuildWordSets(msg);
							break;
						case RequestType.SLEEP:
							dispatchSleepEvent(msg);
							break;
						case RequestType.WAKE:
							dispatchWakeEvent(msg);
							break;
						case RequestType.SETINITSETTINGS:
							dispatchSetInitialSettings(msg);
							break;
						case RequestType.RESTART:
							dispatchRestart(msg);
							break;
						}
					}

					// End-of-message step: SLEEPING then PROCESSING (a failed wake, or a language
					// query while asleep) returns to SLEEPING; SLEEPING stays; any other state but
					// RECOGNIZING becomes READY when initialized; otherwise an uninitialized
					// service becomes UNAVAILABLE. The mProcessing flag is then cleared after
					// every message, internal ones included, so the next client request can be
					// admitted.
					ServerState currentState = Mediator.this.getState();

					if (previousState == ServerState.SLEEPING && currentState == ServerState.PROCESSING) {
						// Go back to sleep.
						setState(ServerState.SLEEPING);
					} else if (currentState == ServerState.SLEEPING) {
						setState(ServerState.SLEEPING);
					} else if (currentState != ServerState.RECOGNIZING && mServiceInitialized == true) {
						setState(ServerState.READY);
					} else if (mServiceInitialized == false) {
						setState(ServerState.UNAVAILABLE);
					}

					// Reset the processing flag so we can continue on
					mProcessing.set(false);
				}
			};

			// Notified only after mHandler is assigned, under the same lock the constructor waits
			// on.
			synchronized (mReadyLock) {
				mReadyLock.notifyAll();
			}

			// Runs the message loop for the rest of the thread's life.
			Looper.loop();
		}
	}
}
