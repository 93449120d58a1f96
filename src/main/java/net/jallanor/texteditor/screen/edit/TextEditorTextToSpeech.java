/*
 * Reads the editor's text aloud line by line with the platform TextToSpeech engine, starting at
 * the cursor. create builds the engine, whose asynchronous onInit applies rate and pitch from
 * preferences, installs the progress listener and reports onSpeechCreated; startSpeech should
 * follow that. Each utterance is one line: onStart marks the rest of that line and moves the
 * cursor to where speaking begins, and onDone advances mLineIndex and mLinePosition and speaks the
 * next line. A line of length zero ends the run with onSpeechComplete. stopSpeech and destroy
 * clear the mark and the speaking flag, so onDone stops chaining further lines.
 */
package net.jallanor.texteditor.screen.edit;

import android.content.Context;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.HashMap;

import net.jallanor.texteditor.util.PreferenceDataUtil;
import net.jallanor.texteditor.view.HVCursor;
import net.jallanor.texteditor.view.HVTextEditView;

public class TextEditorTextToSpeech implements TextToSpeech.OnInitListener {

    private Context mContext;
    private HVTextEditView mHVTextEditView;
    private TextToSpeech mTextToSpeech;
    private PreferenceDataUtil mPreferenceDataUtil;
    /**
     * Index of the line being spoken.
     */
    private int mLineIndex;
    /**
     * Offset within the current line where speaking began; it is nonzero only for the first line
     * of a run and reset to 0 for each later line.
     */
    private int mCharPosition;
    /**
     * Absolute text offset of the current line's first character, the sum of the lengths of all
     * earlier lines.
     */
    private int mLinePosition;
    /**
     * Set when an utterance is queued and cleared by stopSpeech; onDone checks it before moving on
     * to the next line.
     */
    private boolean mSpeeching = false;
    private OnTextEditorTextToSpeechListener mOnTextEditorTextToSpeechListener;

    private String TAG = "Speech";

    public TextEditorTextToSpeech(Context context) {
        mContext = context;

        mPreferenceDataUtil = new PreferenceDataUtil(mContext);
    }

    private void playSpeech(String text) {
        // An empty string is never queued; it ends the run, so an empty line in the text stops
        // reading at that point.
        if (text.length() > 0) {
            mSpeeching = true;

            // From Lollipop the utterance id is passed directly, while older releases take it in a
            // params map; without an id the progress listener gets no callbacks. QUEUE_FLUSH drops
            // anything still queued.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                String lUtteranceId = "speech" + System.currentTimeMillis();
                mTextToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null, lUtteranceId);
            } else {
                String lUtteranceId = "speech" + System.currentTimeMillis();
                HashMap<String, String> lMyHashRender = new HashMap<String, String>();
                lMyHashRender.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, lUtteranceId);
                mTextToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, lMyHashRender);
            }
        } else {
            stopSpeech();

            if (mOnTextEditorTextToSpeechListener != null) {
                mOnTextEditorTextToSpeechListener.onSpeechComplete();
            }
        }
    }

    private void setSpeechPitch() {
        if (mTextToSpeech != null) {
            float lPitch = mPreferenceDataUtil.getSpeechToTextPitch();
            // The stored preference is scaled down by ten: a value of 10 gives pitch 1.0, the
            // engine's normal, and 15 gives 1.5.
            mTextToSpeech.setPitch(lPitch / 10);
        }
    }

    private void setSpeechRate() {
        if (mTextToSpeech != null) {
            float lRate = mPreferenceDataUtil.getSpeechToTextRate();
            mTextToSpeech.setSpeechRate(lRate / 10);
        }
    }

    private void setTtsListener() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            int listenerResult = mTextToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override
                public void onDone(String utteranceId) {
                    // Utterance ids are ignored here; progress is tracked only through mLineIndex,
                    // mCharPosition and mLinePosition.
                    if (isSpeeching()) {
                        String lLineString = mHVTextEditView.getLineString(mLineIndex);

                        mLinePosition += lLineString.length();
                        mLineIndex++;
                        mCharPosition = 0;

                        String lNextLineString = mHVTextEditView.getLineString(mLineIndex);
                        playSpeech(lNextLineString);
                    }
                }

                @Override
                public void onError(String utteranceId) {
                    if (mOnTextEditorTextToSpeechListener != null) {
                        mOnTextEditorTextToSpeechListener.onSpeechError();
                    }
                }

                @Override
                public void onStart(String utteranceId) {
                    String lLineString = mHVTextEditView.getLineString(mLineIndex);

                    // Example: earlier lines total 5 characters, the current line has 7 and
                    // mCharPosition is 3, so offsets 8 to 11 are marked and the cursor goes to 8.
                    mHVTextEditView.setMark(mLinePosition + mCharPosition, mLinePosition + lLineString.length() -1);
                    mHVTextEditView.setCursorPosition(mLinePosition + mCharPosition);
                }

                @Override
                public void onError(String utteranceId, int errorCode) {
                    if (mOnTextEditorTextToSpeechListener != null) {
                        mOnTextEditorTextToSpeechListener.onSpeechError();
                    }
                }
            });

            // setOnUtteranceProgressListener returns an error code on failure, and that failure is
            // passed on to the listener.
            if (listenerResult != TextToSpeech.SUCCESS) {
                if (mOnTextEditorTextToSpeechListener != null) {
                    mOnTextEditorTextToSpeechListener.onSpeechError();
                }
            }
        }
    }

    public void create(HVTextEditView lHVTextEditView) {
        setTextEditorView(lHVTextEditView);

        // If the engine already exists it is ready, so onSpeechCreated is reported at once instead
        // of waiting for onInit.
        if (mTextToSpeech == null) {
            mTextToSpeech = new TextToSpeech(mContext, this);
        } else {
            if (mOnTextEditorTextToSpeechListener != null) {
                mOnTextEditorTextToSpeechListener.onSpeechCreated();
            }
        }
    }

    public void destroy() {
        if (mTextToSpeech != null) {
            stopSpeech();

            mTextToSpeech.shutdown();
            mTextToSpeech = null;
        }
    }

    public boolean isSpeeching() {
        return mSpeeching;
    }

    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            setSpeechRate();
            setSpeechPitch();
            setTtsListener();

            if (mOnTextEditorTextToSpeechListener != null) {
                mOnTextEditorTextToSpeechListener.onSpeechCreated();
            }
        } else {
            // A failed init releases the engine, and onSpeechCreated is never sent.
            destroy();
        }
    }

    public void setOnTextEditorTextToSpeechListener(OnTextEditorTextToSpeechListener listener) {
        mOnTextEditorTextToSpeechListener = listener;
    }

    public void setTextEditorView(HVTextEditView lHVTextEditView) {
        mHVTextEditView = lHVTextEditView;
    }

    public void startSpeech() {
        // Rate, pitch and the progress listener are applied again on each start, so preference
        // changes made since init take effect.
        setSpeechRate();
        setSpeechPitch();
        setTtsListener();

        HVCursor lHVCursor = mHVTextEditView.getCursor();
        mLineIndex = lHVCursor.getLineCount();
        mCharPosition = lHVCursor.getCharCount();

        mLinePosition = 0;
        // Example: with the cursor on line index 2 after lines of lengths 4 and 6, mLinePosition
        // becomes 10.
        for (int i = 0; i < mLineIndex; i++) {
            String lLineString = mHVTextEditView.getLineString(i);
            mLinePosition += lLineString.length();
        }

        String lTxtContent = mHVTextEditView.getLineString(mLineIndex).substring(mCharPosition);

        playSpeech(lTxtContent);
    }

    public void stopSpeech() {
        mHVTextEditView.clearMark();

        if (mTextToSpeech.isSpeaking()) {
            mTextToSpeech.stop();
        }
        mSpeeching = false;
    }

    public static interface OnTextEditorTextToSpeechListener {
        public void onSpeechComplete();
        public void onSpeechCreated();
        public void onSpeechError();
    };
}
