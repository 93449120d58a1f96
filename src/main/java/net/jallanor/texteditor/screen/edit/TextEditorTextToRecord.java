/*
 * Wraps the platform SpeechRecognizer so the editor can take dictated text. create builds a
 * recognizer bound to one shared inner listener, and startRecord begins listening. The inner
 * listener forwards begin, ready, end, error and first-result events to an optional
 * OnTextEditorTextToRecordListener. create must come before startRecord, which does nothing while
 * no recognizer exists. destroy also runs after any recognition error; it stops listening,
 * releases the recognizer and clears the field, so a new create is needed before dictating again.
 */
package net.jallanor.texteditor.screen.edit;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.util.List;

import net.jallanor.texteditor.view.HVTextEditView;

public class TextEditorTextToRecord {

    private Context mContext;
    private HVTextEditView mHVTextEditView;
    private CustomRecognitionListener mCustomRecognitionListener;
    private SpeechRecognizer mSpeechRecognizer = null;
    private OnTextEditorTextToRecordListener mOnTextEditorTextToRecordListener;

    public TextEditorTextToRecord(Context context) {
        mSpeechRecognizer = null;
        // One listener instance is kept for the object's whole life and attached to every
        // recognizer that create builds.
        mCustomRecognitionListener = new CustomRecognitionListener();

        mContext = context;
    }

    private void setTextEditorView(HVTextEditView lHVTextEditView) {
        mHVTextEditView = lHVTextEditView;
    }

    public void create(HVTextEditView lHVTextEditView) {
        setTextEditorView(lHVTextEditView);
        // A recognizer left from an earlier create is released first, so only one is ever held.
        if (mSpeechRecognizer != null) {
            destroy();
        }

        mSpeechRecognizer = SpeechRecognizer.createSpeechRecognizer(mContext);
        mSpeechRecognizer.setRecognitionListener(mCustomRecognitionListener);
    }

    public void destroy() {
        if (mSpeechRecognizer != null) {
            // Listening is stopped before the recognizer is destroyed and the field set to null; a
            // null field is the idle state every other method checks for.
            stopRecord();

            mSpeechRecognizer.destroy();
            mSpeechRecognizer = null;
        }
    }

    public boolean isRecording() {
        // This is true whenever a recognizer exists between create and destroy, whether or not it
        // is listening at this moment.
        boolean lIsRecording = mSpeechRecognizer != null;

        return lIsRecording;
    }

    public void setOnTextEditorTextToSpeechListener(OnTextEditorTextToRecordListener listener) {
        mOnTextEditorTextToRecordListener = listener;
    }

    public void startRecord() {
        if (mSpeechRecognizer != null) {
            Intent lIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            // The free-form model suits dictation of arbitrary text, and the calling package
            // identifies the app to the recognition service.
            lIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            lIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, mContext.getPackageName());
            mSpeechRecognizer.startListening(lIntent);
        }
    }

    public void stopRecord() {
        mSpeechRecognizer.stopListening();
    }

    private class CustomRecognitionListener implements RecognitionListener {

        public void onBeginningOfSpeech() {
            if (mOnTextEditorTextToRecordListener != null) {
                mOnTextEditorTextToRecordListener.onRecordBegin();
            }
        }

        public void onBufferReceived(byte[] arg0) {
        }

        public void onEndOfSpeech() {
            if (mOnTextEditorTextToRecordListener != null) {
                mOnTextEditorTextToRecordListener.onRecordEnd();
            }
        }

        public void onError(int errorCode) {
            if (mOnTextEditorTextToRecordListener != null) {
                mOnTextEditorTextToRecordListener.onRecordError(errorCode);
            }

            // After an error the recognizer is torn down, so isRecording turns false and
            // startRecord does nothing until create runs again.
            TextEditorTextToRecord.this.destroy();
        }

        public void onEvent(int arg0, Bundle arg1) {
        }

        public void onPartialResults(Bundle arg0) {
        }

        public void onReadyForSpeech(Bundle arg0) {
            if (mOnTextEditorTextToRecordListener != null) {
                mOnTextEditorTextToRecordListener.onRecordReady();
            }
        }

        public void onResults(Bundle arg0) {
            // Only the first entry of the results list is passed on, and when the list is empty
            // nothing is reported.
            List<String> lSpeechList = arg0.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);

            if (lSpeechList.size() > 0) {
                String lResult = lSpeechList.get(0);

                if (mOnTextEditorTextToRecordListener != null) {
                    mOnTextEditorTextToRecordListener.onRecordData(lResult);
                }
            }
        }

        @Override
        public void onRmsChanged(float rmsdB) {
        }
    }

    public static interface OnTextEditorTextToRecordListener {
        public void onRecordBegin();

        public void onRecordData(String data);

        public void onRecordEnd();

        public void onRecordError(int code);

        public void onRecordReady();
    }
}
