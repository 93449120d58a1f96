/*
 * Runs on the UI thread and passes text read from a file to the editor screen's open-file
 * handling, together with a new FileInfo that wraps the file and carries the flag true.
 */
package net.jallanor.texteditor.screen;

import net.jallanor.texteditor.screen.common.FileInfo;
import net.jallanor.texteditor.screen.fileexplore.FileEx;

class OpenFileRunnable implements Runnable {
	final OpenFileReadListener listener;
	final FileEx fileEx;
	final String text;
	OpenFileRunnable(OpenFileReadListener listener, FileEx fileEx, String text) {
		this.listener = listener;
		this.fileEx = fileEx;
		this.text = text;
	}
	@Override
	public void run() {
		FileInfo fileInfo = new FileInfo(true, fileEx);
		listener.textEditScreen.doSetTextFromOpenFile(fileInfo, text);
	}
}
