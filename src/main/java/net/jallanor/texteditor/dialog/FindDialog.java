/*
 * Asks for a search string and hands it to a listener when OK is pressed. The text field sits in
 * an inflated layout placed in a dialog from CommonDialog.createDialog, and the dialog is shown
 * through showDialog, so the activity is also notified when it closes.
 */
package net.jallanor.texteditor.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import net.jallanor.texteditor.R;
import net.jallanor.texteditor.util.PreferenceDataUtil;
import net.jallanor.util.dialog.UtilAlertDialog;

public class FindDialog extends CommonDialog {

    // --------------------------------------------------------------------------------------------
    // interface
    // --------------------------------------------------------------------------------------------
    public interface OnFindListener {
        public void onFind(String findStr);
    }

    // --------------------------------------------------------------------------------------------
    // Constructor
    // --------------------------------------------------------------------------------------------
    public FindDialog(Activity activity, PreferenceDataUtil preferenceDataUtil) {
        super(activity, preferenceDataUtil);
    }

    // --------------------------------------------------------------------------------------------
    // Public Methods
    // --------------------------------------------------------------------------------------------
    public void show(OnFindListener listener) {
        UtilAlertDialog alertDialog = createDialog();
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_find_text, null);

        final EditText editText = (EditText) view
                .findViewById(R.id.dialog_find_text_edit_text);

        alertDialog.create(R.string.menu_edit_find, view, R.string.common_ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Passes the text unchecked, so an empty field reaches the listener as an
                        // empty string; a null listener simply drops it.
                        String findString = editText.getText().toString();
                        if (listener != null) {
                            listener.onFind(findString);
                        }
                    }
                }, R.string.common_cancel, new DialogInterface.OnClickListener() {
                    // Cancel adds no action of its own.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        showDialog();
    }

}
