/*
 * Builds a non-cancelable ProgressDialog and wraps show, dismiss and progress updates on it. The
 * int overload maps resource id 0 to null and passes on to the String overload, where a null
 * title, message or button label leaves that part off and max chooses bar or spinner. create must
 * run before any other method, since all of them use the stored dialog.
 */
package net.jallanor.util.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/** <p>ProgressDialog工具类</p> */
public class UtilProgressDialog {

    Context context;
    ProgressDialog progressDialog;

    public UtilProgressDialog(Context context) {
        this.context = context;
    }

    public void create() {
        // All zeros: no title, no message, spinner style, and no button, because the null label
        // skips setButton even though a listener is given.
        create(0, 0, 0, 0, new NonOnClickListener());
    }

    public void dismiss() {
        progressDialog.dismiss();
    }

    public void incrementProgressBy(int diff) {
        progressDialog.incrementProgressBy(diff);
    }

    public boolean isShow() {
        return progressDialog.isShowing();
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        progressDialog.setOnDismissListener(listener);
    }

    public void show() {
        // Skips show when the dialog is already showing, so repeated calls do nothing extra.
        if (!isShow()) {
            progressDialog.show();
        }
    }

    public void create(int title, int message, int max, int OkBtnId, DialogInterface.OnClickListener listener) {
        // リソースID 0 は未指定として扱う
        String titleText = title != 0 ? context.getString(title) : null;
        String messageText = message != 0 ? context.getString(message) : null;
        String okText = OkBtnId != 0 ? context.getString(OkBtnId) : null;
        create(titleText, messageText, max, okText, listener);
    }

    public void create(String title, String message) {
        create(title, message, 0, null, null);
    }

    public void create(String title, String message, int max, String okText, DialogInterface.OnClickListener listener) {
        progressDialog = new ProgressDialog(context);

        if (title != null) {
            progressDialog.setTitle(title);
        }

        if (message != null) {
            progressDialog.setMessage(message);
        }

        // Example: max 100 gives a horizontal bar from 0 to 100 that incrementProgressBy(10)
        // advances by a tenth; max 0 or less gives a spinner with no max set.
        if (max > 0) { // バーを表示させる
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMax(max);
        } else { // 円を表示させる
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        }

        if (okText != null) {
            progressDialog.setButton(ProgressDialog.BUTTON_POSITIVE, okText, listener);
        }

        // The back key and outside touches cannot close it; it ends through dismiss or the button.
        progressDialog.setCancelable(false);
    }
}
