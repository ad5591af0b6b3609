/*
 * Tests drive Unity3DSpeechRecognition's static API under Robolectric and check each message it
 * sends to the game object, read back from log entries tagged "Unity". They also fire recognizer
 * callbacks through ShadowSpeechRecognizer or the plug-in's own listener. Two shadows run in every
 * test. Microphone sets the amplitude, can make start() fail and records which threads poll the
 * amplitude. Recognizer counts the stops that reach the recognizer. The plug-in keeps its state in
 * static fields and can leave amplitude poll threads running, so setUp resets those fields and
 * waits for the threads before each test.
 */
package be.valtalio.unity3dspeechrecognition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowSpeechRecognizerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Unity3DSpeechRecognitionTest.Microphone.class, Unity3DSpeechRecognitionTest.Recognizer.class})
public class Unity3DSpeechRecognitionTest {

    // Result and event messages end each entry with this separator, so expected strings are built
    // with it rather than with a literal newline.
    private static final String NL = System.lineSeparator();
    // The full message sent when an error ends recognition without auto restart: state 1 followed
    // directly by the error text, which must match character for character.
    private static final String ERROR_IDLE = "OnChangeState: 1Error occured when recognizing speech, going back go idle state";

    /** The microphone: the test sets its amplitude and whether it starts. */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        /**
         * Read by whichever thread polls the amplitude, hence volatile; each test sets it to make
         * the room quiet or loud.
         */
        static volatile int amplitude;
        /**
         * When true, start() throws before the recorder starts, so every retry by the plug-in
         * fails the same way.
         */
        static volatile boolean startFails;
        /**
         * Counts every call to start(), including ones that throw, so a test can check the number
         * of retries.
         */
        static volatile int starts;
        /** The threads that polled the amplitude, to wait for at the next test. */
        static final Set<Thread> pollers = ConcurrentHashMap.newKeySet();
        /**
         * Stays null until start() succeeds, so a poll before any start counts as a poll from
         * another thread.
         */
        private Thread startedOn;
        /**
         * Becomes true after the first amplitude read since start(); a second read on the starting
         * thread then fails the test.
         */
        private boolean peakReset;

        /**
         * MediaRecorder's getMaxAmplitude returns the peak since the last call. Reads from other
         * threads are recorded as pollers and always allowed. On the starting thread only one read
         * is allowed, the one that resets the peak, which means the repeated polling must run on a
         * separate thread.
         */
        @Implementation
        protected int getMaxAmplitude() {
            if (Thread.currentThread() != startedOn) {
                pollers.add(Thread.currentThread());
            }
            else if (peakReset) {
                // The caller only resets the peak after start(): the poll has a thread of its own.
                throw new AssertionError("the amplitude is polled on the thread that started the microphone");
            }
            peakReset = true;
            return amplitude;
        }

        /**
         * Counting happens before the failure check, so a test with startFails set still sees each
         * attempt, for example 5 in aMicrophoneThatWontStartIsTriedFiveTimes.
         */
        @Override
        @Implementation
        protected void start() {
            starts++;
            if (startFails) {
                throw new IllegalStateException("microphone busy");
            }
            super.start();
            // Recorded only after a successful start, so a failed start does not change which
            // thread counts as the starter.
            startedOn = Thread.currentThread();
            peakReset = false;
        }
    }

    /** Robolectric's recognizer, counting the stops that it gets. */
    @Implements(className = "android.speech.SpeechRecognizerImpl", isInAndroidSdk = false, minSdk = 35)
    public static class Recognizer extends ShadowSpeechRecognizerImpl {
        /**
         * Static because the recognizer object is created inside the plug-in; setUp sets it back
         * to zero.
         */
        static int stops;

        /**
         * Counts the call and does nothing more, so a stop never fires callbacks on its own; tests
         * trigger results or errors themselves.
         */
        @Implementation
        protected void stopListening() {
            stops++;
        }
    }

    private Activity activity;

    // Runs before every test because the plug-in's static fields and any poll thread from an
    // earlier test outlive that test.
    @Before
    public void setUp() throws InterruptedException {
        // The class's fields are static and outlive a test: set them back to what its static block sets.
        ReflectionHelpers.setStaticField(Unity3DSpeechRecognition.class, "state", 0);
        // Joins the previous test's poll threads before the logs are used, so none of them sends a
        // message into this test.
        awaitPollEnd();
        Microphone.amplitude = 0;
        Microphone.startFails = false;
        Microphone.starts = 0;
        Recognizer.stops = 0;
        ReflectionHelpers.setStaticField(Unity3DSpeechRecognition.class, "startTryCount", 0);
        // These private flags are reached by reflection; each is set to false.
        for (final String name : new String[] {"disableSendingStateChange", "restartOnResume", "canStopListener", "forceStopOnReady"}) {
            ReflectionHelpers.setStaticField(Unity3DSpeechRecognition.class, name, false);
        }
        // Drops any recorder left by the previous test.
        ReflectionHelpers.setStaticField(Unity3DSpeechRecognition.class, "mRecorder", null);
        Unity3DSpeechRecognition.unityActivity = null;
        Unity3DSpeechRecognition.maxResults = 5;
        Unity3DSpeechRecognition.preferredLanguage = "en-US";
        setEnableFlags(false);
        Unity3DSpeechRecognition.autoRestart = false;
        Unity3DSpeechRecognition.autoRestartOnResume = false;
        Unity3DSpeechRecognition.externalStopCalled = false;
        Unity3DSpeechRecognition.autoRestartAmpThreshold = 0.5f;
        // A fresh activity for each test, which init and the availability check receive.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    // Turns all seven optional callbacks on or off together.
    private static void setEnableFlags(final boolean on) {
        Unity3DSpeechRecognition.enableOnBeginningOfSpeech = on;
        Unity3DSpeechRecognition.enableOnBufferReceived = on;
        Unity3DSpeechRecognition.enableOnEndOfSpeech = on;
        Unity3DSpeechRecognition.enableOnEvent = on;
        Unity3DSpeechRecognition.enableOnPartialResults = on;
        Unity3DSpeechRecognition.enableOnReadyForSpeech = on;
        Unity3DSpeechRecognition.enableOnRmsChanged = on;
    }

    /** What reached the game object since the last call, without its name. */
    private static List<String> sent() {
        final List<String> messages = new ArrayList<>();
        for (final ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg.startsWith("SpeechRecognition.") ? item.msg.substring("SpeechRecognition.".length()) : item.msg);
        }
        ShadowLog.clear();
        return messages;
    }

    /** Waits for the amplitude poll threads to end, for two seconds each at most. */
    private static void awaitPollEnd() throws InterruptedException {
        for (final Thread poller : Microphone.pollers) {
            poller.join(2000);
            assertFalse(poller.isAlive());
        }
        Microphone.pollers.clear();
    }

    /** Runs the UI thread until the poll thread's message arrives, for two seconds at most. */
    private static List<String> awaitSent(final String message) throws InterruptedException {
        final List<String> messages = new ArrayList<>();
        for (int i = 0; i < 200 && !messages.contains(message); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            messages.addAll(sent());
        }
        return messages;
    }

    // The plug-in creates its recognizer internally, so tests use Robolectric's record of the most
    // recently created one.
    private static ShadowSpeechRecognizer recognizer() {
        return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    // The plug-in's private listener, called directly for callbacks that ShadowSpeechRecognizer
    // has no trigger for, such as onBeginningOfSpeech, onBufferReceived and onEvent.
    private static RecognitionListener listener() {
        return ReflectionHelpers.getStaticField(Unity3DSpeechRecognition.class, "instance");
    }

    // Builds a results bundle whose RESULTS_RECOGNITION list holds the phrases in the order given.
    private static Bundle results(final String... phrases) {
        final Bundle bundle = new Bundle();
        bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(phrases)));
        return bundle;
    }

    /** Init, start and ready: state 3, with nothing sent yet. */
    private void listening() {
        Unity3DSpeechRecognition.initSpeechRecognition(activity);
        Unity3DSpeechRecognition.startListening();
        recognizer().triggerOnReadyForSpeech(new Bundle());
        sent();
    }

    /** Auto restart on, then results: listening for sound (2). */
    private void listeningForSound() {
        Unity3DSpeechRecognition.autoRestart = true;
        listening();
        recognizer().triggerOnResults(results("hello"));
        // The results go to the game first, and then state 2 follows instead of idle.
        assertEquals(Arrays.asList("OnResults: hello" + NL, "OnChangeState: 2"), sent());
    }

    @Test
    public void recognitionIsAvailableOnlyWithASpeechService() {
        assertFalse(Unity3DSpeechRecognition.isRecognitionAvailable(activity));
        final ComponentName service = new ComponentName("speech.service", "speech.service.Recognizer");
        shadowOf(activity.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(activity.getPackageManager()).addIntentFilterForService(service, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        assertTrue(Unity3DSpeechRecognition.isRecognitionAvailable(activity));
    }

    @Test
    public void initGoesIdleOnceAndRefusesASecondTime() {
        Unity3DSpeechRecognition.initSpeechRecognition(activity);
        // Read without clearing, so the sent() call below returns this message again along with
        // the refusal.
        assertEquals("SpeechRecognition.OnChangeState: 1", ShadowLog.getLogsForTag("Unity").get(0).msg);
        Unity3DSpeechRecognition.initSpeechRecognition(activity);
        assertEquals(Arrays.asList("OnChangeState: 1", "OnChangeState: 1Can't initialize speech recognizer: has already been initialized"), sent());
    }

    @Test
    public void startListeningAsksForSpeechInThePreferredLanguage() {
        Unity3DSpeechRecognition.preferredLanguage = "fr-FR";
        Unity3DSpeechRecognition.maxResults = 3;
        Unity3DSpeechRecognition.initSpeechRecognition(activity);
        sent();
        Unity3DSpeechRecognition.startListening();
        final Intent intent = recognizer().getLastRecognizerIntent();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, intent.getAction());
        assertEquals("fr-FR", intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        assertEquals(3, intent.getIntExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 0));
        assertEquals(Arrays.asList("OnChangeState: 4"), sent());
    }

    @Test
    public void startListeningIsRefusedBeforeInitAndWhileBusy() {
        Unity3DSpeechRecognition.startListening();
        assertEquals(Arrays.asList("OnChangeState: 0Can't start listening to speech: Speech recognizer is not initialized"), sent());
        Unity3DSpeechRecognition.initSpeechRecognition(activity);
        Unity3DSpeechRecognition.startListening();
        assertEquals(Arrays.asList("OnChangeState: 1", "OnChangeState: 4"), sent());
        Unity3DSpeechRecognition.startListening();
        assertEquals(Arrays.asList("OnChangeState: 4Can't start listening to speech: Already preparing to listen to speech"), sent());
        recognizer().triggerOnReadyForSpeech(new Bundle());
        sent();
        Unity3DSpeechRecognition.startListening();
        assertEquals(Arrays.asList("OnChangeState: 3Can't start listening to speech: Already listening to speech"), sent());
    }

    @Test
    public void readyForSpeechListensAndCarriesOutAStopThatCameBefore() {
        Unity3DSpeechRecognition.initSpeechRecognition(activity);
        Unity3DSpeechRecognition.startListening();
        Unity3DSpeechRecognition.stopListening();
        assertEquals(0, Recognizer.stops);
        sent();
        recognizer().triggerOnReadyForSpeech(new Bundle());
        assertEquals(1, Recognizer.stops);
        assertEquals(Arrays.asList("OnChangeState: 3"), sent());
    }

    @Test
    public void stopListeningStopsTheRecognizerOnlyWhenListening() {
        Unity3DSpeechRecognition.stopListening();
        assertEquals(Arrays.asList("OnChangeState: 0Can't stop listening to speech: speech recognizer not initialized"), sent());
        Unity3DSpeechRecognition.initSpeechRecognition(activity);
        sent();
        Unity3DSpeechRecognition.stopListening();
        assertEquals(Arrays.asList("OnChangeState: 1Can't stop listening to speech: speech recognizer not listening to sound or speech"), sent());
        listening();
        Unity3DSpeechRecognition.stopListening();
        assertEquals(1, Recognizer.stops);
    }

    @Test
    public void resultsGoToTheGameThenIdle() {
        listening();
        recognizer().triggerOnResults(results("turn left", "turn right"));
        assertEquals(Arrays.asList("OnResults: turn left" + NL + "turn right" + NL, "OnChangeState: 1"), sent());
        listening();
        recognizer().triggerOnResults(new Bundle());
        assertEquals(Arrays.asList("OnChangeState: 1"), sent());
    }

    @Test
    public void errorsGoToTheGameThenIdleAndNoMatchIsAnEmptyResult() {
        listening();
        recognizer().triggerOnError(SpeechRecognizer.ERROR_NETWORK);
        assertEquals(Arrays.asList("OnError: 2", ERROR_IDLE), sent());
        listening();
        recognizer().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        assertEquals(Arrays.asList("OnResults: ", ERROR_IDLE), sent());
        Unity3DSpeechRecognition.startListening();
        recognizer().triggerOnError(SpeechRecognizer.ERROR_NETWORK);
        final int stops = Recognizer.stops;
        listening();
        assertEquals(stops, Recognizer.stops);
    }

    @Test
    public void optionalEventsAreSentOnlyWithTheirFlags() {
        final Bundle event = new Bundle();
        event.putString("key", "value");
        final List<List<String>> runs = new ArrayList<>();
        for (final boolean on : new boolean[] {false, true}) {
            setEnableFlags(on);
            Unity3DSpeechRecognition.initSpeechRecognition(activity);
            Unity3DSpeechRecognition.startListening();
            sent();
            recognizer().triggerOnReadyForSpeech(new Bundle());
            listener().onBeginningOfSpeech();
            listener().onBufferReceived("abc".getBytes());
            recognizer().triggerOnRmsChanged(2.5f);
            recognizer().triggerOnPartialResults(results("turn"));
            listener().onEvent(9, event);
            recognizer().triggerOnEndOfSpeech();
            runs.add(sent());
            // An empty result sends the plug-in back to idle, so the next pass can start again.
            recognizer().triggerOnResults(new Bundle());
        }
        assertEquals(Arrays.asList("OnChangeState: 3"), runs.get(0));
        assertEquals(Arrays.asList("OnReadyForSpeech: ", "OnChangeState: 3", "OnBeginningOfSpeech: ", "OnBufferReceived: abc",
                "OnRmsChanged: 2.5", "OnPartialResults: " + SpeechRecognizer.RESULTS_RECOGNITION + NL + "[turn]" + NL,
                "OnEvent: 9" + NL + "key" + NL + "value" + NL, "OnEndOfSpeech: "), runs.get(1));
    }

    @Test
    public void autoRestartListensForSoundThenForSpeechWhenLoudEnough() throws InterruptedException {
        listeningForSound();
        Microphone.amplitude = 1350;
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(), sent());
        Microphone.amplitude = 1351;
        assertEquals(Arrays.asList("OnChangeState: 4"), awaitSent("OnChangeState: 4"));
    }

    @Test
    public void autoRestartFollowsTimeoutAndNoMatchButNoOtherError() {
        Unity3DSpeechRecognition.autoRestart = true;
        for (final int error : new int[] {SpeechRecognizer.ERROR_SPEECH_TIMEOUT, SpeechRecognizer.ERROR_NO_MATCH}) {
            listening();
            recognizer().triggerOnError(error);
            assertEquals(Arrays.asList(error == 7 ? "OnResults: " : "OnError: 6", "OnChangeState: 2"), sent());
            Unity3DSpeechRecognition.stopListening();
            sent();
        }
        listening();
        recognizer().triggerOnError(SpeechRecognizer.ERROR_NETWORK);
        assertEquals(Arrays.asList("OnError: 2", ERROR_IDLE), sent());
    }

    @Test
    public void aUsersStopEndsAutoRestart() throws InterruptedException {
        listeningForSound();
        Unity3DSpeechRecognition.stopListening();
        assertEquals(Arrays.asList("OnChangeState: 1"), sent());
        awaitPollEnd();

        listening();
        // The earlier stop in state 2 never reached the recognizer, and it was not kept for this
        // ready event.
        assertEquals(0, Recognizer.stops);
        Unity3DSpeechRecognition.stopListening();
        recognizer().triggerOnError(SpeechRecognizer.ERROR_SPEECH_TIMEOUT);
        assertEquals(Arrays.asList("OnError: 6", ERROR_IDLE), sent());
    }

    @Test
    public void aMicrophoneThatWontStartIsTriedFiveTimes() {
        Microphone.startFails = true;
        Unity3DSpeechRecognition.autoRestart = true;
        listening();
        recognizer().triggerOnResults(results("hello"));
        assertEquals(Arrays.asList("OnResults: hello" + NL, "OnChangeState: 1Can't listen to sound: microphone busy"), sent());
        assertEquals(5, Microphone.starts);
    }

    @Test
    public void quitStopsListeningAndPauseGoesIdleSilentlyUntilResumeListensForSound() {
        listening();
        Unity3DSpeechRecognition.quit();
        assertEquals(1, Recognizer.stops);
        recognizer().triggerOnResults(new Bundle());
        for (final boolean restart : new boolean[] {false, true}) {
            Unity3DSpeechRecognition.autoRestartOnResume = restart;
            listening();
            Unity3DSpeechRecognition.pause();
            assertEquals(Arrays.asList(), sent());
            Unity3DSpeechRecognition.resume();
            assertEquals(restart ? Arrays.asList("OnChangeState: 2") : Arrays.asList(), sent());
        }
        assertEquals(3, Recognizer.stops);
    }
}
