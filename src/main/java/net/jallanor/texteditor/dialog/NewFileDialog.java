/*
 * Asks for a name for a new file, optionally prefilled, and hands the typed text to a listener on
 * OK. It reuses the save-as name layout and is built and shown through CommonDialog.
 */
package net.jallanor.texteditor.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import net.jallanor.texteditor.R;
import net.jallanor.texteditor.util.PreferenceDataUtil;
import net.jallanor.util.dialog.UtilAlertDialog;

public class NewFileDialog extends CommonDialog {

    // --------------------------------------------------------------------------------------------
    // interface
    // --------------------------------------------------------------------------------------------
    public interface OnNewFileListener {
        public void onNewFile(String fileName);
    }

    // --------------------------------------------------------------------------------------------
    // Constructor
    // --------------------------------------------------------------------------------------------
    public NewFileDialog(Activity activity, PreferenceDataUtil preferenceDataUtil) {
        super(activity, preferenceDataUtil);
    }

    // --------------------------------------------------------------------------------------------
    // Public Methods
    // --------------------------------------------------------------------------------------------
    public void show(OnNewFileListener listener) {

        // Same as the two-argument form, with the field left empty.
        show(listener, "");
    }

    public void show(OnNewFileListener listener, String defaultName) {
        UtilAlertDialog alertDialog = createDialog();
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_save_as_name, null);

        final EditText editText = (EditText) view
                .findViewById(R.id.dialog_save_as_name_edit_text);
        // The default is editable, so the listener gets whatever is in the field when OK is
        // pressed, not necessarily this value.
        editText.setText(defaultName);

        alertDialog.create(R.string.menu_file_new, view, R.string.common_ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Text is passed as typed, with no trimming or emptiness check, so an
                        // empty string can reach the listener.
                        String fileName = editText.getText().toString();
                        if (listener != null) {
                            listener.onNewFile(fileName);
                        }
                    }
                }, R.string.common_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) { }
                });

        showDialog();
    }

}
