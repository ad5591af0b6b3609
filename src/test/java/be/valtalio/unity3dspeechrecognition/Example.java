package be.valtalio.unity3dspeechrecognition;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Does Unity's part once, on a phone that Robolectric stands in for: run with
 * {@code mvn -B test -Dtest=Example -Dheard="turn left|turn right"}. Every message sent to the game
 * object prints as it is sent.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() {
        // Log output goes to standard output, and the stub sends each message through Log, so
        // every message prints the moment it is sent.
        ShadowLog.stream = System.out;
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A phone with a speech service has one answering this intent action.
        final ShadowPackageManager packageManager = shadowOf(activity.getPackageManager());
        final ComponentName service = new ComponentName("speech.service", "speech.service.Recognizer");
        packageManager.addServiceIfNotPresent(service);
        packageManager.addIntentFilterForService(service, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        System.out.println("isRecognitionAvailable: " + Unity3DSpeechRecognition.isRecognitionAvailable(activity));

        Unity3DSpeechRecognition.preferredLanguage = "en-US";
        Unity3DSpeechRecognition.maxResults = 5;
        Unity3DSpeechRecognition.initSpeechRecognition(activity);
        Unity3DSpeechRecognition.startListening();
        // Fetched after startListening, so this is the latest recognizer Robolectric created: the
        // one the plug-in listens to.
        final ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        // Ready comes first; a stop that arrives before ready is held back until ready.
        recognizer.triggerOnReadyForSpeech(new Bundle());
        // The player lets go of a push-to-talk button.
        Unity3DSpeechRecognition.stopListening();
        final Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION,
                new ArrayList<>(Arrays.asList(System.getProperty("heard", "hello").split("\\|"))));
        recognizer.triggerOnResults(results);
    }
}
