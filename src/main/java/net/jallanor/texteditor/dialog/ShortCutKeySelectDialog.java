/*
 * Lets the user choose a keyboard shortcut by pressing it while the dialog is open. setShortCutKey
 * seeds the key code and modifier flags, and show displays them. A key listener then overwrites
 * them on each key press and refreshes the label, and OK packs the current values into a new
 * ShortCutKeyData for the listener. The fields persist on the instance, so a second show without
 * setShortCutKey starts from the last captured keys.
 */
package net.jallanor.texteditor.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import net.jallanor.texteditor.R;
import net.jallanor.texteditor.screen.util.HKKeyCodeMap;
import net.jallanor.texteditor.util.PreferenceDataUtil;
import net.jallanor.texteditor.util.ShortCutKeyData;
import net.jallanor.util.dialog.UtilAlertDialog;

public class ShortCutKeySelectDialog extends CommonDialog {

    /**
     * Key state shared by the key listener, the label and the OK handler; it is zero and false
     * until setShortCutKey or a key press sets it.
     */
    private boolean mAltPress;
    private boolean mCtrlPress;
    private int mKeyCode;
    /**
     * Label from the most recent show. updateText writes to it, so show must have run first.
     */
    private TextView mTextView;

    public interface OnShortCutKeyListener {
        public void onShortCutKey(ShortCutKeyData shortCutKey);
    }

    //---------------------------------------------------------------------------------------------
    //Constructor
    //---------------------------------------------------------------------------------------------
    public ShortCutKeySelectDialog(Activity activity, PreferenceDataUtil preferenceDataUtil) {
        super(activity, preferenceDataUtil);
    }

    //---------------------------------------------------------------------------------------------
    //Private Methods
    //---------------------------------------------------------------------------------------------
    private void updateText(){
        // With both modifiers held this builds "Ctrl + Alt + " followed by the key's name. Ctrl
        // always comes before Alt, and with no modifiers only the key name appears.
        String str = "";
        if (mCtrlPress){
            str += "Ctrl + ";
        }
        if (mAltPress){
            str += "Alt + ";
        }
        str += HKKeyCodeMap.nameOf(mKeyCode);
        mTextView.setText(str);
    }
    //---------------------------------------------------------------------------------------------
    //Public Methods
    //---------------------------------------------------------------------------------------------
    public void setShortCutKey(ShortCutKeyData shortcutKey){
        // Call this before show so the label starts with this shortcut. A later call only changes
        // what OK reports, since only show and key presses refresh the label.
        mKeyCode = shortcutKey.getKeyCode();
        mAltPress = shortcutKey.isAltPress();
        mCtrlPress = shortcutKey.isCtrlPress();
    }

    // --------------------------------------------------------------------------------------------
    // Public Methods
    // --------------------------------------------------------------------------------------------
    public void show(int titleResID, OnShortCutKeyListener listener) {
        UtilAlertDialog alertDialog = createDialog();
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_short_cut_key_select, null);

        mTextView = (TextView) view.findViewById(R.id.dialog_short_cut_key_select_text);
        updateText();

        alertDialog.create(titleResID, view, R.string.common_ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Uses the last captured values, which replace the seeded ones once any
                        // key has been pressed.
                        ShortCutKeyData shortCutKeyData = new ShortCutKeyData(mKeyCode, mAltPress, mCtrlPress);
                        if (listener != null) {
                            listener.onShortCutKey(shortCutKeyData);
                        }
                    }
                }, R.string.common_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) { }
                });

        alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
               // Only key-down events are recorded, so key releases don't overwrite the capture.
               // Pressing a modifier on its own records that modifier's own key code.
               if (event.getAction() == KeyEvent.ACTION_DOWN){
                   mKeyCode = event.getKeyCode();
                   mAltPress = event.isAltPressed();
                   mCtrlPress = event.isCtrlPressed();
                   updateText();
               }
                // Returning false leaves the event unconsumed, so normal handling, such as Back
                // closing the dialog, still happens after the key is recorded.
                return false;
            }
        });

        showDialog();
    }

}
