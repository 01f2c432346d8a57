/*
 * Does the host's part under Robolectric, as Android would: creates the real Mediator declared in
 * the manifest, hands its binder to the client's bindService, passes every started-service intent
 * to onStartCommand, and plays the microphone by feeding Robolectric's AudioRecord from PCM data
 * and firing the recorder's periodic notification. As the client listener, it keeps (and may
 * print) every response, event and state change that a real DictationRecognizer client receives.
 * Used by the start and by the tests.
 */
package com.ixnotec.edr;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioRecord;
import android.os.Looper;

import com.ixnotec.edr.androidservice.Event;
import com.ixnotec.edr.androidservice.EventAudioSampleInfo;
import com.ixnotec.edr.androidservice.EventResults;
import com.ixnotec.edr.androidservice.EventSupportedLanguages;
import com.ixnotec.edr.androidservice.IDictationRecognizerListener;
import com.ixnotec.edr.androidservice.RequestState;
import com.ixnotec.edr.androidservice.ReturnCode;
import com.ixnotec.edr.androidservice.ServerState;
import com.ixnotec.edr.androidservice.internal.DictationRecognizer;
import com.ixnotec.edr.androidservice.service.Mediator;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

public class Host implements IDictationRecognizerListener {
    private static final long TIMEOUT = 180 * 1000;
    // AudioRecord's native event code for a periodic notification
    private static final int NATIVE_EVENT_NEW_POS = 3;

    public static final ComponentName COMPONENT = new ComponentName("com.ixnotec.edr.androidservice.service",
            Mediator.class.getName());

    public final Application mApplication = RuntimeEnvironment.getApplication();
    public Mediator mMediator;
    public final DictationRecognizer mClient;
    public ServerState mState = null;
    public final List<ServerState> mStates = new ArrayList<ServerState>();
    public final Map<Integer, ReturnCode> mCompleted = new HashMap<Integer, ReturnCode>();
    public final Map<Integer, RequestState> mRequestStates = new HashMap<Integer, RequestState>();
    public final List<Event> mEvents = new ArrayList<Event>();
    private final boolean mPrint;
    private int mStartId = 0;
    private byte[] mSpeech = new byte[0];
    private int mSpeechPosition = 0;
    private int mFailedReads = 0;

    public Host(boolean print) {
        mPrint = print;
        createService();
        mClient = new DictationRecognizer(mApplication, this);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                return readSpeech(audioData, offsetInBytes, sizeInBytes);
            }
        });
    }

    /**
     * Creates the service, as Android does when a client first starts it or after its process
     * ended, and hands its binder to the next bindService.
     */
    public void createService() {
        mMediator = Robolectric.buildService(Mediator.class).create().get();
        shadowOf(mApplication).setComponentNameAndServiceForBindService(COMPONENT, mMediator.onBind(new Intent()));
    }

    /**
     * Binds the client and waits until the service has set up and reported a settled state.
     */
    public void bind() {
        mClient.bindToService();
        idleUntil(() -> mState != null && mState != ServerState.LOADING && mState != ServerState.UNAVAILABLE);
    }

    /**
     * Waits for the request's completion and returns its code; SERVICE_UNAVAILABLE gives null.
     */
    public ReturnCode await(int requestId) {
        idleUntil(() -> mCompleted.containsKey(requestId));
        return mCompleted.get(requestId);
    }

    public void awaitEvent(String type) {
        idleUntil(() -> mEvents.stream().anyMatch(e -> e.getType().name().equals(type)));
    }

    /**
     * Runs the main looper and hands started services their start command until the condition
     * holds; the clock moves with real time.
     */
    public void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + TIMEOUT;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out; state " + mState);
            }
            Intent started;
            while ((started = shadowOf(mApplication).getNextStartedService()) != null) {
                mMediator.onStartCommand(started, 0, ++mStartId);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    // Microphone
    // ---------------------------------------------------------------------------------------------

    /**
     * What the microphone hears next: the PCM data of a 16 kHz mono 16-bit WAV file, then silence.
     */
    public synchronized void speak(File wav) throws Exception {
        byte[] file = Files.readAllBytes(wav.toPath());
        mSpeech = Arrays.copyOfRange(file, 44, file.length);
        mSpeechPosition = 0;
    }

    /**
     * The next count reads give an error code, as a microphone in trouble does.
     */
    public synchronized void failReads(int count) {
        mFailedReads = count;
    }

    public synchronized int failedReadsLeft() {
        return mFailedReads;
    }

    private synchronized int readSpeech(byte[] audioData, int offset, int size) {
        if (mFailedReads > 0) {
            mFailedReads--;
            return AudioRecord.ERROR_INVALID_OPERATION;
        }
        Arrays.fill(audioData, offset, offset + size, (byte) 0);
        int count = Math.max(0, Math.min(size, mSpeech.length - mSpeechPosition));
        System.arraycopy(mSpeech, mSpeechPosition, audioData, offset, count);
        mSpeechPosition += size;
        return size;
    }

    private synchronized int speechPosition() {
        return mSpeechPosition;
    }

    /**
     * Fires the recorder's periodic notification, as the device does every period, until the
     * speech has been read.
     */
    public void record() {
        while (speechPosition() < mSpeech.length) {
            int position = speechPosition();
            if (!notifyPeriod()) {
                return;
            }
            idleUntil(() -> speechPosition() > position);
        }
    }

    /**
     * Fires the recorder's periodic notification once; false when no recorder is set up.
     */
    public boolean notifyPeriod() {
        Object recorder = ReflectionHelpers.getField(mMediator, "mRecorder");
        AudioRecord audioRecord = ReflectionHelpers.getField(recorder, "mAudioRecord");
        if (audioRecord != null) {
            ReflectionHelpers.callStaticMethod(AudioRecord.class, "postEventFromNative",
                    ClassParameter.from(Object.class, new WeakReference<AudioRecord>(audioRecord)),
                    ClassParameter.from(int.class, NATIVE_EVENT_NEW_POS), ClassParameter.from(int.class, 0),
                    ClassParameter.from(int.class, 0), ClassParameter.from(Object.class, null));
        }
        return audioRecord != null;
    }

    // Client listener
    // ---------------------------------------------------------------------------------------------

    private void print(String line) {
        if (mPrint) {
            System.out.println(line);
        }
    }

    @Override
    public void onEvent(int requestId, Event event) {
        String content = "";
        if (event instanceof EventResults) {
            content = " " + Arrays.toString(((EventResults) event).getResults());
        } else if (event instanceof EventAudioSampleInfo) {
            content = " " + ((EventAudioSampleInfo) event).getPowerdBFS() + " dBFS";
        } else if (event instanceof EventSupportedLanguages) {
            content = " " + Arrays.toString(((EventSupportedLanguages) event).getSupportedLanguages());
        }
        print("event    #" + requestId + " " + event.getType() + content);
        mEvents.add(event);
    }

    @Override
    public void onResponse(int requestId, RequestState requestState, ReturnCode returnCode) {
        print("response #" + requestId + " " + requestState + (returnCode != null ? " " + returnCode : ""));
        mRequestStates.put(requestId, requestState);
        if (requestState != RequestState.IN_PROGRESS) {
            mCompleted.put(requestId, returnCode);
        }
    }

    @Override
    public void onServiceState(ServerState serviceState) {
        print("state    " + serviceState);
        mState = serviceState;
        mStates.add(serviceState);
    }
}
