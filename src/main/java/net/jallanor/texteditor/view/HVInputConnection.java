/*
 * Bridges an input method to the editor's text model by keeping a local copy of the current
 * composition, mImeBuffer, with a cursor, a composing range and a selected range indexed into it.
 * Committed or finished text goes through sendText into HVTextData.insertString, while composing
 * text and its highlighted part are passed to HVTextData as they change. Deletions become DEL key
 * events sent to the target view, and the unspecified editor action becomes a carriage return.
 * beginBatchEdit opens a composing session by emptying the buffer once, and finishComposingText
 * closes it so the next batch starts fresh. Redraws caused by buffer changes are coalesced through
 * a delayed Runnable on the main thread.
 */
package net.jallanor.texteditor.view;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.CorrectionInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;

/**
 * InputConnection that forwards IME input to the text data of the target view.
 */
public class HVInputConnection extends BaseInputConnection {
	final String logTag = "HVInputConnection";
	/**
	 * When true, every IME callback and its arguments are written to the log at warning level.
	 */
	private boolean LOG_IME = false;

	private View mTargetView;
	private TermKeyListener mKeyListener;

	private boolean mComposingStart = false;
	private boolean mIsControlKeySent = false;
	private boolean mIsFnKeySent = false;

	/**
	 * Positions into mImeBuffer, not into the document; composing and selection ends are
	 * exclusive, matching how the substring calls use them.
	 */
	private int mCursor;
	private int mComposingTextStart;
	private int mComposingTextEnd;
	private int mSelectedTextStart;
	private int mSelectedTextEnd;

	private String mImeBuffer = "";
	private HVTextData mHVTextData;

	private UpdateTargetView mUpdateTargetView = new UpdateTargetView();

	// clears all Composing Text. If start or end are invalid reset
	// mComposingTextStart and mComposingTextEnd
	private void clearComposingText() {
		// Out-of-range indices only zero the range; the buffer, the cursor and HVTextData's
		// composing text are left unchanged in that case.
		int imeBuffer_len = mImeBuffer.length();
		if (mComposingTextStart > imeBuffer_len
				|| mComposingTextEnd > imeBuffer_len) {
			mComposingTextStart = 0;
			mComposingTextEnd = 0;
			return;
		}

		// remove CompostingText from ImeBuffer
		setImeBuffer(mImeBuffer.substring(0, mComposingTextStart)
				+ mImeBuffer.substring(mComposingTextEnd));

		// The cursor is shifted so it stays on the same character. Example: buffer "abcde" with
		// range 1 to 3 becomes "ade"; cursor 4 becomes 2, cursor 2 becomes 1, and cursor 0 stays.
		if ((mCursor >= mComposingTextStart) && (mCursor < mComposingTextEnd)) {
			mCursor = mComposingTextStart;
		} else if (mCursor >= mComposingTextEnd) {
			mCursor -= mComposingTextEnd - mComposingTextStart;
		}

		// set Start and End to 0
		mComposingTextStart = 0;
		mComposingTextEnd = 0;
		mHVTextData.clearComposingText();
	}

	private void clearSpecialKeyStatus() {
		// Each flag that is set is cleared and the listener is called with false; sendText runs
		// this after every insertion.
		if (mIsControlKeySent) {
			mIsControlKeySent = false;
			mKeyListener.handleControlKey(false);
		}
		if (mIsFnKeySent) {
			mIsFnKeySent = false;
			mKeyListener.handleFnKey(false);
		}
	}

	public HVInputConnection(View targetView, boolean fullEditor,
			HVTextData hvTextData,
			TermKeyListener keyListener) {
		super(targetView, fullEditor);
		mTargetView = targetView;
		mHVTextData = hvTextData;
		mKeyListener = keyListener;
	}

	@Override
	public boolean beginBatchEdit() {
		if (LOG_IME) {
			Log.w(logTag, "beginBatchEdit");
		}
		// Only the first batch of a session resets the buffer and indices; later batches keep them
		// until finishComposingText clears mComposingStart.
		if (mComposingStart == false) {
			setImeBuffer("");
			mCursor = 0;
			mComposingTextStart = 0;
			mComposingTextEnd = 0;
			mComposingStart = true;
		}

		return true;
	}

	@Override
	public boolean clearMetaKeyStates(int states) {
		if (LOG_IME) {
			Log.w(logTag, "clearMetaKeyStates " + states);
		}
		// TODO: Implement this command
		return false;
	}

	@Override
	public boolean commitCompletion(CompletionInfo text) {
		if (LOG_IME) {
			Log.w(logTag, "commitCompletion " + text);
		}
		// TODO: Implement this command
		return false;
	}

	/**
	 * Corrections are not supported; the call is accepted and ignored.
	 * */
	@Override
	public boolean commitCorrection(CorrectionInfo correctionInfo) {
		if (LOG_IME) {
			Log.w(logTag, "commitCorrection");
		}
		return true;
	}

	@Override
	public boolean commitText(CharSequence text, int newCursorPosition) {
		if (LOG_IME) {
			Log.w(logTag, "commitText(\"" + text + "\", " + newCursorPosition + ")");
		}

		// The composing range is removed from the buffer first; the committed text goes straight
		// to HVTextData, and newCursorPosition is not used.
		clearComposingText();

		sendText(text);

		// The buffer is emptied here directly, and mComposingStart is left as it is.
		setImeBuffer("");
		mCursor = 0;

		return true;
	}

	@Override
	public boolean deleteSurroundingText(int before, int after) {
		if (LOG_IME) {
			Log.w(logTag, "deleteSurroundingText(" + before + "," + after + ")");
		}
		// used to delete the characters when backspace pressed
		if (before > 0) {
			// One DEL key-down per character before the cursor; in this branch after is not used,
			// and no ACTION_UP is dispatched.
			for (int i = 0; i < before; i++) {
				sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,
						KeyEvent.KEYCODE_DEL));
			}
		} else if ((before == 0) && (after == 0)) {
			// A 0,0 request still deletes one character, while before 0 with after above 0 sends
			// nothing.
			sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,
					KeyEvent.KEYCODE_DEL));
		}

		return true;
	}

	@Override
	public boolean endBatchEdit() {
		if (LOG_IME) {
			Log.w(logTag, "endBatchEdit");
		}
		return true;
	}

	@Override
	public boolean finishComposingText() {
		if (LOG_IME) {
			Log.w(logTag, "finishComposingText");
		}

		// The whole buffer is inserted, not just the composing range, before the composing state
		// is cleared.
		if (mImeBuffer.length() > 0) {
			sendText(mImeBuffer);
		}
		// clears all Composing Text. If start or end are invalid reset
		// mComposingTextStart and mComposingTextEnd
		clearComposingText();

		// set mImeBuffer to Empty String
		setImeBuffer("");

		// ImeBuffer is Empty String. set all values to 0
		mComposingTextStart = 0;
		mComposingTextEnd = 0;
		mCursor = 0;
		// Ending the session lets the next beginBatchEdit reset the buffer and indices.
		mComposingStart = false;
		return true;
	}

	@Override
	public int getCursorCapsMode(int reqModes) {
		if (LOG_IME) {
			Log.w(logTag, "getCursorCapsMode(" + reqModes + ")");
		}
		// No capitalization mode is reported, whatever reqModes asks for.
		int mode = 0;
		return mode;
	}

	@Override
	public ExtractedText getExtractedText(ExtractedTextRequest request, int flags) {
		if (LOG_IME) {
			Log.w(logTag, "getExtractedText" + request + "," + flags);
		}
		return null;
	}

	@Override
	public CharSequence getSelectedText(int flags) {
		if (LOG_IME) {
			Log.w(logTag, "getSelectedText " + flags);
		}
		int strlen = mImeBuffer.length();
		// Text is returned only when the end lies strictly inside the buffer and start does not
		// pass end; otherwise an empty string is returned.
		if ((mSelectedTextEnd < strlen) && (mSelectedTextStart <= mSelectedTextEnd)) {
			// mSelectedTextEnd is exclusive. Example: start 1 and end 3 return two characters.
			return mImeBuffer.substring(mSelectedTextStart,
					mSelectedTextEnd);
		}
		else return "";
	}

	@Override
	public CharSequence getTextAfterCursor(int length, int flags) {
		if (LOG_IME) {
			Log.w(logTag, "getTextAfterCursor(" + length + "," + flags + ")");
		}

		// Read from the document around its own cursor, not from mImeBuffer.
		String textAfterCursor = mHVTextData.getTextAfterCursor(length);
		if (LOG_IME) {
			Log.w(logTag, "mHVTextData.getTextAfterCursor=" + textAfterCursor);
		}
		return textAfterCursor;
	}

	@Override
	public CharSequence getTextBeforeCursor(int length, int flags) {
		if (LOG_IME) {
			Log.w(logTag, "getTextBeforeCursor(" + length + "," + flags + ")");
		}
		String textBeforeCursor = mHVTextData.getTextBeforeCursor(length);
		if (LOG_IME) {
			Log.w(logTag, "mHVTextData.getTextBeforeCursor=" + textBeforeCursor);
		}
		return textBeforeCursor;
	}

	@Override
	public boolean performContextMenuAction(int id) {
		if (LOG_IME) {
			Log.w(logTag, "performContextMenuAction" + id);
		}

		// TODO: Implement this command
		return true;
	}

	/**
	 * Sends a carriage return for the unspecified editor action.
	 * */
	@Override
	public boolean performEditorAction(int actionCode) {
		if (LOG_IME) {
			Log.w(logTag, "performEditorAction(" + actionCode + ")");
		}
		/**
		 * See EditorInfo.java for the list of editor commands.
		 * */
		if (actionCode == 0) {
			// Goes through sendText, so the carriage return is inserted as text; any other action
			// code is accepted with no effect.
			sendText("\r");
		}

		return true;
	}

	@Override
	public boolean performPrivateCommand(String action, Bundle data) {
		if (LOG_IME) {
			Log.w(logTag, "performPrivateCommand" + "　" + action + "," + data);
		}

		// TODO: Implement this command
		return true;
	}

	@Override
	public boolean reportFullscreenMode(boolean enabled) {
		if (LOG_IME) {
			Log.w(logTag, "reportFullscreenMode " + enabled);
		}
		// Fullscreen mode is ignored.
		return true;
	}

	public boolean getKeypadApplicationMode() {
		return false;
	}

	@Override
	public boolean sendKeyEvent(KeyEvent event) {
		if (LOG_IME) {
			Log.w(logTag, "sendKeyEvent(" + event + ")");
		}
		mTargetView.dispatchKeyEvent(event);
		return true;
	}

	@Override
	public boolean setComposingRegion(int start, int end) {
		if (LOG_IME) {
			Log.w(logTag, "setComposingRegion " + start + "," + end);
		}
		// A region is stored only when 0 < start < end < buffer length; anything else is ignored
		// but still reported as success.
		if (start < end && start > 0 && end < mImeBuffer.length()) {
			mComposingTextStart = start;
			mComposingTextEnd = end;
		}
		return true;
	}

	@Override
	public boolean setComposingText(CharSequence text, int newCursorPosition) {
		if (LOG_IME) {
			Log.w(logTag, "setComposingText(\"" + text + "\", " + newCursorPosition + ")");
		}

		int imeBuffer_len = mImeBuffer.length();
		// A stored range that reaches past the buffer rejects the text without changing any state.
		if (imeBuffer_len < mComposingTextStart
				|| imeBuffer_len < mComposingTextEnd) {
			return false;
		} else {
			// set cursor position and imebuffer
			setImeBuffer(mImeBuffer.substring(0, mComposingTextStart) + text
					+ mImeBuffer.substring(mComposingTextEnd));

			// The composing range now covers exactly the new text.
			mComposingTextEnd = mComposingTextStart + text.length();
			if (newCursorPosition > 0) {
				// Positive newCursorPosition counts from the composing end, otherwise it is added
				// to the start. Example: start 2, text "abc" gives end 5. Then newCursorPosition = 1
				// gives cursor 5, 0 gives 2, and -1 gives 1.
				mCursor = mComposingTextEnd + newCursorPosition - 1;
			} else {
				mCursor = mComposingTextStart + newCursorPosition;
			}

			mHVTextData.setComposingText("" + text);

			// Only a SpannableString leads to a setSelection call; plain text leaves HVTextData's
			// selection untouched here.
			if (text instanceof SpannableString) {
				SpannableString mSpannableString = (SpannableString) text;
				Object[] mObjects = mSpannableString.getSpans(0,
						mSpannableString.length(), Object.class);
				int start = -1;
				int end = -1;
				boolean isSelected = false;
				/*
				 * Determine the selected range of the composing text from its
				 * BackgroundColorSpan (a span which changes the background
				 * color of the text it's attached to).
				 */
				for (int i = 0; i < mObjects.length; i++) {
					Object mObject = mObjects[i];
					int mStart = mSpannableString.getSpanStart(mObject);
					int mEnd = mSpannableString.getSpanEnd(mObject);
					if (LOG_IME) {
						Log.w(logTag,"setComposingText spannableString"
									+ " start=" + mStart + " end=" + mEnd
									+ " flag="
									+ mSpannableString.getSpanFlags(mObject)
									+ " name=" + mObject.toString());
					}
					// Background spans define the highlighted part: a span starting at 0 sets
					// start 0 with its end, one starting later caps end at its own start, and a
					// second span at 0 collapses the range to 0,0. Example: spans 3 to 6 then 0 to
					// 6 give 0 to 3.
					if (mObject instanceof BackgroundColorSpan) {
						if (mStart == 0) {
							if (start == 0) {
								start = 0;
								end = 0;
							} else {
								if (end == -1 || mEnd < end) {// keep the smallest end position
									start = mStart;
									end = mEnd;
								} else {
									start = mStart;
								}
							}
						} else {
							end = mStart;
						}
						isSelected = true;
					}
				}
				// Without any span starting at 0, the selection falls back to 0,0.
				if (isSelected != true || start == -1) {
					start = 0;
					end = 0;
				}
				mHVTextData.setSelection(start, end);

				// should select the highlight part, set mHVTextData's cursor
				updateTargetView();
			}

			return true;
		}
	}

	private void sendText(CharSequence text) {
		mHVTextData.insertString(text.toString());
		clearSpecialKeyStatus();
		// Redraws at once, unlike the delayed update used for buffer changes.
		mTargetView.invalidate();
	}

	@Override
	public boolean setSelection(int start, int end) {
		if (LOG_IME) {
			Log.w(logTag, "setSelection " + start + "," + end);
		}

		int imeBuffer_len = mImeBuffer.length();
		// A caret or range is recorded only when it lies strictly inside the buffer with start
		// above 0.
		if ((start == end && (start > 0) && (start < imeBuffer_len))) {
			mSelectedTextStart = mSelectedTextEnd = 0;
			mCursor = start;
		} else if (start < end && start > 0 && end < imeBuffer_len) {

			mSelectedTextStart = start;
			mSelectedTextEnd = end;
			mCursor = start;
		}
		// HVTextData receives the request whatever the checks above decided, and its result
		// becomes the return value.
		boolean result = mHVTextData.setSelection(start, end);
		if (LOG_IME) {
			Log.w(logTag, "setSelection result=" + result);
		}
		return result;
	}

	/** ---------------------------------------------------------- */
	/** internal method */

	private void setImeBuffer(String str) {
		// The redraw is only posted with a delay, so it runs after the assignment below; an
		// unchanged string schedules none.
		if (!str.equals(mImeBuffer)) {
			updateTargetView();
		}
		mImeBuffer = str;
	}

	private void updateTargetView() {
		mUpdateTargetView.update();
	}
	 /** ---------------------------------------------------------- */

	private class UpdateTargetView implements Runnable {

		/**
		 * Bound to the main looper, so invalidate runs on the UI thread whichever thread calls
		 * update.
		 */
		private Handler mHandler = new Handler(Looper.getMainLooper());

		@Override
		public void run() {
			mTargetView.invalidate();
		}

		public void update() {
			// Removing the pending post first merges calls made within 100 ms into one invalidate,
			// and each call pushes that redraw back.
			mHandler.removeCallbacks(this);
			mHandler.postDelayed(this, 100L);
		}
	}
}
