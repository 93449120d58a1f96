/*
 * Shows release information in a dialog with a custom blue title bar. show creates the dialog,
 * puts the given text into the message view, sets a styled TextView from setTitle as the title and
 * then shows the dialog through CommonDialog. OK runs the caller's listener, and Cancel carries
 * none.
 */
package net.jallanor.texteditor.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import net.jallanor.texteditor.R;
import net.jallanor.texteditor.util.PreferenceDataUtil;
import net.jallanor.util.dialog.UtilAlertDialog;

public class WhatsNewDialog extends CommonDialog {

    //---------------------------------------------------------------------------------------------
    // Constructor
    //---------------------------------------------------------------------------------------------
    public WhatsNewDialog(Activity activity, PreferenceDataUtil preferenceDataUtil) {
        super(activity, preferenceDataUtil);
    }

    //---------------------------------------------------------------------------------------------
    // Private
    //---------------------------------------------------------------------------------------------
    private void setTitle(UtilAlertDialog dialog){
        // Padding is given in dp and converted to pixels for the screen density: at density 2.0,
        // 24 dp becomes 48 px and 16 dp becomes 32 px, and the cast drops any fraction.
        int paddingLeft = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getActivity().getResources().getDisplayMetrics());
        int paddingTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getActivity().getResources().getDisplayMetrics());
        // Symmetric padding: right mirrors left and bottom mirrors top.
        int paddingRight = paddingLeft;
        int paddingBottom = paddingTop;

        int width = ViewGroup.LayoutParams.MATCH_PARENT;
        int height = ViewGroup.LayoutParams.WRAP_CONTENT;

        TextView textView = new TextView(getActivity());
        textView.setBackgroundColor(ContextCompat.getColor(getActivity(), android.R.color.holo_blue_dark));
        textView.setTextColor(0xffffffff);
        textView.setLayoutParams(new ViewGroup.LayoutParams(width, height));
        textView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        textView.setText(getString(R.string.dialog_whats_new_title));
        // Size is in sp, so it follows the user's font-scale setting.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

        dialog.setCustomTitle(textView);
    }

    //---------------------------------------------------------------------------------------------
    // Public
    //---------------------------------------------------------------------------------------------
    public void show(String information, DialogInterface.OnClickListener listener) {
        UtilAlertDialog alertDialog = createDialog();
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_whats_new, null);

        alertDialog.create(R.string.dialog_whats_new_title, view, R.string.common_ok,
                listener, R.string.common_cancel, null);

        final TextView textView = (TextView)view.findViewById(R.id.diaog_whats_new_msg);
        textView.setText(information);

        // Called after create and before showDialog, so the custom title is in place when the
        // dialog appears.
        setTitle(alertDialog);
        showDialog();
    }

}
