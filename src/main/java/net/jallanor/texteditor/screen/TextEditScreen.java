/*
 * Runs a multi-window text editor screen. TextFileManager owns the windows,
 * mCurrentTextFileControl tracks the active one, and the menu icons push sub-screens whose results
 * come back through onResult by request code. Keys go through doShortCut over tables that
 * setupShortCutKey builds from saved bindings: the menu table from onKeyDown and the web panel,
 * and the common and direction tables from each window's key listener. File reads and writes run
 * through FileEx callbacks that hop to the UI thread, and a main-looper timer saves all created
 * files. Floating find/replace, speech and web-tool panels share ToolDialogAction's lifecycle, and
 * JsTextEditorImp lets tool scripts edit windows by index.
 */
package net.jallanor.texteditor.screen;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.print.PrintJob;
import android.print.PrintManager;
import android.speech.SpeechRecognizer;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

import net.jallanor.texteditor.MainActivity;
import net.jallanor.texteditor.MainConfig;
import net.jallanor.texteditor.R;
import net.jallanor.texteditor.dialog.CommonDialog;
import net.jallanor.texteditor.dialog.GoLineDialog;
import net.jallanor.texteditor.dialog.NewFileDialog;
import net.jallanor.texteditor.dialog.SaveAsNameDialog;
import net.jallanor.texteditor.dialog.WhatsNewDialog;
import net.jallanor.texteditor.screen.args.ArgsEdit;
import net.jallanor.texteditor.screen.args.ArgsFileMenu;
import net.jallanor.texteditor.screen.args.ArgsFileSelect;
import net.jallanor.texteditor.screen.args.ArgsWindow;
import net.jallanor.texteditor.screen.common.FileInfo;
import net.jallanor.texteditor.screen.common.FileMenuItem;
import net.jallanor.texteditor.screen.edit.ReplaceDialogView;
import net.jallanor.texteditor.screen.edit.SpeechDialogView;
import net.jallanor.texteditor.screen.edit.TextEditorTextToRecord;
import net.jallanor.texteditor.screen.edit.TextEditorTextToSpeech;
import net.jallanor.texteditor.screen.edit.ToolDialogView;
import net.jallanor.texteditor.screen.edit.WebDialogView;
import net.jallanor.texteditor.screen.event.WindowResetEvent;
import net.jallanor.texteditor.screen.fileexplore.FileEx;
import net.jallanor.texteditor.screen.fileexplore.LocalFile;
import net.jallanor.texteditor.screen.fileexplore.OnFileExCreateListener;
import net.jallanor.texteditor.screen.fileexplore.OnFileExReadListener;
import net.jallanor.texteditor.screen.fileexplore.OnFileExWriteListener;
import net.jallanor.texteditor.screen.fileexplore.UriFile;
import net.jallanor.texteditor.screen.popresult.PopResult;
import net.jallanor.texteditor.screen.popresult.PopResultEdit;
import net.jallanor.texteditor.screen.popresult.PopResultEncode;
import net.jallanor.texteditor.screen.popresult.PopResultFile;
import net.jallanor.texteditor.screen.popresult.PopResultSelectFile;
import net.jallanor.texteditor.screen.popresult.PopResultTool;
import net.jallanor.texteditor.screen.popresult.PopResultWindow;
import net.jallanor.texteditor.screen.print.TextPrintDocumentAdapter;
import net.jallanor.texteditor.screen.shortcut.SHORT_CUT_KEY_KIND;
import net.jallanor.texteditor.screen.shortcut.ShortCutKeyAction;
import net.jallanor.texteditor.util.DocumentFileUtil;
import net.jallanor.texteditor.util.JsTextEditor;
import net.jallanor.texteditor.util.PreferenceDataUtil;
import net.jallanor.texteditor.util.ShortCutKeyData;
import net.jallanor.texteditor.view.HVTextEditView;
import net.jallanor.util.develop.Debug;
import net.jallanor.util.dialog.UtilProgressDialog;
import net.jallanor.util.util.Functions;

public class TextEditScreen extends BaseTextEditorScreen {

    /**
     * Created in onCreate and read by almost every action and listener here, so none of them may
     * run before onCreate has completed.
     */
    private PreferenceDataUtil mPreferenceDataUtil;
	private View mRootLayout;
	private ImageView mMenuFile;
	private ImageView mMenuEdit;
	private ImageView mMenuSetting;
	private ImageView mMenuWin;
	private ImageView mMenuTool;
	private ImageView mPin;

	/**
	 * Request codes passed to push and matched in onResult to tell which sub-screen returned; each
	 * must stay distinct or two menus would share a result branch.
	 */
	final int requestFileMenu = 1;
	final int requestEditMenu = 2;
	final int requestSettingMenu = 10;
	final int requestToolMenu = 20;
	final int requestWindowMenu = 30;
    final int requestSaveAsName = 100;

	private LinearLayout mPinBarLayout;
	private LinearLayout mProgressLinearLayout;
	private ProgressBar mProgressBar;
	private FrameLayout mTextEditOverLayout;
	private FrameLayout mToolOverLayout;
	private LinearLayout mMenuBarLayout;
	/**
	 * Natural pixel size of the file menu icon, measured once in onCreate; updateMenuIconSize
	 * scales every menu icon from these two values by the menu size percentage.
	 */
	private int mIconWidth;
	private int mIconHeight;
	/**
	 * Last job handed to the print manager; printDocument checks it so a second job cannot start
	 * while this one still waits in the queue.
	 */
	private PrintJob mPrintJob;

	/**
	 * Kept as fields so onResult can run the go-line dialog from the edit menu item and the menu
	 * table can hold the focus-forward action.
	 */
	private ShortCutKeyActionFunctionGoLine mShortCutKeyActionFunctionGoLine;
	private ShortCutKeyActionWindowFocusForward mShortCutKeyActionWindowFocusForward;
	/**
	 * Owner of every editor window; it also serves as the lock object whenever the window list is
	 * read or changed, because JsTextEditorImp reads it from the script thread.
	 */
	private TextFileManager mTextFileManager;
	/**
	 * Active window, or null when none is open; reassigned by window creation, activation,
	 * closing, the focus-forward shortcut and the manager's onChangeCurrent callback.
	 */
	TextFileManager.TextFileControl mCurrentTextFileControl;
	
	/**
	 * Bound to the main looper so AutoSaveRunnable touches views and shows its toast on the UI
	 * thread, whichever thread called startAutoSave.
	 */
	private Handler mAutoSaveHandler = new Handler(Looper.getMainLooper());
	private AutoSaveRunnable mAutoSaveRunnable = new AutoSaveRunnable();
	/**
	 * Title-bar recolouring listener; registered on the view tree in onCreateView and also called
	 * directly from onResume.
	 */
	private ViewTreeObserver.OnGlobalFocusChangeListener mFocusListener;

	/**
	 * Builds only the focus listener; its body reads layouts and preferences that are set in
	 * onCreate and onCreateView, so it must not fire before they run.
	 */
	public TextEditScreen() {
		mFocusListener = new ViewTreeObserver.OnGlobalFocusChangeListener() {
			@Override
			public void onGlobalFocusChanged(View oldFocus, View newFocus) {
				// Active title colour when focus is anywhere inside the editor overlay or on the
				// menu bar itself, inactive colour otherwise, for example while a floating tool
				// panel holds focus.
				int color = null != mTextEditOverLayout.findFocus() ? mPreferenceDataUtil.getColorData(PreferenceDataUtil.ColorType.WINDOW_TITLE_ACTIVE).get() : null != mMenuBarLayout.findFocus() ? mPreferenceDataUtil.getColorData(PreferenceDataUtil.ColorType.WINDOW_TITLE_ACTIVE).get() : mPreferenceDataUtil.getColorData(PreferenceDataUtil.ColorType.WINDOW_TITLE_IN_ACTIVE).get();
				mMenuBarLayout.setBackgroundColor(color);
			}
		};
	}

    /**
     * Toggles the menu bar between full and collapsed: when the pin is visible all six icons, pin
     * included, are hidden and the pin bar becomes focusable and clickable so a tap restores them;
     * otherwise the icons come back and the bar stops taking input.
     */
    private void changeMenuBar() {
        ImageView[] items = {mMenuFile, mMenuEdit, mMenuTool, mMenuWin, mMenuSetting, mPin};

        int visibility = View.VISIBLE;

        // The pin's visibility is the only state that records whether the bar is collapsed.
        if(View.VISIBLE == mPin.getVisibility()){
            visibility = View.GONE;

            mPinBarLayout.setFocusable(true);
            mPinBarLayout.setClickable(true);
            mPinBarLayout.setFocusableInTouchMode(true);
        } else {
            mPinBarLayout.setFocusable(false);
            mPinBarLayout.setClickable(false);
            mPinBarLayout.setFocusableInTouchMode(false);
        }

        for(ImageView item : items){
            item.setVisibility(visibility);
        }
    }

	/**
	 * Asks the manager to activate the window at position and records the returned control as
	 * current; locked because the script bridge reads the same list from its own thread.
	 */
	private void doActiveWindow(int position) {
		synchronized (mTextFileManager) {
			mCurrentTextFileControl = mTextFileManager.requestActiveWindow(position);
		}
	}

    /**
     * Writes every window's text to its file in one pass while holding the manager lock; windows
     * that were never created or lack a file are counted as failures so the listener's counter
     * still reaches the window total.
     */
    private void doAutoSave(AutoSaveListener autoSaveListener) {
	    synchronized (mTextFileManager) {
            ArrayList<TextFileManager.TextFileControl> list = mTextFileManager.getTextFileDataList();
            // Counts write callbacks so the optional listener gets onStart with the total,
            // onProcess for each outcome and onStop once the count reaches max; with three windows
            // onStop follows the third callback, in whatever order the callbacks arrive.
            class AutoSaveOnFileExWriteListener implements OnFileExWriteListener {
                private int mMax;
                private int mCount;
                private AutoSaveListener mAutoSaveListener;

                public AutoSaveOnFileExWriteListener(int max, AutoSaveListener autoSaveListener) {
                    mMax = max;
                    mCount = 0;
                    mAutoSaveListener = autoSaveListener;
                    if(null != mAutoSaveListener){
                        mAutoSaveListener.onStart(max);
                        // With no window there is no write to wait for.
                        if(max == 0) mAutoSaveListener.onStop();
                    }
                }

                /**
                 * The index reported to onProcess is taken before the increment, so indexes run
                 * from 0 to max minus 1.
                 */
                private void notifyProcess(FileEx file, boolean status){
                    if(null != mAutoSaveListener){
                        mAutoSaveListener.onProcess(mCount, file, status);
                    }
                    // The count advances even when no listener was given, keeping the total
                    // consistent for every pass.
                    if(++mCount == mMax && null != mAutoSaveListener){
                        mAutoSaveListener.onStop();
                    }
                }

                @Override
                public void onWriteFailed(FileEx file) {
                    notifyProcess(file, false);
                }

                @Override
                public void onWriteSuccess(FileEx file) {
                    notifyProcess(file, true);
                }
            }
            AutoSaveOnFileExWriteListener autoSaveOnFileExWriteListener = new AutoSaveOnFileExWriteListener(list.size(), autoSaveListener);

            for (int i = 0; i < list.size(); i++) {
                TextFileManager.TextFileControl tfControl = list.get(i);
                TextFileData tfData = tfControl.getTextFileData();
                FileInfo fileInfo = tfData.getFileInfo();
                // Only a file already created on storage is written; getBytes with no argument
                // encodes the text with the platform default charset, not the charset the file was
                // opened with.
                if (null != fileInfo && fileInfo.isCreated() && null != fileInfo.getFileEx()) {
                    fileInfo.getFileEx().write(tfData.getHVTextEditView().getText().getBytes(), autoSaveOnFileExWriteListener);
                } else {
                    // A window skipped here still passes through the counter, so onStop arrives
                    // only after every window has been accounted for.
                    autoSaveOnFileExWriteListener.onWriteFailed(fileInfo.getFileEx());
                }
            }
        }
    }

    /**
     * Closes the active window and stores whatever control the manager reports as current
     * afterwards; does nothing when no window is current.
     */
    private void doCloseFile() {
        if (mCurrentTextFileControl != null) {
            synchronized (mTextFileManager) {
                mCurrentTextFileControl = mTextFileManager.closeActiveWindow();
            }
        }
    }

	/**
	 * Lowers the font one point unless that would go below the resource minimum; with size 10 and
	 * minimum 10 the new 9 is rejected and nothing changes. Selection mode is cleared either way,
	 * and the toast is debounced by mToastDialog.
	 */
	private void doFontSizeDown(HVTextEditView view) {
	    view.clearSelectMode(); // 文字サイズを変えたら選択モード解除

		float size = view.getFontSize() - 1;

		// The bound comes from an integer resource, so the allowed range is fixed at build time
		// rather than by user settings.
		if(size >= getResources().getInteger(R.integer.dialog_setting_view_font_size_min_default)){
			view.setFontSize(size);
			String message = getString(R.string.toast_text_size) + (int)size;
			mToastDialog.show(message);
		}
	}

	/**
	 * Raises the font one point unless that would pass the resource maximum; with size 40 and
	 * maximum 40 the new 41 is rejected and no toast appears.
	 */
	private void doFontSizeUp(HVTextEditView view) {
		view.clearSelectMode(); // 文字サイズを変えたら選択モード解除

		float size = view.getFontSize() + 1;

		if(size <= getResources().getInteger(R.integer.dialog_setting_view_font_size_max_default)){
			view.setFontSize(size);
			String message = getString(R.string.toast_text_size) + (int)size;
			mToastDialog.show(message);
		}
	}

    /**
     * Shows a progress dialog while file is read, then decodes the bytes with encode, or with the
     * first charset whose round trip matches when encode is null, and places the text in a window.
     */
    private void doOpenSelectFile(FileEx file, String encode) {
        final UtilProgressDialog utilProgressDialog = new UtilProgressDialog(getActivity());
        utilProgressDialog.create(getString(R.string.dialog_read_file_title), file.getName());
        // Dismissal of the progress dialog, on success or failure, tells MainActivity that its
        // dialog is closed.
        utilProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                ((MainActivity) getActivity()).onCloseDialog();
            }
        });
        utilProgressDialog.show();
        file.read(new BaseOnFileExReadListener(encode, utilProgressDialog) {
            @Override
            public void onTxtReadSuccess(FileEx file, String text) {
                doSetTextFromOpenFile(new FileInfo(true, file), text);
                utilProgressDialog.dismiss();
            }
        });
    }

    /**
     * Reads the active window's file again, decoding it with the charset picked on the encoding
     * screen; does nothing when no window is current.
     */
    private void doReOpenFile(String encode) {
        TextFileManager.TextFileControl textFileControl = mCurrentTextFileControl;

        if(null != textFileControl) {
            TextFileData textFileData = textFileControl.getTextFileData();
            FileEx fileEx = textFileData.getFileInfo().getFileEx();
            final UtilProgressDialog utilProgressDialog = new UtilProgressDialog(getActivity());
            utilProgressDialog.create(getString(R.string.dialog_read_file_title), fileEx.getName());
            utilProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    ((MainActivity) getActivity()).onCloseDialog();
                }
            });
            utilProgressDialog.show();
            fileEx.read(new BaseOnFileExReadListener(encode, utilProgressDialog) {
                @Override
                public void onTxtReadSuccess(FileEx file, String text) {
                    doSetTextFromOpenFile(new FileInfo(true, file), text);
                    utilProgressDialog.dismiss();
                }
            });
        }
    }

    /**
     * Opens the file only when the result carries a selected file; a result of any other type is
     * ignored.
     */
    private void doResultOpenFile(PopResult result, String encode) {
        if(result instanceof PopResultSelectFile){
            PopResultSelectFile popResultSelectFile = (PopResultSelectFile)result;
            FileEx file = popResultSelectFile.getFileEx();
            doOpenSelectFile(file, encode);
        }
    }

    /**
     * Callback run on the UI thread after an overwrite save ends, whether the write succeeded or
     * failed.
     */
    interface OnSaveCompleteListener {
        void onSaveComplete();
    }

    /**
     * Writes the active window's text over its file. With isCreatedOnly true a window whose file
     * was never created goes to the folder selection screen instead; with false any window that
     * has a FileEx is written, which lets save-as write a file it has just created.
     */
    private void doSaveOverWrite(OnSaveCompleteListener onSaveCompleteListener, boolean isCreatedOnly){
        if (mCurrentTextFileControl != null) {
            FileInfo fileInfo = mCurrentTextFileControl.getTextFileData().getFileInfo();
            if (null != fileInfo && (fileInfo.isCreated() || !isCreatedOnly) && null != fileInfo.getFileEx()) {
                // While the overlay is visible doSharedShortCut-style checks in doShortCut swallow
                // keys, so no shortcut can start during the write.
                setProgressShown(true);
                fileInfo.getFileEx().write(mCurrentTextFileControl.getTextFileData().getHVTextEditView().getText().getBytes(), new OnFileExWriteListener() {
                    @Override
                    public void onWriteFailed(FileEx file) {
                        // Write callbacks can arrive on another thread, so the dialog, overlay and
                        // completion callback are posted to the UI thread.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The title and created flag come from whichever window is current
                                // when the callback runs.
                                FileInfo fileInfo = mCurrentTextFileControl.getTextFileData().getFileInfo();
                                String message = getString(R.string.common_save_ng_message);
                                String title = fileInfo.getFileEx().getName();
                                showAlertDialog(message, title);
                                setProgressShown(false);
                                if(null != onSaveCompleteListener) onSaveCompleteListener.onSaveComplete();
                            }
                        });
                    }

                    @Override
                    public void onWriteSuccess(FileEx file) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                FileInfo fileInfo = mCurrentTextFileControl.getTextFileData().getFileInfo();
                                // Marking the file created lets later overwrite saves and
                                // auto-save write it directly without asking for a destination.
                                fileInfo.setCreated();
                                String message = getString(R.string.common_save_ok_message);
                                String title = fileInfo.getFileEx().getName();
                                showAlertDialog(message, title);
                                setProgressShown(false);
                                if(null != onSaveCompleteListener) onSaveCompleteListener.onSaveComplete();
                            }
                        });
                    }
                });
            } else {
                // No writable file yet, so the destination is chosen through the folder selection
                // screen and returns under requestSaveAsName.
                showSaveAsNameDialog(FileMenuItem.SAVE, onSaveCompleteListener);
            }
        }
    }

    /**
     * Puts loaded text into a window. The current window is reused only when it is blank, has no
     * file and was never created, so a file opened right after start-up fills the initial empty
     * window instead of adding a second one.
     */
    final void doSetTextFromOpenFile(FileInfo fileInfo, String text) {
        // 未保存で空のウィンドウ以外なら新しいウィンドウを作る
        if (mCurrentTextFileControl == null
                || mCurrentTextFileControl.getTextFileData().getFileInfo().getFileEx() != null
                || mCurrentTextFileControl.getTextFileData().getFileInfo().isCreated()
                || !mCurrentTextFileControl.getTextFileData().getHVTextEditView().isTextEmpty()) {
            CustomHVTextEditViewOnKeyDownListener customHVTextEditViewOnKeyDownListener = new CustomHVTextEditViewOnKeyDownListener();
            mCurrentTextFileControl = mTextFileManager.createNewTextFileData(fileInfo, customHVTextEditViewOnKeyDownListener);
            // The key listener needs its window to look up the view's direction, but the window
            // exists only after creation, hence the two-step wiring.
            customHVTextEditViewOnKeyDownListener.setTextFileControl(mCurrentTextFileControl);
            mCurrentTextFileControl.requestActive();
        }

        // Set for a reused window as well as a new one, so the reused blank window takes the
        // opened file's info.
        mCurrentTextFileControl.getTextFileData().setFileInfo(fileInfo);

        HVTextEditView view = mCurrentTextFileControl.getTextFileData().getHVTextEditView();

        // A very large file can exhaust memory while the view takes its text; the error is caught
        // and shown as a dialog instead of ending the app.
        try{
            view.setText(text);
        } catch (OutOfMemoryError outOfMemoryError){
            outOfMemoryError.printStackTrace();
            showErrorDialog(R.string.error_dialog_failed_read_file_due_to_memory_empty);
        }
	}

	/**
	 * Finds an action in shortCut whose key code, Ctrl state and Alt state all match event exactly
	 * and runs it. Returns true when an action ran, and also returns true without running anything
	 * while the progress overlay is visible, so keys are consumed during long work. Ctrl+S with
	 * Alt released matches only an action stored with ctrl true and alt false.
	 */
	private boolean doShortCut(HashMap<SHORT_CUT_KEY_KIND, ShortCutKeyAction> shortCut, int keyCode, KeyEvent event) {
		// 処理中はキーを吸い込む
		boolean result = true;
		if (!isProgressShowing()) {
			result = false;
			// Meta states are tested as single flags, so left and right Ctrl or Alt count the
			// same; Shift is not compared at all.
			boolean isCtrlPress = (event.getMetaState() & KeyEvent.META_CTRL_ON) != 0;
			boolean isAltPress = (event.getMetaState() & KeyEvent.META_ALT_ON) != 0;
			Iterator<ShortCutKeyAction> iterator = shortCut.values().iterator();
			while (iterator.hasNext()) {
				ShortCutKeyAction shortCutKeyAction = iterator.next();
				if (shortCutKeyAction.getKeyCode() == keyCode) {
					if (shortCutKeyAction.isCtrlPress() == isCtrlPress) {
						if (shortCutKeyAction.isAltPress() == isAltPress) {
							shortCutKeyAction.onAction();
							result = true;
							break;
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Handles WindowResetEvent: each tool panel is reset and closed, then every editor window
	 * resets its own layout.
	 */
	private void doWindowReset() {
		ToolDialogAction[] toolDialogAction = {mReplaceDialogAction, speechDialogAction, webDialogAction};
		for(ToolDialogAction action : toolDialogAction){
			action.reset();
			action.hide();
		}
		ArrayList<TextFileManager.TextFileControl> toWindowList = mTextFileManager.getTextFileDataList();
		for (int i = 0; i < toWindowList.size(); i++) {
			toWindowList.get(i).resetWindow();
		}
	}

    /**
     * Bridge exposed to the web tool's scripts. Most methods take a window index where -1 means
     * the current window; an index at or past the window count makes getters return an empty or -1
     * default and setters do nothing. Bridge methods are called on a WebView background thread,
     * which is why list reads lock mTextFileManager.
     */
    public class JsTextEditorImp implements JsTextEditor{
		/**
		 * Prefix of window IDs built from each window data's hashCode; getIndex recognises only
		 * IDs built the same way by getWindowID.
		 */
		private static final String ID_HEADER = "JsTextEditor:";
		
		/**
		 * Tool name from the panel title, used as the namespace for writeToolData and readToolData
		 * keys.
		 */
		private String mSiteName;

        public JsTextEditorImp(String siteName){
			mSiteName = siteName;
		}
		
		@Override
		public String getName() {
			return "JsTextEditor";
		}
		
		/**
		 * Set by setActiveWindow before posting and cleared on the UI thread once activation is
		 * done; volatile so the waiting bridge thread sees the change.
		 */
		volatile boolean awaitingActivation;
		/**
		 * Resolves an index to window data: -1 gives the current window, or null when none is
		 * open, and other indexes are checked against the list size under the manager lock.
		 */
		private TextFileData getTextFileData(int windowIndex) {
			TextFileData tf = null;
			if (windowIndex == -1) {
				tf = mCurrentTextFileControl == null ? null : mCurrentTextFileControl.getTextFileData();
			} else {
				synchronized (mTextFileManager) {
					if (windowIndex < mTextFileManager.getTextFileDataList().size()) {
						tf = mTextFileManager.getTextFileDataList().get(windowIndex).getTextFileData();
					}
				}
			}
			return tf;
		}

		@Override
		@JavascriptInterface
		public void startSelect(final int tabIndex) {
			TextFileData tf = getTextFileData(tabIndex);
			if (null != tf) {
				tf.getHVTextEditView().setSelectMode();
			}
		}

		@Override
		@JavascriptInterface
		public void stopSelect(int tabIndex) {
			TextFileData tf = getTextFileData(tabIndex);
			if (null != tf) {
				tf.getHVTextEditView().clearSelectMode();
			}
		}

		/**
		 * Moves the selection cursor one character forward in the given window; selectPrevChar
		 * moves it one back.
		 */
		@Override
		@JavascriptInterface
		public void selectNextChar(int tabIndex) {
			TextFileData tf = getTextFileData(tabIndex);
			if (null != tf) {
				tf.getHVTextEditView().moveSelectCursor(1);
			}
		}

		@Override
		@JavascriptInterface
		public void selectPrevChar(int tabIndex) {
			TextFileData tf = getTextFileData(tabIndex);
			if (null != tf) {
				tf.getHVTextEditView().moveSelectCursor(-1);
			}
		}

		/**
		 * Activation must run on the UI thread, so it is posted and this call polls the flag every
		 * 100 ms until the UI thread clears it; when the call returns the requested window is
		 * current.
		 */
		@Override
		@JavascriptInterface
		public void setActiveWindow(final int tabIndex) {
			// Checking that the window exists first makes an invalid index return at once instead
			// of waiting on an activation that never posts.
			if (null != getTextFileData(tabIndex)) {
				awaitingActivation = true;
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						doActiveWindow(tabIndex);
						awaitingActivation = false;
					}
				});
				// The script thread stays blocked for as long as the UI thread takes to run the
				// posted activation.
				while (awaitingActivation) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}

		@Override
		@JavascriptInterface
		public void setText(int tabIndex, String text){
			TextFileData tf = getTextFileData(tabIndex);
			if (null != tf) {
				tf.getHVTextEditView().setText(text);
			}
		}

        @Override
        @JavascriptInterface
		public void showToast(String message) {
			Toast.makeText(getActivity(), message,Toast.LENGTH_LONG).show();
		}

        @Override
        @JavascriptInterface
		public String getFileName(int tabIndex) {
			TextFileData tf = getTextFileData(tabIndex);
			String fileName = "";
			if (null != tf) {
				fileName = tf.getFileName();
			}
			return fileName;
		}

		@Override
		@JavascriptInterface
		public int getIndex(String windowID) {
			int result = -1;
			synchronized (mTextFileManager) {
				if (!windowID.equals("-1")) {
					ArrayList<TextFileManager.TextFileControl> textFileDataList = mTextFileManager.getTextFileDataList();
					for (int i = 0; i < textFileDataList.size(); i++) {
						TextFileManager.TextFileControl textFileControl = textFileDataList.get(i);
						if ((ID_HEADER + textFileControl.getTextFileData().hashCode()).equals(windowID)) {
							result = i;
							break;
						}
					}
				} else {
					if (null != mCurrentTextFileControl) {
                        result = mTextFileManager.searchIndex(mCurrentTextFileControl.getTextFileData());
                    }
				}
			}
			return result;
		}

		@Override
		@JavascriptInterface
		public void writeToolData(String key, String value) {
			// Keys are stored as site name, a slash, then key, so tools with different titles
			// never share a value; tool grep with key last stores under grep/last.
			mPreferenceDataUtil.setToolData(mSiteName + "/" + key, value);
		}

		@Override
		@JavascriptInterface
		public String readToolData(String key) {
			return mPreferenceDataUtil.getToolData(mSiteName + "/" + key);
		}

		@Override
		@JavascriptInterface
		public String getWindowID(int tabIndex) {
			// Returns an empty string when tabIndex is at or beyond the window count; the ID stays
			// the same while that window's data object lives.
			String result = "";
			synchronized (mTextFileManager) {
				if (tabIndex < mTextFileManager.getTextFileDataList().size()) {
					result = ID_HEADER + mTextFileManager.getTextFileDataList().get(tabIndex).getTextFileData().hashCode();
				}
			}
			return result;
		}

		@Override
		@JavascriptInterface
		public String getText(int tabIndex) {
			TextFileData tf = getTextFileData(tabIndex);
			// Empty string when the window does not exist, which also makes getTextCount report 0.
			return null != tf ? tf.getHVTextEditView().getText() : "";
		}

		@Override
		@JavascriptInterface
		public int getCursorPosition(int tabIndex) {
			TextFileData tf = getTextFileData(tabIndex);
			// -1 when the window does not exist.
			return null != tf ? tf.getHVTextEditView().getCursorPosition() : -1;
		}

		@Override
		@JavascriptInterface
		public int getLineCount(int tabIndex) {
			TextFileData tf = getTextFileData(tabIndex);
			// 0 when the window does not exist.
			return null != tf ? tf.getHVTextEditView().getLineCount() : 0;
		}

		@Override
		@JavascriptInterface
		public String getLineString(int tabIndex, int line) {
			TextFileData tf = getTextFileData(tabIndex);
			return null != tf ? tf.getHVTextEditView().getLineString(line) : "";
		}

		@Override
		@JavascriptInterface
		public int getWindowSize() {
			int result = 0;
			synchronized (mTextFileManager) {
				result = mTextFileManager.getTextFileDataList().size();
			}
			return result;
		}

		@JavascriptInterface
		public void insertText(int tabIndex, String text){
			TextFileData tf = getTextFileData(tabIndex);
			if (null != tf) {
				tf.getHVTextEditView().insertText(text);
			}
		}

		@Override
		@JavascriptInterface
		public void setCursorPosition(int tabIndex, int position) {
			TextFileData tf = getTextFileData(tabIndex);
			if (null != tf) {
				tf.getHVTextEditView().setCursorPosition(position);
			}
		}

		@JavascriptInterface
		public int getTextCount(int tabIndex){
			// Length in UTF-16 chars of the window's text; 0 for a missing window because getText
			// then returns an empty string.
			return getText(tabIndex).length();
		}

		@Override
		@JavascriptInterface
		public void cut(int tabIndex){
			TextFileData tf = getTextFileData(tabIndex);
			if (null != tf) {
				tf.getHVTextEditView().copyAndCut();
			}
		}

		@Override
		@JavascriptInterface
		public void paste(int tabIndex){
			TextFileData tf = getTextFileData(tabIndex);
			if (null != tf) {
				tf.getHVTextEditView().paste();
			}
		}

		@Override
		@JavascriptInterface
		public void copy(int tabIndex){
			TextFileData tf = getTextFileData(tabIndex);
			if (null != tf) {
				tf.getHVTextEditView().copy();
			}
		}

		@Override
		@JavascriptInterface
		public void setMark(int tabIndex, int s, int e) {
			TextFileData tf = getTextFileData(tabIndex);
			if (null != tf) {
				tf.getHVTextEditView().setMark(s, e);
			}
		}

		@JavascriptInterface
		public void clearMark(int tabIndex) {
			TextFileData tf = getTextFileData(tabIndex);
			if (null != tf) {
				tf.getHVTextEditView().clearMark();
			}
		}

		@Override
		@JavascriptInterface
		public int findText(int tabIndex, String text, int startPosition){
			TextFileData tf = getTextFileData(tabIndex);
			// -1 for a missing window as well as for text that was not found, so a script cannot
			// tell the two apart from the result.
			return null != tf ? tf.getHVTextEditView().findText(text, startPosition) : -1;
		}

		@JavascriptInterface
		public int findTextBackward(int tabIndex, String text, int startPosition){
			TextFileData tf = getTextFileData(tabIndex);
			return null != tf ? tf.getHVTextEditView().findTextBackward(text, startPosition) : -1;
		}

		@Override
		@JavascriptInterface
		public void goLine(int tabIndex, int line){
			TextFileData tf = getTextFileData(tabIndex);
			if (null != tf) {
				tf.getHVTextEditView().goLine(line);
			}
		}

		@JavascriptInterface
		public void deleteBackwardText(int tabIndex, int position){
			TextFileData tf = getTextFileData(tabIndex);
			if (null != tf) {
				tf.getHVTextEditView().deleteBackwardText(position);
			}
		}

		@JavascriptInterface
		public void deleteForwardText(int tabIndex, int position){
			TextFileData tf = getTextFileData(tabIndex);
			if (null != tf) {
				tf.getHVTextEditView().deleteForwardChar(position);
			}
		}

		@JavascriptInterface
		public void allSelect(int tabIndex) {
			TextFileData tf = getTextFileData(tabIndex);
			if (null != tf) {
				tf.getHVTextEditView().allSelect();
			}
		}

		/**
		 * Applies the same bounded one-point change as the shortcut; the toast goes through
		 * mToastDialog's main-looper handler, so it appears on the UI thread even when called from
		 * the bridge thread.
		 */
		@JavascriptInterface
		public void fontSizeUp(int tabIndex) {
		    TextFileData tf = getTextFileData(tabIndex);
            if (null != tf) {
                HVTextEditView view = tf.getHVTextEditView();
                doFontSizeUp(view);
            }
		}

		@JavascriptInterface
		public void fontSizeDown(int tabIndex) {
            TextFileData tf = getTextFileData(tabIndex);
            if (null != tf) {
                HVTextEditView view = tf.getHVTextEditView();
                doFontSizeDown(view);
            }
		}
	}

	/**
	 * Runs the same save pass as the timer immediately; autoSaveListener may be null, in which
	 * case nothing is reported.
	 */
	public void forceSave(AutoSaveListener autoSaveListener) {
	    doAutoSave(autoSaveListener);
    }

    /**
     * Lists windows that auto-save skips because their file was never created: by file name when
     * one is set, otherwise by the no-name label. A new-file window not yet saved appears by its
     * name, the blank start-up window by the label.
     */
    public ArrayList<String> getNoAutoSaveFileList(){
        ArrayList<String> list = new ArrayList<>();
        ArrayList<TextFileManager.TextFileControl> textFileDataList = mTextFileManager.getTextFileDataList();
        for(int i = 0; i < textFileDataList.size(); i++){
            TextFileManager.TextFileControl textFileControl = textFileDataList.get(i);
            FileInfo fileInfo = textFileControl.getTextFileData().getFileInfo();
            if (null == fileInfo || !fileInfo.isCreated() || null == fileInfo.getFileEx()) {
                String text = getActivity().getString(R.string.dialog_window_no_name);
                if(null != fileInfo && null != fileInfo.getFileEx()) text = fileInfo.getFileEx().getName();
                list.add(text);
            }
        }
        return list;
    }

    /**
     * Prepares preferences, the window manager and the icon size before any view exists, opens a
     * file when the screen was started with an Intent carrying a URI, then builds the shortcut
     * tables, arms the auto-save timer and may show the what's-new dialog.
     */
    @Override
    public void onCreate(Object data) {
        super.onCreate(data);
        mPreferenceDataUtil = new PreferenceDataUtil(getActivity());
        mTextFileManager = new TextFileManager(getActivity(), mPreferenceDataUtil.isWindowMode());

        // Decoded only to measure the icon; the bitmap itself is not stored.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.main_menu_file);
        mIconWidth = bitmap.getWidth();
        mIconHeight = bitmap.getHeight();

        // Any other start-up data, including null, opens no file.
        if(data instanceof Intent){
            Intent intent = (Intent)data;
            Uri uri = intent.getData();
            onNewFileLoad(uri);
        }

		setupShortCutKey();

        startAutoSave();

        if(MainConfig.WHATS_NEW){
            showWhatsNew();
        }

    }

    /**
     * Shortcut tables: vertical and horizontal hold cursor moves chosen by the view's direction,
     * common holds editor commands, and menu holds the keys that still work when focus is outside
     * the editor.
     */
    private HashMap<SHORT_CUT_KEY_KIND, ShortCutKeyAction> mVerticalShortCutKey = new HashMap<>();
	private HashMap<SHORT_CUT_KEY_KIND, ShortCutKeyAction> mHorizontalShortCutKey = new HashMap<>();
	private HashMap<SHORT_CUT_KEY_KIND, ShortCutKeyAction> mCommonShortCutKey = new HashMap<>();
	private HashMap<SHORT_CUT_KEY_KIND, ShortCutKeyAction> mMenuShortCutKey = new HashMap<>();

	/**
	 * Rebuilds every table from the saved key settings; it is run again after the settings screen
	 * so changed bindings take effect. Cursor moves have separate bindings for vertical and
	 * horizontal text, while most menu actions share one binding placed in both the common and
	 * menu tables.
	 */
	private void setupShortCutKey() {
		mVerticalShortCutKey.clear();
		mHorizontalShortCutKey.clear();
		mCommonShortCutKey.clear();
		mMenuShortCutKey.clear();

		SHORT_CUT_KEY_KIND kind = SHORT_CUT_KEY_KIND.MOVE_PAGE_UP;
		// The same kind maps to two bindings, one read for vertical text and one for horizontal
		// text.
		mVerticalShortCutKey.put(kind, new ShortCutKeyActionPageUp(mPreferenceDataUtil.getShortCutSettingData(kind).getOfVertical()));
		mHorizontalShortCutKey.put(kind, new ShortCutKeyActionPageUp(mPreferenceDataUtil.getShortCutSettingData(kind).getOfHorizontal()));

		kind = SHORT_CUT_KEY_KIND.MOVE_PAGE_DOWN;
		mVerticalShortCutKey.put(kind, new ShortCutKeyActionPageDown(mPreferenceDataUtil.getShortCutSettingData(kind).getOfVertical()));
		mHorizontalShortCutKey.put(kind, new ShortCutKeyActionPageDown(mPreferenceDataUtil.getShortCutSettingData(kind).getOfHorizontal()));

		kind = SHORT_CUT_KEY_KIND.MOVE_BEGIN_OF_LINE;
		mVerticalShortCutKey.put(kind, new ShortCutKeyActionBeginOfLine(mPreferenceDataUtil.getShortCutSettingData(kind).getOfVertical()));
		mHorizontalShortCutKey.put(kind, new ShortCutKeyActionBeginOfLine(mPreferenceDataUtil.getShortCutSettingData(kind).getOfHorizontal()));

		kind = SHORT_CUT_KEY_KIND.MOVE_END_OF_LINE;
		mVerticalShortCutKey.put(kind, new ShortCutKeyActionEndOfLine(mPreferenceDataUtil.getShortCutSettingData(kind).getOfVertical()));
		mHorizontalShortCutKey.put(kind, new ShortCutKeyActionEndOfLine(mPreferenceDataUtil.getShortCutSettingData(kind).getOfHorizontal()));

		kind = SHORT_CUT_KEY_KIND.MOVE_BEGIN_OF_FILE;
		mVerticalShortCutKey.put(kind, new ShortCutKeyActionBeginOfFile(mPreferenceDataUtil.getShortCutSettingData(kind).getOfVertical()));
		mHorizontalShortCutKey.put(kind, new ShortCutKeyActionBeginOfFile(mPreferenceDataUtil.getShortCutSettingData(kind).getOfHorizontal()));

		kind = SHORT_CUT_KEY_KIND.MOVE_END_OF_FILE;
		mVerticalShortCutKey.put(kind, new ShortCutKeyActionEndOfFile(mPreferenceDataUtil.getShortCutSettingData(kind).getOfVertical()));
		mHorizontalShortCutKey.put(kind, new ShortCutKeyActionEndOfFile(mPreferenceDataUtil.getShortCutSettingData(kind).getOfHorizontal()));

		ShortCutKeyData data;

		// Each menu action goes into two tables so its key works from the editor as well as from
		// the menu bar or a tool panel.
		kind = SHORT_CUT_KEY_KIND.MENU_OF_FILE;
		data = mPreferenceDataUtil.getShortCutSettingData(kind).get();
		mCommonShortCutKey.put(kind, new ShortCutKeyActionMenuOfFile(data));
		mMenuShortCutKey.put(kind, new ShortCutKeyActionMenuOfFile(data));

		kind = SHORT_CUT_KEY_KIND.MENU_OF_EDIT;
		data = mPreferenceDataUtil.getShortCutSettingData(kind).get();
		mCommonShortCutKey.put(kind, new ShortCutKeyActionMenuOfEdit(data));
		mMenuShortCutKey.put(kind, new ShortCutKeyActionMenuOfEdit(data));

		kind = SHORT_CUT_KEY_KIND.MENU_OF_TOOL;
		data = mPreferenceDataUtil.getShortCutSettingData(kind).get();
		mCommonShortCutKey.put(kind, new ShortCutKeyActionMenuOfTool(data));
		mMenuShortCutKey.put(kind, new ShortCutKeyActionMenuOfTool(data));

		kind = SHORT_CUT_KEY_KIND.MENU_OF_WINDOW;
		data = mPreferenceDataUtil.getShortCutSettingData(kind).get();
		mCommonShortCutKey.put(kind, new ShortCutKeyActionMenuOfWindow(data));
		mMenuShortCutKey.put(kind, new ShortCutKeyActionMenuOfWindow(data));

		kind = SHORT_CUT_KEY_KIND.MENU_OF_SETTING;
		data = mPreferenceDataUtil.getShortCutSettingData(kind).get();
		mCommonShortCutKey.put(kind, new ShortCutKeyActionMenuOfSetting(data));
		mMenuShortCutKey.put(kind, new ShortCutKeyActionMenuOfSetting(data));

		kind = SHORT_CUT_KEY_KIND.MENU_OF_PIN;
		data = mPreferenceDataUtil.getShortCutSettingData(kind).get();
		mCommonShortCutKey.put(kind, new ShortCutKeyActionMenuOfPin(data));
		mMenuShortCutKey.put(kind, new ShortCutKeyActionMenuOfPin(data));

		kind = SHORT_CUT_KEY_KIND.MENU_OF_IMM;
		data = mPreferenceDataUtil.getShortCutSettingData(kind).get();
		mCommonShortCutKey.put(kind, new ShortCutKeyActionMenuOfImm(data));

		kind = SHORT_CUT_KEY_KIND.FUNCTION_OF_SAVE;
		data = mPreferenceDataUtil.getShortCutSettingData(kind).get();
		mCommonShortCutKey.put(kind, new ShortCutKeyActionFunctionSave(data));

		kind = SHORT_CUT_KEY_KIND.FUNCTION_OF_COPY;
		data = mPreferenceDataUtil.getShortCutSettingData(kind).get();
		mCommonShortCutKey.put(kind, new ShortCutKeyActionFunctionCopy(data));

		kind = SHORT_CUT_KEY_KIND.FUNCTION_OF_PASTE;
		data = mPreferenceDataUtil.getShortCutSettingData(kind).get();
		mCommonShortCutKey.put(kind, new ShortCutKeyActionFunctionPaste(data));

		kind = SHORT_CUT_KEY_KIND.FUNCTION_OF_CUT;
		data = mPreferenceDataUtil.getShortCutSettingData(kind).get();
		mCommonShortCutKey.put(kind, new ShortCutKeyActionFunctionCut(data));

		kind = SHORT_CUT_KEY_KIND.FUNCTION_OF_UNDO;
		data = mPreferenceDataUtil.getShortCutSettingData(kind).get();
		mCommonShortCutKey.put(kind, new ShortCutKeyActionFunctionUndo(data));

		kind = SHORT_CUT_KEY_KIND.FUNCTION_OF_REDO;
		data = mPreferenceDataUtil.getShortCutSettingData(kind).get();
		mCommonShortCutKey.put(kind, new ShortCutKeyActionFunctionRedo(data));

		kind = SHORT_CUT_KEY_KIND.FUNCTION_OF_ALL_SELECT;
		data = mPreferenceDataUtil.getShortCutSettingData(kind).get();
		mCommonShortCutKey.put(kind, new ShortCutKeyActionFunctionAllSelect(data));

		kind = SHORT_CUT_KEY_KIND.FUNCTION_OF_GO_LINE;
		data = mPreferenceDataUtil.getShortCutSettingData(kind).get();
		mShortCutKeyActionFunctionGoLine = new ShortCutKeyActionFunctionGoLine(data);
		// Also kept in a field so the edit menu's go-line item opens the same dialog as the key.
		mCommonShortCutKey.put(kind, mShortCutKeyActionFunctionGoLine);

		kind = SHORT_CUT_KEY_KIND.FUNCTION_OF_FIND_REPLACE_DIALOG_SHOW;
		data = mPreferenceDataUtil.getShortCutSettingData(kind).get();
		mCommonShortCutKey.put(kind, new ShortCutKeyActionFunctionFindReplaceDialogShow(data));

		kind = SHORT_CUT_KEY_KIND.FUNCTION_OF_FIND_NEXT;
		data = mPreferenceDataUtil.getShortCutSettingData(kind).get();
		mCommonShortCutKey.put(kind, new ShortCutKeyActionFunctionFindForward(data));

		// The FIND_FORWARD binding runs doFindBackward, which searches toward the start of the
		// text from the cursor.
		kind = SHORT_CUT_KEY_KIND.FUNCTION_OF_FIND_FORWARD;
		data = mPreferenceDataUtil.getShortCutSettingData(kind).get();
		mCommonShortCutKey.put(kind, new ShortCutKeyActionFunctionFindBackward(data));

		kind = SHORT_CUT_KEY_KIND.FUNCTION_OF_REPLACE;
		data = mPreferenceDataUtil.getShortCutSettingData(kind).get();
		mCommonShortCutKey.put(kind, new ShortCutKeyActionFunctionReplace(data));

		kind = SHORT_CUT_KEY_KIND.FUNCTION_OF_SPEECH_RECORD_DIALOG_SHOW;
		data = mPreferenceDataUtil.getShortCutSettingData(kind).get();
		mCommonShortCutKey.put(kind, new ShortCutKeyActionFunctionSpeechRecordDialogShow(data));

		kind = SHORT_CUT_KEY_KIND.VIEW_OF_TEXT_SIZE_UP;
		data = mPreferenceDataUtil.getShortCutSettingData(kind).get();
		mCommonShortCutKey.put(kind, new ShortCutKeyActionViewTextSizeUp(data));

		kind = SHORT_CUT_KEY_KIND.VIEW_OF_TEXT_SIZE_DOWN;
		data = mPreferenceDataUtil.getShortCutSettingData(kind).get();
		mCommonShortCutKey.put(kind, new ShortCutKeyActionViewTextSizeDown(data));

		kind = SHORT_CUT_KEY_KIND.VIEW_OF_LINE_NUMBER_SHOW;
		data = mPreferenceDataUtil.getShortCutSettingData(kind).get();
		mCommonShortCutKey.put(kind, new ShortCutKeyActionViewLineNumberShow(data));

		kind = SHORT_CUT_KEY_KIND.VIEW_OF_CURSOR_LINE_SHOW;
		data = mPreferenceDataUtil.getShortCutSettingData(kind).get();
		mCommonShortCutKey.put(kind, new ShortCutKeyActionViewCursorLineShow(data));

		kind = SHORT_CUT_KEY_KIND.VIEW_OF_DIRECTION;
		data = mPreferenceDataUtil.getShortCutSettingData(kind).get();
		mCommonShortCutKey.put(kind, new ShortCutKeyActionViewDirection(data));

		kind = SHORT_CUT_KEY_KIND.SPECIAL_CODE_OF_CR;
		data = mPreferenceDataUtil.getShortCutSettingData(kind).get();
		mCommonShortCutKey.put(kind, new ShortCutKeyActionSpecialCodeCR(data));

		kind = SHORT_CUT_KEY_KIND.WINDOW_FOCUS_FORWARD;
		data = mPreferenceDataUtil.getShortCutSettingData(kind).get();
		mShortCutKeyActionWindowFocusForward = new ShortCutKeyActionWindowFocusForward(data);
		mCommonShortCutKey.put(kind, new ShortCutKeyActionWindowFocusForward(data));
		mMenuShortCutKey.put(kind, mShortCutKeyActionWindowFocusForward);

		kind = SHORT_CUT_KEY_KIND.WINDOW_TEXT_FOCUS_FORWARD;
		data = mPreferenceDataUtil.getShortCutSettingData(kind).get();
		mCommonShortCutKey.put(kind, new ShortCutKeyActionWindowTextFocusForward(data));

		kind = SHORT_CUT_KEY_KIND.WINDOW_MODE;
		data = mPreferenceDataUtil.getShortCutSettingData(kind).get();
		mCommonShortCutKey.put(kind, new ShortCutKeyActionWindowMode(data));
	}

	/**
	 * Inflates the layout, wires the menu bar, the editor overlay and the tool overlay, and
	 * creates the first window. Needs onCreate to have built mTextFileManager and read the icon
	 * size.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater) {
		super.onCreateView(inflater);
		mRootLayout = inflater.inflate(R.layout.screen_text_edit, null);

		mMenuBarLayout = (LinearLayout) mRootLayout.findViewById(R.id.menu_bar_linear_layout);
		mMenuBarLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap on the bar's empty area sends focus back to the active editor.
				currentEditorDialogAction.requestFocus();
			}
		});
		mMenuBarLayout.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Focus landing on the bar itself is passed to the first icon so keyboard
				// navigation starts there.
				if (hasFocus) {
					mMenuFile.requestFocus();
				}
			}
		});

		mTextEditOverLayout = (FrameLayout) mRootLayout.findViewById(R.id.screen_text_edit_over_layout);
		// The listener sits on the view tree, so it runs on any focus change in the screen, not
		// only inside the editor overlay.
		mTextEditOverLayout.getViewTreeObserver().addOnGlobalFocusChangeListener(mFocusListener);
		mTextFileManager.setTextEditOverLayout(mTextEditOverLayout);
		// Keeps mCurrentTextFileControl in step whenever the manager changes the active window on
		// its own.
		mTextFileManager.setTextFileWindowListener(new TextFileManager.OnTextFileWindowListener() {
            @Override
            public void onChangeCurrent(TextFileManager.TextFileControl textFileControl) {
                if (null != textFileControl) {
                    mCurrentTextFileControl = textFileControl;
                } else {
                    mCurrentTextFileControl = null;
                }
            }
        });
		mToolOverLayout = (FrameLayout) mRootLayout.findViewById(R.id.screen_tool_over_layout);

		CustomHVTextEditViewOnKeyDownListener customHVTextEditViewOnKeyDownListener = new CustomHVTextEditViewOnKeyDownListener();
        // The first window starts blank, with no file and not created, which is exactly the kind
        // of window doSetTextFromOpenFile reuses.
        mCurrentTextFileControl = mTextFileManager.createNewTextFileData(new FileInfo(false, null), customHVTextEditViewOnKeyDownListener);
        customHVTextEditViewOnKeyDownListener.setTextFileControl(mCurrentTextFileControl);

        mMenuFile = (ImageView) mRootLayout.findViewById(R.id.menu_file_image_view);
        mMenuFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFileMenu();
            }
        });
        mMenuEdit = (ImageView) mRootLayout.findViewById(R.id.menu_edit_image_view);
        mMenuEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEditMenu();
            }
        });
        mMenuWin = (ImageView) mRootLayout.findViewById(R.id.menu_win_image_view);
        mMenuWin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showWindowMenu();
            }
        });
		mMenuTool = (ImageView) mRootLayout.findViewById(R.id.menu_tool_image_view);
		mMenuTool.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showToolMenu();
			}
		});
		mMenuSetting = (ImageView) mRootLayout.findViewById(R.id.menu_setting_image_view);
		mMenuSetting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSettingMenu();
			}
		});
		// The pin collapses the bar; once collapsed it is hidden, so restoring goes through the
		// pin bar's own click listener.
		mPin = (ImageView) mRootLayout.findViewById(R.id.screen_text_edit_pin_image_view);
        mPin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeMenuBar();
            }
        });
        mPinBarLayout = (LinearLayout) mRootLayout.findViewById(R.id.screen_text_edit_pin_layout);
		// A tap restores the icons only while they are hidden; while they are visible the tap is
		// ignored.
		mPinBarLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(View.VISIBLE != mPin.getVisibility()){
                    changeMenuBar();
                }
            }
        });
		mProgressLinearLayout = (LinearLayout) mRootLayout.findViewById(R.id.screen_text_edit_progress_layout);
		// The empty click listener also makes the overlay consume touches, so the editor
		// underneath cannot be tapped while work is in progress.
		mProgressLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // キーの吸い込み目的
            }
        });
		mProgressBar = (ProgressBar) mRootLayout.findViewById(R.id.screen_text_edit_progress_bar);

		// Both calls read the preferences and the icon size set in onCreate, and need the icon
		// views found above.
		updateMenuIconSize();
		setupMenuBackground();

		return mRootLayout;
	}

	/**
	 * Closing the speech panel through hide also stops running speech or recognition via
	 * releaseView.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		speechDialogAction.hide();
	}

	@Override
	public void onEvent(Object data) {
		super.onEvent(data);
		if (data instanceof WindowResetEvent) {
			doWindowReset();
		}
	}

	/**
	 * Screen-level keys try only the menu table; the common and direction tables are handled by
	 * each editor window's own listener.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = doShortCut(mMenuShortCutKey, keyCode, event);
		if(!result){
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

    /**
     * Opens a file from a URI: a URI that DocumentFile can wrap becomes a UriFile; otherwise the
     * URI is converted to a local path and opened as a LocalFile. A null URI or an unresolvable
     * path opens nothing, and the charset is detected because encode is null.
     */
    public void onNewFileLoad(Uri uri) {
        if(null != uri){
            DocumentFile file = DocumentFile.fromSingleUri(getActivity(), uri);

            if(null != file){
                FileEx fileEx = new UriFile(getActivity(), file);
                doOpenSelectFile(fileEx, null);
            } else {
                Functions functions = new Functions(getActivity());
                String filePath = functions.convertFromUriToFilePath(uri);
                if(null != filePath) {
                    FileEx fileEx = new LocalFile(getActivity(), filePath);
                    doOpenSelectFile(fileEx, null);
                }
            }
        }
    }

	/**
	 * Hides the soft keyboard and stops any speech or recognition when the screen leaves the
	 * foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if(null != mCurrentTextFileControl) mCurrentTextFileControl.getTextFileData().getHVTextEditView().hideImm();
		speechDialogAction.stop();
	}

	/**
	 * Dispatches a sub-screen's result by request code; each branch checks the result type, so a
	 * result of an unexpected type does nothing. The base class receives every result afterwards.
	 */
	@Override
	public void onResult(int from, Object data) {
		switch (from) {
			case requestFileMenu:
				if (data instanceof PopResultFile) {
					PopResultFile popResultFile = (PopResultFile) data;
					FileMenuItem fileMenuItem = popResultFile.getFileMenuItem();
					switch (fileMenuItem) {
						case NEW:
							showNewFileDialog();
							break;
						case OPEN_FILE:
							doResultOpenFile(popResultFile, null);
							break;
						case OPEN_FILE_ENCODE:
						    // The encoding screen returns the original file selection in getExtra
						    // together with the chosen charset.
						    if(popResultFile instanceof PopResultEncode) {
                                PopResultEncode popResultEncode = (PopResultEncode)popResultFile;
                                PopResult originPopResult = (PopResult) popResultEncode.getExtra();
                                doResultOpenFile(originPopResult, popResultEncode.getEncode());
                            }
							break;
						case RE_OPEN_FILE:
                            // Re-open uses only the charset; the file comes from the active
                            // window.
                            if(popResultFile instanceof PopResultEncode) {
                                PopResultEncode popResultEncode = (PopResultEncode)popResultFile;
                                doReOpenFile(popResultEncode.getEncode());
                            }
							break;
						case SAVE:
                            // Saving starts on a new thread; doSaveOverWrite posts its dialogs and
                            // overlay changes back to the UI thread.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    doSaveOverWrite(null, true);
                                }
                            }).start();
							break;
						case SAVE_AD_NAME:
                            showSaveAsNameDialog(FileMenuItem.SAVE_AD_NAME, null);
							break;
						case PRINT:
							printDocument();
							break;
						case CLOSE:
                            doCloseFile();
							break;
						default:
							break;
					}
				}
				break;
			case requestEditMenu:
				if (data instanceof PopResultEdit) {
					PopResultEdit popResultEdit = (PopResultEdit) data;
					// showEditMenu pushes this menu only while a window is current, so the current
					// control is present when its result arrives.
					HVTextEditView textEditView = mCurrentTextFileControl.getTextFileData().getHVTextEditView();
					switch (popResultEdit.getEditMenuItem()) {
						case UNDO:
							textEditView.undo();
							break;
						case REDO:
							textEditView.redo();
							break;
						case PASTE:
							textEditView.paste();
							break;
						case COPY:
							textEditView.copy();
							break;
						case CUT:
							textEditView.copyAndCut();
							break;
						case GO_LINE:
							mShortCutKeyActionFunctionGoLine.onAction();
							break;
						case FIND_REPLACE:
                            mReplaceDialogAction.show();
							break;
						case SPEECH:
							speechDialogAction.show();
							break;
						default:
							break;
					}
				}
				break;
			// Saving a window that already has a named file skips the name prompt and creates that
			// name in the chosen folder; save-as, or a window without a file name, asks for a
			// name. titleId stays 0 for any other menu item.
			case requestSaveAsName:
				if (data instanceof PopResultFile) {
					PopResultFile popResultFile = (PopResultFile) data;
					SaveAsNameDialog.OnSaveAsNameListener onSaveAsNameListener = new CustomOnSaveAsNameListener(popResultFile);
					int titleId = 0;
					boolean createdFile = false;
					String createFileName = null;
					FileMenuItem fileMenuItem = popResultFile.getFileMenuItem();
					if (fileMenuItem == FileMenuItem.SAVE) {
						titleId = R.string.menu_file_save;
						FileInfo fileInfo = mCurrentTextFileControl.getTextFileData().getFileInfo();
						if(null != fileInfo){
							FileEx fileEx = fileInfo.getFileEx();
							if(null != fileEx){
								createFileName = fileEx.getName();
								if (null != createFileName && !createFileName.equals("")) {
									createdFile = true;
								}
							}
						}
					} else if (fileMenuItem == FileMenuItem.SAVE_AD_NAME) {
						titleId = R.string.menu_file_save_as_name;
					}
					// createdFile is true only for a SAVE whose file has a non-empty name, such as
					// a window from the new-file dialog.
					if(createdFile){
						onSaveAsNameListener.onSaveAsName(createFileName);
					} else {
						new SaveAsNameDialog(getActivity(), mPreferenceDataUtil).show(titleId, onSaveAsNameListener);
					}
				}
				break;

			case requestSettingMenu:
                // Applies new view settings to the active window only or to every window depending
                // on the apply mode, then refreshes window mode, auto-save interval, icon size,
                // shortcut tables and icon backgrounds.
                PreferenceDataUtil.APPLY_SETTING_MODE mode = mPreferenceDataUtil.getApplySettingMode();
                if(mode == PreferenceDataUtil.APPLY_SETTING_MODE.ACTIVE){
                    if(null != mCurrentTextFileControl) {
                        mCurrentTextFileControl.getTextFileData().getHVTextEditView().setUpConfig();
                    }
                } else if(mode == PreferenceDataUtil.APPLY_SETTING_MODE.ALL){
                    ArrayList<TextFileManager.TextFileControl> textFileDataList = mTextFileManager.getTextFileDataList();
                    for(int i = 0; i < textFileDataList.size(); i++){
                        textFileDataList.get(i).getTextFileData().getHVTextEditView().setUpConfig();
                    }
                }
                mTextFileManager.setWindowMode(mPreferenceDataUtil.isWindowMode());
                // Restarting the timer makes a changed interval count from now rather than from
                // the previous schedule.
                startAutoSave();
				updateMenuIconSize();
				setupShortCutKey();
				setupMenuBackground();
				break;

			// A tool from a plain folder is loaded by the tool folder path; otherwise it comes
			// from a document tree and the folder path is cleared so the document source is used.
			// The title also becomes the bridge's storage namespace.
			case requestToolMenu:
				if (data instanceof PopResultTool) {
					PopResultTool popResultTool = (PopResultTool) data;
					File file = popResultTool.getFile();
					if(null != file){
						String toolFolderPathName = mPreferenceDataUtil.getToolFolderPathName();
						webDialogAction.setTitle(file.getName());
						webDialogAction.setLoadFolderPath(toolFolderPathName);
					} else {
						DocumentFileUtil documentFileUtil = popResultTool.getDocumentFileUtil();
						webDialogAction.setTitle(documentFileUtil.getName());
						webDialogAction.setLoadFolderPath(null);
						webDialogAction.setLoadDocumentFileUtil(documentFileUtil);
					}
					// When the panel is already open show does nothing, so the new title and
					// source apply the next time the panel is created.
					webDialogAction.show();
				}
				break;

			// The window menu returns a list position, which is activated directly.
			case requestWindowMenu:
				if (data instanceof PopResultWindow) {
					PopResultWindow popResultWindow = (PopResultWindow) data;
					doActiveWindow(popResultWindow.getPosition());
				}
				break;
		}
		super.onResult(from, data);
	}

	/**
	 * Recolours the title bar for the focus state at resume and asks the manager to re-activate
	 * its current window.
	 */
	@Override
	public void onResume() {
		super.onResume();
		mFocusListener.onGlobalFocusChanged(null, null);
		mTextFileManager.requestActiveWindow();
	}

	/**
	 * Passes undo and redo counts and the selection state to the edit menu. Unlike the other menus
	 * the selection is not cleared, so copy and cut from this menu act on it.
	 */
	private void showEditMenu() {
		stopScroll();
		if(null != mCurrentTextFileControl) {
			HVTextEditView hvTextEditView = mCurrentTextFileControl.getTextFileData().getHVTextEditView();
			push(MainActivity.SCREEN_ID_MENU_EDIT, new ArgsEdit(hvTextEditView.undoCount(), hvTextEditView.redoCount(), hvTextEditView.isSelectMode()), requestEditMenu);
		}
	}

	/**
	 * Passes the current window's FileInfo, or null when no window is open, to the file menu.
	 */
	private void showFileMenu() {
		stopScroll();
		stopSelect();
        FileInfo fileInfo = null;
		if(null != mCurrentTextFileControl){
            TextFileData textFileData = mCurrentTextFileControl.getTextFileData();
            fileInfo = textFileData.getFileInfo();
        }
		push(MainActivity.SCREEN_ID_MENU_FILE, new ArgsFileMenu(fileInfo), requestFileMenu);
	}

    /**
     * The new window gets a file path but a FileInfo not marked created, so auto-save skips it and
     * a menu save goes to folder selection, where the existing name is reused without a prompt.
     */
    private void showNewFileDialog() {
        NewFileDialog newFileDialog = new NewFileDialog(getActivity(), mPreferenceDataUtil);
        newFileDialog.show(new NewFileDialog.OnNewFileListener() {
            @Override
            public void onNewFile(String filePath) {
                LocalFile localFile = new LocalFile(getActivity(), filePath);
                CustomHVTextEditViewOnKeyDownListener customHVTextEditViewOnKeyDownListener = new CustomHVTextEditViewOnKeyDownListener();
                mCurrentTextFileControl = mTextFileManager.createNewTextFileData(new FileInfo(false, localFile), customHVTextEditViewOnKeyDownListener);
                customHVTextEditViewOnKeyDownListener.setTextFileControl(mCurrentTextFileControl);
                mCurrentTextFileControl.requestActive();
            }
        });
    }

    /**
     * Pushes the folder selection screen; the chosen folder comes back through the
     * requestSaveAsName branch of onResult. Only acts while a window is current.
     */
    private void showSaveAsNameDialog(FileMenuItem fileMenuItem, OnSaveCompleteListener onSaveCompleteListener) {
        if(null != mCurrentTextFileControl) {
            ArgsFileSelect argsFileSelect = new ArgsFileSelect(fileMenuItem, false);
            push(MainActivity.SCREEN_ID_MENU_SELECT_FOLDER, argsFileSelect, requestSaveAsName);
        }
    }

    private void showSettingMenu() {
		stopScroll();
		stopSelect();
		push(MainActivity.SCREEN_ID_SETTING, null, requestSettingMenu);
    }

	private void showToolMenu() {
		stopScroll();
		stopSelect();
		push(MainActivity.SCREEN_ID_MENU_TOOL, null, requestToolMenu);
    }

    /**
     * Shows the bundled notes text only while the stored version is below the fixed threshold;
     * closing or confirming the dialog stores the threshold, so later starts skip it.
     */
    private void showWhatsNew() {
	    if(mPreferenceDataUtil.getWhatsNewVersion() < 313){
            final WhatsNewDialog whatsNewDialog = new WhatsNewDialog(getActivity(), mPreferenceDataUtil);
            whatsNewDialog.setOnDialogCloseListener(new CommonDialog.OnDialogCloseListener() {
                @Override
                public void onDialogClose() {
                    mPreferenceDataUtil.setWhatsNewVersion(313);
                }
            });
            Functions functions = new Functions(getActivity());
            String message = functions.readTextFileFromAssets(getActivity(), "WhatsNew.txt");
            whatsNewDialog.show(message, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mPreferenceDataUtil.setWhatsNewVersion(313);
                }
            });
        }
    }

	/**
	 * Passes the current window's position and the window list, built under the manager lock so
	 * the bridge thread cannot change the list meanwhile.
	 */
	private void showWindowMenu() {
		stopScroll();
		stopSelect();
		if(null != mCurrentTextFileControl) {
            synchronized (mTextFileManager) {
                ArgsWindow argsWindow = new ArgsWindow(mTextFileManager.searchIndex(mCurrentTextFileControl.getTextFileData()), mTextFileManager.getTextFileDataList());
                push(MainActivity.SCREEN_ID_MENU_WINDOW, argsWindow, requestWindowMenu);
            }
        }
	}

	/**
	 * Called before a menu screen is pushed so no scroll or selection keeps running behind it.
	 */
	private void stopScroll() {
		if (null != mCurrentTextFileControl) {
			mCurrentTextFileControl.getTextFileData().getHVTextEditView().stopScroll();
		}
	}

	private void stopSelect() {
		if (null != mCurrentTextFileControl) {
			mCurrentTextFileControl.getTextFileData().getHVTextEditView().clearSelectMode();
		}
	}

	/**
	 * Shared by every threaded shortcut to show and hide the progress overlay from the main
	 * looper.
	 */
	private ProgressStartRunnable mProgressStartRunnable = new ProgressStartRunnable();
	private ProgressStopRunnable mProgressStopRunnable = new ProgressStopRunnable();

	class ProgressStopRunnable implements Runnable {
		@Override
		public void run() {
			setProgressShown(false);
		}
	}

	class ProgressStartRunnable implements Runnable {
		@Override
		public void run() {
			setProgressShown(true);
		}
	}

	/**
	 * Runs an action on a worker thread and ignores repeats while one is still running. With
	 * needsProgress true the overlay appears only if the work lasts more than 300 ms: a 100 ms
	 * copy never shows it, while a 2 s paste shows it from 300 ms until the end.
	 */
	abstract class ShortCutKeyActionThread extends ShortCutKeyAction implements Runnable {

		private Thread mThread;
		private Handler mHandler = new Handler(Looper.getMainLooper());

		public ShortCutKeyActionThread(ShortCutKeyData shortCutKeyData) {
			super(shortCutKeyData);
		}

		@Override
		public void onAction() {
			// Locking on the action keeps onAction and the worker's finish from racing over
			// mThread.
			synchronized (this) {
				if (null == mThread) {
					mThread = new Thread(this);
					mThread.start();
					// The delay keeps quick actions from flashing the overlay.
					if(needsProgress()) mHandler.postDelayed(mProgressStartRunnable, 300);
				}
			}
		}

		@Override
		public void run() {
			onRun();
			synchronized (this) {
				if(needsProgress()){
					// Cancelling the pending start before posting the stop keeps a quick action
					// from showing the overlay after it has finished.
					mHandler.removeCallbacks(mProgressStartRunnable);
					mHandler.post(mProgressStopRunnable);
				}
				// Clearing the thread lets the next key press start a new run.
				mThread = null;
			}
		}

		/**
		 * Subclasses return false when they manage the overlay themselves.
		 */
		protected boolean needsProgress(){
			return true;
		}

		public abstract void onRun();

	}

	/**
	 * Flips the saved window mode and applies it at once; the saved value is read back so the
	 * manager gets what was stored.
	 */
	class ShortCutKeyActionWindowMode extends ShortCutKeyAction {

		public ShortCutKeyActionWindowMode(ShortCutKeyData shortCutKeyData) {
			super(shortCutKeyData);
		}

		@Override
		public void onAction() {
			boolean initial = mPreferenceDataUtil.isWindowMode();

			mPreferenceDataUtil.setWindowMode(!initial);
			mTextFileManager.setWindowMode(mPreferenceDataUtil.isWindowMode());
		}
	}

	/**
	 * Moves focus to the next enabled target after the focused one among the editor and three
	 * panels, wrapping around. With the editor focused and only the web panel open, replace and
	 * speech are skipped and the web panel gets focus. When nothing is focused, origin ends at 4
	 * and the search starts at index 1, so the editor is tried last.
	 */
	class ShortCutKeyActionWindowFocusForward extends ShortCutKeyAction {
		public ShortCutKeyActionWindowFocusForward(ShortCutKeyData shortCutKeyData) {
			super(shortCutKeyData);
		}

		@Override
		public void onAction() {
			ToolDialogAction[] dialogActions = {currentEditorDialogAction, mReplaceDialogAction, speechDialogAction, webDialogAction};
			int origin;
			for (origin = 0; origin < dialogActions.length; origin++) {
				ToolDialogAction dialogAction = dialogActions[origin];
				if (null != dialogAction && dialogAction.isFocused()) {
					break;
				}
			}
			for (int i = 0; i < dialogActions.length; i++) {
				ToolDialogAction dialogAction = dialogActions[(origin + i + 1) % dialogActions.length];
				if (null != dialogAction && dialogAction.isEnable()) {
					dialogAction.requestFocus();
					break;
				}
			}
		}
	}

	/**
	 * Switches to the next window in the manager's order and records it as current.
	 */
	class ShortCutKeyActionWindowTextFocusForward extends ShortCutKeyAction {
		public ShortCutKeyActionWindowTextFocusForward(ShortCutKeyData shortCutKeyData) {
			super(shortCutKeyData);
		}

		@Override
		public void onAction() {
            mCurrentTextFileControl = mTextFileManager.requestNextActiveWindow();
		}
	}

	/**
	 * Inserts a lone carriage-return character into the current window's text.
	 */
	class ShortCutKeyActionSpecialCodeCR extends ShortCutKeyAction {
		public ShortCutKeyActionSpecialCodeCR(ShortCutKeyData shortCutKeyData) {
			super(shortCutKeyData);
		}

		@Override
		public void onAction() {
			if (null != mCurrentTextFileControl) {
				mCurrentTextFileControl.getTextFileData().getHVTextEditView().insertText("\r");
			}
		}
	}

	/**
	 * Flips only this window's direction. setUpConfig is called while the saved preference holds
	 * the opposite of the view's direction, then the preference is restored. Saved vertical with a
	 * vertical view: preference set to horizontal, view reconfigured, preference back to vertical.
	 */
	class ShortCutKeyActionViewDirection extends ShortCutKeyAction {
		public ShortCutKeyActionViewDirection(ShortCutKeyData shortCutKeyData) {
			super(shortCutKeyData);
		}

		@Override
		public void onAction() {
			if (null != mCurrentTextFileControl) {
				HVTextEditView view = mCurrentTextFileControl.getTextFileData().getHVTextEditView();
				view.clearSelectMode();

				boolean nowMode = view.isVertical();
				boolean confMode = mPreferenceDataUtil.isVertical();

				// When the view already differs from the saved preference, the preference is
				// already the opposite of the view and is left as is.
				if(nowMode == confMode){
					mPreferenceDataUtil.setVertical(!confMode);
				}
				view.setUpConfig();
				mPreferenceDataUtil.setVertical(confMode);
			}
		}
	}

	/**
	 * Toggles the highlight of the cursor line for the current window only, clearing selection
	 * first.
	 */
	class ShortCutKeyActionViewCursorLineShow extends ShortCutKeyAction {
		public ShortCutKeyActionViewCursorLineShow(ShortCutKeyData shortCutKeyData) {
			super(shortCutKeyData);
		}

		@Override
		public void onAction() {
			if (null != mCurrentTextFileControl) {
				HVTextEditView view = mCurrentTextFileControl.getTextFileData().getHVTextEditView();
				view.clearSelectMode();

				if (view.isCursorLineShow()) {
					view.setCursorLineShow(false);
				} else {
					view.setCursorLineShow(true);
				}
			}
		}
	}

	class ShortCutKeyActionViewLineNumberShow extends ShortCutKeyAction {
		public ShortCutKeyActionViewLineNumberShow(ShortCutKeyData shortCutKeyData) {
			super(shortCutKeyData);
		}

		@Override
		public void onAction() {
			if (null != mCurrentTextFileControl) {
				HVTextEditView view = mCurrentTextFileControl.getTextFileData().getHVTextEditView();
				view.clearSelectMode();

				if (view.isLineNumberShow()) {
					view.setLineNumberShow(false);
				} else {
					view.setLineNumberShow(true);
				}
			}
		}
	}

	/**
	 * Text size shortcuts act on the current window; the bounds and toast come from doFontSizeDown
	 * and doFontSizeUp.
	 */
	class ShortCutKeyActionViewTextSizeDown extends ShortCutKeyAction {
		public ShortCutKeyActionViewTextSizeDown(ShortCutKeyData shortCutKeyData) {
			super(shortCutKeyData);
		}

		@Override
		public void onAction() {
			if (null != mCurrentTextFileControl) {
				HVTextEditView view = mCurrentTextFileControl.getTextFileData().getHVTextEditView();
				doFontSizeDown(view);
			}
		}
	}

	class ShortCutKeyActionViewTextSizeUp extends ShortCutKeyAction {
		public ShortCutKeyActionViewTextSizeUp(ShortCutKeyData shortCutKeyData) {
			super(shortCutKeyData);
		}

		@Override
		public void onAction() {
			if (null != mCurrentTextFileControl) {
				HVTextEditView view = mCurrentTextFileControl.getTextFileData().getHVTextEditView();
				doFontSizeUp(view);
			}
		}
	}

	/**
	 * Debounces toasts: each show replaces the message and restarts a 500 ms delay, so three size
	 * presses 100 ms apart end in one toast with the final size.
	 */
	class ToastDialog implements Runnable {
		private Handler mHandler = new Handler(Looper.getMainLooper());
		private String mMessage;
		@Override
		public void run() {
			Toast.makeText(getActivity(), mMessage, Toast.LENGTH_SHORT).show();
		}

		public void show(String message) {
			mMessage = message;
			// Removing the pending post first is what makes only the last message appear.
			mHandler.removeCallbacks(this);
			mHandler.postDelayed(this, 500);
		}
	}

	private ToastDialog mToastDialog = new ToastDialog();

	class ShortCutKeyActionFunctionSpeechRecordDialogShow extends ShortCutKeyAction {
		public ShortCutKeyActionFunctionSpeechRecordDialogShow(ShortCutKeyData shortCutKeyData) {
			super(shortCutKeyData);
		}

		@Override
		public void onAction() {
			speechDialogAction.show();
		}
	}

	/**
	 * Replaces only the match the last find marked, using the stored texts without reading the
	 * dialog first.
	 */
	class ShortCutKeyActionFunctionReplace extends ShortCutKeyAction {
		public ShortCutKeyActionFunctionReplace(ShortCutKeyData shortCutKeyData) {
			super(shortCutKeyData);
		}

		@Override
		public void onAction() {
            mFindReplace.doReplaceText();
		}
	}

	/**
	 * Copies the open panel's texts into FindReplace before show; with no panel open the copy does
	 * nothing and initView fills the new panel from FindReplace.
	 */
	class ShortCutKeyActionFunctionFindReplaceDialogShow extends ShortCutKeyAction {
		public ShortCutKeyActionFunctionFindReplaceDialogShow(ShortCutKeyData shortCutKeyData) {
			super(shortCutKeyData);
		}

		@Override
		public void onAction() {
            mReplaceDialogAction.updateFindAndReplaceTextFromDialog();
			mReplaceDialogAction.show();
		}
	}

    /**
     * Find shortcuts read the panel's texts first when it is open, so a key press uses what is
     * typed there.
     */
    class ShortCutKeyActionFunctionFindBackward extends ShortCutKeyAction {
		public ShortCutKeyActionFunctionFindBackward(ShortCutKeyData shortCutKeyData) {
			super(shortCutKeyData);
		}

		@Override
		public void onAction() {
            mReplaceDialogAction.updateFindAndReplaceTextFromDialog();
            mFindReplace.doFindBackward();
		}
	}

	class ShortCutKeyActionFunctionFindForward extends ShortCutKeyAction {
		public ShortCutKeyActionFunctionFindForward(ShortCutKeyData shortCutKeyData) {
			super(shortCutKeyData);
		}

		@Override
		public void onAction() {
            mReplaceDialogAction.updateFindAndReplaceTextFromDialog();
            mFindReplace.doFindForward();
		}
	}

    /**
     * Single search state shared by the shortcuts and the find/replace panel.
     */
    private FindReplace mFindReplace = new FindReplace();

    /**
     * Holds the find and replace strings and the last match range. Replace acts only on a range
     * that a find marked and that still reads as the find text, so an edit over the match after a
     * find makes replace do nothing.
     */
    private class FindReplace{
        private String mFindString = null;
        private String mReplaceString = null;
        private int mMarkStartPosition;
        private int mMarkEndPosition;

        public FindReplace(){
            clearMark(null);
        }

        /**
         * A start of -1 means no mark; view is null only from the constructor, before any window
         * exists.
         */
        private void clearMark(HVTextEditView view){
            mMarkStartPosition = -1;
            mMarkEndPosition = -1;

            if(null != view) {
                view.clearMark();
            }
        }

        public void doFindBackward(String string) {
            setFindText(string);
            doFindBackward();
        }

        public void doFindForward(String string) {
            setFindText(string);
            doFindForward();
        }

        public void doReplaceText(String string) {
            setReplaceText(string);
            doReplaceText();
        }

        /**
         * Only the start is tested; setMark and clearMark always change both ends together.
         */
        private boolean existMark() {
            return mMarkStartPosition != -1;
        }

        public String getFindText() {
            return mFindString;
        }

        public String getReplaceText() {
            return mReplaceString;
        }

        public void setFindText(String string){
            mFindString = string;
        }

        public void setReplaceText(String string){
            mReplaceString = string;
        }

        private void setMark(HVTextEditView view, int start, int end) {
            mMarkStartPosition = start;
            mMarkEndPosition = end;
            view.setMark(start, end);
        }

        /**
         * Searches back from the cursor, marks the match with an inclusive end and puts the cursor
         * at its start; a three-character match at 10 marks 10 to 12 and sets the cursor to 10.
         * Needs a window and a non-null find text.
         */
        public void doFindBackward() {
            if (null != mCurrentTextFileControl && null != mFindString) {
                HVTextEditView textEditView = mCurrentTextFileControl.getTextFileData().getHVTextEditView();
                int start = textEditView.findTextBackward(mFindString, textEditView.getCursorPosition());
                if (start != -1) {
                    // Inclusive end: start plus length minus one.
                    int end = start + mFindString.length() - 1;
                    setMark(textEditView, start, end);
                    textEditView.setCursorPosition(mMarkStartPosition);
                } else {
                    clearMark(textEditView);
                }
            }
        }

        /**
         * Searches forward from the cursor, marks the match and puts the cursor just past it; a
         * three-character match at 10 marks 10 to 12 and sets the cursor to 13, where the next
         * forward search starts.
         */
        public void doFindForward() {
            if (null != mCurrentTextFileControl && null != mFindString) {
                HVTextEditView textEditView = mCurrentTextFileControl.getTextFileData().getHVTextEditView();
                int start = textEditView.findText(mFindString, textEditView.getCursorPosition());
                if (start != -1) {
                    int end = start + mFindString.length() - 1;
                    setMark(textEditView, start, end);
                    // A miss in either direction clears the mark, so replace does nothing until a
                    // later find succeeds.
                    textEditView.setCursorPosition(mMarkEndPosition + 1);
                } else {
                    clearMark(textEditView);
                }
            }
        }

        /**
         * Rechecks the marked text, deletes that many characters from the mark start, inserts the
         * replacement and leaves the cursor after it; replacing cat at 4 with lion leaves the
         * cursor at 8. The mark is cleared, so a second replace needs a new find.
         */
        public void doReplaceText() {
            if (null != mCurrentTextFileControl && null != mFindString && null != mReplaceString && existMark()) {
                HVTextEditView textEditView = mCurrentTextFileControl.getTextFileData().getHVTextEditView();
                // Comparing the text at the mark guards against edits made between the find and
                // the replace.
                if (textEditView.getText(mMarkStartPosition, mFindString.length()).equals(mFindString)) {
                    textEditView.setCursorPosition(mMarkStartPosition);
                    textEditView.deleteForwardChar(mFindString.length());
                    textEditView.insertText(mReplaceString);
                    textEditView.setCursorPosition(mMarkStartPosition + mReplaceString.length());
                    clearMark(textEditView);
                }
            }
        }
    }

	/**
	 * Opens the go-line dialog for the current window; the dialog returns a 1-based line number.
	 */
	class ShortCutKeyActionFunctionGoLine extends ShortCutKeyAction {
		public ShortCutKeyActionFunctionGoLine(ShortCutKeyData shortCutKeyData) {
			super(shortCutKeyData);
		}

		@Override
		public void onAction() {
			if (null != mCurrentTextFileControl) {
				GoLineDialog goLineDialog = new GoLineDialog(getActivity(), mPreferenceDataUtil);
				goLineDialog.show(new GoLineDialog.OnJumpListener() {
					@Override
					public void onJump(long jumpLine) {
						int line = (int) (jumpLine - 1);
						if (line >= 0) {
							mCurrentTextFileControl.getTextFileData().getHVTextEditView().jumpLine(line);
						} else {
							showDialogByRes(R.string.error_dialog_title, R.string.error_dialog_go_line_input_over);
						}
					}
				});
			}
		}
	}

	/**
	 * All-select, cut, paste and copy run on a worker thread through ShortCutKeyActionThread, so
	 * long operations show the overlay and block other shortcuts.
	 */
	class ShortCutKeyActionFunctionAllSelect extends ShortCutKeyActionThread {
		public ShortCutKeyActionFunctionAllSelect(ShortCutKeyData shortCutKeyData) {
			super(shortCutKeyData);
		}

		@Override
		public void onRun() {
			if (null != mCurrentTextFileControl) {
				mCurrentTextFileControl.getTextFileData().getHVTextEditView().allSelect();
			}
		}
	}

    /**
     * Undo and redo run directly on the calling thread with no overlay.
     */
    class ShortCutKeyActionFunctionRedo extends ShortCutKeyAction {
		public ShortCutKeyActionFunctionRedo(ShortCutKeyData shortCutKeyData) {
			super(shortCutKeyData);
		}

		@Override
		public void onAction() {
			if (null != mCurrentTextFileControl) {
				mCurrentTextFileControl.getTextFileData().getHVTextEditView().redo();
			}
		}
	}

	class ShortCutKeyActionFunctionUndo extends ShortCutKeyAction {
		public ShortCutKeyActionFunctionUndo(ShortCutKeyData shortCutKeyData) {
			super(shortCutKeyData);
		}

		@Override
		public void onAction() {
			if (null != mCurrentTextFileControl) {
				mCurrentTextFileControl.getTextFileData().getHVTextEditView().undo();
			}
		}
	}

	class ShortCutKeyActionFunctionCut extends ShortCutKeyActionThread {
		public ShortCutKeyActionFunctionCut(ShortCutKeyData shortCutKeyData) {
			super(shortCutKeyData);
		}

		@Override
		public void onRun() {
			if (null != mCurrentTextFileControl) {
				mCurrentTextFileControl.getTextFileData().getHVTextEditView().copyAndCut();
			}
		}
	}

	class ShortCutKeyActionFunctionPaste extends ShortCutKeyActionThread {
		public ShortCutKeyActionFunctionPaste(ShortCutKeyData shortCutKeyData) {
			super(shortCutKeyData);
		}

		@Override
		public void onRun() {
			if (null != mCurrentTextFileControl) {
				mCurrentTextFileControl.getTextFileData().getHVTextEditView().paste();
			}
		}
	}

	class ShortCutKeyActionFunctionCopy extends ShortCutKeyActionThread {
		public ShortCutKeyActionFunctionCopy(ShortCutKeyData shortCutKeyData) {
			super(shortCutKeyData);
		}

		@Override
		public void onRun() {
			if (null != mCurrentTextFileControl) {
				mCurrentTextFileControl.getTextFileData().getHVTextEditView().copy();
			}
		}
	}

	/**
	 * Save also runs on a worker thread, but doSaveOverWrite shows and hides the overlay itself.
	 */
	class ShortCutKeyActionFunctionSave extends ShortCutKeyActionThread {
		public ShortCutKeyActionFunctionSave(ShortCutKeyData shortCutKeyData) {
			super(shortCutKeyData);
		}

		@Override
		public void onRun() {
            doSaveOverWrite(null, true);
		}

		@Override
		protected boolean needsProgress(){
            return false;
        }
	}

	/**
	 * Shows the soft keyboard for the current window.
	 */
	class ShortCutKeyActionMenuOfImm extends ShortCutKeyAction {
		public ShortCutKeyActionMenuOfImm(ShortCutKeyData shortCutKeyData) {
			super(shortCutKeyData);
		}

		@Override
		public void onAction() {
			if (null != mCurrentTextFileControl) {
				mCurrentTextFileControl.getTextFileData().getHVTextEditView().showImm();
			}
		}
	}

	/**
	 * Same toggle as tapping the pin, so the keyboard can collapse and restore the bar.
	 */
	class ShortCutKeyActionMenuOfPin extends ShortCutKeyAction {
		public ShortCutKeyActionMenuOfPin(ShortCutKeyData shortCutKeyData) {
			super(shortCutKeyData);
		}

		@Override
		public void onAction() {
		    changeMenuBar();
		}
	}

	/**
	 * Menu shortcuts call the same methods as the menu icons.
	 */
	class ShortCutKeyActionMenuOfSetting extends ShortCutKeyAction {
		public ShortCutKeyActionMenuOfSetting(ShortCutKeyData shortCutKeyData) {
			super(shortCutKeyData);
		}

		@Override
		public void onAction() {
			showSettingMenu();
		}
	}

	class ShortCutKeyActionMenuOfWindow extends ShortCutKeyAction {
		public ShortCutKeyActionMenuOfWindow(ShortCutKeyData shortCutKeyData) {
			super(shortCutKeyData);
		}

		@Override
		public void onAction() {
			showWindowMenu();
		}

	}

	class ShortCutKeyActionMenuOfTool extends ShortCutKeyAction {
		public ShortCutKeyActionMenuOfTool(ShortCutKeyData shortCutKeyData) {
			super(shortCutKeyData);
		}

		@Override
		public void onAction() {
			showToolMenu();
		}
	}

	class ShortCutKeyActionMenuOfEdit extends ShortCutKeyAction {
		public ShortCutKeyActionMenuOfEdit(ShortCutKeyData shortCutKeyData) {
			super(shortCutKeyData);
		}

		@Override
		public void onAction() {
			showEditMenu();
		}
	}

	class ShortCutKeyActionMenuOfFile extends ShortCutKeyAction {
		public ShortCutKeyActionMenuOfFile(ShortCutKeyData shortCutKeyData) {
			super(shortCutKeyData);
		}

		@Override
		public void onAction() {
			showFileMenu();
		}
	}

	/**
	 * Cursor movement actions act on the current window and do nothing when none is open.
	 */
	class ShortCutKeyActionEndOfFile extends ShortCutKeyAction {
		public ShortCutKeyActionEndOfFile(ShortCutKeyData shortCutKeyData) {
			super(shortCutKeyData);
		}

		@Override
		public void onAction() {
			if (null != mCurrentTextFileControl) {
				mCurrentTextFileControl.getTextFileData().getHVTextEditView().goEndOfFile();
			}
		}

	}

	class ShortCutKeyActionBeginOfFile extends ShortCutKeyAction {
		public ShortCutKeyActionBeginOfFile(ShortCutKeyData shortCutKeyData) {
			super(shortCutKeyData);
		}

		@Override
		public void onAction() {
			if (null != mCurrentTextFileControl) {
				mCurrentTextFileControl.getTextFileData().getHVTextEditView().goBeginOfFile();
			}
		}
	}

	class ShortCutKeyActionEndOfLine extends ShortCutKeyAction {
		public ShortCutKeyActionEndOfLine(ShortCutKeyData shortCutKeyData) {
			super(shortCutKeyData);
		}

		@Override
		public void onAction() {
			if (null != mCurrentTextFileControl) {
				mCurrentTextFileControl.getTextFileData().getHVTextEditView().goEndOfLine();
			}
		}
	}

	class ShortCutKeyActionBeginOfLine extends ShortCutKeyAction {
		public ShortCutKeyActionBeginOfLine(ShortCutKeyData shortCutKeyData) {
			super(shortCutKeyData);
		}

		@Override
		public void onAction() {
			if (null != mCurrentTextFileControl) {
				mCurrentTextFileControl.getTextFileData().getHVTextEditView().goBeginOfLine();
			}
		}
	}

	class ShortCutKeyActionPageDown extends ShortCutKeyAction {
		public ShortCutKeyActionPageDown(ShortCutKeyData shortCutKeyData) {
			super(shortCutKeyData);
		}

		@Override
		public void onAction() {
			if (null != mCurrentTextFileControl) {
				mCurrentTextFileControl.getTextFileData().getHVTextEditView().goPageDown();
			}
		}
	}

	class ShortCutKeyActionPageUp extends ShortCutKeyAction {
		public ShortCutKeyActionPageUp(ShortCutKeyData shortCutKeyData) {
			super(shortCutKeyData);
		}

		@Override
		public void onAction() {
			if (null != mCurrentTextFileControl) {
				mCurrentTextFileControl.getTextFileData().getHVTextEditView().goPageUp();
			}
		}
	}

	// /////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // // 印刷
    // /////////////////////////////////////////////////////////////////////////////////////////////////////////////

	protected void printDocument() {
		// Printing needs API 19 or later and a current window; on older systems the call does
		// nothing.
		if (null != mCurrentTextFileControl && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// A job counts as pending only while it is queued; once it has started, finished or
			// failed a new print may begin.
			boolean firstChance = null == mPrintJob || !mPrintJob.isQueued();
			// 印刷が終わってから、最初一回限りだったら開始可能
			if (firstChance) {
				PrintManager printManager = (PrintManager) getActivity().getSystemService(Context.PRINT_SERVICE);
				TextPrintDocumentAdapter printAdapter = new TextPrintDocumentAdapter(getActivity(), mCurrentTextFileControl.getTextFileData());
                // A millisecond timestamp keeps each print job name distinct.
                String format = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(Calendar.getInstance().getTime());
                String documentName = getActivity().getString(R.string.app_name) + " Document_" + format;
				try {
                    // Any exception from the print manager leads to the same error dialog as a job
                    // still queued.
                    mPrintJob = printManager.print(documentName, printAdapter, null);
				} catch (Exception e) {
					e.printStackTrace();
					// できないエラーがある。
					showDialogByRes(R.string.error_dialog_title, R.string.error_dialog_print_msg);
				}
			} else {
				// できないエラーがある。
				showDialogByRes(R.string.error_dialog_title, R.string.error_dialog_print_msg);
			}
		}
	}

	/**
	 * Turns raw read callbacks into UI-thread calls with decoded text; subclasses supply
	 * onTxtReadSuccess, and both failure paths dismiss the progress dialog and show an error.
	 */
	abstract class BaseOnFileExReadListener implements OnFileExReadListener {
		private UtilProgressDialog mUtilProgressDialog;
        private String mEncode;

        public BaseOnFileExReadListener(String encode, UtilProgressDialog utilProgressDialog) {
            mEncode = encode;
			mUtilProgressDialog = utilProgressDialog;
        }

		@Override
        public void onReadFailed(final FileEx file) {
			// Read callbacks arrive on the reading thread, so windows and dialogs change on the UI
			// thread.
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					onTxtReadFailed(file);
				}
			});
        }

		@Override
        public void onReadSuccess(final FileEx file, final byte[] bytes) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					onTxtRead(file, bytes);
				}
			});
		}

        /**
         * With no charset given, tries each charset of ENCODE_LIST in order and keeps the first
         * whose decode re-encodes to the same bytes, falling back to the platform default. Bytes
         * invalid in the first charset decode with replacement characters, fail the round trip and
         * the next charset is tried. An empty file passes with the first charset.
         */
        private void onTxtRead(FileEx file, byte[] bytes) {
            try {
                String result = "";
                if (mEncode == null) {
                    String[] encodes = EncodeSelectScreen.ENCODE_LIST;
                    for (int i = 0; i < encodes.length; i++) {
                        result = new String(bytes, encodes[i]);
                        if (Arrays.equals(bytes, result.getBytes(encodes[i]))) {
                            break;
                        }
                        // Null marks that no charset has passed yet; still null after the loop, it
                        // triggers the default decode.
                        result = null;
                    }
                    if (result == null) {
                        result = new String(bytes);
                    }
                } else {
                    // A chosen charset is applied with no round-trip check; an unknown charset
                    // name ends in the encode error dialog.
                    result = new String(bytes, mEncode);
                }
				onTxtReadSuccess(file, result);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
				onTxtReadEncodeFailed(file);
            }
        }

		/**
		 * Both failure handlers dismiss the progress dialog, whose dismiss listener notifies
		 * MainActivity.
		 */
		public void onTxtReadEncodeFailed(FileEx file) {
			mUtilProgressDialog.dismiss();
			showErrorDialog(R.string.error_dialog_encode_error_msg);
		}

		public void onTxtReadFailed(FileEx file) {
			mUtilProgressDialog.dismiss();
			showErrorDialog(R.string.error_dialog_read_file_error_msg);
		}

		public abstract void onTxtReadSuccess(FileEx file, String result);
    }

    /**
     * The overlay's visibility doubles as the busy flag that doShortCut reads before running any
     * shortcut.
     */
    protected boolean isProgressShowing() {
        return mProgressLinearLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * Can be called from worker threads because the visibility change is posted to the UI thread;
     * the check in isProgressShowing therefore lags until the post runs.
     */
    protected void setProgressShown(final boolean shown) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (shown) {
                    mProgressLinearLayout.setVisibility(View.VISIBLE);
                    mProgressBar.setVisibility(View.VISIBLE);
                } else {
                    mProgressLinearLayout.setVisibility(View.GONE);
                    mProgressBar.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Per-window key handler: clears the mark and stops speech on every key, then tries the common
     * table and, if nothing matched, the vertical or horizontal table for this window's direction.
     * setTextFileControl must be called before the first key arrives.
     */
    private class CustomHVTextEditViewOnKeyDownListener implements HVTextEditView.OnKeyDownListener {

        private TextFileManager.TextFileControl mTextFileControl;

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            mTextFileControl.getTextFileData().getHVTextEditView().clearMark(); // キー入力でマーク解除
            speechDialogAction.stop();
            // Common bindings win over direction bindings when both use the same keys.
            boolean result = doShortCut(mCommonShortCutKey, keyCode, event);
            if (!result) {
                if (mTextFileControl.getTextFileData().getHVTextEditView().isVertical()) {
                    result = doShortCut(mVerticalShortCutKey, keyCode, event);
                } else {
                    result = doShortCut(mHorizontalShortCutKey, keyCode, event);
                }
            }
            return result;
        }

        public void setTextFileControl(TextFileManager.TextFileControl textFileControl) {
            mTextFileControl = textFileControl;
        }
    }

    /**
     * Creates the typed name inside the selected folder, points the current window at the new file
     * and writes it; a result that is not a file selection leaves mPopResultSelectFile null.
     */
    class CustomOnSaveAsNameListener implements SaveAsNameDialog.OnSaveAsNameListener {

        private PopResultSelectFile mPopResultSelectFile = null;

        public CustomOnSaveAsNameListener(PopResultFile popResultFile) {
            if (popResultFile instanceof PopResultSelectFile) {
                mPopResultSelectFile = (PopResultSelectFile) popResultFile;
            } else {
                Debug.Error("戻りがおかしい");
            }
        }

        @Override
        public void onSaveAsName(String fileName) {
            FileEx fileSelect = mPopResultSelectFile.getFileEx();
			fileSelect.createFile(fileSelect, fileName, new OnFileExCreateListener() {
				@Override
				public void onFailed(FileEx file) {
					showErrorDialog(R.string.error_dialog_save_file_error_msg);
				}

				@Override
				public void onSuccess(FileEx source, FileEx file) {
					// The new FileInfo is not marked created, so the following write uses
					// isCreatedOnly false and setCreated runs only once that write succeeds.
					mCurrentTextFileControl.getTextFileData().setFileInfo(new FileInfo(false, file));
					mCurrentTextFileControl.updateTitle();
					doSaveOverWrite(null, false);
				}
			});
        }
    }

    /**
     * Runs on the main looper: saves every window, shows the auto-save toast and schedules the
     * next run from the current setting.
     */
    private class AutoSaveRunnable implements Runnable{

        @Override
        public void run() {
	        doAutoSave(null);
	        int id = R.string.screen_setting_common_auto_save_msg;
	        String message = getString(id);
	        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
	        // Rescheduling after each run makes the timer repeat; a setting of zero stops it here.
	        startAutoSave();
        }
    }

	/**
	 * Cancels any pending run and schedules the next after the interval in minutes; 5 gives 300000
	 * ms. Zero or less disables auto-save, and a value above 35791 minutes overflows int, so 35792
	 * wraps negative and also disables it.
	 */
	public void startAutoSave(){
        mAutoSaveHandler.removeCallbacks(mAutoSaveRunnable);
        int autoSaveTime = mPreferenceDataUtil.getAutoSaveTime() * 60 * 1000;
        if(autoSaveTime > 0) {
            mAutoSaveHandler.postDelayed(mAutoSaveRunnable, autoSaveTime);
        }
    }

	public void stopAutoSave(){
        mAutoSaveHandler.removeCallbacks(mAutoSaveRunnable);
    }

	/**
	 * Progress of one save pass: onStart with the window count, onProcess per window with a
	 * 0-based index and its outcome, onStop once every window is reported. Calls come on whatever
	 * thread delivers the write callbacks.
	 */
	public interface AutoSaveListener{
        void onStart(int max);
        void onProcess(int index, FileEx fileEx, boolean success);
        void onStop();
    }

	/**
	 * Scales the five menu icons, not the pin, by the menu size percentage; a 96-pixel icon at 150
	 * becomes 144, and integer division drops any fraction.
	 */
	private void updateMenuIconSize() {
		int size = mPreferenceDataUtil.getMenuSize();
		int width = mIconWidth * size / 100;
		int height = mIconHeight * size / 100;
		ImageView[] items = {mMenuFile, mMenuEdit, mMenuWin, mMenuTool, mMenuSetting};
		for(ImageView item : items){
			ViewGroup.LayoutParams layoutParams = item.getLayoutParams();
			layoutParams.width = width;
			layoutParams.height = height;
			item.setLayoutParams(layoutParams);
		}
	}

	/**
	 * Each icon gets the drawable returned by its own getSelectorColorDrawable call, taken from
	 * the current colour settings.
	 */
	private void setupMenuBackground(){
		mMenuFile.setBackground(mPreferenceDataUtil.getSelectorColorDrawable());
		mMenuEdit.setBackground(mPreferenceDataUtil.getSelectorColorDrawable());
		mMenuWin.setBackground(mPreferenceDataUtil.getSelectorColorDrawable());
		mMenuTool.setBackground(mPreferenceDataUtil.getSelectorColorDrawable());
		mMenuSetting.setBackground(mPreferenceDataUtil.getSelectorColorDrawable());
	}

	/**
	 * Lets the active editor take part in the focus cycle: enabled whenever a window is current
	 * and focused when that window's view has focus.
	 */
	public class CurrentTextEditorDialogAction extends ToolDialogAction {

		@Override
		public boolean isEnable() {
			return null != mCurrentTextFileControl;
		}

		@Override
		public boolean isFocused() {
			return null != mCurrentTextFileControl ? mCurrentTextFileControl.getTextFileData().getHVTextEditView().isFocused() : false;
		}

		@Override
		public void requestFocus() {
			if (null != mCurrentTextFileControl) {
				mCurrentTextFileControl.getTextFileData().getHVTextEditView().requestFocus();
			}
		}
	}

	// /////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// // ダイアログアクション
	// /////////////////////////////////////////////////////////////////////////////////////////////////////////////

	SpeechDialogAction speechDialogAction = new SpeechDialogAction();

	/**
	 * Panel for reading the current window aloud and dictating into it; stop halts whichever is
	 * running.
	 */
	public class SpeechDialogAction extends ToolDialogAction {

		private SpeechDialogView mSpeechDialogView;
		private CustomOnSpeechDialogViewListener mCustomOnSpeechDialogViewListener = new CustomOnSpeechDialogViewListener();

		@Override
		protected ToolDialogView createView() {
			mSpeechDialogView = new SpeechDialogView(getActivity());
			mSpeechDialogView.setOnSpeechDialogViewListener(mCustomOnSpeechDialogViewListener);
			return mSpeechDialogView;
		}

		/**
		 * Closing the panel stops speech and recording before the view reference is dropped.
		 */
		@Override
		protected void releaseView(ToolDialogView toolDialogView) {
			stop();
			mSpeechDialogView = null;
		}

		/**
		 * The reset runs on a newly built SpeechDialogView, not the shown one, so it happens
		 * whether or not the panel is open.
		 */
		@Override
		public void onReset(ToolDialogView view) {
			super.onReset(view);
			new SpeechDialogView(getActivity()).reset();
		}

		public void stop() {
			mCustomOnSpeechDialogViewListener.stop();
		}

		/**
		 * Links the panel's buttons to text-to-speech and speech recognition; each engine is
		 * created on first use and kept for later presses.
		 */
		private class CustomOnSpeechDialogViewListener implements SpeechDialogView.OnSpeechDialogViewListener, TextEditorTextToSpeech.OnTextEditorTextToSpeechListener, TextEditorTextToRecord.OnTextEditorTextToRecordListener {

			/**
			 * Posts state updates to the looper of the thread that built this listener.
			 */
			private Handler mHandler = new Handler(Looper.myLooper());
			private TextEditorTextToSpeech mTextEditorTextToSpeech;
			private TextEditorTextToRecord mTextEditorTextToRecord;

			/**
			 * Stops whichever of speech and recording is running, reports each end, and always
			 * finishes by showing the idle state.
			 */
			public void stop() {
				if (null != mTextEditorTextToSpeech && mTextEditorTextToSpeech.isSpeeching()) {
					mTextEditorTextToSpeech.stopSpeech();
					onSpeechComplete();
				}
				if (null != mTextEditorTextToRecord && mTextEditorTextToRecord.isRecording()) {
					mTextEditorTextToRecord.destroy();
					onRecordEnd();
				}
				updateMsg(R.string.text_speech_record_non, SpeechDialogView.STATE.STOP);
			}

			/**
			 * Recording starts only when the activity reports the audio permission as available.
			 */
			private boolean checkAudioPermission() {
				String[] strings = {"android.permission.RECORD_AUDIO"};
				boolean result = getActivity().requestPermission(strings);
				return result;
			}

			@Override
			public void onRecordBegin() {
				updateMsg(R.string.text_record_begin, SpeechDialogView.STATE.RECORD);
			}

			/**
			 * Inserts each recognised phrase into the current window, then restarts recognition on
			 * the next loop turn so dictation continues until stopped.
			 */
			@Override
			public void onRecordData(String fromRTR) {
				updateMsg(R.string.text_record_end, SpeechDialogView.STATE.RECORD);
				if (null != mCurrentTextFileControl) {
					mCurrentTextFileControl.getTextFileData().getHVTextEditView().insertText(fromRTR);
					new Handler(Looper.myLooper()).post(new Runnable() {
						@Override
						public void run() {
							mTextEditorTextToRecord.stopRecord();
							mTextEditorTextToRecord.startRecord();
						}
					});
				}
			}

			@Override
			public void onRecordEnd() {
				updateMsg(R.string.text_record_processing, SpeechDialogView.STATE.RECORD);
			}

			/**
			 * Codes not listed keep the generic error message.
			 */
			@Override
			public void onRecordError(int what) {
				updateMsg(R.string.text_record_end, SpeechDialogView.STATE.STOP);
				int resId = R.string.dialog_text_record_error_msg;
				switch (what) {
					case SpeechRecognizer.ERROR_AUDIO: // 3 // 音声処理でエラーが発生した
						resId = R.string.dialog_text_record_error_msg_audio;
						break;
					case SpeechRecognizer.ERROR_CLIENT: // 5 // リクエストが無効だった(内部エラー)
					case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS: // 9 // 権限が不足していた
						resId = R.string.dialog_text_record_error_msg_client;
						break;
					case SpeechRecognizer.ERROR_NETWORK: // 2 // ネットワークからのデータの転送エラー
						resId = R.string.dialog_text_record_error_msg_network;
						break;
					case SpeechRecognizer.ERROR_NETWORK_TIMEOUT: // 1 // ネットワークからのデータの受信がタイムアウト
						resId = R.string.dialog_text_record_error_msg_network_timeout;
						break;
					case SpeechRecognizer.ERROR_NO_MATCH: // 7 // 音声の認識に失敗
						resId = R.string.dialog_text_record_error_msg_no_match;
						break;
					case SpeechRecognizer.ERROR_RECOGNIZER_BUSY: // 8 // 認識機能が占領されている
						resId = R.string.dialog_text_record_error_msg_busy;
						break;
					case SpeechRecognizer.ERROR_SERVER: // 4 // サーバの処理にエラー
						resId = R.string.dialog_text_record_error_msg_server;
						break;
					case SpeechRecognizer.ERROR_SPEECH_TIMEOUT: // 6 // 音声の認識に失敗(音声認識開始後、最初の音声が発声されずタイムアウト)
						resId = R.string.dialog_text_record_error_msg_timeout;
						break;
				}
				updateMsg(resId, SpeechDialogView.STATE.STOP);
				Debug.Develop("Error:" + what);
			}

			@Override
			public void onRecordReady() {
			}

			@Override
			public void onSpeechComplete() {
				updateMsg(R.string.text_speech_speech_end, SpeechDialogView.STATE.STOP);
			}

			/**
			 * Playback starts only after the engine reports it is ready.
			 */
			@Override
			public void onSpeechCreated() {
				updateMsg(R.string.text_speech_speeching, SpeechDialogView.STATE.PLAY);
				mTextEditorTextToSpeech.startSpeech();
			}

			@Override
			public void onSpeechError() {
				updateMsg(R.string.text_speech_speech_end, SpeechDialogView.STATE.STOP);
				showDialogByRes(R.string.dialog_text_speech_error_title, R.string.dialog_text_speech_error_msg);
			}

			/**
			 * The same button starts and stops: while speaking it stops; otherwise it prepares
			 * speech for the current window and playback begins in onSpeechCreated.
			 */
			@Override
			public void onSpeechPlay() {
				// 読み上げ
				if (null == mTextEditorTextToSpeech) {
					mTextEditorTextToSpeech = new TextEditorTextToSpeech(getActivity());
					mTextEditorTextToSpeech.setOnTextEditorTextToSpeechListener(this);
				}
				if (mTextEditorTextToSpeech.isSpeeching()) {
					stop();
				} else {
					if (null != mCurrentTextFileControl) {
						mTextEditorTextToSpeech.create(mCurrentTextFileControl.getTextFileData().getHVTextEditView());
					}
				}
			}

			/**
			 * The same button starts and stops recording, and only once the permission check
			 * passes.
			 */
			@Override
			public void onSpeechRecord() {
				// 録音
				if (checkAudioPermission()) {
					if (null == mTextEditorTextToRecord) {
						mTextEditorTextToRecord = new TextEditorTextToRecord(getActivity());
						mTextEditorTextToRecord.setOnTextEditorTextToSpeechListener(this);
					}
					if (mTextEditorTextToRecord.isRecording()) {
						stop();
					} else {
						mTextEditorTextToRecord.create(mCurrentTextFileControl.getTextFileData().getHVTextEditView());
						mSpeechDialogView.setState(SpeechDialogView.STATE.RECORD);
						mTextEditorTextToRecord.startRecord();
					}
				}
			}

			/**
			 * Posting lets any thread call this; the update is skipped once the panel's view has
			 * been released.
			 */
			private void updateMsg(final int resId, final SpeechDialogView.STATE state) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (null != mSpeechDialogView) {
							mSpeechDialogView.setState(state);
							mSpeechDialogView.setMsg(resId);
						}
					}
				});
			}
		}
	}

	/**
	 * Panel running a web tool with a JsTextEditorImp bridge named after the tool title; keys
	 * pressed in it are also tried against the menu table.
	 */
	public class WebDialogAction extends ToolDialogAction implements View.OnKeyListener {

		private String mTitle;
		private String mLoadFolderPath;
		private DocumentFileUtil mDocumentFileUtil;

		@Override
		protected ToolDialogView createView() {
            // The title and source set through the setters are read here, so they must be set
            // before show creates the view.
            WebDialogView toolDialogView = new WebDialogView(getActivity(), new JsTextEditorImp(mTitle), mPreferenceDataUtil);
            toolDialogView.setFileData(mTitle, mLoadFolderPath, mDocumentFileUtil);
			return toolDialogView;
		}

		@Override
		protected void initView(ToolDialogView view) {
			super.initView(view);
			WebDialogView toolDialogView = (WebDialogView) view;
			toolDialogView.setOnPreKeyListener(this);
		}

		/**
		 * Always returns false, so the key is never reported as consumed even when a shortcut ran.
		 */
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                int eventKeyCode = event.getKeyCode();
                doShortCut(mMenuShortCutKey, eventKeyCode, event);
            }
			return false;
		}

        @Override
        public void onReset(ToolDialogView view) {
            super.onReset(view);
            new WebDialogView(getActivity(), new JsTextEditorImp(mTitle), mPreferenceDataUtil).reset();
        }

		public void setLoadDocumentFileUtil(DocumentFileUtil documentFileUtil) {
			mDocumentFileUtil = documentFileUtil;
		}

		public void setLoadFolderPath(String loadFolderPath) {
			mLoadFolderPath = loadFolderPath;
		}

		public void setTitle(String title) {
			mTitle = title;
		}
	}

    private ReplaceDialogAction mReplaceDialogAction = new ReplaceDialogAction();

    /**
     * Panel holding the find and replace fields; its texts move into and out of mFindReplace as it
     * opens and closes.
     */
    public class ReplaceDialogAction extends ToolDialogAction {

        private ReplaceDialogView mReplaceDialogView;

        private CustomOnReplaceDialogActionListener mCustomOnReplaceDialogActionListener = new CustomOnReplaceDialogActionListener();

        @Override
        protected ToolDialogView createView() {
            mReplaceDialogView = new ReplaceDialogView(getActivity());
            return mReplaceDialogView;
        }

        /**
         * On close, the panel's texts are kept in FindReplace when take-over is enabled, otherwise
         * both are set to empty strings.
         */
        @Override
        protected void hideView(ToolDialogView view) {
            super.hideView(view);
            if (null != mReplaceDialogView) {
                String findString = "";
                String replaceString = "";
                if (mPreferenceDataUtil.isFindReplaceTakeOver()) {
                    findString = mReplaceDialogView.getFindText();
                    replaceString = mReplaceDialogView.getReplaceText();
                }
                mFindReplace.setFindText(findString);
                mFindReplace.setReplaceText(replaceString);
            }
        }

        @Override
        protected void releaseView(ToolDialogView toolDialogView) {
            mReplaceDialogView = null;
        }

        /**
         * Fills the new panel from FindReplace, blanking the stored texts first when take-over is
         * off.
         */
        @Override
        protected void initView(ToolDialogView view) {
            if (!mPreferenceDataUtil.isFindReplaceTakeOver()) {
                mFindReplace.setFindText("");
                mFindReplace.setReplaceText("");
            }
            String findString = mFindReplace.getFindText();
            mReplaceDialogView.setFindText(findString);
            String replaceString = mFindReplace.getReplaceText();
            mReplaceDialogView.setReplaceText(replaceString);
            mReplaceDialogView.setOnReplaceDialogActionListener(mCustomOnReplaceDialogActionListener);
        }

        @Override
        public void onReset(ToolDialogView view) {
            super.onReset(view);
            new ReplaceDialogView(getActivity()).reset();
        }

        /**
         * Does nothing while the panel is closed, so shortcuts then use the stored texts.
         */
        public void updateFindAndReplaceTextFromDialog() {
            if (null != mReplaceDialogView) {
                String findString = mReplaceDialogView.getFindText();
                mFindReplace.setFindText(findString);
                String replaceString = mReplaceDialogView.getReplaceText();
                mFindReplace.setReplaceText(replaceString);
            }
        }

        /**
         * Each button first syncs both texts from the panel, then runs the matching FindReplace
         * step with the text the button passed.
         */
        private class CustomOnReplaceDialogActionListener implements ReplaceDialogView.OnReplaceDialogActionListener {

            @Override
            public void onBackwardFindText(String findText) {
                updateFindAndReplaceTextFromDialog();
                mFindReplace.doFindBackward(findText);
            }

            @Override
            public void onForwardFindText(String findText) {
                updateFindAndReplaceTextFromDialog();
                mFindReplace.doFindForward(findText);
            }

            @Override
            public void onReplaceText(String replaceText) {
                updateFindAndReplaceTextFromDialog();
                mFindReplace.doReplaceText(replaceText);
            }
        }
    }

    CurrentTextEditorDialogAction currentEditorDialogAction = new CurrentTextEditorDialogAction();
	WebDialogAction webDialogAction = new WebDialogAction();

	/**
	 * Lifecycle for floating panels: show builds the view once with createView, adds it to the
	 * tool overlay, wires close and focus, then calls initView; hide removes it on the UI thread,
	 * calls releaseView and forgets it, so the next show builds a fresh view. The base createView
	 * returns null, which makes show do nothing.
	 */
	class ToolDialogAction implements View.OnFocusChangeListener {
		private ToolDialogView mToolDialogView;
		private boolean mLastFocus;

		protected ToolDialogView createView(){
			return null;
		}

		protected void releaseView(ToolDialogView toolDialogView){

		}

		protected void initView(ToolDialogView view) {
		}

		/**
		 * Removal is posted to the UI thread, after which the current window is re-activated.
		 */
		protected void hideView(ToolDialogView view) {
			if (null != view) {
				view.getView();
				HideViewRunnable hideViewRunnable = new HideViewRunnable(view.getView());
				getActivity().runOnUiThread(hideViewRunnable);
			}
		}

		/**
		 * Holds the view to remove so the runnable works even after hide has cleared
		 * mToolDialogView.
		 */
		private class HideViewRunnable implements Runnable {
			private View mToolView;

			public HideViewRunnable(View toolView) {
				mToolView = toolView;
			}

			@Override
			public void run() {
				if (null != mToolView) {
					mToolOverLayout.removeView(mToolView);
				}
				if (null != mCurrentTextFileControl) {
					mCurrentTextFileControl.requestActive();
				}
			}
		}

		/**
		 * Ordered so hideView and releaseView still see the view before the reference is cleared.
		 */
		public void hide() {
			hideView(mToolDialogView);
			releaseView(mToolDialogView);
			mToolDialogView = null;
		}

		public boolean isEnable() {
			return null != mToolDialogView;
		}

		public boolean isFocused() {
			return null != mToolDialogView ? mToolDialogView.hasFocus() : false;
		}

		/**
		 * Brings a panel to the front of the overlay when it gains focus; mLastFocus filters
		 * repeated reports of the same state.
		 */
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (mLastFocus != hasFocus) {
				if (hasFocus) {
					mToolOverLayout.bringChildToFront(v);
				}
				mLastFocus = hasFocus;
			}
		}

		/**
		 * Call only while isEnable is true; the focus-forward action checks that before calling.
		 */
		public void requestFocus() {
			mToolDialogView.requestFocus();
		}

		public void reset(){
			onReset(mToolDialogView);
		}

		public void onReset(ToolDialogView view){

		}

		/**
		 * Does nothing while a view exists, so showing an open panel keeps its current content.
		 */
		public void show() {
			if (null == mToolDialogView) {
				mToolDialogView = createView();
				if (null != mToolDialogView) {
					// The view is added to the overlay before show and initView, so both work on
					// an attached view.
					View viewW = mToolDialogView.create();
					mToolOverLayout.addView(viewW);
					mToolDialogView.show(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							hide();
						}
					});
					initView(mToolDialogView);
					mToolDialogView.setOnFocusChangeListener(this);
				}
			}
		}
	}
}
