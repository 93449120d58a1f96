/*
 * Shows a single-choice list dialog and reports each tapped index, or a cancel, through a
 * callback. Set entries and the title before show. The shown dialog is kept so the caller can
 * close it with dismiss.
 */
package net.jallanor.util.picker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * リストから項目を選択するダイアログを出力します
 *
 * 
 */
public class ListPickerDialog {
	public interface CallBack {
		void OnCancelListener();

		void OnClickListener(int value);
	}

	CallBack callBack;
	Context context;
	CharSequence[] entries;
	String title = "";
	AlertDialog dialog;

	public ListPickerDialog(Context context) {
		this.context = context;
	}

	/**
	 * dialog stays null until show has run, so show must come first.
	 */
	public void dismiss() {
		dialog.dismiss();
	}

	public void setEntries(final CharSequence[] entries) {
		this.entries = entries;
	}

	public void setOnClickListener(final CallBack callBack) {
		this.callBack = callBack;
	}

	/**
	 * ダイアログに設定するタイトルを設定します
	 *
	 * @param resId
	 *            タイトルとして設定するリソースID
	 */
	public void setTitle(final int resId) {
		title = context.getString(resId);
	}

	/**
	 * ダイアログに設定するタイトルを設定します
	 *
	 * @param title
	 *            タイトルとして設定する文字列
	 */
	public void setTitle(final String title) {
		this.title = title;
	}

	/**
	 * ダイアログを表示します。 また、ボタンを押した時のイベントを記述します。
	 *
	 */

	public void show(final int listindex) {
		AlertDialog.Builder myDialog = new AlertDialog.Builder(context);
		myDialog.setTitle(title);
		// listindex marks the entry that starts checked. A tap reports its index at once, and the
		// dialog stays open until dismiss is called or the dialog is cancelled.
		myDialog.setSingleChoiceItems(entries, listindex,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (callBack != null) {
							callBack.OnClickListener(which);
						}
					}
				});
		// Runs when the dialog is cancelled, for example with the back key, and not when dismiss
		// is called.
		myDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				if (callBack != null) {
					callBack.OnCancelListener();
				}
			}
		});

		dialog = myDialog.show();
	}

}
