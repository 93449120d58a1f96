/*
 * Runs on the UI thread and puts freshly read text into the screen's current text file. It first
 * points that file's existing FileInfo at the read file, then sets the text in its edit view.
 */
package net.jallanor.texteditor.screen;

import net.jallanor.texteditor.screen.common.FileInfo;
import net.jallanor.texteditor.screen.fileexplore.FileEx;
import net.jallanor.texteditor.view.HVTextEditView;

class SetTextRunnable implements Runnable {
	final SetTextReadListener listener;
	final FileEx fileEx;
	final String text;
	SetTextRunnable(SetTextReadListener listener, FileEx fileEx, String text) {
		super();
		this.listener = listener;
		this.fileEx = fileEx;
		this.text = text;
	}
	@Override
	public void run() {
		// Reuses the current tab's FileInfo rather than building a new one as OpenFileRunnable
		// does, so the tab must already hold a FileInfo.
		FileInfo fileInfo = listener.textEditScreen.mCurrentTextFileControl.getTextFileData().getFileInfo();
		fileInfo.setFileEx(fileEx);
		HVTextEditView hvTextEditView = listener.textEditScreen.mCurrentTextFileControl.getTextFileData().getHVTextEditView();
		// Stores the same, now updated, object back before the text is set.
		listener.textEditScreen.mCurrentTextFileControl.getTextFileData().setFileInfo(fileInfo);
		hvTextEditView.setText(text);
	}
}
