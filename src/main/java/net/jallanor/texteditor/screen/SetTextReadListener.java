/*
 * Handles a successful file read whose text replaces the current editor content. It posts a
 * SetTextRunnable to the activity's UI thread, then dismisses its second progress dialog.
 */
package net.jallanor.texteditor.screen;

import net.jallanor.texteditor.screen.fileexplore.FileEx;
import net.jallanor.util.dialog.UtilProgressDialog;

class SetTextReadListener extends TextEditScreen.BaseOnFileExReadListener {
	final TextEditScreen textEditScreen;
	final UtilProgressDialog progressDialog;
	SetTextReadListener(TextEditScreen textEditScreen, String encode, UtilProgressDialog progressDialog, UtilProgressDialog progressDialog2) {
		// The qualified super call makes the given screen the outer instance and passes it the
		// first dialog; only the second dialog is dismissed here.
		textEditScreen.super(encode, progressDialog);
		this.textEditScreen = textEditScreen;
		this.progressDialog = progressDialog2;
	}
	@Override
	public void onTxtReadSuccess(FileEx fileEx, String text) {
		textEditScreen.getActivity().runOnUiThread(new SetTextRunnable(this, fileEx, text));
		progressDialog.dismiss();
	}
}
