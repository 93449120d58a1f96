/*
 * Drives a speech panel with play and record buttons and a message line, built from window_speech.
 * Clicks on the two buttons are forwarded to an optional OnSpeechDialogViewListener. Callers
 * report the playing, recording or stopped state back through setState, which swaps the icons and
 * enables or disables the other button. createRootLinearLayout caches these views, so setState and
 * both setMsg overloads work only after it has run.
 */
package net.jallanor.texteditor.screen.edit;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.jallanor.texteditor.R;

/**
 * Description: 语音对话框对象
 */
public class SpeechDialogView extends ToolDialogView {
    private static final String PREFIX = "SpeechDialogViewReplaceDialogView";

    private OnSpeechDialogViewListener mOnSpeechDialogViewListener;

    private ImageView mPlayImageView;

    private ImageView mRecordImageView;

    private TextView mMsgTextView;

    /**
     * Starts as STOP, so a first setState(STOP) returns early and leaves the layout's own icons in
     * place.
     */
    private STATE mState = STATE.STOP;

    public SpeechDialogView(Activity activity) {
        super(activity, PREFIX);
    }

    @Override
    protected View createContentView() {
        return LayoutInflater.from(getActivity()).inflate(R.layout.window_speech, null);
    }

    @Override
    protected View findDragImageView(View wholeView) {
        return wholeView.findViewById(R.id.window_speech_drag_button);
    }

    @Override
    protected LinearLayout createRootLinearLayout(View wholeView) {
        LinearLayout rootLinearLayout = wholeView.findViewById(R.id.window_speech_root);
        mPlayImageView = wholeView.findViewById(R.id.window_speech_play);
        mPlayImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnSpeechDialogViewListener != null) {
                    mOnSpeechDialogViewListener.onSpeechPlay();
                }
            }
        });
        mRecordImageView = wholeView.findViewById(R.id.window_speech_record);
        mRecordImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnSpeechDialogViewListener != null) {
                    mOnSpeechDialogViewListener.onSpeechRecord();
                }
            }
        });
        mMsgTextView = wholeView.findViewById(R.id.window_speech_msg);
        // Clears the message line when the panel is built.
        setMsg("");
        requestDefaultFocus();
        return rootLinearLayout;
    }

    @Override
    protected View findTitleBarView(View wholeView) {
        return wholeView.findViewById(R.id.window_speech_title_bar_textView);
    }

    @Override
    protected View findTitleView(View wholeView) {
        return wholeView.findViewById(R.id.window_speech_title_textView);
    }

    @Override
    protected void requestDefaultFocus() {
        // Deferred 100 ms on the main looper; then the play button is found through getView() and
        // focused.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                ((ImageView)getView().findViewById(R.id.window_speech_play)).requestFocus();
            }
        }, 100L);
    }

    /**
     * Takes a string resource id, which TextView.setText(int) resolves to text.
     */
    public void setMsg(int msgId) {
        mMsgTextView.setText(msgId);
    }

    @Override
    public void setOnCloseClickListener(View.OnClickListener onCloseClickListener) {
        getView().findViewById(R.id.window_speech_close_button).setOnClickListener(onCloseClickListener);
    }

    public void setOnSpeechDialogViewListener(OnSpeechDialogViewListener onSpeechDialogViewListener) {
        mOnSpeechDialogViewListener = onSpeechDialogViewListener;
    }

    // 根据状态切换更新播放和录音按钮的图标及可点击状态
    public void setState(STATE state) {
        // Repeating the current state returns before any icon is touched.
        if (mState == state) {
            return;
        }
        // The resulting icons depend only on the target state. For example, STOP to PLAY and
        // RECORD to PLAY both give play a stop icon and record a disabled icon. Any move to STOP
        // keeps the default icons, and any move to RECORD sets change.
        boolean change = false;
        int recordResId = R.mipmap.ic_record;
        int playResId = R.mipmap.ic_play;
        switch (mState) {
            case STOP:
                if (state == STATE.RECORD) {
                    change = true;
                } else if (state == STATE.PLAY) {
                    playResId = R.mipmap.ic_stop;
                    recordResId = R.mipmap.ic_record_disable;
                }
                break;
            case RECORD:
                if (state == STATE.PLAY) {
                    playResId = R.mipmap.ic_stop;
                    recordResId = R.mipmap.ic_record_disable;
                }
                break;
            case PLAY:
                if (state == STATE.RECORD) change = true;
                break;
        }
        // Entering RECORD from STOP or PLAY: the record button shows a stop icon and play is
        // disabled.
        if (change) {
            recordResId = R.mipmap.ic_stop;
            playResId = R.mipmap.ic_play_disable;
        }
        // Stored before the icons are set, so the next call compares against this state.
        mState = state;
        mPlayImageView.setImageResource(playResId);
        // Clickability follows the icon: a button can be tapped unless it shows its disabled icon.
        // During RECORD only record can be tapped, during PLAY only play, and during STOP both.
        mPlayImageView.setClickable(!(playResId == R.mipmap.ic_play_disable));
        mRecordImageView.setImageResource(recordResId);
        mRecordImageView.setClickable(!(recordResId == R.mipmap.ic_record_disable));
    }

    public void setMsg(String msgStr) {
        mMsgTextView.setText(msgStr);
    }

    public interface OnSpeechDialogViewListener {
        void onSpeechPlay();
        void onSpeechRecord();
    }

    public enum STATE {
        PLAY,
        RECORD,
        STOP,
    }
}
