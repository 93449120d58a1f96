/*
 * Runs a caller-supplied loop body maxCount times on a background thread while a progress dialog
 * counts the iterations. When the loop ends, onEnd is called on the UI thread and the dialog is
 * closed. onPreExecute creates and shows the dialog before doInBackground starts, so the dialog
 * exists for every progress call. Its cancel button only sets a flag, which the loop checks after
 * each iteration, so a cancelled run still reaches onEnd.
 */
package net.jallanor.util.util;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import java.util.ArrayList;

import net.jallanor.util.dialog.UtilProgressDialog;

/**
 * 進捗表示ダイアログを出しながらloopを実行してくれるAsyncTask。
 * 最短で1秒は経過する。
 */
public class UtilAsyncTask extends AsyncTask<String, Void, ArrayList<Object>> {
	Context context;
	ArrayList<Object> items;
	CallBack callBack;
	int titleId;
	int messageId;
	int maxProgress;
	int buttonTextId;
	UtilProgressDialog progressDialog;
	/**
	 * volatile because the dialog button sets it on the UI thread while doInBackground reads it on
	 * the worker thread.
	 */
	volatile boolean cancelled = false;

	public interface CallBack {
		/**
		 * Runs on the background thread with count from 0 to maxCount-1; besides the automatic
		 * step of 1 per call, it can advance the bar through incrementProgress.
		 */
		void onLoop(UtilAsyncTask asyncTask, ArrayList<Object> items, int count);

		void onEnd();
	}

	public UtilAsyncTask(Context context, ArrayList<Object> items, CallBack callBack, int titleId, int messageId, int cancelButtonId, int maxCount) {
		this.context = context;
		this.items = items;
		this.callBack = callBack;
		this.titleId = titleId;
		this.messageId = messageId;
		this.maxProgress = maxCount;
		this.buttonTextId = cancelButtonId;
	}

	/**
	 * 戻り値はnullで良い。
	 */
	@Override
	protected ArrayList<Object> doInBackground(String... params) {
		long startTime = System.currentTimeMillis();
		for (int i = 0; i < maxProgress; i++) {
			if (this.callBack != null) {
				callBack.onLoop(this, items, i);
			}
			this.progressDialog.incrementProgressBy(1);
			if (cancelled) {
				break;
			}
		}
		// Sleeps away whatever remains of one second, so a loop that took 300 ms is followed by a
		// 700 ms wait; a run stopped by the cancel flag skips the wait.
		if (cancelled == false) {
			//一定時間、処理を待たせる。
			long endTime = System.currentTimeMillis();
			long waitTime;
			long waitTimeDefault = 1000;
			if (endTime - startTime < waitTimeDefault) {
				waitTime = waitTimeDefault - (endTime - startTime);
			} else {
				waitTime = 0;
			}
			try {
				Thread.sleep(waitTime);
			} catch (InterruptedException e) {
			}
		}
		return null;
	}

	/**
	 * onEnd runs before the dialog is dismissed, also after the cancel button stopped the loop
	 * early.
	 */
	@Override
	protected void onPostExecute(ArrayList<Object> result) {
		if (callBack != null) {
			callBack.onEnd();
		}
		this.progressDialog.dismiss();
	}

	public void incrementProgress(int count) {
		this.progressDialog.incrementProgressBy(count);
	}

	/**
	 * AsyncTask calls this instead of onPostExecute only after cancel() has been called on the
	 * task; the dialog button does not trigger it.
	 */
	@Override
	protected void onCancelled() {
		cancelled = true;
		this.progressDialog.dismiss();
	}

	// this method is called before doInBackground
	@Override
	protected void onPreExecute() {
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				UtilAsyncTask.this.cancelled = true;
			}
		};
		this.progressDialog = new UtilProgressDialog(context);
		this.progressDialog.create(this.titleId, this.messageId, this.maxProgress, this.buttonTextId, clickListener);
		this.progressDialog.show();
	}

}
