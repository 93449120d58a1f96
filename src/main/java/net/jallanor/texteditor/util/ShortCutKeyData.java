/*
 * Immutable key binding: a key code plus whether Alt and Ctrl must be held, all fixed at
 * construction.
 */
package net.jallanor.texteditor.util;

public class ShortCutKeyData {
	private int mKeyCode;
	private boolean mAltPress;
	private boolean mCtrlPress;
	
	public ShortCutKeyData(int keyCode, boolean altPress, boolean ctrlPress) {
		this.mKeyCode = keyCode;
		this.mAltPress = altPress;
		this.mCtrlPress = ctrlPress;
	}
	
	public int getKeyCode() {
		return mKeyCode;
	}
	
	public boolean isAltPress() {
		return mAltPress;
	}
	
	public boolean isCtrlPress() {
		return mCtrlPress;
	}
}
