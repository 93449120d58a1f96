/*
 * Asks for a save-as file name under a title chosen by the caller. The field is prefilled with a
 * name from CalendarUtil plus a .txt extension, and the edited text goes to a listener on OK. The
 * dialog is built and shown through CommonDialog, so the activity hears when it closes.
 */
package net.jallanor.texteditor.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import net.jallanor.texteditor.R;
import net.jallanor.texteditor.util.PreferenceDataUtil;
import net.jallanor.util.dialog.UtilAlertDialog;
import net.jallanor.util.util.CalendarUtil;

public class SaveAsNameDialog extends CommonDialog {

    // --------------------------------------------------------------------------------------------
    // interface
    // --------------------------------------------------------------------------------------------
    public interface OnSaveAsNameListener {
        public void onSaveAsName(String fileName);
    }

    // --------------------------------------------------------------------------------------------
    // Constructor
    // --------------------------------------------------------------------------------------------
    public SaveAsNameDialog(Activity activity, PreferenceDataUtil preferenceDataUtil) {
        super(activity, preferenceDataUtil);
    }

    // --------------------------------------------------------------------------------------------
    // Public Methods
    // --------------------------------------------------------------------------------------------
    public void show(int titleResID, OnSaveAsNameListener listener) {
        UtilAlertDialog alertDialog = createDialog();
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_save_as_name, null);

        final EditText editText = (EditText) view
                .findViewById(R.id.dialog_save_as_name_edit_text);
        // The suggestion is rebuilt with a new CalendarUtil on each call to show.
        CalendarUtil calendarUtil = new CalendarUtil();
        String title = calendarUtil.printOneWordString() + ".txt";
        editText.setText(title);

        alertDialog.create(titleResID, view, R.string.common_ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The text goes out as typed, so the listener gets whatever the user left,
                        // including an empty string or a name without the suggested extension.
                        String findString = editText.getText().toString();
                        if (listener != null) {
                            listener.onSaveAsName(findString);
                        }
                    }
                }, R.string.common_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) { }
                });

        showDialog();
    }

}
