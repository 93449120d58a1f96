/*
 * Base for the app's dialogs: it keeps the activity and preference helper, creates a
 * UtilAlertDialog and shows it with a dismiss hook. Subclasses call createDialog, configure the
 * returned dialog, then call showDialog. setSize also works on that stored dialog, so both need
 * createDialog to run first. On dismissal the activity is notified before the optional close
 * listener.
 */
package net.jallanor.texteditor.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import net.jallanor.texteditor.MainActivity;
import net.jallanor.texteditor.util.PreferenceDataUtil;
import net.jallanor.util.dialog.UtilAlertDialog;

public class CommonDialog {

    private Activity mActivity;
    private PreferenceDataUtil mPreferenceDataUtil;
    /**
     * Optional; when null, dismissal only notifies the activity.
     */
    OnDialogCloseListener dialogCloseListener;
    /**
     * Holds the most recently created dialog and is replaced on each createDialog call, so a
     * reused instance keeps no reference to its earlier dialog.
     */
    UtilAlertDialog alertDialog;

    //---------------------------------------------------------------------------------------------
    //interface
    //---------------------------------------------------------------------------------------------
    public interface OnDialogCloseListener{
        public void onDialogClose();
    }

    //---------------------------------------------------------------------------------------------
    //Constructor
    //---------------------------------------------------------------------------------------------
    public CommonDialog(Activity activity, PreferenceDataUtil preferenceDataUtil) {
        mActivity = activity;
        mPreferenceDataUtil = preferenceDataUtil;
    }

    //---------------------------------------------------------------------------------------------
    //Protected Methods
    //---------------------------------------------------------------------------------------------
    protected UtilAlertDialog createDialog(){
        alertDialog = new UtilAlertDialog(mActivity);
        return alertDialog;
    }

    protected Activity getActivity(){
        return mActivity;
    }

    protected PreferenceDataUtil getPreferenceDataUtil(){
        return mPreferenceDataUtil;
    }

    protected String getString(int resourceID){
        return getActivity().getString(resourceID);
    }

    /**
     * Registers the dismiss hook just before showing, so it is in place whenever the dialog is
     * dismissed. The activity given to the constructor must be a MainActivity, or the cast in the
     * hook throws.
     */
    protected void showDialog(){

        // ダイアログが閉じられたときにコールバックする
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                ((MainActivity)getActivity()).onCloseDialog();
                if (dialogCloseListener != null){
                    dialogCloseListener.onDialogClose();
                }
            }
        });

        alertDialog.show();
    }

    //---------------------------------------------------------------------------------------------
    //Public Methods
    //---------------------------------------------------------------------------------------------
    public void setOnDialogCloseListener(OnDialogCloseListener listener){
        this.dialogCloseListener = listener;
    }

    //
    // size : (0.0f ~ 1.0f)
    //
    public void setSize(float widthRatio, float heightRatio){
        Resources resources = mActivity.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        int width = (int)(metrics.widthPixels * widthRatio);
        int height = (int)(metrics.heightPixels * heightRatio);
        WindowManager.LayoutParams attributes = this.alertDialog.getAttributes();
        attributes.width = width;
        attributes.height = height;
        alertDialog.setAttributes(attributes);
    }

}
