/*
 * Runnable that shows a one-button alert with the titleRes and messageRes strings on the screen's
 * activity, and does nothing if that activity is finishing; the fields must be set before run.
 */
package net.jallanor.util.screen;

import net.jallanor.util.R;
import net.jallanor.util.dialog.NonOnClickListener;
import net.jallanor.util.dialog.UtilAlertDialog;

class DialogRunnable implements Runnable {
	int titleRes;
	int messageRes;
	BaseScreen screen;
	@Override
	public void run() {
		if (!screen.getActivity().isFinishing()) {
			UtilAlertDialog utilAlertDialog = new UtilAlertDialog(
					screen.getActivity());
			utilAlertDialog.create(titleRes, messageRes, R.string.util_common_ok,
					new NonOnClickListener());
			utilAlertDialog.show();
		}
	}
}
