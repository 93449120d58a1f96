/*
 * Handles a successful file read made to open a file. It posts an OpenFileRunnable to the
 * activity's UI thread to load the text into the editor, then dismisses its second progress
 * dialog.
 */
package net.jallanor.texteditor.screen;

import net.jallanor.texteditor.screen.fileexplore.FileEx;
import net.jallanor.util.dialog.UtilProgressDialog;

class OpenFileReadListener extends TextEditScreen.BaseOnFileExReadListener {

	final TextEditScreen textEditScreen;
	final UtilProgressDialog progressDialog;
	OpenFileReadListener(TextEditScreen textEditScreen, String encode, UtilProgressDialog progressDialog, UtilProgressDialog progressDialog2) {
		// The qualified super call makes the given screen the outer instance and passes it the
		// first dialog; the second dialog is kept here.
		textEditScreen.super(encode, progressDialog);
		this.textEditScreen = textEditScreen;
		this.progressDialog = progressDialog2;
	}
	@Override
	public void onTxtReadSuccess(FileEx fileEx, String text) {
		textEditScreen.getActivity().runOnUiThread(new OpenFileRunnable(this, fileEx, text));
		// Dismissal runs on the thread that called this method, so it can happen before the posted
		// runnable has run.
		progressDialog.dismiss();
	}
}
