/*
 * A UtilAlertDialog that tells the hosting MainActivity when it is dismissed. show installs the
 * dismiss listener just before displaying. The activity given must be a MainActivity, or the cast
 * fails on dismissal.
 */
package net.jallanor.texteditor.dialog;

import android.app.Activity;
import android.content.DialogInterface;

import net.jallanor.texteditor.MainActivity;
import net.jallanor.util.dialog.UtilAlertDialog;

public class CustomUtilAlertDialog extends UtilAlertDialog {

    private Activity mActivity;

    public CustomUtilAlertDialog(Activity context) {
        super(context);

        mActivity = context;
    }


    @Override
    public void show() {

        // ダイアログが閉じられたときにコールバックする
        this.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                ((MainActivity)mActivity).onCloseDialog();
            }
        });

        super.show();

    }

}
