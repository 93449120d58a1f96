package net.jallanor.texteditor.view;

/**
 * Keeps the sticky Ctrl and Fn state of keys sent through the input connection.
 */
public class TermKeyListener {
	private HVTextData mHVTextData;
	private boolean mControlKeyDown = false;
	private boolean mFnKeyDown = false;

	public TermKeyListener(HVTextData hvTextData) {
		mHVTextData = hvTextData;
	}

	public void handleControlKey(boolean down) {
		mControlKeyDown = down;
	}

	public void handleFnKey(boolean down) {
		mFnKeyDown = down;
	}
}
