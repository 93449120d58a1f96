/*
 * A custom Android view that hosts a text editor able to lay text out vertically or horizontally,
 * handing all text storage, cursor, selection, undo and drawing to an HVTextData child view.
 * initRootView builds an HVTextEditConfig from PreferenceDataUtil values (font file,
 * character-setting JSON, colours, flags), creates the HVTextData, adds it under the root ui view
 * and sets up the IME connection. Touch, mouse-wheel, hardware-key and IME input are translated
 * into calls on that HVTextData, and each public operation ends with invalidateUiView so the
 * change is drawn. Edits and text reads mostly run inside synchronized(this), and flat character
 * offsets are turned into line-plus-offset positions by walking each line's char count. Most
 * members dereference fields created in initRootView, so it must have run first.
 */
package net.jallanor.texteditor.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.annotation.RequiresApi;
import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.Calendar;

import net.jallanor.texteditor.R;
import net.jallanor.texteditor.util.DocumentFileUtil;
import net.jallanor.texteditor.util.PreferenceDataUtil;
import net.jallanor.texteditor.view.basetext.TextPosition;
import net.jallanor.util.develop.Debug;
import net.jallanor.util.util.DpDx;
import net.jallanor.util.util.Functions;
import net.jallanor.util.view.UiUpdaterBaseView;

import org.json.JSONException;
import org.json.JSONObject;

public class HVTextEditView extends UiUpdaterBaseView {

    /**
     * Converts dp values to pixels; created in initRootView before the pixel sizes and the config
     * are derived.
     */
    private DpDx mDpDx;
    /**
     * Shared editor config; setUpConfig copies a freshly built config into this same instance
     * instead of replacing the reference, so the object handed to HVTextData at construction is
     * updated in place.
     */
    private HVTextEditConfig mTextEditConfig;
    private boolean mUseCookedIme;
    /**
     * Set by onLayout and consumed once by the next onDraw, which scrolls the cursor into view
     * after a layout pass.
     */
    private boolean mReLayout = false;
    /**
     * Set by postScrollToVisibleCursor and, like mReLayout, consumed once by the next onDraw.
     */
    private boolean mDoScrollToVisibleCursor = false;
    /**
     * Distance below which a finger is still treated as not moved; touchSlop, scrollMargin and
     * drawPadding begin as dp numbers and are overwritten with their dpToDx results in
     * initRootView.
     */
    int touchSlop = 10;
    /**
     * Minimum pixel change on the last move step before release that starts auto-scrolling on
     * ACTION_UP.
     */
    int scrollMargin = 12;
    /**
     * Used as all four values of the Rect passed to HVTextData.
     */
    int drawPadding = 10;
    /**
     * downPoint holds where the gesture began (for the slop test), lastPoint the latest sample
     * (for drag deltas) and prevPoint the sample before it (for the fling delta at release).
     */
    PointF downPoint = new PointF();
    PointF lastPoint = new PointF();
    PointF prevPoint = new PointF();
    /**
     * moved and longTouched are reset on ACTION_DOWN and decide whether ACTION_UP counts as a tap
     * that moves the cursor.
     */
    boolean moved = false;
    boolean longTouched = false;
    /**
     * Map for the virtual keyboard, used in onKeyDownModeEdit to turn a key code plus meta state
     * into a character regardless of which device sent the key.
     */
    KeyCharacterMap keyCharacterMap = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD);
    private InputMethodManager mInputMethodManager;
    /**
     * Shift state tracked by onKeyDown and onKeyUp; up and down arrows read these flags, while
     * left and right arrows read event.isShiftPressed() instead.
     */
    boolean leftShiftDown = false;
    boolean rightShiftDown = false;
    private HVTextData mHVTextData;
    private Handler mHandler;
    private PreferenceDataUtil mPreferenceDataUtil;
    private boolean mNoEdit = true;
    private AutoScrolling mAutoScrolling = new AutoScrolling();
    /**
     * Given to HVInputConnection so IME input reaches the same HVTextData.
     */
    private TermKeyListener mKeyListener;
    /**
     * Optional hook run before the built-in key handling; returning true consumes the key.
     */
    private OnKeyDownListener mOnKeyDownListener;

    LongTouchRunnable longTouchRunnable = new LongTouchRunnable();

    public HVTextEditView(Context context) {
        super(context);
    }

    public HVTextEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HVTextEditView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public HVTextEditView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    private boolean isShiftDown() {
        return leftShiftDown || rightShiftDown;
    }

    /**
     * Runs on the main looper when the long-touch timer fires. longTouched is set first so the
     * following ACTION_UP is not taken as a tap. The cursor moves to the touch point, and select
     * mode is entered only if that cursor move returned true; the vibration plays only when
     * setMode also returns true. A redraw is requested in every case.
     */
    private void onLongTouch(float x, float y) {
        longTouched = true;

        if (mHVTextData.changeCursorPositionFromXY(x, y, false)) {

            if (mHVTextData.setMode(HVTextData.MODE.SELECT)) {
                playVibrator();
            }
        }

        invalidateUiView();
    }

    /**
     * Vibrates for 100 ms, using VibrationEffect on API 26 and later and the older vibrate(long)
     * call below that.
     */
    private void playVibrator() {
        Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE));

        } else {
            vibrator.vibrate(100);

        }
    }

    public void allSelect() {
        mHVTextData.allSelect();
        invalidateUiView();
    }

    /**
     * Order matters: mPreferenceDataUtil and mDpDx must exist before the pixel sizes are converted
     * and before createConfig, which reads both. The config must exist before HVTextData, and
     * HVTextData before TermKeyListener.
     */
    @Override
    protected void initRootView() {
        super.initRootView();

        HVTextUtil.init(getContext());

        mHandler = new Handler(Looper.getMainLooper());
        mPreferenceDataUtil = new PreferenceDataUtil(getContext());

        mDpDx = new DpDx(getContext());

        touchSlop = mDpDx.dpToDx(touchSlop);
        scrollMargin = mDpDx.dpToDx(scrollMargin);
        drawPadding = mDpDx.dpToDx(drawPadding);

        // コンフィグ設定

        boolean vertical = mPreferenceDataUtil.isVertical();
        String fontName = mPreferenceDataUtil.getFontFileName();
        String charSettingFileName = mPreferenceDataUtil.getCharSettingFileName();

        mTextEditConfig = createConfig(vertical,
                mPreferenceDataUtil.getFontSize(),
                mPreferenceDataUtil.getBetweenLineSize(),
                fontName,
                charSettingFileName);
        mHVTextData = new HVTextData(mTextEditConfig, new Rect(drawPadding, drawPadding, drawPadding, drawPadding));
        mHVTextData.undoSize(mPreferenceDataUtil.getUndoSize());

        mKeyListener = new TermKeyListener(mHVTextData);

        // キーボードからの入力作成
        mInputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Makes the input method ask for a new connection, which onCreateInputConnection supplies.
        mInputMethodManager.restartInput(this);
        // Focus is needed for hardware keys and the IME to reach this view.
        setFocusableInTouchMode(true);
        setFocusable(true);
        requestFocus();

        // 表示するViewを自身のViewの子として追加
        getRootUiView().addChild(mHVTextData);

        invalidateUiView();
    }

    /**
     * Zero or negative sizes, as seen before layout, are not forwarded; the update holds the same
     * lock as edits so it does not interleave with them.
     */
    @Override
    protected void onRectChanged(int left, int top, int width, int height) {
        super.onRectChanged(left, top, width, height);

        synchronized (this) {
            if (width > 0 && height > 0) {
                mHVTextData.setRect(left, top, width, height);
            }
        }
    }

    public void clearMark() {
        mHVTextData.clearMark();

        invalidateUiView();
    }

    public void clearSelectMode() {
        mHVTextData.setMode(HVTextData.MODE.EDIT);
        invalidateUiView();
    }

    public void clearUndo() {

        mHVTextData.clearUndo();
    }

    /**
     * Acts only in SELECT mode: the selected chars are turned into a string, placed on the
     * clipboard and the mode returns to EDIT. In EDIT mode nothing is copied, but a redraw is
     * still requested.
     */
    public void copy() {

        synchronized (this) {

            if (mHVTextData.getMode() == HVTextData.MODE.SELECT) {
                ArrayList<HVCharData> selected = mHVTextData.copy();
                String text = HVTextUtil.convertToString(selected);
                HVTextUtil.copyToClipboard(getContext(), text);
                mHVTextData.setMode(HVTextData.MODE.EDIT);
            }
        }

        invalidateUiView();
    }

    /**
     * The copy has to run before cutSelect, because once the selection is cut there is nothing
     * left to copy.
     */
    public void copyAndCut() {

        synchronized (this) {

            if (mHVTextData.getMode() == HVTextData.MODE.SELECT) {
                ArrayList<HVCharData> selected = mHVTextData.copy();
                String text = HVTextUtil.convertToString(selected);
                HVTextUtil.copyToClipboard(getContext(), text);

                mHVTextData.cutSelect();
                mHVTextData.setMode(HVTextData.MODE.EDIT);
            }
        }

        invalidateUiView();
    }

    /**
     * Calls deleteChar once per requested character, so a length of zero or less deletes nothing.
     */
    public void deleteBackwardText(int length) {

        synchronized (this) {
            int n = length;

            for (int i = 0; i < n; i++) {
                mHVTextData.deleteChar();
            }
        }

        invalidateUiView();
    }

    /**
     * Same as deleteBackwardText, but with forwardDeleteChar once per character.
     */
    public void deleteForwardChar(int length) {
        synchronized (this) {
            int n = length;

            for (int i = 0; i < n; i++) {
                mHVTextData.forwardDeleteChar();
            }
        }

        invalidateUiView();
    }

    /**
     * Builds a config from preference values. The font comes either from a plain File under the
     * font folder path or, when a font-folder tree URI is stored, from a file descriptor found
     * through DocumentFileUtil. The character-setting JSON is read the same two ways. Read and
     * parse failures are swallowed, leaving the matching argument null. The two constructor calls
     * differ only in ViewStyle and in the tab and selection-marker images.
     */
    protected HVTextEditConfig createConfig(boolean vertical, int fontSize, int betweenLineSize, String FontName, String charSettingFileName) {

        float textSize = mDpDx.dpToDxFloat(fontSize);
        int betweenSize = mDpDx.dpToDx(betweenLineSize);
        Uri fileUri = mPreferenceDataUtil.getSettingFileUriFolder(PreferenceDataUtil.URI_KIND.FONT_FOLDER);

        String fontPath = null;
        File fontFile = null;
        FileDescriptor fileDescriptor = null;
        // Without a tree URI the font is a plain File built from folder path, separator and name;
        // the File object is created whether or not the file exists.
        if (fileUri == null) {
            fontPath = mPreferenceDataUtil.getFontFolderPathName() + File.separator + FontName;
            if (fontPath != null && fontPath.length() > 0) {
                fontFile = new File(fontPath);
            }

        } else {
            // Any exception while resolving the font document is ignored, leaving both fontFile
            // and fileDescriptor null.
            try {
                DocumentFileUtil documentFileUtil = new DocumentFileUtil(getContext(), fileUri);
                DocumentFileUtil fontDocument = documentFileUtil.findFile(FontName);
                if (fontDocument != null) {
                    fileDescriptor = fontDocument.getFileDescriptor();
                }
            } catch (Exception e) {
            }
        }

        String charSettingText = null;
        JSONObject charSettingObject = null;
        Functions functions = new Functions(getContext());

        // fileUri is reused here for the character-setting folder.
        fileUri = mPreferenceDataUtil.getSettingFileUriFolder(PreferenceDataUtil.URI_KIND.CHARA_FOLDER);

        if (fileUri == null) {
            String filePathName = mPreferenceDataUtil.getCharSettingFolderPathName() + File.separator + charSettingFileName;

            File file = new File(filePathName);
            // The text is read only when a regular file exists at the path; otherwise
            // charSettingText stays null and no JSON is parsed.
            if (file.exists() && file.isFile()) {
                charSettingText = functions.readTextFile(filePathName, null);
            }

        } else {
            DocumentFile documentFileFolder = DocumentFile.fromTreeUri(getContext(), fileUri);

            if (documentFileFolder != null) {
                try {
                    // If the file is absent, findFile yields null and the getUri call throws; the
                    // catch below leaves charSettingText null.
                    DocumentFile documentFile = documentFileFolder.findFile(charSettingFileName);
                    byte[] dataText = functions.readDataFile(documentFile.getUri());
                    // Decodes the bytes with the platform default charset.
                    charSettingText = new String(dataText);

                } catch (Exception e) {
                }
            }
        }

        // Invalid JSON is printed and leaves charSettingObject null, which is still passed to the
        // constructor.
        if (charSettingText != null) {
            try {
                charSettingObject = new JSONObject(charSettingText);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        int textColor = mPreferenceDataUtil.getColorData(PreferenceDataUtil.ColorType.TEXT_EDITOR_FONT).get();
        int backColor = mPreferenceDataUtil.getColorData(PreferenceDataUtil.ColorType.TEXT_EDITOR_BACK_COLOR).get();
        int changingBackColor = mPreferenceDataUtil.getColorData(PreferenceDataUtil.ColorType.TEXT_EDITOR_CHANGING_BACK).get();
        int changingSelectBackColor = mPreferenceDataUtil.getColorData(PreferenceDataUtil.ColorType.TEXT_EDITOR_CHANGING_SELECT_BACK).get();

        int lineNumberColor = mPreferenceDataUtil.getColorData(PreferenceDataUtil.ColorType.TEXT_EDITOR_LINE_NUMBER).get();
        int cursorLineColor = mPreferenceDataUtil.getColorData(PreferenceDataUtil.ColorType.TEXT_EDITOR_CURSOR_LINE).get();
        int cursorColor = mPreferenceDataUtil.getColorData(PreferenceDataUtil.ColorType.TEXT_EDITOR_CURSOR).get();
        int cursorSize = mPreferenceDataUtil.getCursorSize();
        int selectBackColor = mPreferenceDataUtil.getColorData(PreferenceDataUtil.ColorType.TEXT_EDITOR_SELECT).get();
        int specialCodeBackColor = mPreferenceDataUtil.getColorData(PreferenceDataUtil.ColorType.TEXT_EDITOR_SPECIAL_CODE).get();
        int markBackColor = mPreferenceDataUtil.getColorData(PreferenceDataUtil.ColorType.TEXT_EDITOR_MARK).get();
        boolean indentationEnable = mPreferenceDataUtil.getIndentationEnable();
        boolean showTabChar = mPreferenceDataUtil.isShowTabChar();
        boolean showCrChar = mPreferenceDataUtil.isShowCrChar();
        boolean showLfChar = mPreferenceDataUtil.isShowLfChar();
        boolean showEofChar = mPreferenceDataUtil.isShowEofChar();
        boolean showLineNumber = mPreferenceDataUtil.isShowLineNumber();
        boolean showCursorLine = mPreferenceDataUtil.isShowCursorLine();

        HVTextEditConfig textEditConfig;
        // Vertical layout uses the _v images for tab and selection start and end; landscape uses
        // tab_l and the plain select images.
        textEditConfig = vertical ? new HVTextEditConfig(getContext(), HVTextEditConfig.ViewStyle.Vertical,
                fontFile, fileDescriptor, charSettingObject,
                textSize, textColor, backColor, changingBackColor, changingSelectBackColor,
                R.mipmap.eof, R.mipmap.cr, R.mipmap.lf, R.mipmap.tab_v, R.mipmap.select_start_v, R.mipmap.select_end_v,
                showTabChar, showCrChar, showLfChar, showEofChar,
                showLineNumber, lineNumberColor,
                showCursorLine, cursorColor, cursorLineColor, selectBackColor, specialCodeBackColor, markBackColor,
                betweenSize, indentationEnable, cursorSize) :
                new HVTextEditConfig(getContext(), HVTextEditConfig.ViewStyle.Landscape,
                        fontFile, fileDescriptor, charSettingObject,
                        textSize, textColor, backColor, changingBackColor, changingSelectBackColor,
                        R.mipmap.eof, R.mipmap.cr, R.mipmap.lf, R.mipmap.tab_l, R.mipmap.select_start, R.mipmap.select_end,
                        showTabChar, showCrChar, showLfChar, showEofChar,
                        showLineNumber, lineNumberColor,
                        showCursorLine, cursorColor, cursorLineColor, selectBackColor, specialCodeBackColor, markBackColor,
                        betweenSize, indentationEnable, cursorSize);

        return textEditConfig;
    }

    public int findText(String findText, int lastFoundIndex) {
        ArrayList<HVCharData> findTextData = HVTextUtil.convertToHVCharData(mTextEditConfig, findText);
        ArrayList<HVLineData> textData = mHVTextData.getTextData();
        int lineIndex = 0;
        int textPosition = 0;
        HVLineData currentLineData;

        for (lineIndex = 0; lineIndex < textData.size(); lineIndex++) {
            currentLineData = textData.get(lineIndex);

            if (lastFoundIndex < currentLineData.getCharCount()) {
                break;
            }

            lastFoundIndex -= currentLineData.getCharCount();
            textPosition += currentLineData.getCharCount();
        }

        // lineIndex equals size only when the start offset lies past the last line; then nothing
        // is searched and -1 is returned.
        if (lineIndex != textData.size()) {
            currentLineData = textData.get(lineIndex);

            int eachFoundIndex = currentLineData.findText(findTextData, lastFoundIndex);

            if (eachFoundIndex != -1) {
                return textPosition + eachFoundIndex;

            } else {
                textPosition += currentLineData.getCharCount();
            }

            // Every later line is searched from its first char, and textPosition advances by each
            // line that has no hit.
            lineIndex++;

            for (; lineIndex < textData.size(); lineIndex++) {
                currentLineData = textData.get(lineIndex);
                eachFoundIndex = currentLineData.findText(findTextData, 0);

                if (eachFoundIndex != -1) {
                    return textPosition + eachFoundIndex;

                } else {
                    textPosition += currentLineData.getCharCount();
                }
            }
        }

        return -1;
    }

    public int findTextBackward(String findText, int lastFoundIndex) {
        ArrayList<HVCharData> findTextData = HVTextUtil.convertToHVCharData(mTextEditConfig, findText);
        ArrayList<HVLineData> textData = mHVTextData.getTextData();
        int lineIndex = 0;
        int textPosition = 0;
        HVLineData currentLineData;

        for (lineIndex = 0; lineIndex < textData.size(); lineIndex++) {
            currentLineData = textData.get(lineIndex);

            if (lastFoundIndex < currentLineData.getCharCount()) {
                break;
            }

            lastFoundIndex -= currentLineData.getCharCount();
            textPosition += currentLineData.getCharCount();
        }

        if (lineIndex != textData.size()) {
            currentLineData = textData.get(lineIndex);

            int eachFoundIndex = currentLineData.findTextForward(findTextData, 0, lastFoundIndex);

            if (eachFoundIndex != -1) {
                return textPosition + eachFoundIndex;
            }

            // From here textPosition is still the start of the line just searched, so an earlier
            // line starts at textPosition minus its own char count.
            lineIndex--;

            for (; lineIndex >= 0; lineIndex--) {
                currentLineData = textData.get(lineIndex);
                eachFoundIndex = currentLineData.findTextForward(findTextData);

                if (eachFoundIndex != -1) {
                    return textPosition - currentLineData.getCharCount() + eachFoundIndex;

                } else {
                    textPosition -= currentLineData.getCharCount();
                }
            }
        }

        return -1;
    }

    public HVCursor getCursor() {
        return mHVTextData.getCursor();
    }

    public int getCursorPosition() {
        return mHVTextData.getCursorPosition();
    }

    public int getDrawPadding() {

        return drawPadding;
    }

    /**
     * Converts the stored pixel text size back to dp, the inverse of setFontSize.
     */
    public float getFontSize() {

        float textSizeFont = mTextEditConfig.getTextSize();

        float textSize = mDpDx.dxToDpFloat(textSizeFont);

        return textSize;
    }

    public int getLineCount() {

        return mHVTextData.getTextData().size();
    }

    /**
     * Returns the row's chars up to, but not including, the first EOF char; a row at or past the
     * line count returns an empty string.
     */
    public String getLineString(int row) {

        String text = "";

        synchronized (this) {

            ArrayList<HVLineData> textData = mHVTextData.getTextData();
            if (row < textData.size()) {
                HVLineData hvLineData = textData.get(row);
                ArrayList<HVCharData> saveTextData = new ArrayList<HVCharData>();
                ArrayList<HVCharData> lineText = hvLineData.getText();
                for (int i = 0; i < lineText.size(); i++) {
                    HVCharData hvCharData = lineText.get(i);
                    if (hvCharData.isEOF()) {
                        break;
                    }
                    saveTextData.add(hvCharData);
                }
                text = HVTextUtil.convertToString(saveTextData);
            }
        }
        return text;
    }

    /**
     * Joins every line's chars and drops the trailing EOF char. The last element is read without a
     * check, so at least one char must exist. If that char is not EOF, an error is logged and it
     * is kept in the result.
     */
    public String getText() {

        String text;

        synchronized (this) {
            ArrayList<HVCharData> saveTextData = new ArrayList<HVCharData>();
            ArrayList<HVLineData> textData = mHVTextData.getTextData();
            for (int i = 0; i < textData.size(); i++) {
                HVLineData hvLineData = textData.get(i);
                saveTextData.addAll(hvLineData.getText());
            }
            // 一番後ろのEOFを削除する
            if (saveTextData.get(saveTextData.size() - 1).isEOF()) {
                saveTextData.remove(saveTextData.size() - 1);
            } else {
                Debug.Error("最後がEOFでないのは、データがおかしい");
            }
            text = HVTextUtil.convertToString(saveTextData);
        }

        return text;
    }

    public HVTextEditConfig getTextEditConfig() {
        return mTextEditConfig;
    }

    /**
     * Like the other go* methods, this moves the cursor in EDIT mode and, in any other mode,
     * extends the selection with the matching moveSelect* call.
     */
    public void goBeginOfFile() {
        if (mHVTextData.getMode() == HVTextData.MODE.EDIT) {
            mHVTextData.goBeginOfFile();
        } else {
            mHVTextData.moveSelectBeginOfFile();
        }

        invalidateUiView();
    }

    public void goBeginOfLine() {
        if (mHVTextData.getMode() == HVTextData.MODE.EDIT) {
            mHVTextData.goBeginOfLine();
        } else {
            mHVTextData.moveSelectBeginOfLine();
        }

        invalidateUiView();
    }

    public void goEndOfFile() {
        if (mHVTextData.getMode() == HVTextData.MODE.EDIT) {
            mHVTextData.goEndOfFile();
        } else {
            mHVTextData.moveSelectEndOfFile();
        }

        invalidateUiView();
    }

    public void goEndOfLine() {
        if (mHVTextData.getMode() == HVTextData.MODE.EDIT) {
            mHVTextData.goEndOfLine();
        } else {
            mHVTextData.moveSelectEndOfLine();
        }

        invalidateUiView();
    }

    /**
     * Line numbers at or past the line count are ignored; unlike jumpLine, the current mode is
     * left unchanged.
     */
    public void goLine(int line) {
        if (line < mHVTextData.getTextData().size()) {
            mHVTextData.goLine(line);

            invalidateUiView();
        }
    }

    public void goPageDown() {
        if (mHVTextData.getMode() == HVTextData.MODE.EDIT) {
            mHVTextData.goPageDown();
        } else {
            mHVTextData.moveSelectPageDown();
        }

        invalidateUiView();
    }

    public void goPageUp() {
        if (mHVTextData.getMode() == HVTextData.MODE.EDIT) {
            mHVTextData.goPageUp();
        } else {
            mHVTextData.moveSelectPageUp();
        }

        invalidateUiView();
    }

    public void hideImm() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindowToken(), 0);
    }

    public void insertText(String text) {

        synchronized (this) {

            mHVTextData.insertString(text);
        }

        invalidateUiView();
    }

    public boolean isCursorLineShow() {

        return mTextEditConfig.isCursorLineShow();
    }

    /**
     * Line-number visibility is read from whether the config has a line-number paint, not from a
     * separate flag.
     */
    public boolean isLineNumberShow() {

        return mTextEditConfig.getLineNumberPaint() != null;
    }

    public boolean isNoEdit() {

        return mNoEdit;
    }

    public boolean isSelectMode() {

        return mHVTextData.getMode() == HVTextData.MODE.SELECT;
    }

    /**
     * Counts as empty when there is a single line holding at most one char, which is the EOF char
     * in an otherwise empty document.
     */
    public boolean isTextEmpty() {

        ArrayList<HVLineData> textData = mHVTextData.getTextData();

        if (textData.size() <= 1) {
            HVLineData hvLineData = textData.get(0);

            return hvLineData.getText().size() <= 1;
        }

        return false;
    }

    public boolean isVertical() {

        return mTextEditConfig.isVertical();
    }

    /**
     * Forces EDIT mode before moving, which drops any selection, and does not check the line
     * against the line count.
     */
    public void jumpLine(int position) {

        synchronized (this) {
            mHVTextData.setMode(HVTextData.MODE.EDIT);

            mHVTextData.goLine(position);
        }

        invalidateUiView();
    }

    public void moveSelectCursor(int len) {

        mHVTextData.moveSelectCursor(len);
        invalidateUiView();
    }

    /**
     * A throwaway EditText is used only so its onCreateInputConnection fills outAttrs with its
     * default editor settings; the connection actually returned is an HVInputConnection bound to
     * this view, mHVTextData and mKeyListener.
     */
    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // EditTextの既定値でoutAttrsを設定する
        EditText edit = new EditText(getContext());

        edit.onCreateInputConnection(outAttrs);

        InputConnection inputConnection = new HVInputConnection(this, true, mHVTextData, mKeyListener);
        return inputConnection;
    }

    /**
     * Each pending flag triggers one scrollToVisibleCursor after the frame is drawn and then
     * another invalidate so the scrolled state is drawn. The flag is cleared before invalidating,
     * so the scroll is not repeated on every frame.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (mReLayout) {
            mHVTextData.scrollToVisibleCursor();

            mReLayout = false;
            invalidateUiView();
        }

        if (mDoScrollToVisibleCursor) {
            mHVTextData.scrollToVisibleCursor();

            mDoScrollToVisibleCursor = false;
            invalidateUiView();
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        boolean handled = false;
        // Only events whose source equals SOURCE_MOUSE exactly are handled here; anything else, or
        // any other mouse action, goes to super.
        if (event.getSource() == InputDevice.SOURCE_MOUSE) {
            switch (event.getAction()) {
                // The mouse wheel scrolls by char width and char height times the wheel value. A
                // notch away from the user (v > 0) shows earlier text on either axis.
                case MotionEvent.ACTION_SCROLL: {
                    final float v = event.getAxisValue(MotionEvent.AXIS_VSCROLL);
                    // Example: v = 1 with a 20 px char width and a 30 px char height calls
                    // scrollTo(20, -30).
                    float x = mTextEditConfig.getTextWidth() * v;
                    float y = -v * mTextEditConfig.getTextHeight();
                    mHVTextData.scrollTo((int) x, (int) y);
                    invalidateUiView();
                    handled = true;
                    break;
                }
            }
        }
        if (!handled) {
            return super.onGenericMotionEvent(event);
        } else {
            return handled;
        }
    }

    /**
     * Shift keys only update their flags and report handled. On ACTION_DOWN the listener runs
     * first, and the mode-specific handler runs only when there is no listener or it returns
     * false. super.onKeyDown is always called, and true is returned if the key was Shift, the
     * listener consumed it, or super handled it. The mode handlers never set result.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;

        if (keyCode == KeyEvent.KEYCODE_SHIFT_LEFT) {
            leftShiftDown = true;
            result = true;
        }

        if (keyCode == KeyEvent.KEYCODE_SHIFT_RIGHT) {
            rightShiftDown = true;
            result = true;
        }

        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // ハードキーの操作
            if (mOnKeyDownListener != null ? !mOnKeyDownListener.onKeyDown(keyCode, event) : true) {
                if (mHVTextData.getMode() == HVTextData.MODE.EDIT) {
                    onKeyDownModeEdit(keyCode, event);

                } else if (mHVTextData.getMode() == HVTextData.MODE.SELECT) {
                    onKeyDownModeSelect(keyCode, event);
                }

            } else {
                result = true;
            }
        }

        boolean superOnKeyDownResult = super.onKeyDown(keyCode, event);

        if (result || superOnKeyDownResult) {

            return true;
        }

        return false;
    }

    /**
     * deviceId holds the event's source bits; the preference can force keyboard-style arrow
     * mapping. The exact equality tests below match only a source of plain SOURCE_KEYBOARD, so a
     * source with extra bits takes the non-keyboard branch unless the preference is on. In
     * vertical layout, up and down move by character, and left and right move by line for
     * keyboards but by character otherwise.
     */
    public void onKeyDownModeEdit(int keyCode, KeyEvent event) {
        synchronized (this) {

            int deviceId = event.getSource();

            if (mPreferenceDataUtil.getFollowHardKeyBord()) {
                deviceId = InputDevice.SOURCE_KEYBOARD;
            }

            // キーコードから文字を取得する
            char unicodeChar = (char) keyCharacterMap.get(event.getKeyCode(), event.getMetaState());

            switch (keyCode) {
                case KeyEvent.KEYCODE_TAB: {
                    mHVTextData.insertString("" + unicodeChar);

                    break;
                }

                // Only the two delete keys ask for the cursor to be scrolled into view on the next
                // draw; other keys here do not.
                case KeyEvent.KEYCODE_DEL: {
                    mHVTextData.deleteChar();

                    postScrollToVisibleCursor();

                    break;
                }

                case KeyEvent.KEYCODE_FORWARD_DEL: {
                    mHVTextData.forwardDeleteChar();

                    postScrollToVisibleCursor();

                    break;
                }

                // Enter inserts a line feed through insertLF rather than inserting the mapped
                // character.
                case KeyEvent.KEYCODE_ENTER: {
                    mHVTextData.insertLF();

                    break;
                }

                // キーボードの操作
                case KeyEvent.KEYCODE_DPAD_UP: {
                    if (mTextEditConfig.isVertical()) {
                        if (isShiftDown()) {
                            mHVTextData.moveSelectCursor(-1);

                        } else {
                            mHVTextData.moveCursor(-1, false);
                        }

                    } else {

                        // In horizontal layout, Shift+Up first steps the cursor back one character
                        // and then extends the selection up a line; Shift+Down only extends the
                        // selection.
                        if (isShiftDown()) {
                            mHVTextData.moveCursor(-1, false);
                            mHVTextData.moveSelectLineCursor(-1);

                        } else {
                            mHVTextData.moveLineCursor(-1);

                        }
                    }

                    break;
                }
                case KeyEvent.KEYCODE_DPAD_DOWN: {
                    if (mTextEditConfig.isVertical()) {
                        if (isShiftDown()) {
                            mHVTextData.moveSelectCursor(1);

                        } else {
                            mHVTextData.moveCursor(1, false);
                        }

                    } else {

                        if (isShiftDown()) {
                            mHVTextData.moveSelectLineCursor(1);

                        } else {
                            mHVTextData.moveLineCursor(1);

                        }
                    }

                    break;
                }
                case KeyEvent.KEYCODE_DPAD_LEFT: {
                    if (mTextEditConfig.isVertical()) {
                        // In vertical layout, LEFT advances (+1) and RIGHT goes back (-1), by line
                        // for keyboard sources and by character otherwise.
                        if (deviceId == InputDevice.SOURCE_KEYBOARD) {
                            if (event.isShiftPressed()) {
                                mHVTextData.moveSelectCursor(1);

                            } else {
                                mHVTextData.moveLineCursor(1);
                            }

                        } else {
                            if (event.isShiftPressed()) {
                                mHVTextData.moveSelectCursor(1);

                            } else {
                                mHVTextData.moveCursor(1, false);
                            }
                        }

                    } else {
                        if (event.isShiftPressed()) {
                            mHVTextData.moveSelectCursor(-1);

                        } else {
                            mHVTextData.moveCursor(-1, false);
                        }
                    }

                    break;
                }
                case KeyEvent.KEYCODE_DPAD_RIGHT: {
                    if (mTextEditConfig.isVertical()) {
                        if (deviceId == InputDevice.SOURCE_KEYBOARD) {
                            if (event.isShiftPressed()) {
                                mHVTextData.moveSelectCursor(-1);

                            } else {
                                mHVTextData.moveLineCursor(-1);
                            }

                        } else {
                            if (event.isShiftPressed()) {
                                mHVTextData.moveSelectCursor(-1);

                            } else {
                                mHVTextData.moveCursor(-1, false);
                            }

                        }

                    } else {

                        if (event.isShiftPressed()) {
                            mHVTextData.moveSelectCursor(1);

                        } else {
                            mHVTextData.moveCursor(1, false);
                        }
                    }

                    break;
                }

                default: {
                    if (unicodeChar != 0) {
                        mHVTextData.insertString("" + unicodeChar);
                    }
                }
            }
        }

        invalidateUiView();
    }

    /**
     * Shifted arrows extend the selection, with vertical layout swapping the char and line moves
     * as in edit mode. Unshifted arrows and any unlisted key leave select mode without inserting
     * text. Ctrl, Alt and Shift keys leave the selection as it is.
     */
    public void onKeyDownModeSelect(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_CTRL_LEFT:
            case KeyEvent.KEYCODE_CTRL_RIGHT: {
                break;
            }

            // Up and down test the tracked Shift flags, while left and right below test
            // event.isShiftPressed().
            case KeyEvent.KEYCODE_DPAD_UP: {
                if (isShiftDown()) {
                    if (mTextEditConfig.isVertical()) {
                        mHVTextData.moveSelectCursor(-1);

                    } else {
                        mHVTextData.moveSelectLineCursor(-1);
                    }

                } else {
                    mHVTextData.setMode(HVTextData.MODE.EDIT);
                }
                break;
            }

            case KeyEvent.KEYCODE_DPAD_DOWN: {
                if (isShiftDown()) {
                    if (mTextEditConfig.isVertical()) {
                        mHVTextData.moveSelectCursor(1);

                    } else {
                        mHVTextData.moveSelectLineCursor(1);
                    }

                } else {
                    mHVTextData.setMode(HVTextData.MODE.EDIT);
                }

                break;
            }

            case KeyEvent.KEYCODE_DPAD_LEFT: {
                if (event.isShiftPressed()) {
                    if (mTextEditConfig.isVertical()) {
                        mHVTextData.moveSelectLineCursor(1);

                    } else {
                        mHVTextData.moveSelectCursor(-1);
                    }

                } else {
                    mHVTextData.setMode(HVTextData.MODE.EDIT);
                }
                break;
            }

            case KeyEvent.KEYCODE_DPAD_RIGHT: {
                if (event.isShiftPressed()) {
                    if (mTextEditConfig.isVertical()) {
                        mHVTextData.moveSelectLineCursor(-1);

                    } else {
                        mHVTextData.moveSelectCursor(1);
                    }

                } else {
                    mHVTextData.setMode(HVTextData.MODE.EDIT);
                }
                break;
            }

            case KeyEvent.KEYCODE_ALT_LEFT:
            case KeyEvent.KEYCODE_ALT_RIGHT:
            case KeyEvent.KEYCODE_SHIFT_LEFT:
            case KeyEvent.KEYCODE_SHIFT_RIGHT:
                break;

            default: {
                // モード解除

                mHVTextData.setMode(HVTextData.MODE.EDIT);
                break;
            }
        }

        invalidateUiView();
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {

        return super.onKeyLongPress(keyCode, event);
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {

        return super.onKeyMultiple(keyCode, repeatCount, event);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {

        return super.onKeyPreIme(keyCode, event);
    }

    /**
     * Mirrors onKeyDown: releasing either Shift key clears its flag and is reported as handled.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean result = false;

        if (keyCode == KeyEvent.KEYCODE_SHIFT_LEFT) {
            leftShiftDown = false;
            result = true;
        }

        if (keyCode == KeyEvent.KEYCODE_SHIFT_RIGHT) {
            rightShiftDown = false;
            result = true;
        }

        boolean superOnKeyDownResult = super.onKeyUp(keyCode, event);

        if (result || superOnKeyDownResult) {

            return true;
        }

        return false;
    }

    /**
     * Every layout marks mReLayout so the next onDraw brings the cursor back into view after a
     * size change.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        mReLayout = true;

        invalidateUiView();
    }

    /**
     * The base class sees the touch first; if it consumes it, the view is only redrawn. Otherwise
     * DOWN, MOVE and UP implement drag scrolling, long-press selection, tap-to-place-cursor and
     * fling auto-scroll. Focus is requested after any touch so key and IME input follow.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean scrollDetected = false;

        boolean res = super.onTouch(v, event);

        if (!res) {
            int action = event.getAction();
            int pointerCount = event.getPointerCount();

            float x = event.getX();
            float y = event.getY();

            // getAction() is compared without masking, so secondary-pointer actions, which carry
            // index bits, fall to the default case.
            switch (action) {
                default:
                    break;

                case MotionEvent.ACTION_CANCEL:
                    longTouchRunnable.stop();
                    break;

                // A new gesture resets all three points, stops any running auto-scroll (stop waits
                // for its thread to finish) and starts the long-touch timer.
                case MotionEvent.ACTION_DOWN:
                    downPoint.x = lastPoint.x = prevPoint.x = x;
                    downPoint.y = lastPoint.y = prevPoint.y = y;

                    moved = false;

                    mAutoScrolling.stop();

                    longTouched = false;
                    longTouchRunnable.start(x, y);
                    res = true;

                    break;

                case MotionEvent.ACTION_MOVE: {
                    // ドラッグ・移動

                    float fdx = x - lastPoint.x;
                    float fdy = y - lastPoint.y;

                    // Scrolls by the negated finger delta since the previous sample; a finger
                    // moving 15 px right and 0 px vertically calls scrollTo(-15, 0).
                    mHVTextData.scrollTo((int) -fdx, (int) -fdy);

                    invalidateUiView();

                    // prevPoint takes the old lastPoint before lastPoint is updated, so at release
                    // it holds the second-to-last sample.
                    prevPoint.x = lastPoint.x;
                    prevPoint.y = lastPoint.y;
                    lastPoint.x = x;
                    lastPoint.y = y;

                    // タッチ開始位置と現在位置との差が、touchSlopより小さければ動いていない扱い
                    if (!moved) {
                        // The tests are strict, so with touchSlop 30 an offset of 29 px still
                        // counts as not moved and 30 px marks moved; once set, moved stays true
                        // until the next ACTION_DOWN.
                        if (-touchSlop < (x - downPoint.x) && (x - downPoint.x) < touchSlop) {
                        } else {
                            moved = true;
                        }

                        if (-touchSlop < (y - downPoint.y) && (y - downPoint.y) < touchSlop) {
                        } else {
                            moved = true;
                        }
                    }

                    // 少しでも動いたら 長タッチのコールバックをやめる
                    if (moved) {
                        longTouchRunnable.stop();
                    }

                    res = true;
                    break;
                }

                // Only a release with neither a long touch nor a move is a tap: it leaves select
                // mode, shows the soft keyboard if enabled and places the cursor, redrawing only
                // when changeCursorPositionFromXY returns true.
                case MotionEvent.ACTION_UP: {
                    // ドラッグが終わった部分

                    if (!longTouched && !moved) {

                        // 長タッチの場合とドラッグの場合はカーソル位置を変えない
                        mHVTextData.setMode(HVTextData.MODE.EDIT);

                        showImm();

                        if (mHVTextData.changeCursorPositionFromXY(x, y, true)) {

                            invalidateUiView();
                        }
                    }

                    longTouchRunnable.stop();

                    // 最後の移動量が大きければ自動スクロール

                    float fdx = x - prevPoint.x;
                    float fdy = y - prevPoint.y;

                    if (mTextEditConfig.isVertical()) {
                        if (fdx < -scrollMargin || scrollMargin < fdx) {
                            scrollDetected = true;
                        }

                    } else {
                        if (fdy < -scrollMargin || scrollMargin < fdy) {
                            scrollDetected = true;
                        }
                    }

                    if (scrollDetected) {
                        mAutoScrolling.start((int) -fdx, (int) -fdy);
                    }

                    res = true;
                    break;
                }
            }

        } else {
            invalidateUiView();
        }

        if (!isFocused()) {

            requestFocus();
        }

        return res;
    }

    /**
     * Works only in EDIT mode; a null clipboard text inserts nothing, and the mode is set to EDIT
     * again afterwards.
     */
    public void paste() {

        synchronized (this) {
            if (mHVTextData.getMode() == HVTextData.MODE.EDIT) {
                String clipboardData = HVTextUtil.getClipboardText(getContext());
                if (clipboardData != null) {
                    mHVTextData.insertString(clipboardData);
                }

                mHVTextData.setMode(HVTextData.MODE.EDIT);
            }
        }

        invalidateUiView();
    }

    /**
     * Does not invalidate by itself; the scroll happens in onDraw the next time the view is drawn.
     */
    public void postScrollToVisibleCursor() {

        mDoScrollToVisibleCursor = true;
    }

    /**
     * Redo, like undo, is applied only in EDIT mode, but a redraw is requested either way.
     */
    public void redo() {

        synchronized (this) {

            if (mHVTextData.getMode() == HVTextData.MODE.EDIT) {
                mHVTextData.redo();
            }
        }

        invalidateUiView();
    }

    public int redoCount() {
        return mHVTextData.redoCount();
    }

    /**
     * Like the other setters below, changes the shared config in place and then re-applies it to
     * HVTextData with the view's current size so layout is recomputed.
     */
    public void setCursorLineShow(boolean isShow) {
        mTextEditConfig.setCursorLineShow(isShow);

        mHVTextData.setTextEditConfig(mTextEditConfig, getWidth(), getHeight());

        invalidateUiView();
    }

    public void setCursorPosition(int position) {
        mHVTextData.setCursorPosition(position);

        invalidateUiView();
    }

    /**
     * Converts the value with dpToDxFloat before storing it, so getFontSize returns the same unit
     * that was set.
     */
    public void setFontSize(float fontSpSize) {

        float fontSizeDx = mDpDx.dpToDxFloat(fontSpSize);
        mTextEditConfig.setTextSize(fontSizeDx);

        mHVTextData.setTextEditConfig(mTextEditConfig, getWidth(), getHeight());

        invalidateUiView();
    }

    public void setLineNumberShow(boolean isShow) {
        mTextEditConfig.setLineNumberShow(isShow);
        mHVTextData.setTextEditConfig(mTextEditConfig, getWidth(), getHeight());

        invalidateUiView();
    }

    public void setMark(int startPosition, int endPosition) {

        if (startPosition <= endPosition) {
            TextPosition begin;
            TextPosition end;

            ArrayList<HVLineData> textData = mHVTextData.getTextData();

            int index = -1;
            int beginIndex = 0;
            int endIndex = 0;
            int beginLineIndex = -1;

            for (int i = 0; i < textData.size(); i++) {
                HVLineData hvLineData = textData.get(i);
                int charCount = hvLineData.getCharCount();

                if (startPosition < charCount) {
                    if (beginLineIndex == -1) {
                        beginIndex = startPosition;
                        beginLineIndex = i;
                    }

                } else {
                    startPosition -= charCount;
                }

                if (endPosition < charCount) {
                    index = i;
                    endIndex = endPosition;
                    break;
                }

                endPosition -= charCount;
            }

            // A mark is set only if both offsets fall inside the text; a reversed or out-of-range
            // pair leaves the marks untouched, though the view is still redrawn.
            if (beginLineIndex != -1 && index != -1) {
                begin = new TextPosition(beginLineIndex, beginIndex);
                end = new TextPosition(index, endIndex);

                mHVTextData.setMark(begin, end);
                invalidateUiView();
            }
        }

        invalidateUiView();
    }

    public void setOnKeyDownListener(OnKeyDownListener listener) {

        this.mOnKeyDownListener = listener;
    }

    public void setSelectMode() {
        mHVTextData.setMode(HVTextData.MODE.SELECT);

        invalidateUiView();
    }

    /**
     * The old data is cleared before the new text is set, both under the lock so no edit lands
     * between the two steps.
     */
    public void setText(String text) {

        synchronized (this) {

            mHVTextData.clearData();
            mHVTextData.setText(text);
        }

        invalidateUiView();
    }

    /**
     * Rebuilds the config from the current preferences and copies it into the existing
     * mTextEditConfig, which must already exist. HVTextData is created only if missing, and the
     * config and undo size are then re-applied to it at the current view size.
     */
    public void setUpConfig() {

        synchronized (this) {

            // コンフィグ設定
            boolean vertical = mPreferenceDataUtil.isVertical();
            String fontName = mPreferenceDataUtil.getFontFileName();
            String charSettingFileName = mPreferenceDataUtil.getCharSettingFileName();

            HVTextEditConfig newTextEditConfig = createConfig(vertical,
                    mPreferenceDataUtil.getFontSize(),
                    mPreferenceDataUtil.getBetweenLineSize(),
                    fontName,
                    charSettingFileName);
            mTextEditConfig.copy(newTextEditConfig);

            if (mHVTextData == null) {
                mHVTextData = new HVTextData(mTextEditConfig, new Rect(drawPadding, drawPadding, drawPadding, drawPadding));
            }

            // UNDO回数を設定
            int undoSize = mPreferenceDataUtil.getUndoSize();
            mHVTextData.setTextEditConfig(mTextEditConfig, getWidth(), getHeight(), undoSize);
        }

        invalidateUiView();
    }

    /**
     * Runs only when the preference allows the soft keyboard. The request is posted to the view's
     * message queue so it runs after the current event has been handled, and it uses SHOW_FORCED.
     */
    public void showImm() {

        if (mPreferenceDataUtil.isEnableSoftKeyShow()) {

            post(new Runnable() {
                @Override
                public void run() {

                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(HVTextEditView.this, InputMethodManager.SHOW_FORCED);
                }
            });
        }
    }

    /**
     * Blocks the caller until the auto-scroll thread has finished its current iteration.
     */
    public void stopScroll() {

        mAutoScrolling.stop();
    }

    public void undo() {

        synchronized (this) {
            if (mHVTextData.getMode() == HVTextData.MODE.EDIT) {
                mHVTextData.undo();
            }
        }

        invalidateUiView();
    }

    public int undoCount() {
        return mHVTextData.undoCount();
    }

    public String getText(int position, int length) {
        ArrayList<HVLineData> textData = mHVTextData.getTextData();
        int lineIndex;

        // 開始位置を含む行を探す
        for (lineIndex = 0; lineIndex < textData.size(); lineIndex++) {
            HVLineData hvLineData = textData.get(lineIndex);

            if (position < hvLineData.getCharCount()) {
                break;
            }

            position -= hvLineData.getCharCount();
        }

        if (lineIndex != textData.size()) {
            ArrayList<HVCharData> charDataList = new ArrayList<HVCharData>();
            ArrayList<HVCharData> lineText = textData.get(lineIndex).getText();

            for (; position < lineText.size(); position++) {
                charDataList.add(lineText.get(position));

                if (--length == 0) {
                    break;
                }
            }

            if (length != 0) {
                while (length != 0 && ++lineIndex < textData.size()) {
                    HVLineData hvLineData = textData.get(lineIndex);
                    lineText = hvLineData.getText();

                    for (int i = 0; i < lineText.size(); i++) {
                        charDataList.add(lineText.get(i));

                        if (--length == 0) {
                            break;
                        }
                    }
                }
            }

            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < charDataList.size(); i++) {
                builder.append(charDataList.get(i).getChar());
            }

            return builder.toString();
        }

        return null;
    }

    /**
     * Reports this view as a text editor so the input method framework will attach to it.
     */
    @Override
    public boolean onCheckIsTextEditor() {
        return true;
    }

    /**
     * Implementations return true to consume the key and skip the built-in edit and select
     * handling.
     */
    public interface OnKeyDownListener {
        boolean onKeyDown(int keyCode, KeyEvent event);
    }

    /**
     * Fires onLongTouch TIME ms (2 seconds) after start() on the main looper, unless stop() is
     * called first. stop() is called by a move beyond touchSlop, by ACTION_UP or ACTION_CANCEL,
     * or by a new start().
     */
    class LongTouchRunnable implements Runnable {
        final private static int TIME = 2000;

        private float mX;
        private float mY;
        private Handler mHandler;
        /**
         * Guards stop() so removeCallbacks runs only while a post is pending, which also keeps
         * stop() before any start() from touching a null handler.
         */
        private boolean mStarting;

        @Override
        public void run() {
            // Cleared before the callback so a later stop() does not try to remove a runnable that
            // has already run.
            mStarting = false;
            onLongTouch(mX, mY);
        }

        public void start(float x, float y) {
            mX = x;
            mY = y;

            // Cancels any pending post before scheduling a new one, so only the latest touch can
            // fire.
            stop();

            mHandler = new Handler(Looper.getMainLooper());
            mHandler.postDelayed(this, TIME);

            mStarting = true;
        }

        public void stop() {
            if (mStarting) {
                mHandler.removeCallbacks(this);
            }

            mStarting = false;
        }
    }

    /**
     * Fling scrolling on a worker thread: each round scrolls HVTextData by the current step,
     * redraws and shrinks the step by 2 toward zero about every 40 ms. The loop ends when the step
     * reaches zero, when scrollTo reports no movement, or when stop() clears mScrollThread.
     * scrollTo and invalidateUiView are called from this worker thread, while touch handling runs
     * on another.
     */
    class AutoScrolling implements Runnable {
        final long scrollIntervalMs = 40;
        final float scrollStepUnit = 1f;
        /**
         * Amount, in pixels, that each round takes off the speed on each axis.
         */
        final float scrollStep = scrollStepUnit * 2;
        private Thread mScrollThread;
        private float mScrollX;
        private float mScrollY;

        public boolean isScrolling() {

            synchronized (this) {

                return mScrollThread != null;
            }
        }

        @Override
        public void run() {
            long beforeTime;
            long afterTime;
            boolean doing = true;

            while (doing) {
                beforeTime = Calendar.getInstance().getTimeInMillis();

                // scrollTo returns how far the view actually moved; zero on both axes means an
                // edge was hit, so scrolling ends early.
                PointF movedPoint = mHVTextData.scrollTo((int) mScrollX, (int) mScrollY);

                invalidateUiView();

                boolean moving = true;

                if (movedPoint.x == 0 && movedPoint.y == 0) {
                    moving = false;

                    synchronized (this) {
                        mScrollThread = null;
                    }

                } else {
                    // スクロールスレッド用のメンバを修正
                    if (mScrollX > 0) {
                        mScrollX -= scrollStep;

                    } else if (mScrollX < 0) {
                        mScrollX += scrollStep;
                    }

                    // Values strictly between -2 and 2, such as the 1 left from an odd start, are
                    // snapped to zero so the step never overshoots back and forth across zero.
                    if (-scrollStep < mScrollX && mScrollX < scrollStep) {
                        mScrollX = 0;
                    }

                    if (mScrollY > 0) {
                        mScrollY -= scrollStep;

                    } else if (mScrollY < 0) {
                        mScrollY += scrollStep;
                    }

                    if (-scrollStep < mScrollY && mScrollY < scrollStep) {
                        mScrollY = 0;
                    }

                    if (mScrollX == 0 && mScrollY == 0) {
                        moving = false;

                        synchronized (this) {
                            mScrollThread = null;
                        }
                    }
                }

                // Sleeps for whatever remains of the 40 ms interval; a round that already took
                // longer does not sleep.
                afterTime = Calendar.getInstance().getTimeInMillis();

                if (moving) {
                    // 待ち時間補正
                    if (afterTime - beforeTime < scrollIntervalMs) {
                        try {
                            Thread.sleep(scrollIntervalMs - (afterTime - beforeTime));

                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // The loop re-reads mScrollThread under the lock, so stop() clearing it ends the
                // loop after the current round.
                synchronized (this) {
                    doing = mScrollThread != null;
                }
            }
        }

        /**
         * Ignored while a scroll thread is running; otherwise the deltas are doubled to give the
         * starting speed.
         */
        public void start(int scrollX, int scrollY) {

            synchronized (this) {
                // スクロールスレッド
                if (mScrollThread == null) {
                    mScrollX = scrollX * 2;
                    mScrollY = scrollY * 2;

                    mScrollThread = new Thread(this);
                    mScrollThread.start();
                }
            }
        }

        /**
         * The thread reference is cleared under the lock but joined outside it, because the worker
         * needs the same lock to see that it must stop; joining while holding the lock would
         * deadlock.
         */
        public void stop() {
            try {
                Thread scrollThread;
                synchronized (this) {
                    scrollThread = mScrollThread;
                    mScrollThread = null;
                }

                if (scrollThread != null) {
                    scrollThread.join();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
