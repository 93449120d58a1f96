package net.jallanor.texteditor;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The device's speech services, which Robolectric lacks: its text-to-speech engine, which binds and reports that it is
 * ready as the device's engine does (registered as a shadow with @Config(shadows = DeviceSpeech.Engine.class)), and
 * its speech recogniser, which hears what it is given.
 */
public final class DeviceSpeech {
    private static final List<Utterance> sSpoken = new ArrayList<>();

    private DeviceSpeech() {
    }

    /** A line the engine spoke, with the rate and pitch it was spoken at (1.0 is normal). */
    public static final class Utterance {
        public final String text;
        public final float rate;
        public final float pitch;

        Utterance(String text, float rate, float pitch) {
            this.text = text;
            this.rate = rate;
            this.pitch = pitch;
        }

        @Override
        public String toString() {
            return "\"" + text.replace("\n", "\\n") + "\" (rate " + rate + ", pitch " + pitch + ")";
        }
    }

    /** What the engine spoke since the last call, oldest first. */
    public static List<Utterance> spoken() {
        List<Utterance> spoken = new ArrayList<>(sSpoken);
        sSpoken.clear();
        return spoken;
    }

    /**
     * The recogniser hears the given texts, the likeliest first, as the user speaking does: the speech ends and the
     * recogniser returns them. Fails when no recogniser is listening.
     */
    public static void hear(String... heard) {
        SpeechRecognizer latest = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        if (latest == null || shadowOf(latest).isDestroyed() || shadowOf(latest).getLastRecognizerIntent() == null) {
            throw new IllegalStateException("no speech recogniser is listening");
        }
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(heard)));
        shadowOf(latest).triggerOnEndOfSpeech();
        shadowOf(latest).triggerOnResults(results);
    }

    /** The text-to-speech engine: it binds in the background and reports success on the main thread. */
    @Implements(TextToSpeech.class)
    public static class Engine extends ShadowTextToSpeech {
        @RealObject
        private TextToSpeech mEngine;

        @Implementation
        @Override
        protected void __constructor__(Context context, TextToSpeech.OnInitListener listener, String engine,
                String packageName, boolean useFallback) {
            super.__constructor__(context, listener, engine, packageName, useFallback);
            if (listener != null) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (!isShutdown()) {   // an engine let go before it is bound reports nothing
                        listener.onInit(TextToSpeech.SUCCESS);
                    }
                });
            }
        }

        @Implementation
        @Override
        protected int speak(CharSequence text, int queueMode, Bundle params, String utteranceId) {
            // The rate and pitch the app set are kept by the engine's proxy in hundredths.
            Bundle set = ReflectionHelpers.getField(mEngine, "mParams");
            sSpoken.add(new Utterance(text.toString(), set.getInt(TextToSpeech.Engine.KEY_PARAM_RATE, 100) / 100f,
                    set.getInt(TextToSpeech.Engine.KEY_PARAM_PITCH, 100) / 100f));
            return super.speak(text, queueMode, params, utteranceId);
        }

        @Resetter
        public static void reset() {
            ShadowTextToSpeech.reset();
            sSpoken.clear();
        }
    }
}
