/*
 * The service's jobs, each through a real DictationRecognizer client bound to the real Mediator
 * under Robolectric (see Host), with the engine stand-in recognising speech made by espeak-ng.
 */
package com.ixnotec.edr.androidservice.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Looper;
import android.os.RemoteException;

import com.ixnotec.edr.Host;
import com.ixnotec.edr.androidservice.Event;
import com.ixnotec.edr.androidservice.EventAudioSampleInfo;
import com.ixnotec.edr.androidservice.EventResults;
import com.ixnotec.edr.androidservice.EventSupportedLanguages;
import com.ixnotec.edr.androidservice.EventType;
import com.ixnotec.edr.androidservice.IWordSetContact;
import com.ixnotec.edr.androidservice.IWordSetDefault;
import com.ixnotec.edr.androidservice.RequestState;
import com.ixnotec.edr.androidservice.ReturnCode;
import com.ixnotec.edr.androidservice.ServerState;
import com.ixnotec.edr.androidservice.WordSetFactory;
import com.ixnotec.edr.androidservice.internal.IDictationRecognizerIP;
import com.ixnotec.edr.androidservice.internal.IDictationRecognizerListenerIP;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.internal.DoNotInstrument;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class MediatorTest {
    /**
     * The folder lives for the whole class, so the speech made once in makeSpeech is shared by
     * every test.
     */
    @ClassRule
    public static TemporaryFolder sFolder = new TemporaryFolder();
    private static File sSpeech;
    private Host mHost;

    /**
     * Needs espeak-ng and sox on the path. It runs once before any test, and a failure of either
     * tool fails the whole class.
     */
    @BeforeClass
    public static void makeSpeech() throws Exception {
        File raw = sFolder.newFile("raw.wav");
        sSpeech = sFolder.newFile("speech.wav");
        // espeak-ng writes the spoken phrase to raw.wav; later tests expect the recognised words
        // to contain mother.
        run("espeak-ng", "-w", raw.getPath(), "call my mother");
        // Converts to 16 kHz, one channel and 16 bits, the format Host.speak reads after skipping
        // the 44-byte WAV header.
        run("sox", raw.getPath(), "-r", "16000", "-c", "1", "-b", "16", sSpeech.getPath());
    }

    private static void run(String... command) throws Exception {
        // inheritIO shows the tools' output in the test log, and any nonzero exit code fails the
        // assertion.
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
    }

    @Before
    public void setUp() {
        // Each test gets a new Host, and with it a freshly created Mediator and client on the
        // test's application.
        mHost = new Host(false);
        // As after an earlier run that ended awake; a first start sleeps until woken.
        new Preferences(mHost.mApplication).setLastSleepState(false);
    }

    /**
     * Keeps the events of one type in the order they arrived.
     */
    private List<Event> events(EventType type) {
        return mHost.mEvents.stream().filter(e -> e.getType() == type).collect(Collectors.toList());
    }

    /**
     * Joins the words of the first RESULTS event; get(0) throws if no results arrived.
     */
    private String words() {
        return String.join(" ", ((EventResults) events(EventType.RESULTS).get(0)).getResults());
    }

    /**
     * Runs the looper and hands over start commands for 300 ms of real time. This lets follow-up
     * states arrive when there is no single condition to wait for.
     */
    private void settle() {
        long end = System.currentTimeMillis() + 300;
        mHost.idleUntil(() -> System.currentTimeMillis() > end);
    }

    // Jobs
    // ---------------------------------------------------------------------------------------------

    @Test
    public void bindReportsStateAndUnbindUnregisters() {
        // bind returns only once a state other than LOADING or UNAVAILABLE has arrived.
        mHost.bind();
        assertEquals(ServerState.READY, mHost.mState);
        // The client's registration is the only one held by the service.
        assertEquals(1, mHost.mMediator.mListeners.size());
        int states = mHost.mStates.size();
        // getServerState answers through onServiceState rather than a completion, so the test
        // waits for the state list to grow.
        mHost.mClient.getServerState();
        mHost.idleUntil(() -> mHost.mStates.size() > states);
        assertEquals(ServerState.READY, mHost.mState);

        mHost.mClient.unbindFromService();
        // Checked without any idling, so unbindFromService removes the listener within the call
        // itself.
        assertEquals(0, mHost.mMediator.mListeners.size());
    }

    @Test
    public void firstStartInstallsDatapackAndLoads() throws Exception {
        // Clearing the service's preferences makes this start a first start, which installs the
        // datapack before loading.
        mHost.mApplication.getSharedPreferences("com.ixnotec.edr.androidservice.service", 0).edit().clear().commit();
        mHost.bind();
        File version = new File(mHost.mApplication.getExternalFilesDir(null), "datapacks/eng-USA/version.txt");
        // The installed datapack's version file holds 1.
        assertEquals("1", new String(Files.readAllBytes(version.toPath())).trim());
        // A first start reports LOADING and then settles in SLEEPING.
        assertEquals(Arrays.asList(ServerState.LOADING, ServerState.SLEEPING), mHost.mStates.subList(0, 2));
        // Waking from that first sleep succeeds and brings the service to READY.
        assertEquals(ReturnCode.SUCCESSFUL, mHost.await(mHost.mClient.wake()));
        assertEquals(ServerState.READY, mHost.mState);
    }

    @Test
    public void bootStartsSleeping() {
        // BootReceiver starts Mediator with the boot action. After idle delivers the broadcast,
        // bind's idleUntil passes the started intent to onStartCommand.
        mHost.mApplication.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Delivers the broadcast before bind, so the boot start command is queued first.
        shadowOf(Looper.getMainLooper()).idle();
        mHost.bind();
        assertEquals(ServerState.SLEEPING, mHost.mState);
    }

    @Test
    public void fileDictationGivesTheWords() {
        mHost.bind();
        // The file path in the parameters supplies the audio, so no microphone periods need to be
        // fired.
        int id = mHost.mClient.startListening(Collections.singletonMap("recognition.filePath", sSpeech.getPath()));
        // SUCCESSFUL only confirms that recognition started; the words arrive later as events.
        assertEquals(ReturnCode.SUCCESSFUL, mHost.await(id));
        mHost.awaitEvent("END_OF_RECOGNITION");
        // The recognised words are passed as the message, so a failure shows what was heard.
        assertTrue(words(), words().contains("mother"));
        settle();
        // Once the recognition has ended, the service returns to READY.
        assertEquals(ServerState.READY, mHost.mState);
    }

    @Test
    public void microphoneDictationGivesPowerThenTheWords() throws Exception {
        mHost.bind();
        mHost.speak(sSpeech);
        assertEquals(ReturnCode.SUCCESSFUL, mHost.await(mHost.mClient.startListening(null)));
        // An accepted microphone start moves the service to RECOGNIZING right away.
        assertEquals(ServerState.RECOGNIZING, mHost.mState);
        // A failed read drops that period's chunk and is not read again.
        mHost.failReads(2);
        // A single notification with two failing reads armed, to show how many reads one period
        // makes.
        mHost.notifyPeriod();
        // Waits until at least one read has happened; settle then lets any further reads from that
        // period happen.
        mHost.idleUntil(() -> mHost.failedReadsLeft() < 2);
        settle();
        // Only one read was made and it failed, so 1 failure is left. The failed chunk is dropped
        // and not retried; clearing the count lets record read the speech cleanly.
        assertEquals(1, mHost.failedReadsLeft());
        mHost.failReads(0);
        mHost.record();
        List<Event> power = events(EventType.AUDIO_SAMPLE_INFORMATION);
        assertFalse(power.isEmpty());
        // Some chunk must be louder than -60 dBFS, which only the speech part of the data reaches,
        // not the zero padding.
        assertTrue(power.stream().anyMatch(e -> ((EventAudioSampleInfo) e).getPowerdBFS() > -60));

        // Stopping finishes the recognition, so END_OF_RECOGNITION and the results follow.
        assertEquals(ReturnCode.SUCCESSFUL, mHost.await(mHost.mClient.stopListening()));
        mHost.awaitEvent("END_OF_RECOGNITION");
        assertTrue(words(), words().contains("mother"));
    }

    @Test
    public void recordingIsCutAfterSixtySeconds() {
        mHost.bind();
        // No speech is queued and no period fires; only the looper clock matters in this test.
        assertEquals(ReturnCode.SUCCESSFUL, mHost.await(mHost.mClient.startListening(null)));
        // After 59 seconds of looper time the recording is still running.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        settle();
        assertEquals(ServerState.RECOGNIZING, mHost.mState);
        // The 60th second makes the service end the recording by itself and return to READY.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        mHost.idleUntil(() -> mHost.mState == ServerState.READY);
        // Nothing is left to stop, so stopListening is refused for the current state.
        assertEquals(ReturnCode.INVALID_IN_CURRENT_STATE, mHost.await(mHost.mClient.stopListening()));
    }

    @Test
    public void cancelGivesNoResults() throws Exception {
        mHost.bind();
        mHost.speak(sSpeech);
        assertEquals(ReturnCode.SUCCESSFUL, mHost.await(mHost.mClient.startListening(null)));
        // Cancelled before any period fired. The service goes back to READY and sends no RESULTS
        // event.
        assertEquals(ReturnCode.SUCCESSFUL, mHost.await(mHost.mClient.cancelRecognition()));
        settle();
        assertEquals(ServerState.READY, mHost.mState);
        assertTrue(events(EventType.RESULTS).isEmpty());
    }

    @Test
    public void resetSpeakerProfileClearsTheProfiles() throws Exception {
        mHost.bind();
        // A profile file created under profiles on the external files directory must be removed by
        // the reset.
        File profile = new File(mHost.mApplication.getExternalFilesDir(null), "profiles/speaker");
        assertTrue(profile.createNewFile());
        assertEquals(ReturnCode.SUCCESSFUL, mHost.await(mHost.mClient.resetSpeakerProfile()));
        // The file is gone once the reset has completed.
        assertFalse(profile.exists());
    }

    @Test
    public void queryLanguagesListsInstalledDatapacks() {
        mHost.bind();
        assertEquals(ReturnCode.SUCCESSFUL, mHost.await(mHost.mClient.queryLanguages()));
        EventSupportedLanguages languages = (EventSupportedLanguages) events(EventType.SUPPORTED_LANGUAGES).get(0);
        // Only eng-USA is installed, so it is the only language listed.
        assertArrayEquals(new String[] { "eng-USA" }, languages.getSupportedLanguages());
    }

    @Test
    public void switchLanguageLoadsAnInstalledDatapackAndRemembersIt() {
        // A start whose datapack fails to load leaves the service unavailable until a switch.
        new Preferences(mHost.mApplication).saveLatestDatapackLanguageCode("fra-FRA");
        // Host.bind would wait past UNAVAILABLE and time out, so the client binds directly and the
        // test waits for that state instead.
        mHost.mClient.bindToService();
        mHost.idleUntil(() -> mHost.mState == ServerState.UNAVAILABLE);
        // Switching to an installed datapack brings the unavailable service back to READY.
        assertEquals(ReturnCode.SUCCESSFUL, mHost.await(mHost.mClient.switchLanguage("eng-USA")));
        settle();
        assertEquals(ServerState.READY, mHost.mState);
        // Switching to the language already loaded succeeds again. fra-FRA, whose datapack fails
        // to load, gives FAILED.
        assertEquals(ReturnCode.SUCCESSFUL, mHost.await(mHost.mClient.switchLanguage("eng-USA")));
        assertEquals(ReturnCode.FAILED, mHost.await(mHost.mClient.switchLanguage("fra-FRA")));

        // An empty directory under datapacks is enough for eng-USA-alt to be accepted as a
        // language.
        assertTrue(new File(mHost.mApplication.getExternalFilesDir(null), "datapacks/eng-USA-alt").mkdirs());
        assertEquals(ReturnCode.SUCCESSFUL, mHost.await(mHost.mClient.switchLanguage("eng-USA-alt")));
        // A successful switch is saved as the latest datapack language for the next start.
        assertEquals("eng-USA-alt", new Preferences(mHost.mApplication).getLatestDatapackLanguageCode());
        settle();
        assertEquals(ServerState.READY, mHost.mState);
    }

    @Test
    public void wordSetsMapTheEngineErrors() {
        mHost.bind();
        IWordSetContact contacts = WordSetFactory.createWordSetContact("contacts", 0);
        // A contact with a nickname as well as full, first and last names.
        contacts.addContact("Ann Lee", "Ann", "Lee", null, "Annie");
        IWordSetDefault items = WordSetFactory.createWordSetDefault("items", 0);
        items.addItem("kettle");
        assertEquals(ReturnCode.SUCCESSFUL, mHost.await(mHost.mClient.registerWordSet(contacts)));
        assertEquals(ReturnCode.SUCCESSFUL, mHost.await(mHost.mClient.registerWordSet(items)));
        // Registering the same id twice is refused.
        assertEquals(ReturnCode.WORDSET_ALREADY_REGISTERED, mHost.await(mHost.mClient.registerWordSet(items)));

        String[] both = { "contacts", "items" };
        // Building an id that was never registered fails before anything is built.
        assertEquals(ReturnCode.WORDSET_NOT_REGISTERED, mHost.await(mHost.mClient.buildWordSets(new String[] { "x" })));
        assertEquals(ReturnCode.SUCCESSFUL, mHost.await(mHost.mClient.buildWordSets(both)));
        // A second build is refused until unbuildWordSets has run; after that, building succeeds
        // again.
        assertEquals(ReturnCode.WORSETS_ALREADY_BUILT, mHost.await(mHost.mClient.buildWordSets(both)));
        assertEquals(ReturnCode.SUCCESSFUL, mHost.await(mHost.mClient.unbuildWordSets()));
        assertEquals(ReturnCode.SUCCESSFUL, mHost.await(mHost.mClient.buildWordSets(both)));

        // A built set can still be unregistered; a second unregister finds nothing.
        assertEquals(ReturnCode.SUCCESSFUL, mHost.await(mHost.mClient.unregisterWordSet("items")));
        assertEquals(ReturnCode.WORDSET_NOT_REGISTERED, mHost.await(mHost.mClient.unregisterWordSet("items")));
    }

    @Test
    public void sleepAndWakeAreRememberedForTheNextStart() {
        mHost.bind();
        assertEquals(ReturnCode.SUCCESSFUL, mHost.await(mHost.mClient.sleep()));
        assertEquals(ServerState.SLEEPING, mHost.mState);
        // While sleeping, a listening request is refused for the current state.
        assertEquals(ReturnCode.INVALID_IN_CURRENT_STATE, mHost.await(mHost.mClient.startListening(null)));

        // A second Host creates a new Mediator on the same application and preferences, as the
        // next start would.
        Host next = new Host(false);
        next.bind();
        assertEquals(ServerState.SLEEPING, next.mState);
        assertEquals(ReturnCode.SUCCESSFUL, next.await(next.mClient.wake()));
        assertEquals(ServerState.READY, next.mState);
        // Waking stores the sleep state as false for the start after this one.
        assertFalse(new Preferences(next.mApplication).getLastSleepState());
    }

    @Test
    public void initialSettingsAreUsedAtTheNextStart() {
        mHost.bind();
        // The setting only affects later starts; the running service stays READY.
        int id = mHost.mClient.setInitialSettings(Collections.singletonMap("recognizer.sleepState.onStartup", "on"));
        assertEquals(ReturnCode.SUCCESSFUL, mHost.await(id));
        assertEquals(ServerState.READY, mHost.mState);

        Host next = new Host(false);
        next.bind();
        // The new start reads the saved setting and begins asleep.
        assertEquals(ServerState.SLEEPING, next.mState);
    }

    @Test
    public void restartEndsTheProcessAndTheClientRebinds() {
        mHost.bind();
        // After the process ends and the client hears of the disconnect, the client reports
        // UNAVAILABLE.
        restartAndEndTheProcess();
        assertEquals(ServerState.UNAVAILABLE, mHost.mState);
        // Android creates the service again, and the client rebinds.
        mHost.createService();
        // The client rebinds by itself once the service exists again; the new Mediator holds only
        // its listener.
        mHost.idleUntil(() -> mHost.mState == ServerState.READY);
        assertEquals(1, mHost.mMediator.mListeners.size());

        // A client that unbinds before the service is back stays unbound.
        restartAndEndTheProcess();
        // Unbinding while the service is gone must cancel the pending rebind.
        mHost.mClient.unbindFromService();
        mHost.createService();
        // One second of looper time gives a rebind, if one were still pending, time to happen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        settle();
        // The new Mediator has no listener, so the client did not come back.
        assertEquals(0, mHost.mMediator.mListeners.size());
    }

    private void restartAndEndTheProcess() {
        // The previous manager is kept and restored in finally, so later tests can exit the JVM
        // normally.
        SecurityManager manager = System.getSecurityManager();
        System.setSecurityManager(new ExitAsThreadEnd());
        try {
            assertEquals(ReturnCode.SUCCESSFUL, mHost.await(mHost.mClient.restart()));
        } finally {
            System.setSecurityManager(manager);
        }
        // Android tells the client that the process is gone.
        for (ServiceConnection connection : new ArrayList<>(shadowOf(mHost.mApplication).getBoundServiceConnections())) {
            // Each bound connection is told that the service is gone, as Android reports a service
            // whose process ended. The loop walks a copy of the shadow's list.
            connection.onServiceDisconnected(Host.COMPONENT);
        }
    }

    /**
     * Ends the thread that calls System.exit quietly, as the end of the process would. Left out of
     * Robolectric's instrumentation, whose call sites would ask it for permissions again.
     */
    @DoNotInstrument
    static class ExitAsThreadEnd extends SecurityManager {
        /**
         * Allows every permission, so installing this manager and restoring the old one are not
         * refused.
         */
        @Override
        public void checkPermission(Permission permission) {
        }

        /**
         * Turns System.exit into the end of the calling thread alone; the JVM and the test keep
         * running.
         */
        @Override
        public void checkExit(int status) {
            // An uncaught ThreadDeath ends its thread without a stack trace being printed.
            throw new ThreadDeath();
        }
    }

    // Errors
    // ---------------------------------------------------------------------------------------------

    @Test
    public void requestInTheWrongStateIsRefused() {
        mHost.bind();
        // Nothing is being recorded, so there is nothing to stop; READY cannot be woken either.
        assertEquals(ReturnCode.INVALID_IN_CURRENT_STATE, mHost.await(mHost.mClient.stopListening()));
        assertEquals(ReturnCode.INVALID_IN_CURRENT_STATE, mHost.await(mHost.mClient.wake()));
    }

    @Test
    public void secondRequestWhileOneRunsIsRefused() throws Exception {
        mHost.bind();
        CountDownLatch busy = new CountDownLatch(1);
        // Blocks the service's request handler, so the first request stays pending while the
        // second arrives.
        mHost.mMediator.getRequestHandler().post(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
            }
        });
        int first = mHost.mClient.sleep();
        // Sent while the first request is still pending, so it is refused for the current state.
        int second = mHost.mClient.queryLanguages();
        assertEquals(ReturnCode.INVALID_IN_CURRENT_STATE, mHost.await(second));
        // Releases the handler; the queued sleep request then runs and succeeds.
        busy.countDown();
        assertEquals(ReturnCode.SUCCESSFUL, mHost.await(first));
    }

    @Test
    public void requestWithoutServiceIsUnavailable() {
        // bindService now returns false, so the client never connects.
        shadowOf(mHost.mApplication).declareComponentUnbindable(Host.COMPONENT);
        assertFalse(mHost.mClient.bindToService());
        int id = mHost.mClient.queryLanguages();
        // A request made with no connection completes with a null code and the SERVICE_UNAVAILABLE
        // request state.
        assertNull(mHost.await(id));
        assertEquals(RequestState.SERVICE_UNAVAILABLE, mHost.mRequestStates.get(id));
    }

    @Test
    public void missingParametersAreInvalid() {
        mHost.bind();
        // A null word set id and a null id array are both refused as invalid parameters.
        assertEquals(ReturnCode.INVALID_PARAMETER, mHost.await(mHost.mClient.unregisterWordSet(null)));
        assertEquals(ReturnCode.INVALID_PARAMETER, mHost.await(mHost.mClient.buildWordSets(null)));
    }

    @Test
    public void seventeenthConnectionIsRefusedUntilIdleOnesAreDropped() throws Exception {
        mHost.bind();
        // A second channel to the same Mediator that bypasses the client. The client already holds
        // connection 1, so new ids start at 2.
        IDictationRecognizerIP service = IDictationRecognizerIP.Stub.asInterface(mHost.mMediator.onBind(new Intent()));
        Listener listener = new Listener(false);
        for (int i = 2; i <= 16; i++) {
            // Ids 2 to 16, which brings the total to 16 connections; the next one gets -1.
            assertEquals(i, service.registerToService(listener));
        }
        assertEquals(-1, service.registerToService(listener));
        // Freeing connection 16 makes room for one more. Ids keep counting instead of reusing 16,
        // so the new one is 17.
        service.unregisterFromService(16);
        assertEquals(17, service.registerToService(listener));
        assertEquals(-1, service.registerToService(listener));

        // Connections idle for more than 30 minutes make room.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(31));
        // After 31 minutes of looper time, the connections left idle have been dropped. Only the
        // new connection 18 remains, and the client's connection 1 is gone too.
        assertEquals(18, service.registerToService(listener));
        assertEquals(1, mHost.mMediator.mListeners.size());

        // A dead client is dropped, and the next one still gets every state.
        assertEquals(19, service.registerToService(new Listener(true)));
        // Registered after the dead listener, which got 19, so that it receives states only after
        // the dead one has failed.
        Listener next = new Listener(false);
        assertEquals(20, service.registerToService(next));
        // Sends a request on connection 20 with no Bundle. Every listener is told of the states it
        // causes, and the dead one throws on the first of them.
        service.processRequest(20, 1, 12, null);
        mHost.idleUntil(() -> next.mStates.contains("SLEEPING"));
        // Connection 20 still gets both states, PROCESSING and then SLEEPING, even though the dead
        // listener failed.
        assertEquals(Arrays.asList("PROCESSING", "SLEEPING"), next.mStates);
        // 19 was dropped when it threw, so 18 and 20 are the two left.
        assertEquals(2, mHost.mMediator.mListeners.size());
    }

    /**
     * A client's listener as the service holds it; a dead one throws, as a call to an ended
     * process does.
     */
    private static class Listener extends IDictationRecognizerListenerIP.Stub {
        /**
         * States arrive as strings, in the form sent across the binder.
         */
        final List<String> mStates = new ArrayList<String>();
        private final boolean mDead;

        Listener(boolean dead) {
            mDead = dead;
        }

        @Override
        public void onEvent(int connectionId, int requestId, Bundle event) {
        }

        @Override
        public void onResponse(int connectionId, int requestId, int requestType, String state, String code) {
        }

        @Override
        public void onServiceState(int connectionId, String state) throws RemoteException {
            if (mDead) {
                // Throws as a call into an ended process does, and this is what makes the service
                // drop the listener.
                throw new RemoteException();
            }
            mStates.add(state);
        }
    }
}
