/*
 * Builds and holds one AlertDialog at a time for a Context, and exposes thin wrappers over it. The
 * int overloads turn string resource ids into text, with 0 meaning unset: a 0 title becomes null,
 * and a 0 message or button label becomes an empty string. They then funnel into the two String
 * overloads that own the AlertDialog.Builder, one with a message and one with a custom View. Each
 * create call replaces the stored dialog and every wrapper dereferences it, so create must run
 * before show, dismiss or any setter.
 */
package net.jallanor.util.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import net.jallanor.util.R;

/** <p>AlertDialog工具类</p> */
public class UtilAlertDialog {

    Context context;
    /**
     * Null until the first create call; each later create overwrites it without dismissing the
     * dialog it held before.
     */
    AlertDialog dialog;

    public UtilAlertDialog(Context context) {
        this.context = context;
    }

    public void create(int title, int message) {
        // Default single-button form: the label comes from R.string.util_common_ok, and a
        // NonOnClickListener is passed so that the positive button is actually built, since
        // buttons are only added for non-null listeners.
        create(title, message, R.string.util_common_ok, new NonOnClickListener());
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public WindowManager.LayoutParams getAttributes() {
        // Reads the layout params of the created dialog's window; pair with setAttributes to
        // change its size or position.
        return dialog.getWindow().getAttributes();
    }

    public Button getButton(int whichButton) {
        return dialog.getButton(whichButton);
    }

    /**
     * Window features have to be requested before the dialog's content is installed, so call this
     * after create and before show.
     */
    public void requestWindowFeature(int flag) {
        dialog.requestWindowFeature(flag);
    }

    public void setAttributes(WindowManager.LayoutParams params) {
        dialog.getWindow().setAttributes(params);
    }

    public void setCustomTitle(TextView customTitleView) {
        dialog.setCustomTitle(customTitleView);
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        dialog.setOnDismissListener(listener);
    }

    public void setOnKeyListener(DialogInterface.OnKeyListener listener) {
        dialog.setOnKeyListener(listener);
    }

    public void show() {
        dialog.show();
    }

    public void create(int title, int message, int OkBtnId, DialogInterface.OnClickListener listener) {
        // A cancel id of 0 with a null listener means no negative button is added.
        create(title, message, OkBtnId, listener, 0, null);
    }

    public void create(int title, int message, int OkBtnId, DialogInterface.OnClickListener okListener, int cancelBtnId, DialogInterface.OnClickListener cancelListener) {
        create(title, message, OkBtnId, okListener, cancelBtnId, cancelListener, 0, null);
    }

    public void create(int title, int message, int OkBtnId, DialogInterface.OnClickListener okListener, int cancelBtnId, DialogInterface.OnClickListener cancelListener, int neutralBtnId, DialogInterface.OnClickListener neutralListener) {
        // Example: title 0 with a real message id gives a dialog with no title, because null skips
        // setTitle; message 0 would still reach setMessage, as an empty string.
        String titleText = title != 0 ? context.getString(title) : null;
        String messageText = message != 0 ? context.getString(message) : "";
        String okText = OkBtnId != 0 ? context.getString(OkBtnId) : "";
        String cancelText = cancelBtnId != 0 ? context.getString(cancelBtnId) : "";
        String neutralText = neutralBtnId != 0 ? context.getString(neutralBtnId) : "";

        create(titleText, messageText, okText, okListener, cancelText, cancelListener, neutralText, neutralListener);
    }

    public void create(String title, String message) {
        // Same default OK button as the int form, but with literal text; a null title leaves the
        // dialog untitled.
        create(title, message, context.getString(R.string.util_common_ok), new NonOnClickListener());
    }

    public void create(String title, String message, int okBtnId, DialogInterface.OnClickListener listener, int cancelBtnId, NonOnClickListener cancelListener) {
        // Both ids are resolved without the 0 check the other int overloads use, so each must name
        // an existing string resource.
        create(title, message, context.getString(okBtnId), listener, context.getString(cancelBtnId), cancelListener);
    }

    public void create(String title, String message, String okText, DialogInterface.OnClickListener listener) {
        create(title, message, okText, listener, "", null);
    }

    public void create(String title, String message, String okText, DialogInterface.OnClickListener okListener, String cancelText, DialogInterface.OnClickListener cancelListener) {
        create(title, message, okText, okListener, cancelText, cancelListener, "", null);
    }

    public void create(String title, String message, String okText, DialogInterface.OnClickListener okListener, String cancelText, DialogInterface.OnClickListener cancelListener, String neutralText, DialogInterface.OnClickListener neutralListener) {
        AlertDialog.Builder b = new AlertDialog.Builder(context);

        if (title != null) {
            b.setTitle(title);
        }

        b.setMessage(message);

        // A button is created only when its listener is non-null; a non-empty label with a null
        // listener adds nothing.
        if (okListener != null) {
            b.setPositiveButton(okText, okListener);
        }

        if (cancelListener != null) {
            b.setNegativeButton(cancelText, cancelListener);
        }

        if (neutralListener != null) {
            b.setNeutralButton(neutralText, neutralListener);
        }

        // Builder.create makes the dialog without showing it; show must be called separately.
        dialog = b.create();
    }

    public void create(int title, View view) {
        // With all ids 0 and null listeners the result is a view-only dialog with no buttons.
        create(title, view, 0, null, 0, null);
    }

    public void create(int title, View view, int OkBtnId, DialogInterface.OnClickListener listener) {
        create(title, view, OkBtnId, listener, 0, null);
    }

    public void create(int title, View view, int OkBtnId, DialogInterface.OnClickListener okListener, int cancelBtnId, DialogInterface.OnClickListener cancelListener) {
        create(title, view, OkBtnId, okListener, cancelBtnId, cancelListener, 0, null);
    }

    public void create(int title, View view, int OkBtnId, DialogInterface.OnClickListener okListener, int cancelBtnId, DialogInterface.OnClickListener cancelListener, int neutralBtnId, DialogInterface.OnClickListener neutralListener) {
        String titleText = title != 0 ? context.getString(title) : null;
        String okText = OkBtnId != 0 ? context.getString(OkBtnId) : "";
        String cancelText = cancelBtnId != 0 ? context.getString(cancelBtnId) : "";
        String neutralText = neutralBtnId != 0 ? context.getString(neutralBtnId) : "";

        create(titleText, view, okText, okListener, cancelText, cancelListener, neutralText, neutralListener);
    }

    public void create(String title, View view, String okText, DialogInterface.OnClickListener okListener, String cancelText, DialogInterface.OnClickListener cancelListener) {
        // The neutral label and listener are null here, so no neutral button is added.
        create(title, view, okText, okListener, cancelText, cancelListener, null, null);
    }

    public void create(String title, View view, String okText, DialogInterface.OnClickListener okListener, String cancelText, DialogInterface.OnClickListener cancelListener, String neutralText, DialogInterface.OnClickListener neutralListener) {
        AlertDialog.Builder b = new AlertDialog.Builder(context);

        if (title != null) {
            b.setTitle(title);
        }

        // The view takes the place of a message; no message text is set on this path.
        b.setView(view);

        if (okListener != null) {
            b.setPositiveButton(okText, okListener);
        }

        if (cancelListener != null) {
            b.setNegativeButton(cancelText, cancelListener);
        }

        if (neutralListener != null) {
            b.setNeutralButton(neutralText, neutralListener);
        }

        dialog = b.create();
    }
}
