/*
 * Asks for a line number and hands it to a listener as a long when OK is pressed. The field sits
 * in an inflated layout inside a dialog from CommonDialog, and the dialog is shown with showDialog
 * so the activity hears when it closes.
 */
package net.jallanor.texteditor.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import net.jallanor.texteditor.R;
import net.jallanor.texteditor.util.PreferenceDataUtil;
import net.jallanor.util.dialog.UtilAlertDialog;

public class GoLineDialog extends CommonDialog {

    // --------------------------------------------------------------------------------------------
    // interface
    // --------------------------------------------------------------------------------------------
    public interface OnJumpListener{
        public void onJump(long lineNo);
    }

    // --------------------------------------------------------------------------------------------
    // Constructor
    // --------------------------------------------------------------------------------------------
    public GoLineDialog(Activity activity, PreferenceDataUtil preferenceDataUtil) {
        super(activity, preferenceDataUtil);
    }

    // --------------------------------------------------------------------------------------------
    // Public Methods
    // --------------------------------------------------------------------------------------------
    public void show(OnJumpListener listener) {
        UtilAlertDialog alertDialog = createDialog();
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_line_no, null);

        final EditText editText = (EditText) view
                .findViewById(R.id.dialog_line_no_edit_text);

        alertDialog.create(R.string.menu_edit_go_line, view, R.string.common_ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String jumpString = editText.getText().toString();
                        // An empty field or a missing listener means OK makes no callback at all.
                        if ((listener != null) && (jumpString != null) && (jumpString.length() > 0)) {
                            // Text that does not parse as a long, such as "12a" or a number beyond
                            // the long range, is sent as Long.MAX_VALUE. The listener must handle
                            // that value, and also zero and negatives such as "-5", which do
                            // parse.
                            long lineNo = Long.MAX_VALUE;
                            try {
                                lineNo = Long.parseLong(jumpString);
                            } catch (Exception ex) {
                            }
                            listener.onJump(lineNo);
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
