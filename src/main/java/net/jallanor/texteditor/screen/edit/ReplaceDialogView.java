/*
 * Builds a find-and-replace panel on ToolDialogView from the window_replace layout.
 * createRootLinearLayout caches the two text fields and the buttons and wires them together. Arrow
 * keys and Enter step focus from the find field to the replace field and then to the backward-find
 * button. Each button reads the current field text at click time and hands it to an optional
 * OnReplaceDialogActionListener. Default focus goes to the find field after a short delay.
 */
package net.jallanor.texteditor.screen.edit;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.jallanor.texteditor.R;

/**
 * Description: 查找替换对话框对象
 */
public class ReplaceDialogView extends ToolDialogView {
    private static final String PREFIX = "ReplaceDialogView";

    /**
     * Null until setOnReplaceDialogActionListener runs; every click handler below checks it, so
     * clicks before then do nothing.
     */
    private OnReplaceDialogActionListener mOnReplaceDialogActionListener;

    private EditText mFindEditText;

    private EditText mReplaceEditText;

    private Button mBackwardButton;

    private ImageView mCloseButton;

    public ReplaceDialogView(Activity activity) {
        super(activity, PREFIX);
    }

    /**
     * Looks the field up through getView() on every call rather than using the cached field, so it
     * returns what is typed at that moment; an empty field gives an empty string.
     */
    public String getFindText() {
        return ((EditText)getView().findViewById(R.id.window_replace_find_text)).getText().toString();
    }

    /**
     * Same lookup as getFindText, for the replacement field.
     */
    public String getReplaceText() {
        return ((EditText)getView().findViewById(R.id.window_replace_replace_text)).getText().toString();
    }

    @Override
    protected View createContentView() {
        return LayoutInflater.from(getActivity()).inflate(R.layout.window_replace, null);
    }

    @Override
    protected View findDragImageView(View wholeView) {
        return wholeView.findViewById(R.id.window_replace_drag_button);
    }

    @Override
    protected LinearLayout createRootLinearLayout(View wholeView) {
        LinearLayout rootLinearLayout = wholeView.findViewById(R.id.window_replace_root);
        mFindEditText = wholeView.findViewById(R.id.window_replace_find_text);
        // mCloseButton and mBackwardButton are only assigned further down; these listeners read
        // them only when a key arrives, which is after this method has returned. Up moves focus to
        // the close button and Down moves it to the replace field. Returning true consumes the key
        // so the default focus search does not move focus a second time. Only ACTION_DOWN is
        // handled, so the matching key-up falls through with false.
        mFindEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    int code = keyEvent.getKeyCode();
                    if (code == KeyEvent.KEYCODE_DPAD_UP) {
                        mCloseButton.requestFocus();
                        return true;
                    } else if (code == KeyEvent.KEYCODE_DPAD_DOWN) {
                        mReplaceEditText.requestFocus();
                        return true;
                    }
                }
                return false;
            }
        });
        // A null KeyEvent means the action came from the soft keyboard's action button rather than
        // a hardware Enter key. Only a physical Enter moves focus on to the replace field;
        // anything else gets default handling.
        mFindEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                if (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    mReplaceEditText.requestFocus();
                    return true;
                }
                return false;
            }
        });
        mReplaceEditText = wholeView.findViewById(R.id.window_replace_replace_text);
        // Same pattern one step lower: Up goes back to the find field and Down goes on to the
        // backward-find button.
        mReplaceEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    int code = keyEvent.getKeyCode();
                    if (code == KeyEvent.KEYCODE_DPAD_UP) {
                        mFindEditText.requestFocus();
                        return true;
                    } else if (code == KeyEvent.KEYCODE_DPAD_DOWN) {
                        mBackwardButton.requestFocus();
                        return true;
                    }
                }
                return false;
            }
        });
        // Enter in the replace field moves focus to the backward-find button, again only when a
        // hardware key event is present.
        mReplaceEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                if (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    mBackwardButton.requestFocus();
                    return true;
                }
                return false;
            }
        });
        mCloseButton = wholeView.findViewById(R.id.window_replace_close_button);
        // This handler stays in place only until setOnCloseClickListener installs another one.
        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnReplaceDialogActionListener != null) {
                    String findText = getFindText();
                    mOnReplaceDialogActionListener.onBackwardFindText(findText);
                }
            }
        });
        // Reads the find text at click time and passes it to the listener's backward search.
        mBackwardButton = wholeView.findViewById(R.id.window_replace_backward_find);
        mBackwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnReplaceDialogActionListener != null) {
                    String findText = getFindText();
                    mOnReplaceDialogActionListener.onBackwardFindText(findText);
                }
            }
        });
        Button forwardButton = wholeView.findViewById(R.id.window_replace_forward_find);
        // Reads the find text at click time and passes it to the listener's forward search.
        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnReplaceDialogActionListener != null) {
                    String findText = getFindText();
                    mOnReplaceDialogActionListener.onForwardFindText(findText);
                }
            }
        });
        Button replaceButton = wholeView.findViewById(R.id.window_replace_replace);
        // Only the replacement text is sent; the find text is not passed with it.
        replaceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnReplaceDialogActionListener != null) {
                    String replaceText = getReplaceText();
                    mOnReplaceDialogActionListener.onReplaceText(replaceText);
                }
            }
        });
        // The focus request is deferred inside requestDefaultFocus, so it can be issued here
        // before the root layout is returned.
        requestDefaultFocus();
        return rootLinearLayout;
    }

    @Override
    protected View findTitleBarView(View wholeView) {
        return wholeView.findViewById(R.id.window_replace_title_bar_textView);
    }

    @Override
    protected View findTitleView(View wholeView) {
        return wholeView.findViewById(R.id.window_replace_title_textView);
    }

    @Override
    protected void requestDefaultFocus() {
        // Posted to the main looper with a 100 ms delay, so construction can finish before the
        // find field is looked up through getView() and focused.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                ((EditText)getView().findViewById(R.id.window_replace_find_text)).requestFocus();
            }
        }, 100L);
    }

    /**
     * Overwrites the find field's text; getFindText returns this value until the user edits it.
     */
    public void setFindText(String findText) {
        ((EditText)getView().findViewById(R.id.window_replace_find_text)).setText(findText);
    }

    @Override
    public void setOnCloseClickListener(View.OnClickListener onCloseClickListener) {
        // Replaces the click listener set in createRootLinearLayout, because a View keeps only
        // one. It goes through getView(), so the view must already exist.
        getView().findViewById(R.id.window_replace_close_button).setOnClickListener(onCloseClickListener);
    }

    public void setOnReplaceDialogActionListener(OnReplaceDialogActionListener onReplaceDialogActionListener) {
        // Can be set before or after the view is built, because the handlers read the field only
        // when a button is clicked.
        mOnReplaceDialogActionListener = onReplaceDialogActionListener;
    }

    /**
     * Overwrites the replacement field; getReplaceText returns it until the user edits it.
     */
    public void setReplaceText(String replaceText) {
        ((EditText)getView().findViewById(R.id.window_replace_replace_text)).setText(replaceText);
    }

    // 对话框操作监听接口
    public interface OnReplaceDialogActionListener {
        /**
         * Called with the current find text by the backward-find button and by the close button's
         * handler from createRootLinearLayout.
         */
        void onBackwardFindText(String findText);
        void onForwardFindText(String findText);
        void onReplaceText(String replaceText);
    }
}
