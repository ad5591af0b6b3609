/*
 * Bridges Android's SpeechRecognizer to a Unity scene. Unity calls the static methods, and
 * results, errors and state codes go back through UnitySendMessage to a game object named
 * SpeechRecognition. One static state machine with codes 0 to 4 is shared by the static API, the
 * single listener instance and a background polling thread. initSpeechRecognition must run first:
 * it creates the recognizer on the UI thread and moves to idle. With autoRestart set, a finished
 * session hands over to a MediaRecorder that watches microphone loudness and starts a new
 * recognition session once the loudness passes a threshold.
 */
package be.valtalio.unity3dspeechrecognition;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;

import com.unity3d.player.UnityPlayer;

import java.nio.charset.Charset;
import java.util.ArrayList;

/**
 * One instance is created during init and registered as the recognizer's listener; its callbacks
 * read and write the same static fields as the static API.
 */
public class Unity3DSpeechRecognition implements RecognitionListener {

    /**
     * State codes sent as the leading digits of each OnChangeState message: 0 before init, 1 idle,
     * 2 recorder watching amplitude, 3 recognizer ready for speech, 4 recognizer started but not
     * yet ready.
     */
    private static final int STATE_NOT_INIT = 0;
    private static final int STATE_IDLE = 1;
    private static final int STATE_LISTEN_SOUND = 2;
    private static final int STATE_LISTEN_SPEECH = 3;
    private static final int STATE_LISTEN_SPEECH_INIT = 4;
    private static SpeechRecognizer speechRecognizer;
    private static Unity3DSpeechRecognition instance;
    /**
     * Shared buffer for every callback payload, cleared with setLength(0) before each use.
     */
    private static StringBuilder sb;
    private static String lineSeperator;
    private static Charset utf8;
    private static MediaRecorder mRecorder;
    public static Activity unityActivity;
    /**
     * maxResults and preferredLanguage are read each time startListening builds its intent, so a
     * change takes effect on the next session.
     */
    public static int maxResults;
    public static String preferredLanguage;

    /**
     * These flags gate the optional callbacks; onError, onResults and state changes are forwarded
     * regardless of them.
     */
    public static boolean enableOnBeginningOfSpeech;
    public static boolean enableOnBufferReceived;
    public static boolean enableOnEndOfSpeech;
    public static boolean enableOnEvent;
    public static boolean enableOnPartialResults;
    public static boolean enableOnReadyForSpeech;
    public static boolean enableOnRmsChanged;
    /**
     * When true, a session that ends in results, or in a no-match or speech-timeout error, returns
     * to amplitude watching (2) instead of staying idle.
     */
    public static boolean autoRestart;
    public static boolean autoRestartOnResume;
    /**
     * Set by the public stopListening and cleared by startListening; only onError checks it, to
     * block an auto restart.
     */
    public static boolean externalStopCalled;

    /**
     * Compared against getMaxAmplitude()/2700, so the default 0.5 needs a peak above 1350.
     */
    public static float autoRestartAmpThreshold;

    private static int state;

    /**
     * Counts recorder start attempts in startAmpCheck; a successful start sets it back to 0, and a
     * failed attempt is retried while it is below 5.
     */
    private static int startTryCount;

    /**
     * While true, changeState still records the state but sends nothing, so internal steps such as
     * 3 to 1 to 2 reach Unity only as their final state.
     */
    private static boolean disableSendingStateChange;
    private static boolean restartOnResume;
    /**
     * True only between onReadyForSpeech and the next stop; while it is false,
     * stopListeningInternal defers the stop through forceStopOnReady.
     */
    private static boolean canStopListener;
    private static boolean forceStopOnReady;

    static {
        speechRecognizer = null;
        instance = null;
        sb = new StringBuilder();
        lineSeperator = System.getProperty("line.separator");
        utf8 = Charset.forName("UTF-8");
        unityActivity = null;
        Unity3DSpeechRecognition.maxResults = 5;
        Unity3DSpeechRecognition.preferredLanguage = "en-US";
        Unity3DSpeechRecognition.enableOnBeginningOfSpeech = false;
        Unity3DSpeechRecognition.enableOnBufferReceived = false;
        Unity3DSpeechRecognition.enableOnEndOfSpeech = false;
        Unity3DSpeechRecognition.enableOnEvent = false;
        Unity3DSpeechRecognition.enableOnPartialResults = false;
        Unity3DSpeechRecognition.enableOnReadyForSpeech = false;
        Unity3DSpeechRecognition.enableOnRmsChanged = false;
        Unity3DSpeechRecognition.autoRestart = false;
        Unity3DSpeechRecognition.autoRestartOnResume = false;
        Unity3DSpeechRecognition.externalStopCalled = false;
        Unity3DSpeechRecognition.autoRestartAmpThreshold = 0.5f;
        state = STATE_NOT_INIT;
        Unity3DSpeechRecognition.startTryCount = 0;
        Unity3DSpeechRecognition.disableSendingStateChange = false;
        Unity3DSpeechRecognition.restartOnResume = false;
        Unity3DSpeechRecognition.canStopListener = false;
        Unity3DSpeechRecognition.forceStopOnReady = false;
        // The recorder is built at class load; startAmpCheck builds a new one whenever an earlier
        // one has been released and set to null.
        Unity3DSpeechRecognition.mRecorder = new MediaRecorder();
    }

    /**
     * Depends on no state here, so it can be called before initSpeechRecognition.
     */
    public static boolean isRecognitionAvailable(final Activity currentActivity) {
        return SpeechRecognizer.isRecognitionAvailable(currentActivity.getApplicationContext());
    }

    /**
     * Only state 0 is accepted; a second init reports the current state with the reason appended.
     */
    public static void initSpeechRecognition(final Activity currentActivity) {
        if (Unity3DSpeechRecognition.state != STATE_NOT_INIT) {
            changeState(Unity3DSpeechRecognition.state, "Can't initialize speech recognizer: has already been initialized");
            return;
        }
        try {
            Unity3DSpeechRecognition.unityActivity = currentActivity;
            // Creation and listener registration are posted to the UI thread, so the move to idle
            // (1) is reported after this method has returned.
            currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Unity3DSpeechRecognition.speechRecognizer = SpeechRecognizer.createSpeechRecognizer(Unity3DSpeechRecognition.unityActivity.getBaseContext());
                        Unity3DSpeechRecognition.instance = new Unity3DSpeechRecognition();
                        Unity3DSpeechRecognition.speechRecognizer.setRecognitionListener(Unity3DSpeechRecognition.instance);
                        changeState(STATE_IDLE);
                    }
                    catch (Exception exc) {
                        changeState(STATE_NOT_INIT, "Can't init speech recognizer: " + exc.getMessage());
                    }
                }
            });
        }
        catch (Exception exc) {
            // This outer catch only covers failures while posting the runnable; errors during
            // creation are caught inside it.
            changeState(STATE_NOT_INIT, "Can't init speech recognizer: " + exc.getMessage());
        }
    }

    /**
     * Clearing externalStopCalled first lets a new session auto-restart again. Only states 0, 3
     * and 4 are rejected, so a start is accepted from idle and from amplitude watching.
     */
    public static void startListening() {
        Unity3DSpeechRecognition.externalStopCalled = false;
        if (Unity3DSpeechRecognition.state == STATE_NOT_INIT) {
            changeState(Unity3DSpeechRecognition.state, "Can't start listening to speech: Speech recognizer is not initialized");
            return;
        }
        else if (Unity3DSpeechRecognition.state == STATE_LISTEN_SPEECH) {
            changeState(Unity3DSpeechRecognition.state, "Can't start listening to speech: Already listening to speech");
            return;
        }
        else if (Unity3DSpeechRecognition.state == STATE_LISTEN_SPEECH_INIT) {
            changeState(Unity3DSpeechRecognition.state, "Can't start listening to speech: Already preparing to listen to speech");
            return;
        }
        try {
            Unity3DSpeechRecognition.unityActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The action and extra keys are the literal string values of the
                        // RecognizerIntent constants; a minimum speech length of 0 is requested.
                        final Intent intent = new Intent("android.speech.action.RECOGNIZE_SPEECH");
                        intent.putExtra("android.speech.extra.LANGUAGE_MODEL", "free_form");
                        intent.putExtra("android.speech.extra.LANGUAGE", Unity3DSpeechRecognition.preferredLanguage);
                        intent.putExtra("android.speech.extra.LANGUAGE_PREFERENCE", Unity3DSpeechRecognition.preferredLanguage);
                        intent.putExtra("android.speech.extra.ONLY_RETURN_LANGUAGE_PREFERENCE", true);
                        intent.putExtra("android.speech.extra.MAX_RESULTS", Unity3DSpeechRecognition.maxResults);
                        intent.putExtra("android.speech.extras.SPEECH_INPUT_MINIMUM_LENGTH_MILLIS", 0);
                        intent.putExtra("calling_package", Unity3DSpeechRecognition.unityActivity.getPackageName());
                        Unity3DSpeechRecognition.speechRecognizer.startListening(intent);
                        // Until onReadyForSpeech sets it back, a stop request during state 4 is
                        // deferred rather than sent to the recognizer.
                        Unity3DSpeechRecognition.canStopListener = false;
                        // State stays 4 until onReadyForSpeech moves it to 3.
                        changeState(STATE_LISTEN_SPEECH_INIT);
                    }
                    catch (Exception exc) {
                        changeState(STATE_IDLE, "Can't start listening to speech: " + exc.getMessage());
                    }
                }
            });
        }
        catch (Exception exc) {
            changeState(STATE_IDLE, "Can't start listening to speech: " + exc.getMessage());
        }
    }

    /**
     * Marks the stop as coming from outside, so the onError that may follow will not auto-restart.
     */
    public static void stopListening() {
        Unity3DSpeechRecognition.externalStopCalled = true;
        stopListeningInternal();
    }

    /**
     * Used by stopListening, pause, quit and onError, and dispatches on the current state.
     */
    public static void stopListeningInternal() {
        if (Unity3DSpeechRecognition.state == STATE_NOT_INIT) {
            changeState(STATE_NOT_INIT, "Can't stop listening to speech: speech recognizer not initialized");
            return;
        }
        if (Unity3DSpeechRecognition.state == STATE_IDLE) {
            changeState(STATE_IDLE, "Can't stop listening to speech: speech recognizer not listening to sound or speech");
            return;
        }
        // In state 2 only the amplitude recorder runs, so it is stopped and the state is set to
        // idle here; the recognizer is not listening, so nothing is sent to it.
        if (Unity3DSpeechRecognition.state == STATE_LISTEN_SOUND) {
            stopAmpChecking();
            changeState(STATE_IDLE);
            return;
        }
        if (!Unity3DSpeechRecognition.canStopListener) {
            // The recognizer is not ready yet; stop it as soon as onReadyForSpeech arrives
            System.out.println("can't stop listener");
            Unity3DSpeechRecognition.forceStopOnReady = true;
            return;
        }
        // The state is not changed here; the recognizer's later onResults or onError moves it to
        // idle.
        try {
            Unity3DSpeechRecognition.unityActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Unity3DSpeechRecognition.speechRecognizer.stopListening();
                        // Cleared so that a repeated stop before the next ready callback is
                        // deferred instead of sent again.
                        Unity3DSpeechRecognition.canStopListener = false;
                    }
                    catch (Exception exc) {
                        changeState(STATE_IDLE, "Can't stop listening to speech recognizer: " + exc.getMessage());
                    }
                }
            });
        }
        catch (Exception exc) {
            // A failure to post leaves the state unchanged and only reports the reason.
            changeState(Unity3DSpeechRecognition.state, "Can't stop listening to speech recognizer: " + exc.getMessage());
        }
    }

    /**
     * The state is always stored, even when sending is suppressed; the message is the bare code,
     * for example "3".
     */
    public static void changeState(final int newState) {
        Unity3DSpeechRecognition.state = newState;
        if (!Unity3DSpeechRecognition.disableSendingStateChange) {
            UnityPlayer.UnitySendMessage("SpeechRecognition", "OnChangeState", "" + newState);
        }
    }

    /**
     * Code and text are joined with no separator, so idle plus "Can't start..." arrives as "1Can't
     * start...".
     */
    public static void changeState(final int newState, final String errorMessage) {
        Unity3DSpeechRecognition.state = newState;
        if (!Unity3DSpeechRecognition.disableSendingStateChange) {
            UnityPlayer.UnitySendMessage("SpeechRecognition", "OnChangeState", newState + errorMessage);
        }
    }

    /**
     * restartOnResume is cleared first, so it can only become true when a session was active at
     * the moment of pausing.
     */
    public static void pause() {
        Unity3DSpeechRecognition.restartOnResume = false;
        if (Unity3DSpeechRecognition.state == STATE_LISTEN_SOUND || Unity3DSpeechRecognition.state == STATE_LISTEN_SPEECH || Unity3DSpeechRecognition.state == STATE_LISTEN_SPEECH_INIT) {
            stopListeningInternal();
            // Idle is set silently here; in state 2, stopListeningInternal has already reported
            // idle itself.
            Unity3DSpeechRecognition.disableSendingStateChange = true;
            changeState(STATE_IDLE);
            Unity3DSpeechRecognition.disableSendingStateChange = false;
            Unity3DSpeechRecognition.restartOnResume = Unity3DSpeechRecognition.autoRestartOnResume;
        }
    }

    /**
     * The flag is one-shot and restarts amplitude watching, not recognition, and only if nothing
     * else has moved the state off idle.
     */
    public static void resume() {
        if (Unity3DSpeechRecognition.restartOnResume) {
            Unity3DSpeechRecognition.restartOnResume = false;
            if (Unity3DSpeechRecognition.state == STATE_IDLE) {
                startAmpCheck();
            }
        }
    }

    /**
     * Unlike pause, this stops an active session with no silent idle step and no resume flag, so
     * any state reports come from the stop path.
     */
    public static void quit() {
        Unity3DSpeechRecognition.restartOnResume = false;
        if (Unity3DSpeechRecognition.state == STATE_LISTEN_SOUND || Unity3DSpeechRecognition.state == STATE_LISTEN_SPEECH || Unity3DSpeechRecognition.state == STATE_LISTEN_SPEECH_INIT) {
            stopListeningInternal();
        }
    }

    @Override
    public void onBeginningOfSpeech() {
        if (Unity3DSpeechRecognition.enableOnBeginningOfSpeech) {
            UnityPlayer.UnitySendMessage("SpeechRecognition", "OnBeginningOfSpeech", "");
        }
    }

    @Override
    public void onBufferReceived(final byte[] buffer) {
        // The raw buffer bytes are decoded as UTF-8 because UnitySendMessage only carries strings.
        if (Unity3DSpeechRecognition.enableOnBufferReceived) {
            UnityPlayer.UnitySendMessage("SpeechRecognition", "OnBufferReceived", new String(buffer, Unity3DSpeechRecognition.utf8));
        }
    }

    @Override
    public void onEndOfSpeech() {
        if (Unity3DSpeechRecognition.enableOnEndOfSpeech) {
            UnityPlayer.UnitySendMessage("SpeechRecognition", "OnEndOfSpeech", "");
        }
    }

    @Override
    public void onError(final int error) {
        // A no-match is reported as an empty OnResults, so Unity sees no words rather than an
        // error code.
        if (error != SpeechRecognizer.ERROR_NO_MATCH) {
            UnityPlayer.UnitySendMessage("SpeechRecognition", "OnError", "" + error);
        }
        else {
            UnityPlayer.UnitySendMessage("SpeechRecognition", "OnResults", "");
        }
        // Captured before the state is overwritten, so a restart happens only if a session was
        // actually running.
        final boolean validAutoRestart = Unity3DSpeechRecognition.state == STATE_LISTEN_SOUND || Unity3DSpeechRecognition.state == STATE_LISTEN_SPEECH || Unity3DSpeechRecognition.state == STATE_LISTEN_SPEECH_INIT;
        // With sending suppressed, any rejection message from stopListeningInternal and the idle
        // step are both hidden from Unity.
        Unity3DSpeechRecognition.disableSendingStateChange = true;
        stopListeningInternal();
        // The session has ended, so no stop is left for the next one's onReadyForSpeech.
        Unity3DSpeechRecognition.forceStopOnReady = false;
        changeState(STATE_IDLE);
        Unity3DSpeechRecognition.disableSendingStateChange = false;
        // Auto restart needs all four conditions; for example, a speech timeout after the user
        // called stopListening stays idle.
        if (Unity3DSpeechRecognition.autoRestart && validAutoRestart && !Unity3DSpeechRecognition.externalStopCalled && (error == SpeechRecognizer.ERROR_NO_MATCH || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT)) {
            startAmpCheck();
        }
        else {
            // Unity receives "1" followed by this text as the only state message for the error.
            changeState(STATE_IDLE, "Error occured when recognizing speech, going back go idle state");
        }
    }

    @Override
    public void onEvent(final int eventType, final Bundle params) {
        if (Unity3DSpeechRecognition.enableOnEvent) {
            // The payload is the event type on one line, then each bundle key and its value's
            // toString on separate lines, each line ending in the platform separator.
            Unity3DSpeechRecognition.sb.setLength(0);
            Unity3DSpeechRecognition.sb.append(eventType);
            Unity3DSpeechRecognition.sb.append(Unity3DSpeechRecognition.lineSeperator);
            for (final String s : params.keySet()) {
                Unity3DSpeechRecognition.sb.append(s);
                Unity3DSpeechRecognition.sb.append(Unity3DSpeechRecognition.lineSeperator);
                Unity3DSpeechRecognition.sb.append(params.get(s).toString());
                Unity3DSpeechRecognition.sb.append(Unity3DSpeechRecognition.lineSeperator);
            }
            UnityPlayer.UnitySendMessage("SpeechRecognition", "OnEvent", Unity3DSpeechRecognition.sb.toString());
        }
    }

    @Override
    public void onPartialResults(final Bundle partialResults) {
        if (Unity3DSpeechRecognition.enableOnPartialResults) {
            Unity3DSpeechRecognition.sb.setLength(0);
            // Same key and value line format as onEvent, without the leading type line.
            for (final String s : partialResults.keySet()) {
                Unity3DSpeechRecognition.sb.append(s);
                Unity3DSpeechRecognition.sb.append(Unity3DSpeechRecognition.lineSeperator);
                Unity3DSpeechRecognition.sb.append(partialResults.get(s).toString());
                Unity3DSpeechRecognition.sb.append(Unity3DSpeechRecognition.lineSeperator);
            }
            UnityPlayer.UnitySendMessage("SpeechRecognition", "OnPartialResults", Unity3DSpeechRecognition.sb.toString());
        }
    }

    @Override
    public void onReadyForSpeech(final Bundle params) {
        // A stop deferred from state 4 is sent now; the state still moves to 3 below, and the
        // recognizer's own end callback returns it to idle.
        if (Unity3DSpeechRecognition.forceStopOnReady) {
            Unity3DSpeechRecognition.speechRecognizer.stopListening();
            Unity3DSpeechRecognition.forceStopOnReady = false;
        }
        Unity3DSpeechRecognition.canStopListener = true;
        if (Unity3DSpeechRecognition.enableOnReadyForSpeech) {
            Unity3DSpeechRecognition.sb.setLength(0);
            for (final String s : params.keySet()) {
                Unity3DSpeechRecognition.sb.append(s);
                Unity3DSpeechRecognition.sb.append(Unity3DSpeechRecognition.lineSeperator);
                Unity3DSpeechRecognition.sb.append(params.get(s).toString());
                Unity3DSpeechRecognition.sb.append(Unity3DSpeechRecognition.lineSeperator);
            }
            UnityPlayer.UnitySendMessage("SpeechRecognition", "OnReadyForSpeech", Unity3DSpeechRecognition.sb.toString());
        }
        changeState(STATE_LISTEN_SPEECH);
    }

    @Override
    public void onResults(final Bundle bundle) {
        // The key is the string value of SpeechRecognizer.RESULTS_RECOGNITION, which holds
        // candidate phrases, best first.
        final ArrayList<String> results = bundle.getStringArrayList("results_recognition");
        if (results != null) {
            Unity3DSpeechRecognition.sb.setLength(0);
            // Each candidate ends with a separator, so ["hello", "yellow"] is sent as
            // "hello\nyellow\n" on Unix-style platforms.
            for (final String str : results) {
                Unity3DSpeechRecognition.sb.append(str);
                Unity3DSpeechRecognition.sb.append(Unity3DSpeechRecognition.lineSeperator);
            }
            UnityPlayer.UnitySendMessage("SpeechRecognition", "OnResults", Unity3DSpeechRecognition.sb.toString());
        }
        // As in onError, captured before going idle, so a restart needs an active session.
        final boolean validAutoRestart = Unity3DSpeechRecognition.state == STATE_LISTEN_SOUND || Unity3DSpeechRecognition.state == STATE_LISTEN_SPEECH || Unity3DSpeechRecognition.state == STATE_LISTEN_SPEECH_INIT;
        Unity3DSpeechRecognition.disableSendingStateChange = true;
        changeState(STATE_IDLE);
        Unity3DSpeechRecognition.disableSendingStateChange = false;
        // Unlike onError, externalStopCalled is not checked here, so results arriving after
        // stopListening can still restart amplitude watching.
        if (Unity3DSpeechRecognition.autoRestart && validAutoRestart) {
            startAmpCheck();
        }
        else {
            // The silent idle above is followed by this visible one, so Unity gets exactly one
            // "1".
            changeState(STATE_IDLE);
        }
    }

    @Override
    public void onRmsChanged(final float rmsdB) {
        if (Unity3DSpeechRecognition.enableOnRmsChanged) {
            UnityPlayer.UnitySendMessage("SpeechRecognition", "OnRmsChanged", "" + rmsdB);
        }
    }

    /**
     * synchronized serializes callers such as the UI-thread callbacks and resume. The counter is
     * increased on every call, including rejected ones, and is zeroed only after a successful
     * recorder start.
     */
    private synchronized static void startAmpCheck() {
        ++Unity3DSpeechRecognition.startTryCount;
        if (Unity3DSpeechRecognition.state == STATE_LISTEN_SOUND) {
            changeState(Unity3DSpeechRecognition.state, "Can't start listen to sound: already listening to sound");
        }
        else if (Unity3DSpeechRecognition.state == STATE_LISTEN_SPEECH) {
            changeState(Unity3DSpeechRecognition.state, "Can't start listen to sound: currently listening to speech");
        }
        else if (Unity3DSpeechRecognition.state == STATE_NOT_INIT) {
            changeState(Unity3DSpeechRecognition.state, "Can't start listen to sound: speech recognizer not initialized");
        }
        else if (Unity3DSpeechRecognition.state == STATE_LISTEN_SPEECH_INIT) {
            changeState(Unity3DSpeechRecognition.state, "Can't start listen to sound: currently preparing to listening to speech");
        }
        else {
            // A null recorder means a failed start or stopAmpChecking has released the previous
            // one.
            if (Unity3DSpeechRecognition.mRecorder == null) {
                Unity3DSpeechRecognition.mRecorder = new MediaRecorder();
            }
            try {
                // Record from the microphone into /dev/null only to read the amplitude
                Unity3DSpeechRecognition.mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                Unity3DSpeechRecognition.mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                Unity3DSpeechRecognition.mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                Unity3DSpeechRecognition.mRecorder.setOutputFile("/dev/null");
                Unity3DSpeechRecognition.mRecorder.prepare();
                Unity3DSpeechRecognition.mRecorder.start();
                Unity3DSpeechRecognition.startTryCount = 0;
            }
            catch (Exception exc) {
                // A failed recorder is stopped and released with errors ignored and then dropped,
                // so each retry builds a fresh one.
                try {
                    Unity3DSpeechRecognition.mRecorder.stop();
                }
                catch (Exception ex) {}
                try {
                    Unity3DSpeechRecognition.mRecorder.release();
                }
                catch (Exception ex2) {}
                Unity3DSpeechRecognition.mRecorder = null;
                // Trace: calls with counts 1 to 4 fail and retry after 50 ms, and a fifth failure
                // reports "1Can't listen to sound: ..." so there are at most five attempts.
                if (Unity3DSpeechRecognition.startTryCount < 5) {
                    try {
                        Thread.sleep(50L);
                    }
                    catch (Exception ex3) {}
                    startAmpCheck();
                    return;
                }
                changeState(STATE_IDLE, "Can't listen to sound: " + exc.getMessage());
                return;
            }
            // The first read resets the recorder's peak since the last call, so the loop measures
            // only sound made from here on.
            Unity3DSpeechRecognition.mRecorder.getMaxAmplitude();
            // The state is set to 2 before the thread starts, so the loop condition already holds
            // on its first check.
            changeState(STATE_LISTEN_SOUND);
            try {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The loop ends as soon as any path moves the state off 2, including the
                        // handover below, which sets idle.
                        while (Unity3DSpeechRecognition.state == STATE_LISTEN_SOUND) {
                            // For example, a peak of 2700 gives 1.0, which passes the default
                            // threshold of 0.5, while 1350 gives exactly 0.5 and does not.
                            final double amp = Unity3DSpeechRecognition.mRecorder.getMaxAmplitude() / 2700.0;
                            if (amp > Unity3DSpeechRecognition.autoRestartAmpThreshold) {
                                pauseAmpCheckingAndStartListeningToSpeech();
                            }
                            try {
                                Thread.sleep(50L);
                            }
                            catch (Exception ex) {}
                        }
                    }
                }).start();
            }
            catch (Exception ex2) {
                changeState(STATE_IDLE, "Failed to listen to sound: " + ex2.getMessage());
            }
        }
    }

    /**
     * Runs on the polling thread. stop and reset return the recorder to its initial state, so
     * startAmpCheck can configure the same object again.
     */
    private static void pauseAmpCheckingAndStartListeningToSpeech() {
        if (Unity3DSpeechRecognition.mRecorder != null) {
            try {
                Unity3DSpeechRecognition.mRecorder.stop();
                Unity3DSpeechRecognition.mRecorder.reset();
            }
            catch (Exception ex) {
                try {
                    Unity3DSpeechRecognition.mRecorder.reset();
                }
                catch (Exception ex2) {}
            }
        }
        // Setting idle silently ends the polling loop, and startListening then reports 4 from the
        // UI thread.
        Unity3DSpeechRecognition.disableSendingStateChange = true;
        changeState(STATE_IDLE);
        Unity3DSpeechRecognition.disableSendingStateChange = false;
        startListening();
    }

    /**
     * Acts only in state 2; unlike the handover, it releases the recorder and sets it to null, so
     * the next startAmpCheck creates a new one.
     */
    private static void stopAmpChecking() {
        if (Unity3DSpeechRecognition.state != STATE_LISTEN_SOUND) {
            return;
        }
        if (Unity3DSpeechRecognition.mRecorder != null) {
            try {
                Unity3DSpeechRecognition.mRecorder.stop();
                Unity3DSpeechRecognition.mRecorder.reset();
                Unity3DSpeechRecognition.mRecorder.release();
                Unity3DSpeechRecognition.mRecorder = null;
            }
            catch (Exception ex) {
                // If stop fails, the recorder is still reset and released with errors ignored, so
                // it is always dropped.
                try {
                    Unity3DSpeechRecognition.mRecorder.reset();
                }
                catch (Exception ex2) {}
                try {
                    Unity3DSpeechRecognition.mRecorder.release();
                }
                catch (Exception ex3) {}
                Unity3DSpeechRecognition.mRecorder = null;
            }
        }
    }
}
