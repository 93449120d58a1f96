/*
 * Shows alert dialogs for the text editor's screens. The resource-ID variants turn their title and
 * message IDs into strings and pass them to showAlertDialog. showAlertDialog builds the dialog on
 * the UI thread and does not show it if the activity is already finishing.
 */
package net.jallanor.texteditor.screen;

import net.jallanor.texteditor.R;
import net.jallanor.texteditor.dialog.CustomUtilAlertDialog;
import net.jallanor.util.screen.BaseScreen;

/**
 * BaseTextEditorScreen<br>
 */
public class BaseTextEditorScreen extends BaseScreen {

    /**
     * メッセージから出すダイアログ
     *
     * @param titleId   タイトルリソースID
     * @param messageId メッセージ
     */
    protected void showDialogByRes(final int titleId, final int messageId) {
        // Both resource IDs become strings here, on the calling thread, before the work moves to
        // the UI thread.
        showAlertDialog(getString(titleId), getString(messageId));
    }

    /**
     * メッセージから出すダイアログの表示<br>
     *
     * @param title   タイトル
     * @param message メッセージ
     */
    protected void showAlertDialog(final String title, final String message) {
        // Because the dialog is built inside runOnUiThread, callers on any thread can ask for a
        // dialog; the Runnable captures title and message as final values.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CustomUtilAlertDialog dialog = new CustomUtilAlertDialog(getActivity());
                dialog.create(title, message);
                // The posted Runnable may run after the activity has started closing, so the
                // dialog is shown only while the activity is not finishing.
                if (!getActivity().isFinishing()) {
                    dialog.show();
                }
            }
        });
    }

    /**
     * エラーメッセージ用ダイアログ
     *
     * @param messageId メッセージ
     */
    protected void showErrorDialog(final int messageId) {
        // Every error dialog uses the same title resource; only the message changes.
        showDialogByRes(R.string.util_common_dialog_error_title, messageId);
    }

    /**
     * リソースメッセージダイアログ
     *
     * @param titleId   タイトル
     * @param messageId メッセージ
     */
    protected void showResourceDialog(final int titleId, final int messageId) {
        showDialogByRes(titleId, messageId);
    }
}
