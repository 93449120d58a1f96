package net.jallanor.util.glview.sprite.textedit;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import net.jallanor.util.util.StringUtil;

/**
 * Text, cursor, selection, marks and undo of a GL text edit. It draws into the caller's off-screen
 * canvas: drawCanvas asks for a redraw through OnUpdateCanvasListener, and flashOffScreen does the
 * drawing before the canvas is uploaded. Positions are a line and a char in it; the int APIs take
 * offsets counted over all lines in CharData units, a surrogate pair being one unit. The last line
 * ends in an EOF char, which is never selected or returned as text.
 */
public class TextData {

	public interface OnUpdateCanvasListener {
		void onUpdateCanvas(Canvas canvas);
	}

	public interface OnSoftInputRequestListener {
		void onStartRequest(TextData textData);

		void onStopRequest(TextData textData);
	}

	public interface OnModeChangeListener {
		void onModeChange(TextData.Mode mode);
	}

	/**
	 * Gets key-downs with Ctrl held. Return true when the key was used.
	 */
	public interface OnCtlKeyListener {
		boolean onCtlKey(int keyCode, KeyEvent event);
	}

	public enum Mode {
		Edit, Select
	}

	private static final int LONG_TOUCH_TIME = 2000;
	private static final int MAX_UNDO_SIZE = 10;

	private Handler mHandler;
	private TextEditConfig mConfig;
	private TextEditControl mControl;
	private LinkedList<LineData> mLineDataList = new LinkedList<LineData>();
	private Mode mMode = Mode.Edit;
	private int mCursorLine = 0;
	private int mCursorChar = 0;
	// The fixed end of the selection; the cursor is the other end.
	private int mSelectLine = 0;
	private int mSelectChar = 0;
	private int mMarkStart = -1;
	private int mMarkEnd = -1;
	private String mComposingText = "";
	private LinkedList<UndoData> mUndoList = new LinkedList<UndoData>();
	// The wrapped part of line mControl.mCachedLinePosition that is drawn first.
	private int mTopSegment = 0;

	private Canvas mCanvas;
	private Rect mCanvasRect = new Rect();
	private RectF mViewRect = new RectF();
	private boolean mDirty = true;
	private int mBackColor = Color.WHITE;
	private Paint mMarkTextPaint;
	private Paint mChangingTextPaint;
	// Every char placed by the last drawing, for hit tests.
	private ArrayList<VisibleDrawableLineData> mVisibleCharList = new ArrayList<VisibleDrawableLineData>();

	private PointF mDownPoint = new PointF();
	private PointF mLastPoint = new PointF();
	private boolean mMoved;
	private boolean mLongTouched;
	private float mScrollRest;
	private SelectMarkData mDragMark;
	private boolean mDragAnchor;
	private PointF mDragOffset = new PointF();

	private OnUpdateCanvasListener mOnUpdateCanvasListener;
	private OnSoftInputRequestListener mOnSoftInputRequestListener;
	private OnModeChangeListener mOnModeChangeListener;
	private OnCtlKeyListener mOnCtlKeyListener;

	private Runnable mLongTouchRunnable = new Runnable() {
		@Override
		public void run() {
			synchronized (TextData.this) {
				mLongTouched = true;
				VisibleDrawableLineData hit = hitChar(mDownPoint.x, mDownPoint.y);
				if (hit != null) {
					setMode(Mode.Edit);
					mCursorLine = hit.mLineDataPosition;
					mCursorChar = hit.mDrawableLineData.getStart() + hit.mCharDataPosition;
					setMode(Mode.Select);
				}
			}
			drawCanvas();
		}
	};

	/**
	 * One edit: at position, removed was replaced by inserted. Undo puts removed back.
	 */
	private static class UndoData {
		int position;
		String removed;
		String inserted;

		UndoData(int position, String removed, String inserted) {
			this.position = position;
			this.removed = removed;
			this.inserted = inserted;
		}
	}

	public TextData(Handler handler) {
		mHandler = handler;
	}

	public void setOnUpdateCanvasListener(OnUpdateCanvasListener listener) {
		mOnUpdateCanvasListener = listener;
	}

	public void setOnSoftInputRequestListener(OnSoftInputRequestListener listener) {
		mOnSoftInputRequestListener = listener;
	}

	public void setOnModeChangeListener(OnModeChangeListener listener) {
		mOnModeChangeListener = listener;
	}

	public void setOnCtlKeyListener(OnCtlKeyListener listener) {
		mOnCtlKeyListener = listener;
	}

	/**
	 * Takes the config, with the control of its orientation, and re-reads it into every char.
	 */
	public synchronized void setConfig(TextEditConfig config) {
		mConfig = config;
		mControl = config.isVertical() ? new TextEditControlVertical(config) : new TextEditControlLandscape(config);
		if (mLineDataList.isEmpty()) {
			setText("");
		}
		refreshConfig();
	}

	private void refreshConfig() {
		for (LineData lineData : mLineDataList) {
			for (CharData charData : lineData.getCharDataList()) {
				charData.setConfig(mConfig);
			}
		}
		if (mMarkTextPaint != null) {
			mMarkTextPaint.setTextSize(mConfig.getTextSize());
			mChangingTextPaint.setTextSize(mConfig.getTextSize());
		}
		if (mCanvas != null) {
			mControl.onSetDrawableLineSize(mCanvasRect);
		}
		rewrap();
	}

	private void rewrap() {
		for (LineData lineData : mLineDataList) {
			lineData.calculationDrawableLineData();
		}
		mDirty = true;
	}

	/**
	 * The canvas is drawn into by flashOffScreen; size is its area, and width and height the
	 * size of the view it is shown in.
	 */
	public synchronized void setCanvas(Canvas canvas, Rect size, int width, int height) {
		mCanvas = canvas;
		mCanvasRect = new Rect(size);
		mViewRect = new RectF(0, 0, width, height);
		syncCursor();
		mControl.onChangeCanvasRect(mLineDataList, mCanvasRect);
		mControl.onSetDrawableLineSize(mCanvasRect);
		rewrap();
	}

	public RectF getViewRect() {
		return mViewRect;
	}

	/**
	 * Asks for a redraw. The drawing itself happens in flashOffScreen, on the thread that uploads
	 * the canvas.
	 */
	public void drawCanvas() {
		synchronized (this) {
			mDirty = true;
		}
		if (mOnUpdateCanvasListener != null) {
			mOnUpdateCanvasListener.onUpdateCanvas(mCanvas);
		}
	}

	/**
	 * Draws the text into the canvas if anything changed since the last drawing.
	 */
	public synchronized void flashOffScreen() {
		if (mCanvas != null && mDirty) {
			mDirty = false;
			render(mCanvas);
		}
	}

	public synchronized void buildMemory() {
		mDirty = true;
	}

	/**
	 * Drops what the next drawing rebuilds: the placed chars and the handles.
	 */
	public synchronized void freeMemory() {
		mVisibleCharList.clear();
		mControl.mSelectStart = null;
		mControl.mSelectStop = null;
	}

	public synchronized void cleanUp() {
		stopProcess();
		for (LineData lineData : mLineDataList) {
			lineData.cleanUp();
		}
		mLineDataList.clear();
		mUndoList.clear();
		mVisibleCharList.clear();
		mCanvas = null;
		mOnUpdateCanvasListener = null;
		mOnSoftInputRequestListener = null;
		mOnModeChangeListener = null;
		mOnCtlKeyListener = null;
	}

	/**
	 * Cancels a pending long touch.
	 */
	public void stopProcess() {
		if (mHandler != null) {
			mHandler.removeCallbacks(mLongTouchRunnable);
		}
	}

	// region text

	public synchronized void setText(String text) {
		ArrayList<CharData> chars = toCharData(text);
		chars.add(new CharData(mConfig, CharData.CHAR_EOF));
		mLineDataList.clear();
		addLines(0, chars);
		mMode = Mode.Edit;
		mCursorLine = 0;
		mCursorChar = 0;
		mComposingText = "";
		mControl.mCachedLinePosition = 0;
		mTopSegment = 0;
		// Old undo positions refer to the replaced text.
		mUndoList.clear();
		mDirty = true;
	}

	public void setText(ArrayList<StringUtil> lines) {
		StringBuilder builder = new StringBuilder();
		for (StringUtil line : lines) {
			builder.append(line.toString());
		}
		setText(builder.toString());
	}

	public synchronized String getText() {
		ArrayList<CharData> all = getAllChars();
		return toString(all.subList(0, all.size() - 1));
	}

	public synchronized int getLineCount() {
		return mLineDataList.size();
	}

	/**
	 * The line with its LF, without the EOF char; "" past the last line.
	 */
	public synchronized String getLineString(int line) {
		if (line < 0 || line >= mLineDataList.size()) {
			return "";
		}
		List<CharData> chars = mLineDataList.get(line).getCharDataList();
		if (line == mLineDataList.size() - 1) {
			chars = chars.subList(0, chars.size() - 1);
		}
		return toString(chars);
	}

	/**
	 * Offset of the first match at or after beginPos, or -1.
	 */
	public synchronized int findText(String string, int beginPos) {
		ArrayList<CharData> all = getAllChars();
		ArrayList<CharData> pattern = toCharData(string);
		for (int i = Math.max(0, beginPos); i + pattern.size() < all.size(); i++) {
			int j = 0;
			while (j < pattern.size() && Arrays.equals(all.get(i + j).getChar(), pattern.get(j).getChar())) {
				j++;
			}
			if (j == pattern.size()) {
				return i;
			}
		}
		return -1;
	}

	public synchronized float getTextSize() {
		return mConfig.getTextSize();
	}

	public synchronized void setTextSize(float size) {
		mConfig.setTextSize(size);
		refreshConfig();
		scrollToInRect();
	}

	public synchronized void setBackColor(int color) {
		mBackColor = color;
		mDirty = true;
	}

	public synchronized void setTextColor(int color) {
		mConfig.mTextPaint.setColor(color);
		mDirty = true;
	}

	/**
	 * Text and background colours, the text and background of marked chars, and the text and
	 * background of the text being composed.
	 */
	public synchronized void setColor(int textColor, int backColor, int markTextColor, int markBackColor, int compTextColor, int compBackColor) {
		mConfig.mTextPaint.setColor(textColor);
		mBackColor = backColor;
		mMarkTextPaint = new Paint(mConfig.mTextPaint);
		mMarkTextPaint.setColor(markTextColor);
		mConfig.mMarkPaint.setColor(markBackColor);
		mChangingTextPaint = new Paint(mConfig.mTextPaint);
		mChangingTextPaint.setColor(compTextColor);
		mConfig.mChangingPaint.setColor(compBackColor);
		mDirty = true;
	}

	// endregion

	// region cursor, mode, marks

	public synchronized int getCursorPosition() {
		return toPosition(mCursorLine, mCursorChar);
	}

	public synchronized void setCursorPosition(int position) {
		int[] at = toLinePosition(position);
		mCursorLine = at[0];
		mCursorChar = at[1];
		if (mMode == Mode.Select && isEOF(mCursorLine, mCursorChar)) {
			setMode(Mode.Edit);
		}
		scrollToInRect();
	}

	public synchronized void goLine(int line) {
		mCursorLine = Math.max(0, Math.min(line, mLineDataList.size() - 1));
		mCursorChar = 0;
		if (mMode == Mode.Select && isEOF(mCursorLine, mCursorChar)) {
			setMode(Mode.Edit);
		}
		scrollToInRect();
	}

	public synchronized Mode getMode() {
		return mMode;
	}

	/**
	 * Select starts with the selection on the char under the cursor; it is refused on the EOF
	 * char. The listener hears of every change.
	 */
	public synchronized void setMode(Mode mode) {
		if (mode == mMode || (mode == Mode.Select && isEOF(mCursorLine, mCursorChar))) {
			return;
		}
		mMode = mode;
		mSelectLine = mCursorLine;
		mSelectChar = mCursorChar;
		mDirty = true;
		if (mOnModeChangeListener != null) {
			mOnModeChangeListener.onModeChange(mode);
		}
	}

	public void startSelect() {
		setMode(Mode.Select);
	}

	public void stopSelect() {
		setMode(Mode.Edit);
	}

	/**
	 * Outside Select this starts a selection on the cursor char; in Select it moves the cursor
	 * end one char on, short of the EOF char.
	 */
	public synchronized void selectNextChar() {
		if (mMode != Mode.Select) {
			setMode(Mode.Select);
		} else {
			moveCursor(1, true);
		}
	}

	/**
	 * Outside Select this steps back first, so the selection starts on the char before the
	 * cursor.
	 */
	public synchronized void selectPrevChar() {
		if (mMode != Mode.Select) {
			moveCursor(-1, false);
			setMode(Mode.Select);
		} else {
			moveCursor(-1, true);
		}
	}

	/**
	 * Marks the chars from start to end, both inclusive.
	 */
	public synchronized void setMark(int start, int end) {
		if (start <= end) {
			mMarkStart = start;
			mMarkEnd = end;
		}
		mDirty = true;
	}

	public synchronized void clearMark() {
		mMarkStart = -1;
		mMarkEnd = -1;
		mDirty = true;
	}

	// endregion

	// region editing

	public synchronized void setCommitText(CharSequence text, int newCursorPos) {
		mComposingText = "";
		insert(text.toString());
		drawCanvas();
	}

	/**
	 * The composing text is drawn at the cursor, on the composing colours, until it is finished
	 * or replaced by a commit.
	 */
	public synchronized void setComposingText(String text, int newCursorPos) {
		mComposingText = text;
		mDirty = true;
	}

	public synchronized void finishComposingText(CharSequence text) {
		mComposingText = "";
		if (text != null && text.length() > 0) {
			insert(text.toString());
		}
		mDirty = true;
	}

	/**
	 * Copies the selection to the clipboard and leaves Select.
	 */
	public synchronized void copy() {
		if (mMode == Mode.Select) {
			int[] range = getSelectRange();
			String text = toString(getAllChars().subList(range[0], range[1] + 1));
			getClipboardManager().setPrimaryClip(ClipData.newPlainText("text_data", text));
			setMode(Mode.Edit);
		}
	}

	public synchronized void cut() {
		if (mMode == Mode.Select) {
			int[] range = getSelectRange();
			copy();
			replace(range[0], range[1] - range[0] + 1, "", true);
			drawCanvas();
		}
	}

	public synchronized void paste() {
		ClipData clip = getClipboardManager().getPrimaryClip();
		if (clip != null && clip.getItemCount() > 0) {
			CharSequence text = clip.getItemAt(0).coerceToText(mConfig.getContext());
			if (text != null) {
				insert(text.toString());
				drawCanvas();
			}
		}
	}

	/**
	 * Puts back what the last edit replaced, and moves the cursor after it.
	 */
	public synchronized void undo() {
		UndoData undoData = mUndoList.poll();
		if (undoData != null) {
			setMode(Mode.Edit);
			replace(undoData.position, toCharData(undoData.inserted).size(), undoData.removed, false);
			drawCanvas();
		}
	}

	public synchronized int undoCount() {
		return mUndoList.size();
	}

	public synchronized void clearUndo() {
		mUndoList.clear();
	}

	/**
	 * Handles key-downs: editing keys, arrows (Shift extends the selection) and printable chars.
	 * Ctrl keys go to the OnCtlKeyListener first. Returns true when the key was used.
	 */
	public boolean sendKeyEvent(KeyEvent event) {
		if (event.getAction() != KeyEvent.ACTION_DOWN) {
			return false;
		}
		int keyCode = event.getKeyCode();
		if (event.isCtrlPressed() && mOnCtlKeyListener != null && mOnCtlKeyListener.onCtlKey(keyCode, event)) {
			return true;
		}
		synchronized (this) {
			boolean vertical = mConfig.isVertical();
			switch (keyCode) {
				case KeyEvent.KEYCODE_DEL:
					if (mMode == Mode.Select) {
						deleteSelection();
					} else if (getCursorPosition() > 0) {
						replace(getCursorPosition() - 1, 1, "", true);
					}
					break;
				case KeyEvent.KEYCODE_FORWARD_DEL:
					if (mMode == Mode.Select) {
						deleteSelection();
					} else if (!isEOF(mCursorLine, mCursorChar)) {
						replace(getCursorPosition(), 1, "", true);
					}
					break;
				case KeyEvent.KEYCODE_ENTER:
					insert(String.valueOf(CharData.CHAR_LF));
					break;
				case KeyEvent.KEYCODE_TAB:
					insert(String.valueOf(CharData.CHAR_TAB));
					break;
				case KeyEvent.KEYCODE_DPAD_LEFT:
				case KeyEvent.KEYCODE_DPAD_RIGHT:
				case KeyEvent.KEYCODE_DPAD_UP:
				case KeyEvent.KEYCODE_DPAD_DOWN: {
					// Along the writing direction an arrow moves one char, across it one wrapped
					// line. Vertical lines follow each other leftwards.
					boolean forward = keyCode == KeyEvent.KEYCODE_DPAD_DOWN
							|| keyCode == (vertical ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT);
					boolean byChar = vertical == (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN);
					boolean shift = event.isShiftPressed();
					if (!shift && mMode == Mode.Select) {
						setMode(Mode.Edit);
					} else if (shift && mMode != Mode.Select) {
						setMode(Mode.Select);
					} else if (byChar) {
						moveCursor(forward ? 1 : -1, shift);
					} else {
						moveLine(forward ? 1 : -1, shift);
					}
					break;
				}
				default: {
					int unicodeChar = event.getUnicodeChar();
					if (unicodeChar == 0) {
						return false;
					}
					insert(new String(Character.toChars(unicodeChar)));
				}
			}
			scrollToInRect();
		}
		return true;
	}

	private void deleteSelection() {
		int[] range = getSelectRange();
		setMode(Mode.Edit);
		replace(range[0], range[1] - range[0] + 1, "", true);
	}

	/**
	 * Inserts at the cursor, leaving Select first, and moves the cursor after the new text.
	 */
	private void insert(String text) {
		setMode(Mode.Edit);
		replace(getCursorPosition(), 0, text, true);
		scrollToInRect();
	}

	/**
	 * Replaces count chars at position with text and puts the cursor after the new text. The
	 * lines touched are joined, changed and split again after each LF, so a removed LF joins two
	 * lines and an inserted one breaks a line. The EOF char must not be in the range.
	 */
	private String replace(int position, int count, String text, boolean record) {
		int[] at = toLinePosition(position);
		int first = at[0];
		int last = first;
		ArrayList<CharData> joined = new ArrayList<CharData>(mLineDataList.get(first).getCharDataList());
		// At least one char must follow the range, so the line after a removed LF joins too.
		while (joined.size() - at[1] <= count && last + 1 < mLineDataList.size()) {
			joined.addAll(mLineDataList.get(++last).getCharDataList());
		}
		List<CharData> range = joined.subList(at[1], at[1] + count);
		String removed = toString(range);
		range.clear();
		ArrayList<CharData> inserted = toCharData(text);
		joined.addAll(at[1], inserted);
		for (int i = last; i >= first; i--) {
			mLineDataList.remove(i);
		}
		addLines(first, joined);

		if (record) {
			mUndoList.addFirst(new UndoData(position, removed, text));
			if (mUndoList.size() > MAX_UNDO_SIZE) {
				mUndoList.removeLast();
			}
		}
		at = toLinePosition(position + inserted.size());
		mCursorLine = at[0];
		mCursorChar = at[1];
		mDirty = true;
		return removed;
	}

	private void addLines(int index, ArrayList<CharData> chars) {
		ArrayList<CharData> line = new ArrayList<CharData>();
		for (CharData charData : chars) {
			line.add(charData);
			if (charData.getChar()[0] == CharData.CHAR_LF) {
				mLineDataList.add(index++, new LineData(mConfig, line));
				line = new ArrayList<CharData>();
			}
		}
		if (!line.isEmpty()) {
			mLineDataList.add(index, new LineData(mConfig, line));
		}
	}

	// endregion

	// region positions

	private ArrayList<CharData> getAllChars() {
		ArrayList<CharData> all = new ArrayList<CharData>();
		for (LineData lineData : mLineDataList) {
			all.addAll(lineData.getCharDataList());
		}
		return all;
	}

	private int toPosition(int line, int ch) {
		int position = ch;
		for (int i = 0; i < line; i++) {
			position += mLineDataList.get(i).getCharCount();
		}
		return position;
	}

	/**
	 * Line and char of an offset; an offset past the text gives the EOF char.
	 */
	private int[] toLinePosition(int position) {
		position = Math.max(0, position);
		for (int i = 0; i < mLineDataList.size(); i++) {
			int count = mLineDataList.get(i).getCharCount();
			if (position < count) {
				return new int[]{i, position};
			}
			position -= count;
		}
		int last = mLineDataList.size() - 1;
		return new int[]{last, mLineDataList.get(last).getCharCount() - 1};
	}

	private boolean isEOF(int line, int ch) {
		return line == mLineDataList.size() - 1 && ch == mLineDataList.get(line).getCharCount() - 1;
	}

	/**
	 * First and last selected offsets, both inclusive.
	 */
	private int[] getSelectRange() {
		int anchor = toPosition(mSelectLine, mSelectChar);
		int cursor = getCursorPosition();
		return new int[]{Math.min(anchor, cursor), Math.max(anchor, cursor)};
	}

	/**
	 * Wrapped part of a line holding char ch, and ch's index in that part.
	 */
	private int[] partOf(int line, int ch) {
		LinkedList<LineData.DrawableLineData> parts = mLineDataList.get(line).getDrawableLineData();
		int part = 0;
		while (part < parts.size() - 1 && ch >= parts.get(part + 1).getStart()) {
			part++;
		}
		return new int[]{part, ch - parts.get(part).getStart()};
	}

	/**
	 * Moves the cursor by chars. In Select the cursor stays off the EOF char.
	 */
	private void moveCursor(int chars, boolean select) {
		int[] at = toLinePosition(getCursorPosition() + chars);
		if (select && isEOF(at[0], at[1])) {
			return;
		}
		mCursorLine = at[0];
		mCursorChar = at[1];
		mDirty = true;
	}

	/**
	 * Moves the cursor to the next or previous wrapped line, keeping its index in the line part
	 * where that part is long enough.
	 */
	private void moveLine(int direction, boolean select) {
		int[] part = partOf(mCursorLine, mCursorChar);
		int line = mCursorLine;
		int seg = part[0] + direction;
		if (seg < 0) {
			if (line == 0) {
				return;
			}
			seg = mLineDataList.get(--line).getDrawableLineData().size() - 1;
		} else if (seg >= mLineDataList.get(line).getDrawableLineData().size()) {
			if (line + 1 >= mLineDataList.size()) {
				return;
			}
			line++;
			seg = 0;
		}
		LineData.DrawableLineData target = mLineDataList.get(line).getDrawableLineData().get(seg);
		int ch = target.getStart() + Math.min(part[1], target.getCharCount() - 1);
		if (select && isEOF(line, ch)) {
			int[] prev = toLinePosition(toPosition(line, ch) - 1);
			line = prev[0];
			ch = prev[1];
		}
		mCursorLine = line;
		mCursorChar = ch;
		mDirty = true;
	}

	/**
	 * Points the control's cursor at the cursor's line part, keeping the last drawn point.
	 */
	private void syncCursor() {
		LineData lineData = mLineDataList.get(mCursorLine);
		int[] part = partOf(mCursorLine, mCursorChar);
		VisibleDrawableLineData old = mControl.mCurrentCursor;
		mControl.mCurrentCursor = new VisibleDrawableLineData(mCursorLine, lineData, part[0],
				lineData.getDrawableLineData().get(part[0]), part[1], old != null ? old.mDrawPoint : new PointF());
		mControl.mCurrentCharData = lineData.getCharDataList().get(mCursorChar);
	}

	// endregion

	// region scrolling and drawing

	private int getTopLine() {
		int top = mControl.mCachedLinePosition;
		if (top < 0 || top >= mLineDataList.size()) {
			top = Math.min(mCursorLine, mLineDataList.size() - 1);
			mTopSegment = top == mCursorLine ? partOf(mCursorLine, mCursorChar)[0] : 0;
			mControl.mCachedLinePosition = top;
		}
		mTopSegment = Math.min(mTopSegment, mLineDataList.get(top).getDrawableLineData().size() - 1);
		return top;
	}

	/**
	 * The step from one wrapped line to the next in reading order.
	 */
	private PointF getLineStep() {
		PointF step = new PointF();
		mControl.onScrollPrevLine(step, new PointF(), null, null);
		return step;
	}

	/**
	 * Moves the first drawn line part by lines parts, forward for a positive count.
	 */
	private void scrollLines(int lines) {
		int line = getTopLine();
		int seg = mTopSegment;
		for (; lines > 0; lines--) {
			if (seg + 1 < mLineDataList.get(line).getDrawableLineData().size()) {
				seg++;
			} else if (line + 1 < mLineDataList.size()) {
				line++;
				seg = 0;
			}
		}
		for (; lines < 0; lines++) {
			if (seg > 0) {
				seg--;
			} else if (line > 0) {
				seg = mLineDataList.get(--line).getDrawableLineData().size() - 1;
			}
		}
		mControl.mCachedLinePosition = line;
		mTopSegment = seg;
		mDirty = true;
	}

	/**
	 * Scrolls so that the cursor's line part is inside the canvas.
	 */
	public synchronized void scrollToInRect() {
		if (mCanvasRect.isEmpty()) {
			return;
		}
		int top = getTopLine();
		int[] part = partOf(mCursorLine, mCursorChar);
		if (mCursorLine < top || (mCursorLine == top && part[0] < mTopSegment)) {
			mControl.mCachedLinePosition = mCursorLine;
			mTopSegment = part[0];
			mDirty = true;
			return;
		}
		syncCursor();
		PointF step = getLineStep();
		PointF drawPoint = mControl.onCreateDrawPoint(mCanvasRect);
		RectF visible = new RectF(mCanvasRect);
		for (int line = top; line <= mCursorLine; line++) {
			LinkedList<LineData.DrawableLineData> parts = mLineDataList.get(line).getDrawableLineData();
			for (int seg = line == top ? mTopSegment : 0; seg < parts.size(); seg++) {
				PointF distance = mControl.measureDistanceCursorInVisibleRect(line, seg, drawPoint, parts.get(seg), visible);
				if (distance != null) {
					// Only a part beyond the far edge needs a scroll; the lines move back against
					// the reading direction.
					float dot = distance.x * step.x + distance.y * step.y;
					if (dot < 0) {
						scrollLines((int) Math.ceil(-dot / (step.x * step.x + step.y * step.y)));
					}
					return;
				}
			}
		}
	}

	private boolean isInCanvas(PointF point) {
		return point.x < mCanvasRect.right && point.y < mCanvasRect.bottom
				&& point.x + mConfig.getTextWidth() > mCanvasRect.left && point.y + mConfig.getTextHeight() > mCanvasRect.top;
	}

	/**
	 * Draws the line parts from the first drawn one until the canvas is full, then the handles.
	 */
	private void render(Canvas canvas) {
		canvas.drawColor(mBackColor, PorterDuff.Mode.SRC);
		mVisibleCharList.clear();
		mControl.mSelectStart = null;
		mControl.mSelectStop = null;
		int[] select = mMode == Mode.Select ? getSelectRange() : null;
		int top = getTopLine();
		int position = toPosition(top, mLineDataList.get(top).getDrawableLineData().get(mTopSegment).getStart());
		PointF point = mControl.onCreateDrawPoint(mCanvasRect);
		lines:
		for (int line = top; line < mLineDataList.size(); line++) {
			LineData lineData = mLineDataList.get(line);
			LinkedList<LineData.DrawableLineData> parts = lineData.getDrawableLineData();
			for (int seg = line == top ? mTopSegment : 0; seg < parts.size(); seg++) {
				if (!isInCanvas(point)) {
					break lines;
				}
				LineData.DrawableLineData part = parts.get(seg);
				PointF charPoint = new PointF(point.x, point.y);
				for (int i = 0; i < part.getCharCount(); i++, position++) {
					CharData charData = part.getCharData(i);
					boolean cursor = line == mCursorLine && part.getStart() + i == mCursorChar;
					if (cursor) {
						mControl.mCurrentCursor = new VisibleDrawableLineData(line, lineData, seg, part, i, charPoint);
						mControl.mCurrentCharData = charData;
						drawComposingText(canvas, charPoint);
					}
					boolean selected = select != null && select[0] <= position && position <= select[1];
					boolean marked = mMarkStart != -1 && mMarkStart <= position && position <= mMarkEnd;
					charData.setCursor(cursor && mMode == Mode.Edit);
					charData.setSelect(selected);
					charData.setMark(marked);
					charData.setTextPaint(marked && mMarkTextPaint != null ? mMarkTextPaint : mConfig.mTextPaint);
					charData.draw(canvas, charPoint);

					VisibleDrawableLineData vdlData = new VisibleDrawableLineData(line, lineData, seg, part, i, charPoint);
					mVisibleCharList.add(vdlData);
					if (selected && position == select[0]) {
						mControl.createSelectStart(vdlData.mDrawPoint, charData, vdlData);
					}
					if (selected && position == select[1]) {
						mControl.createSelectStop(vdlData.mDrawPoint, charData, vdlData);
					}
					advance(charPoint, charData);
				}
				mControl.onScrollPrevLine(point, new PointF(), null, null);
			}
		}
		if (mControl.mSelectStart != null) {
			mControl.mSelectStart.draw(canvas);
		}
		if (mControl.mSelectStop != null) {
			mControl.mSelectStop.draw(canvas);
		}
	}

	private void advance(PointF point, CharData charData) {
		if (mConfig.isVertical()) {
			point.y += charData.getHeight();
		} else {
			point.x += charData.getWidth();
		}
	}

	/**
	 * Draws the composing text in front of the cursor char and moves point past it.
	 */
	private void drawComposingText(Canvas canvas, PointF point) {
		for (CharData charData : toCharData(mComposingText)) {
			charData.setChanging(true);
			charData.setTextPaint(mChangingTextPaint != null ? mChangingTextPaint : mConfig.mTextPaint);
			charData.draw(canvas, point);
			advance(point, charData);
		}
	}

	// endregion

	// region touch

	/**
	 * Takes canvas coordinates. A tap puts the cursor on the char hit and asks for the soft
	 * keyboard; a long touch starts a selection there; a drag scrolls by whole line parts, or
	 * moves a selection handle when it starts on one.
	 */
	public synchronized boolean onTouch(int action, int x, int y) {
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				mDownPoint.set(x, y);
				mLastPoint.set(x, y);
				mMoved = false;
				mLongTouched = false;
				mScrollRest = 0;
				mDragMark = null;
				for (SelectMarkData mark : new SelectMarkData[]{mControl.mSelectStart, mControl.mSelectStop}) {
					if (mMode == Mode.Select && mark != null && mark.getRect().contains(x, y)) {
						mDragMark = mark;
						PointF charPoint = mark.mVisibleDrawableLineData.mDrawPoint;
						mDragOffset.set(charPoint.x - x, charPoint.y - y);
						// The end being dragged is the anchor when the anchor is on that side.
						int anchor = toPosition(mSelectLine, mSelectChar);
						mDragAnchor = (mark == mControl.mSelectStart) == (anchor <= getCursorPosition());
					}
				}
				if (mDragMark == null && mHandler != null) {
					mHandler.postDelayed(mLongTouchRunnable, LONG_TOUCH_TIME);
				}
				return true;

			case MotionEvent.ACTION_MOVE:
				if (mDragMark != null) {
					VisibleDrawableLineData hit = hitChar(x + mDragOffset.x + 1, y + mDragOffset.y + 1);
					int ch = hit != null ? hit.mDrawableLineData.getStart() + hit.mCharDataPosition : 0;
					if (hit != null && !isEOF(hit.mLineDataPosition, ch)) {
						if (mDragAnchor) {
							mSelectLine = hit.mLineDataPosition;
							mSelectChar = ch;
						} else {
							mCursorLine = hit.mLineDataPosition;
							mCursorChar = ch;
						}
						drawCanvas();
					}
				} else {
					int slop = ViewConfiguration.get(mConfig.getContext()).getScaledTouchSlop();
					if (Math.abs(x - mDownPoint.x) >= slop || Math.abs(y - mDownPoint.y) >= slop) {
						mMoved = true;
						stopProcess();
					}
					if (mMoved) {
						// Movement along the line step scrolls back, against it scrolls on.
						PointF step = getLineStep();
						float length = (float) Math.hypot(step.x, step.y);
						mScrollRest += ((x - mLastPoint.x) * step.x + (y - mLastPoint.y) * step.y) / length;
						int lines = (int) (mScrollRest / length);
						if (lines != 0) {
							mScrollRest -= lines * length;
							scrollLines(-lines);
							drawCanvas();
						}
					}
				}
				mLastPoint.set(x, y);
				return true;

			case MotionEvent.ACTION_UP:
				stopProcess();
				if (mDragMark == null && !mMoved && !mLongTouched) {
					VisibleDrawableLineData hit = hitChar(x, y);
					setMode(Mode.Edit);
					if (hit != null) {
						mCursorLine = hit.mLineDataPosition;
						mCursorChar = hit.mDrawableLineData.getStart() + hit.mCharDataPosition;
					}
					if (mOnSoftInputRequestListener != null) {
						mOnSoftInputRequestListener.onStartRequest(this);
					}
					drawCanvas();
				}
				mDragMark = null;
				return true;

			case MotionEvent.ACTION_CANCEL:
				stopProcess();
				mDragMark = null;
				return true;
		}
		return false;
	}

	/**
	 * The drawn char under the point. Past the end of a drawn line part, the last char of that
	 * part.
	 */
	private VisibleDrawableLineData hitChar(float x, float y) {
		VisibleDrawableLineData lineHit = null;
		for (VisibleDrawableLineData vdlData : mVisibleCharList) {
			CharData charData = vdlData.mDrawableLineData.getCharData(vdlData.mCharDataPosition);
			PointF p = vdlData.mDrawPoint;
			RectF rect = new RectF(p.x, p.y, p.x + charData.getWidth(), p.y + charData.getHeight());
			if (rect.contains(x, y)) {
				return vdlData;
			}
			if (mConfig.isVertical() ? (rect.left <= x && x < rect.right) : (rect.top <= y && y < rect.bottom)) {
				lineHit = vdlData;
			}
		}
		return lineHit;
	}

	// endregion

	private ClipboardManager getClipboardManager() {
		return (ClipboardManager) mConfig.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
	}

	private ArrayList<CharData> toCharData(String text) {
		ArrayList<CharData> list = new ArrayList<CharData>();
		for (int i = 0; i < text.length(); ) {
			int length = Character.charCount(text.codePointAt(i));
			list.add(new CharData(mConfig, text.substring(i, i + length).toCharArray()));
			i += length;
		}
		return list;
	}

	private static String toString(List<CharData> chars) {
		StringBuilder builder = new StringBuilder();
		for (CharData charData : chars) {
			builder.append(charData.getChar());
		}
		return builder.toString();
	}
}
