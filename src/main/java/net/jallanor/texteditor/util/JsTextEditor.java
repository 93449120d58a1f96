/*
 * Contract for the object a page's scripts use to act on editor windows: reading and writing tool
 * data, showing toasts, and reading, editing, selecting, copying, pasting and searching text in a
 * window chosen by id or index. From API level 17 on, scripts can call only the methods annotated
 * @JavascriptInterface.
 */
package net.jallanor.texteditor.util;

import android.webkit.JavascriptInterface;

public interface JsTextEditor {
	@JavascriptInterface
	String readToolData(String key);
	
	@JavascriptInterface
	void writeToolData(String key, String data);
	
	
	@JavascriptInterface
	void showToast(String message);
	
	@JavascriptInterface
	void setActiveWindow(int windowId);
	
	@JavascriptInterface
	int getIndex(String windowId);
	
	@JavascriptInterface
	String getWindowID(int index);
	
	@JavascriptInterface
	int getWindowSize();
	
	@JavascriptInterface
	void goLine(int windowId, int lineNum);
	
	@JavascriptInterface
	void setText(int windowId, String text);
	
	@JavascriptInterface
	void setMark(int windowId, int mark, int point);
	
	@JavascriptInterface
	void setCursorPosition(int windowId, int position);
	
	@JavascriptInterface
	int getCursorPosition(int windowId);
	
	
	@JavascriptInterface
	void selectNextChar(int windowId);
	
	@JavascriptInterface
	void selectPrevChar(int windowIndex);
	
	@JavascriptInterface
	void cut(int windowId);
	
	@JavascriptInterface
	void copy(int windowId);
	
	@JavascriptInterface
	void startSelect(int windowId);
	
	@JavascriptInterface
	void paste(int windowId);
	
	@JavascriptInterface
	void stopSelect(int windowId);
	
	@JavascriptInterface
	String getText(int windowId);
	
	@JavascriptInterface
	String getFileName(int windowId);
	
	/**
	 * This method is not annotated, so scripts cannot call it. FloatingWindowUtil uses its value
	 * as the name under which the object is exposed.
	 */
	String getName();
	
	@JavascriptInterface
	int getLineCount(int index);
	
	@JavascriptInterface
	String getLineString(int lineNum, int index);
	
	@JavascriptInterface
	int findText(int windowId, String target, int cursorIndex);
}
