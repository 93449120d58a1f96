/*
 * Holds an editable text document as a list of lines of char objects, and applies cursor moves,
 * inserts, deletes, cuts, copies, selection changes and undo/redo to it. A horizontal or vertical
 * layout engine, chosen from the config, draws, scrolls and places the selection marks. Edits go
 * through doInsertString and doDelete, which take the affected lines out, change one flat char
 * list and rebuild lines by splitting on the placeholder char. The public edits push their inverse
 * onto the undo manager, and undo and redo replay entries and push the inverse onto the other
 * manager. Many cursor and paging moves first draw onto an off-screen canvas so the drawn-line
 * list matches the current scroll before positions are read from it, and most methods synchronize
 * on this object around the shared cursor, lines and managers.
 */
package net.jallanor.texteditor.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;

import net.jallanor.texteditor.view.basetext.BaseTextData;
import net.jallanor.texteditor.view.basetext.PrintTextPosition;
import net.jallanor.texteditor.view.basetext.SelectMarkUiView;
import net.jallanor.texteditor.view.basetext.TextPosition;
import net.jallanor.texteditor.view.horizontaltext.HTextData;
import net.jallanor.texteditor.view.undo.BaseUndoData;
import net.jallanor.texteditor.view.undo.DeleteUndoData;
import net.jallanor.texteditor.view.undo.InsertUndoData;
import net.jallanor.texteditor.view.verticaltext.VTextData;
import net.jallanor.util.develop.Debug;
import net.jallanor.util.uiview.UiView;

/**
 * Extends UiView for padding, the view rect and drawing callbacks; the lines of text live here,
 * while baseTextData decides where they appear.
 */
public class HVTextData extends UiView {
	/**
	 * Document lines in order; positions throughout are (line index, char index within the line).
	 * After setText the last line ends with an EOF char, and clearData starts from one line.
	 */
	private ArrayList<HVLineData> mTextData = new ArrayList<>();

	/**
	 * The config object given at construction; setTextEditConfig copies later configs into this
	 * same object rather than replacing the reference.
	 */
	private HVTextEditConfig mTextEditConfig;

	/**
	 * Set to replace bad input rather than throw; the 2-char buffer fits one surrogate pair and
	 * the 4-byte buffer the longest UTF-8 form of one code point.
	 */
	private CharsetEncoder mUTF8Encoder;
	private CharBuffer mWriteCharBuffer;
	private ByteBuffer mWriteByteBuffer;
	/**
	 * Text area size after the number strip is taken off and the two-char minimum applied; new
	 * lines are built with it.
	 */
	private int mCanvasWidth;
	private int mCanvasHeight;
	/**
	 * Off-screen canvas used to run a layout pass that is never shown, so drawn-line positions are
	 * current before cursor or selection code reads them.
	 */
	private Canvas mDummyCanvas;
	private Bitmap mDummyBitmap;
	/**
	 * Width for horizontal text, or height for vertical text, of the line-number strip; zero when
	 * no digits are configured.
	 */
	float numberLineWidth = 0;
	/**
	 * Lines laid out by the last draw, with their rects and line indexes; empty until a first
	 * draw, and paging and scrolling do nothing while it is empty.
	 */
	private ArrayList<DrawLineData> mDrawLineDataList = new ArrayList<>();

	/**
	 * Layout engine; setTextEditConfig replaces it with a VTextData or HTextData when the writing
	 * direction changes.
	 */
	BaseTextData baseTextData = new HTextData();
	private MODE mMode = MODE.EDIT;

	private HVCursor mCursor = new HVCursor(this);
	/**
	 * Undo and redo stacks; undo() feeds the redo stack and redo() feeds the undo stack.
	 */
	private UndoManager mUndoManager = new UndoManager();
	private UndoManager mRedoManager = new UndoManager();

	/**
	 * EDIT moves a plain cursor; SELECT extends a range between the start and end marks kept by
	 * baseTextData.
	 */
	public enum MODE
	{
		EDIT,
		SELECT
	}

	/**
	 * Only stored by setDefaultUTF8Mode.
	 */
	private boolean mDefaultUTF8Mode;

	/**
	 * The config is assigned before setTextEditConfig runs because that method copies into
	 * mTextEditConfig; the 320 by 320 size is a placeholder until onRectChanged supplies the real
	 * one.
	 */
	public HVTextData(HVTextEditConfig textEditConfig, Rect padding)
	{
		mUndoManager.setRedoManager(mRedoManager);

		mTextEditConfig = textEditConfig;

		mWriteCharBuffer = CharBuffer.allocate(2);
		mWriteByteBuffer = ByteBuffer.allocate(4);
		mUTF8Encoder = Charset.forName("UTF-8").newEncoder();
		mUTF8Encoder.onMalformedInput(CodingErrorAction.REPLACE);
		mUTF8Encoder.onUnmappableCharacter(CodingErrorAction.REPLACE);

		setPadding(padding.left, padding.top, padding.right, padding.bottom);
		baseTextData.setTextEditConfig(mTextEditConfig);

		setTextEditConfig(textEditConfig, 320, 320);//適当にここで生成

		createDummyCanvas(320, 320);

		// clearData leaves one line and the cursor at (0,0), so the line list is not empty after
		// construction.
		clearData();
	}

	private void createDummyCanvas(int width, int height)
	{
		mDummyBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		mDummyCanvas = new Canvas(mDummyBitmap);
	}


	/**
	 * Result of a hit test: the line index, the char index within that line, and the char found
	 * there.
	 */
	public class HitData
	{
		private int mLinePosition;
		private int mCharPosition;
		private HVCharData mCharData;
		public HitData(int linePosition, int charPosition, HVCharData charData)
		{
			mLinePosition = linePosition;
			mCharPosition = charPosition;
			mCharData = charData;
		}

		public int getLinePosition()
		{
			return mLinePosition;
		}
		public int getCharPosition()
		{
			return mCharPosition;
		}
		public HVCharData getChar()
		{
			return mCharData;
		}


	}

	/*
	 * 指定範囲の文字を取り除く。
	 */
	private synchronized ArrayList<HVCharData> doDelete(int deleteSize)
	{
		// Negative sizes delete backwards from the cursor: the cursor line and as many earlier
		// lines as needed are taken out and joined into one flat list, the chars are removed, and
		// the rest is resplit into lines.
		int linePosition = mCursor.getLineCount();
		int charPosition = mCursor.getCharCount();
		ArrayList<HVCharData> retData = new ArrayList<>();
		ArrayList<HVCharData> addData = new ArrayList<>();
		// A zero size returns an empty list and leaves the text and cursor alone.
		if (deleteSize == 0)
		{
			return retData;
		}

		if(deleteSize > 0) {	//後方切り出しは未検証
			//データを取得して、行ループしながら削除。
			Debug.Error("未検証");
			HVLineData lineData = mTextData.get(linePosition);
			addData.addAll(lineData.getText());
			mTextData.remove(linePosition);

			//複数行に対応する。
			int targetPosition = charPosition + deleteSize;
			int chSize = addData.size();
			for (; ; ) {
				targetPosition -= chSize;
				if (targetPosition < 0) {
					if (linePosition <= mTextData.size()) {
						lineData = mTextData.get(linePosition);
						ArrayList<HVCharData> listData = lineData.getText();
						addData.addAll(0, listData);
						mTextData.remove(linePosition);

						chSize = listData.size();
						continue;
					}
				} else {
					charPosition = targetPosition;
				}

				for(int ii = 0; ii < deleteSize; ii++){
					addData.remove(charPosition);
				}
				break;
			}


		}else{
			// restDelSize counts the chars still to remove; pos is where removal starts in the
			// joined list, negative while the needed chars lie in earlier lines.
			int restDelSize = -deleteSize;
			HVLineData lineData = mTextData.get(linePosition);
			addData.addAll(lineData.getText());
			mTextData.remove(linePosition);

			int pos = charPosition;
			pos -= restDelSize;

			for(;;){
				if(restDelSize > charPosition){
					linePosition--;
					if(linePosition >= 0){
						lineData = mTextData.get(linePosition);
						ArrayList<HVCharData> listData = lineData.getText();
						addData.addAll(0, listData);
						mTextData.remove(linePosition);

						charPosition += listData.size();
						pos += listData.size();
						continue;
					}
					// At the file start fewer chars exist than asked for, so the count is clipped
					// to what lies before the cursor; at (0,0) nothing is removed and the returned
					// list is empty.
					restDelSize = charPosition;
					linePosition = 0;
					charPosition = 0;
				}else{
					charPosition = pos;
				}

				for(int ii = 0; ii < restDelSize; ii++)
				{
					// Removed chars are returned in text order, so an InsertUndoData can put them
					// back as they were.
					retData.add(addData.get(charPosition));
					addData.remove(charPosition);
				}
				break;
			}
		}

		// 切り出した文字からHVLineDataを生成、追加。
		ArrayList<ArrayList<HVCharData>> dataList = HVTextUtil.splitByChar(addData, HVTextUtil.createPlaceholderCharData(mTextEditConfig));
		// The rebuilt lines go back at linePosition, the first line taken out, so the order of the
		// surrounding lines is kept.
		for(int ii = 0; ii < dataList.size(); ii++){
			HVLineData lineData = new HVLineData(mTextEditConfig, mCanvasWidth, mCanvasHeight);
			lineData.setText(dataList.get(ii));
			mTextData.add(linePosition + ii, lineData);
		}

		// The cursor lands where the removed chars started.
		mCursor.setLineCount(linePosition);
		mCursor.setCharCount(charPosition);
		return retData;
	}

	/**
	 * Inserts at the cursor by merging the cursor line with the one after it, adding the chars at
	 * the cursor's char index and resplitting on the placeholder char, so line breaks in the
	 * merged text set the new line boundaries. moveCursor then places the cursor; in SELECT mode
	 * it goes to the selection start instead of past the new text.
	 */
	private synchronized void doInsertString(ArrayList<HVCharData> chList, boolean fromSelect)
	{
		int linePosition = mCursor.getLineCount();

		//行の連結
		HVLineData lineData = mTextData.get(linePosition);
		ArrayList<HVCharData> listData = lineData.getText();
		// The last line has no following line to merge.
		if (linePosition < mTextData.size() - 1)
		{
			ArrayList<HVCharData> listDataAdd = mTextData.get(linePosition + 1).getText();
			listData.addAll(listDataAdd);
			mTextData.remove(linePosition + 1);
		}
		mTextData.remove(linePosition);

		//行の挿入
		ArrayList<HVCharData> listDataAdd = chList;
		listData.addAll(mCursor.getCharCount(), listDataAdd);
		ArrayList<ArrayList<HVCharData>> dataList = HVTextUtil.splitByChar(listData, HVTextUtil.createPlaceholderCharData(mTextEditConfig));

		//行の分割
		for (int ii = 0; ii < dataList.size(); ii++)
		{
			lineData = new HVLineData(mTextEditConfig, mCanvasWidth, mCanvasHeight);
			lineData.setText(dataList.get(ii));
			mTextData.add(linePosition + ii, lineData);
		}

		moveCursor(chList.size(), fromSelect);
	}

	@Override
	protected void onRectChanged(int left, int top, int right, int bottom)
	{
		super.onRectChanged(left, top, right, bottom);

		// right and bottom are passed as the width and height.
		setCanvasSize(right, bottom);
	}

	/**
	 * Selects from the file start to the last char before EOF. The off-screen draw after the
	 * jump to the start lays out the lines the handles are placed against. Empty text, where the
	 * cursor sits on EOF, selects nothing.
	 */
	public synchronized void allSelect()
	{
		setMode(MODE.EDIT);
		goBeginOfFile();
		onDrawView(mDummyCanvas);
		if (setMode(MODE.SELECT))
		{
			moveSelectEndOfFile();
		}
	}

	//タップイベントなど
	public boolean changeCursorPositionFromXY(float x, float y, boolean allowEOF)
	{
		// Moves the cursor to the char under (x, y) and reports whether it moved; a miss, or an
		// EOF char without allowEOF, leaves the cursor where it was. No scroll follows.
		boolean changeCursor = false;

		synchronized (this)
		{
			HitData hitData = measurePositionFromXY(x, y);
			synchronized (this)
			{
				if (hitData != null)
				{
					HVCharData hitChar = hitData.getChar();
					if (hitChar != null && ((!hitChar.isEOF()) || allowEOF))
					{
						mCursor.setLineCount(hitData.getLinePosition());
						mCursor.setCharCount(hitData.getCharPosition());
						changeCursor = true;
					}
				}
			}
		}
		return changeCursor;
	}
	public void clearComposingText()
	{
		mCursor.setComposingText("");
	}
	/**
	 * Puts the cursor at (0,0) and scrolls it into view; the mode and marks are not touched.
	 */
	public void clearCursor()
	{

		mCursor.setCharCount(0);
		mCursor.setLineCount(0);

		scrollToVisibleCursor();
	}
	public void clearData(){

		// Both histories are emptied first, so no entry can refer to the old text.
		clearUndo();
		clearRedo();

		// Through setMode, so an active selection also takes its handles down.
		setMode(MODE.EDIT);

		mDrawLineDataList.clear();
		mTextData.clear();


		// Built with the same 320 by 320 placeholder size as the constructor, not the current
		// canvas size.
		HVLineData lineData = new HVLineData(mTextEditConfig, 320, 320);
		lineData.setText("", true);

		mTextData.add(lineData);

		baseTextData.clearData();

		clearCursor();
	}
	public void clearMark()
	{
		baseTextData.clearMark();
	}
	public synchronized void clearRedo()
	{
		mRedoManager.clearData();
	}
	public synchronized void clearUndo()
	{
		mUndoManager.clearData();
	}

	/**
	 * Returns the selected chars in order, the char under the end mark included. Outside SELECT,
	 * or when baseTextData reports no valid selection, the list is empty. Example: start (0,1) and
	 * end (0,2) on a line a, b, c, d give b and c.
	 */
	public synchronized ArrayList<HVCharData> copy()
	{
		ArrayList<HVCharData> ret = new ArrayList<>();
		if (mMode != MODE.SELECT)
		{
			return ret;
		}

		if (baseTextData.checkSelect() == false)
		{
			return ret;
		}

		SelectMarkUiView startPos = baseTextData.getStartSelect();
		SelectMarkUiView endPos = baseTextData.getEndSelect();
		int startLinePosition = startPos.getLinePosition();
		int startCharPosition = startPos.getCharPosition();
		int endLinePosition = endPos.getLinePosition();
		int endCharPosition = endPos.getCharPosition();

		//１行
		if (startLinePosition == endLinePosition)
		{
			ArrayList<HVCharData> lineDataList = mTextData.get(startLinePosition).getText();
			for (int charPosition = startCharPosition; charPosition <= endCharPosition; charPosition++) {
				ret.add(lineDataList.get(charPosition));
			}
		}
		else
		{
			// The first line is taken from the start char to its end, middle lines whole, and the
			// last line from char 0 through the end char.
			for(int linePosition = startLinePosition; linePosition <= endLinePosition; linePosition++) {
				ArrayList<HVCharData> lineDataList = mTextData.get(linePosition).getText();
				//複数行
				if (linePosition == startLinePosition) {
					for (int charPosition = startCharPosition; charPosition < lineDataList.size(); charPosition++) {
						ret.add(lineDataList.get(charPosition));
					}
				} else if (linePosition == endLinePosition) {
					for (int charPosition = 0; charPosition <= endCharPosition; charPosition++) {
						ret.add(lineDataList.get(charPosition));
					}
				} else {
					ret.addAll(lineDataList);
				}
			}
		}

		return ret;
	}
	/**
	 * Removes the range from start to end, end included. The kept prefix of the start line and
	 * suffix of the end line go into addCutData, the removed chars into deleteCutData; all lines
	 * of the range are dropped and the kept chars reinserted as one text. Example: start (0,1),
	 * end (0,2) on a line holding a, b, c, d and a break keeps a, d and the break and removes b
	 * and c.
	 */
	public void cut(int startLinePosition, int startCharPosition, int endLinePosition, int endCharPosition)
	{
		synchronized (HVTextData.this) {

			ArrayList<HVCharData> deleteCutData = new ArrayList<> ();
			ArrayList<HVCharData> addCutData = new ArrayList<> ();
			synchronized (HVTextData.this) {


				// Scrolls the cut start into view before the lines change.
				mCursor.setLineCount(startLinePosition);
				mCursor.setCharCount(startCharPosition);
				scrollToVisibleCursor();

				if (startLinePosition == endLinePosition)
				{
					//1行
					ArrayList<HVCharData> lineDataList = mTextData.get(startLinePosition).getText();
					for (int charPosition = 0; charPosition < startCharPosition; charPosition++) {
						addCutData.add(lineDataList.get(charPosition));
					}
					for (int charPosition = endCharPosition + 1; charPosition < lineDataList.size(); charPosition++) {
						addCutData.add(lineDataList.get(charPosition));
					}

					for (int charPosition = startCharPosition; charPosition <= endCharPosition; charPosition++) {
						deleteCutData.add(lineDataList.get(charPosition));
					}
				}
				else
				{
					//複数行
					ArrayList<HVCharData> lineDataList = mTextData.get(startLinePosition).getText();

					for (int charPosition = 0; charPosition < startCharPosition; charPosition++) {
						addCutData.add(lineDataList.get(charPosition));
					}

					for (int charPosition = startCharPosition; charPosition < lineDataList.size(); charPosition++) {
						deleteCutData.add(lineDataList.get(charPosition));
					}

					//途中のデータ
					for (int linePosition = startLinePosition + 1; linePosition < endLinePosition; linePosition++) {
						lineDataList = mTextData.get(linePosition).getText();
						deleteCutData.addAll(lineDataList);
					}

					lineDataList = mTextData.get(endLinePosition).getText();
					for (int charPosition = endCharPosition + 1; charPosition < lineDataList.size(); charPosition++) {
						addCutData.add(lineDataList.get(charPosition));
					}

					for (int charPosition = 0; charPosition <= endCharPosition; charPosition++) {
						deleteCutData.add(lineDataList.get(charPosition));
					}
				}

				// Drops endLine - startLine + 1 lines, always at startLinePosition, since each
				// removal shifts the following lines up.
				for (int ii = 0; ii < endLinePosition - startLinePosition + 1; ii++) {
					mTextData.remove(startLinePosition);
				}

				// When the range reached the last line, an empty line is added so the cursor line
				// exists for doInsertString.
				if (mTextData.size() < startLinePosition + 1) {
					HVLineData lineData = new HVLineData(mTextEditConfig, mCanvasWidth, mCanvasHeight);

					mTextData.add(lineData);
				}

				// Inserting at char 0 of the line that followed the range puts the kept chars in
				// front of it; with fromSelect true, moveCursor also ends a selection.
				mCursor.setLineCount(startLinePosition);
				mCursor.setCharCount(0);
				doInsertString(addCutData, true);

				// Reset to the cut start because doInsertString moved the cursor.
				mCursor.setLineCount(startLinePosition);
				mCursor.setCharCount(startCharPosition);
				scrollToVisibleCursor();

				// Undoにセット。
				InsertUndoData insData = new InsertUndoData(mCursor.getLineCount(), mCursor.getCharCount(), deleteCutData);
				mUndoManager.setData(insData);
			}
		}
	}

	/**
	 * Cuts the marked range, end mark included; does nothing outside SELECT.
	 */
	public synchronized void cutSelect()
	{
		if(mMode == MODE.SELECT){
			SelectMarkUiView startPos = baseTextData.getStartSelect();
			SelectMarkUiView endPos = baseTextData.getEndSelect();
			cut(startPos.getLinePosition(), startPos.getCharPosition(), endPos.getLinePosition(), endPos.getCharPosition());
		}
	}

	/**
	 * Backspace: removes the one char before the cursor, which at a line start is the previous
	 * line's last char, so the resplit joins the two lines.
	 */
	public synchronized void deleteChar()
	{
		ArrayList<HVCharData> deleteData = doDelete(-1);
		// At the file start nothing is removed, so no undo entry is made and redo is kept.
		if (deleteData.isEmpty())
		{
			return;
		}

		// The entry sits at the new cursor, where undo reinserts the removed char.
		InsertUndoData undoData = new InsertUndoData(mCursor.getLineCount(), mCursor.getCharCount(), deleteData);
		mUndoManager.setData(undoData);
	}

	/**
	 * Deletes the char at the cursor by stepping forward one and deleting backwards; when moveNext
	 * leaves the cursor where it was, nothing is deleted.
	 */
	public synchronized void forwardDeleteChar()
	{
		int charCountStart = mCursor.getCharCount();
		int lineCountStart = mCursor.getLineCount();
		mCursor.moveNext(1);
		int charCountEnd = mCursor.getCharCount();
		int lineCountEnd = mCursor.getLineCount();

		//変化があれば変えてもいいはず
		if(charCountStart == charCountEnd && lineCountStart == lineCountEnd)
		{
			//最後の文字のカーソルなのに変化が無いなら怪しい
			return;
		}
		deleteChar();
	}
	public int getComposingCursorPosition()
	{
		return mCursor.getComposingCursorPosition();
	}
	public String getComposingText()
	{
		return mCursor.getComposingText();
	}

	public synchronized HVCursor getCursor()
	{
		return  mCursor;
	}
	/**
	 * Flat char offset of the cursor: the char counts of all earlier lines plus the cursor's char
	 * index. Example: lines of 4 and 3 chars with the cursor at (1,1) give 5; setCursorPosition
	 * reverses this.
	 */
	public synchronized int getCursorPosition()
	{
		int ret = 0;
		for(int ii=0;ii<mCursor.getLineCount();ii++){
			HVLineData ld = mTextData.get(ii);
			ret += ld.getCharCount();
		}
		ret += mCursor.getCharCount();
		return ret;
	}

	/**
	 * Char under the cursor; setMode reads it to refuse SELECT on EOF.
	 */
	private synchronized HVCharData getCursorCharData()
	{
		int lineCount = mCursor.getLineCount();
		int charCount = mCursor.getCharCount();
		return getTextData().get(lineCount).getChar(charCount);
	}
	public MODE getMode()
	{
		return mMode;
	}

	/**
	 * Position of the char before the last char of the last line, the EOF after setText. Example:
	 * a last line of x, y, EOF has count 3 and gives char 1; a last line of only EOF gives the
	 * previous line's last char; a single line of only EOF gives (0,0).
	 */
	private synchronized TextPosition getFileLastPosition()
	{
		ArrayList<HVLineData> hvCharDataList = getTextData();

		int linePosition = hvCharDataList.size() - 1;
		int charPosition = 0;
		HVLineData hvLineData = hvCharDataList.get(linePosition);
		if(hvLineData.getCharCount() > 1)
		{
			charPosition = hvLineData.getCharCount() - 1 - 1;
		}
		else if(hvCharDataList.size() > 1)
		{
			//一つ前の行の後ろ
			linePosition--;
			hvLineData = hvCharDataList.get(linePosition);
			charPosition = hvLineData.getCharCount() - 1;
		}
		else
		{
			//たぶんファイル生成直後しか見えない
		}

		TextPosition textPosition = new TextPosition(linePosition, charPosition);
		return textPosition;
	}

	/**
	 * Up to n chars from the cursor forward, crossing line ends and stopping early at an EOF char
	 * or past the last line; the cursor does not move.
	 */
	public synchronized String getTextAfterCursor(int n)
	{
		String result = "";
		int lineCount = mCursor.getLineCount();
		HVLineData lineData = mTextData.get(lineCount);
		int chCount = mCursor.getCharCount();

		for(int ii = 0; ii < n; ii++)
		{
			// Past the end of this line, reading continues at char 0 of the next.
			if(lineData.getCharCount() <= chCount)
			{
				lineCount++;
				if(mTextData.size() <= lineCount)
				{
					break;
				}
				lineData = mTextData.get(lineCount);

				chCount = 0;
			}
			HVCharData ch = lineData.getChar(chCount);
			if(ch instanceof EOFCharData){
				break;
			}

			String afterCat = new String(ch.getChar());

			result = result + afterCat;

			chCount++;
		}

		return result;
	}

	/**
	 * Up to n chars ending just before the cursor, in text order; near the file start fewer are
	 * returned.
	 */
	public synchronized String getTextBeforeCursor(int n)
	{

		String result = "";
		int lineCount = mCursor.getLineCount();
		HVLineData lineData = mTextData.get(lineCount);
		int chCount = mCursor.getCharCount() - 1;

		for(int ii = 0; ii < n; ii++)
		{
			// Before char 0, reading steps to the last char of the previous line.
			if(chCount < 0){
				lineCount--;
				if(lineCount < 0){
					break;
				}
				lineData = mTextData.get(lineCount);
				chCount = lineData.getCharCount() - 1;
			}
			HVCharData ch = lineData.getChar(chCount);

			String beforeCat = new String(ch.getChar());

			result = beforeCat + result;

			chCount--;
		}

		return result;
	}

	/**
	 * Returns the live list itself, so changes to it change the document.
	 */
	public ArrayList<HVLineData> getTextData()
	{
		return mTextData;
	}
	public synchronized void goBeginOfFile()
	{
		mCursor.setLineCount(0);
		mCursor.setCharCount(0);

		scrollToVisibleCursor();
	}
	public synchronized void goBeginOfLine()
	{
		mCursor.setCharCount(0);

		scrollToVisibleCursor();
	}
	/**
	 * Puts the cursor on the last char of the last line, which after setText is the EOF char.
	 */
	public synchronized void goEndOfFile()
	{
		int linePosition = mTextData.size() - 1;
		HVLineData lineData = mTextData.get(linePosition);

		int charPosition =  lineData.getCharCount()  - 1;
		mCursor.setLineCount(linePosition);
		mCursor.setCharCount(charPosition);

		scrollToVisibleCursor();
	}
	/**
	 * Puts the cursor on the last char of its own line.
	 */
	public synchronized void goEndOfLine()
	{
		int linePosition = mCursor.getLineCount();
		HVLineData lineData = mTextData.get(linePosition);
		int charPosition = lineData.getCharCount() - 1;

		mCursor.setCharCount(charPosition);

		scrollToVisibleCursor();
	}
	public void goLine(int lineCount)
	{
		synchronized (this)
		{
			synchronized(this)
			{
				int linePosition = lineCount;

				if(linePosition < 0)
				{
					linePosition = 0;
				}
				else if(linePosition >= mTextData.size())
				{
					linePosition = mTextData.size() - 1;
				}
				mCursor.setLineCount(linePosition);
				mCursor.setCharCount(0);
			}
			scrollToVisibleCursor();
		}
	}
	/**
	 * Scrolls one page down, redraws off-screen so the layout engine's draw positions reflect the
	 * new scroll, then puts the cursor at the last drawn position. Does nothing before the first
	 * draw.
	 */
	public synchronized void goPageDown()
	{
		if(mDrawLineDataList.size() <= 0)
		{
			return ;
		}
		baseTextData.scrollToPageDown(mTextData, mDrawLineDataList);
		onDrawView(mDummyCanvas);

		BaseTextData.DrawPositionInfo position = baseTextData.getDrawEndPositionInfo();
		mCursor.setLineCount(position.getLinePosition());
		mCursor.setCharCount(position.getCharPosition());

		scrollToVisibleCursor();
	}
	/**
	 * Same steps as goPageDown, but the cursor goes to the first drawn position.
	 */
	public synchronized void goPageUp()
	{
		if(mDrawLineDataList.size() <= 0)
		{
			return ;
		}
		baseTextData.scrollToPageUp(mTextData, mDrawLineDataList);
		onDrawView(mDummyCanvas);

		BaseTextData.DrawPositionInfo position = baseTextData.getDrawStartPositionInfo();
		mCursor.setLineCount(position.getLinePosition());
		mCursor.setCharCount(position.getCharPosition());

		scrollToVisibleCursor();
	}
	/**
	 * Inserts one char from createEmptyCharData at the cursor; the undo entry deletes one char
	 * backwards from where the cursor ends.
	 */
	public synchronized void insertCR()
	{
		HVCharData CRChar = HVTextUtil.createEmptyCharData(mTextEditConfig);
		ArrayList<HVCharData> CRCharList = new ArrayList<>();
		CRCharList.add(CRChar);
		boolean fromSelect = false;
		doInsertString(CRCharList, fromSelect);
		DeleteUndoData undoData = new DeleteUndoData(mCursor.getLineCount(), mCursor.getCharCount(), -1 * CRCharList.size());
		mUndoManager.setData(undoData);
	}
	/**
	 * Inserts the placeholder char, the same one doInsertString splits on, so the cursor line
	 * breaks in two; SELECT is left first.
	 */
	public synchronized void insertLF()
	{
		HVCharData LFChar = HVTextUtil.createPlaceholderCharData(mTextEditConfig);
		ArrayList<HVCharData> LFCharList = new ArrayList<>();
		LFCharList.add(LFChar);
		setMode(MODE.EDIT);
		boolean fromSelect = false;
		doInsertString(LFCharList, fromSelect);
		DeleteUndoData undoData = new DeleteUndoData(mCursor.getLineCount(), mCursor.getCharCount(), -1 * LFCharList.size());
		mUndoManager.setData(undoData);
	}
	/**
	 * Converts str to chars and inserts them; the undo entry deletes that many chars backwards
	 * from where the cursor ends.
	 */
	public synchronized void insertString(String str)
	{
		ArrayList<HVCharData> writeCharDataList = HVTextUtil.convertToHVCharData(mTextEditConfig, str);
		// Leaving SELECT first keeps the cursor after the new text, where the undo entry is taken.
		setMode(MODE.EDIT);
		boolean fromSelect = false;
		doInsertString(writeCharDataList, fromSelect);
		DeleteUndoData undoData = new DeleteUndoData(mCursor.getLineCount(), mCursor.getCharCount(), -1 * writeCharDataList.size());
		mUndoManager.setData(undoData);
	}
	public boolean isVertical()
	{
		return mTextEditConfig.isVertical();
	}

	/*
	 * 座標(x, y)に対応する位置を取得する。
	 * 点はエディタの原点を左上として、右方向がx軸+、下方向がy軸+とする２次元座標空間で考える。
	 * 行・列は0からカウント。
	 */
	public HitData measurePositionFromXY(float x, float y)
	{
		// Finds the drawn line whose rect holds the point, edges included; if none does, null is
		// returned. The point is then made relative to the line: to its right edge for vertical
		// text and its left edge for horizontal, and to its top in both. Example: a horizontal
		// rect with left 40 and top 100 and a tap at (55, 110) pass (15, 10) to hitCharData.
		synchronized (this)
		{
			HitData hitData = null;
			synchronized (this) {
				DrawLineData drawLineData = null;
				RectF drawLineRect = null;

				for (int ii = 0; ii < mDrawLineDataList.size(); ii++) {
					drawLineData = mDrawLineDataList.get(ii);
					drawLineRect = drawLineData.getRect();
					if ((drawLineRect.left <= x && x <= drawLineRect.right)
							&& (drawLineRect.top <= y && y <= drawLineRect.bottom)) {
						break;
					}
					// Cleared on each miss, so a loop that finds nothing leaves null.
					drawLineData = null;
				}

				if (null != drawLineData) {
					int linePosition = drawLineData.getLinePosition();
					HVLineData lineData = mTextData.get(linePosition);
					int charPosition = 0;

					if(mTextEditConfig.isVertical()){
						x -= drawLineRect.right;
						y -= drawLineRect.top;
					}else{
						x -= drawLineRect.left;
						y -= drawLineRect.top;
					}

					charPosition = lineData.hitCharData(x, y);

					// hitCharData returns -1 when no char is at the point, and then null is
					// returned.
					if (charPosition != -1) {
						HVCharData charData = lineData.getChar(charPosition);
						hitData = new HitData(linePosition, charPosition, charData);
					}
				}
			}
			return hitData;
		}
	}

	/**
	 * Lays out the whole text on the off-screen canvas with the current padding and number strip,
	 * and returns the positions the layout engine computes for printing.
	 */
	public ArrayList<PrintTextPosition> measurePrintDraw()
	{
		synchronized (this) {
			return baseTextData.measureDrawLine(mDummyCanvas, getPaddingRect(), numberLineWidth, mTextData);
		}
	}
	/**
	 * In EDIT, moves the cursor by charCount chars, forward when positive and back when negative.
	 * In SELECT the count is ignored: the selection ends and the cursor goes to the selection
	 * start, or with fromSelect to the start mark after an off-screen draw. Either way the cursor
	 * is then scrolled into view.
	 */
	public synchronized void moveCursor(int charCount, boolean fromSelect)
	{
		if (getMode() == MODE.SELECT)
		{
			int linePosition = baseTextData.getSelectStartLinePosition();
			int charPosition = baseTextData.getSelectStartCharPosition();
			if (fromSelect)
			{
				SelectMarkUiView pos = baseTextData.getStartSelect();
				linePosition = pos.getLinePosition();
				charPosition = pos.getCharPosition();

				onDrawView(mDummyCanvas);
			}
			setMode(MODE.EDIT);
			mCursor.setLineCount(linePosition);
			mCursor.setCharCount(charPosition);
		}
		else
		{
			if (charCount != 0)
			{
				if (charCount > 0)
				{
					mCursor.moveNext(charCount);
				}
				else
				{
					mCursor.movePrev(-charCount);
				}
			}
		}

		scrollToVisibleCursor();
	}
	/**
	 * Moves the cursor by lineCount lines in EDIT; in SELECT the count is ignored, and the
	 * selection ends with the cursor at the selection start.
	 */
	public synchronized void moveLineCursor(int lineCount)
	{
		if (getMode() == MODE.SELECT)
		{
			int linePosition = baseTextData.getSelectStartLinePosition();
			int charPosition = baseTextData.getSelectStartCharPosition();

			setMode(MODE.EDIT);
			mCursor.setLineCount(linePosition);
			mCursor.setCharCount(charPosition);
		}
		else
		{
			if (lineCount != 0)
			{
				if (lineCount > 0)
				{
					mCursor.moveLine(lineCount);
				}
				else
				{
					mCursor.moveLine(lineCount);
				}
			}
		}
		scrollToVisibleCursor();
	}
	/**
	 * Extends the selection to the file start. The mark the cursor is not on acts as the anchor:
	 * when the cursor is away from the start mark, the end mark first takes the old start
	 * position, then the start mark and the cursor go to (0,0).
	 */
	public synchronized void moveSelectBeginOfFile()
	{
		int cursorLinePosition = mCursor.getLineCount();
		int cursorCharPosition = mCursor.getCharCount();
		SelectMarkUiView pos = baseTextData.getStartSelect();
		SelectMarkUiView posEnd = baseTextData.getEndSelect();
		int posLinePosition = pos.getLinePosition();
		int posCharPosition = pos.getCharPosition();
		int posEndLinePosition = posEnd.getLinePosition();
		int posEndCharPosition = posEnd.getCharPosition();

		if (cursorLinePosition != posLinePosition || cursorCharPosition != posCharPosition)
		{
			posEnd.setCharPosition(posCharPosition);
			posEnd.setLinePosition(posLinePosition);
		}

		pos.setLinePosition(0);
		pos.setCharPosition(0);

		mCursor.setLineCount(0);
		mCursor.setCharCount(0);

		baseTextData.updateSelect(mTextData, mDrawLineDataList, mCursor.getLineCount(), mCursor.getCharCount());
		scrollToVisibleCursor();
	}
	/**
	 * Same anchor handling as moveSelectBeginOfFile, but only the char index of the start mark and
	 * of the cursor becomes 0; their lines stay.
	 */
	public synchronized void moveSelectBeginOfLine()
	{
		int cursorLinePosition = mCursor.getLineCount();
		int cursorCharPosition = mCursor.getCharCount();
		SelectMarkUiView pos = baseTextData.getStartSelect();
		SelectMarkUiView posEnd = baseTextData.getEndSelect();
		int posLinePosition = pos.getLinePosition();
		int posCharPosition = pos.getCharPosition();
		int posEndLinePosition = posEnd.getLinePosition();
		int posEndCharPosition = posEnd.getCharPosition();

		if (cursorLinePosition != posLinePosition || cursorCharPosition != posCharPosition)
		{
			posEnd.setCharPosition(posCharPosition);
			posEnd.setLinePosition(posLinePosition);
		}

		pos.setCharPosition(0);

		mCursor.setCharCount(0);

		baseTextData.updateSelect(mTextData, mDrawLineDataList, mCursor.getLineCount(), mCursor.getCharCount());
		scrollToVisibleCursor();
	}
	/**
	 * The first call only enters SELECT at the cursor, unless it is on EOF, after stepping back
	 * when the move is negative so the selection begins at the char before. Later calls move the
	 * cursor and then set the start mark, end mark or both by comparing it with the selection
	 * start, and refresh the marks and scroll.
	 */
	public synchronized void moveSelectCursor(int charCount)
	{
		if (getMode() != MODE.SELECT)
		{
			if (charCount < 0)
			{
				mCursor.movePrev(-charCount);
			}
			setMode(MODE.SELECT);
		}
		else
		{
			if (charCount != 0)
			{
				if (charCount > 0)
				{
					mCursor.moveNext(charCount);
				}
				else
				{
					mCursor.movePrev(-charCount);
				}
			}

			int cursorLine = mCursor.getLineCount();
			int cursorCharPosition =mCursor.getCharCount();

			boolean update = false;

			// The cursor may not rest on EOF while selecting, so it steps back one and the marks
			// keep their positions.
			HVCharData hvChar = getTextData().get(cursorLine).getChar(cursorCharPosition);

			if (hvChar.isEOF())
			{
				update = true;
				mCursor.movePrev(1);
			}
			else {

				int selectStartLine = baseTextData.getSelectStartLinePosition();
				int selectStartCharPosition = baseTextData.getSelectStartCharPosition();

				SelectMarkUiView startSelect = baseTextData.getStartSelect();
				SelectMarkUiView endSelect = baseTextData.getEndSelect();

				// Example: with the selection start at (2,5), a cursor at (2,3) sets the start
				// mark to (2,3), and a cursor at (3,0) sets the end mark to (3,0).
				if (cursorLine < selectStartLine) {
					startSelect.setLinePosition(cursorLine);
					startSelect.setCharPosition(cursorCharPosition);
					update = true;
				} else if (cursorLine == selectStartLine) {
					if (cursorCharPosition < selectStartCharPosition) {
						startSelect.setLinePosition(cursorLine);
						startSelect.setCharPosition(cursorCharPosition);
						update = true;
					} else if (cursorCharPosition == selectStartCharPosition) {
						startSelect.setLinePosition(cursorLine);
						startSelect.setCharPosition(cursorCharPosition);
						endSelect.setLinePosition(cursorLine);
						endSelect.setCharPosition(cursorCharPosition);
						update = true;
					} else if (cursorCharPosition > selectStartCharPosition) {
						endSelect.setLinePosition(cursorLine);
						endSelect.setCharPosition(cursorCharPosition);
						update = true;
					}

				} else if (cursorLine > selectStartLine) {
					endSelect.setLinePosition(cursorLine);
					endSelect.setCharPosition(cursorCharPosition);
					update = true;
				}
			}

			if (update) {
				baseTextData.updateSelect(mTextData, mDrawLineDataList, mCursor.getLineCount(), mCursor.getCharCount());
				scrollToVisibleCursor();
			}
		}
	}
	/**
	 * Extends the selection to the last char before EOF. When the cursor is on the start mark, the
	 * end mark was the anchor, so the start mark takes its position first; the end mark and cursor
	 * then go to getFileLastPosition.
	 */
	public synchronized void moveSelectEndOfFile()
	{
		int cursorLinePosition = mCursor.getLineCount();
		int cursorCharPosition = mCursor.getCharCount();
		SelectMarkUiView pos = baseTextData.getStartSelect();
		SelectMarkUiView posEnd = baseTextData.getEndSelect();
		int posLinePosition = pos.getLinePosition();
		int posCharPosition = pos.getCharPosition();
		int posEndLinePosition = posEnd.getLinePosition();
		int posEndCharPosition = posEnd.getCharPosition();

		if (cursorLinePosition == posLinePosition && cursorCharPosition == posCharPosition)
		{
			pos.setCharPosition(posEndCharPosition);
			pos.setLinePosition(posEndLinePosition);
		}
		TextPosition textPosition = getFileLastPosition();

		int endLine = textPosition.getLinePosition();
		int endCharPos = textPosition.getCharPosition();
		posEnd.setLinePosition(endLine);
		posEnd.setCharPosition(endCharPos);

		mCursor.setLineCount(endLine);
		mCursor.setCharCount(endCharPos);

		baseTextData.updateSelect(mTextData, mDrawLineDataList, mCursor.getLineCount(), mCursor.getCharCount());
		scrollToVisibleCursor();
	}
	/**
	 * Moves one mark to the last non-EOF char of its line. With the cursor on the start mark and
	 * the end mark on the same line, the start mark takes the end position and the end mark moves;
	 * with the cursor away from the start mark, the end mark moves on its own line; otherwise the
	 * start mark moves within its line.
	 */
	public synchronized void moveSelectEndOfLine()
	{
		int cursorLinePosition = mCursor.getLineCount();
		int cursorCharPosition = mCursor.getCharCount();
		SelectMarkUiView pos = baseTextData.getStartSelect();
		SelectMarkUiView posEnd = baseTextData.getEndSelect();
		int posLinePosition = pos.getLinePosition();
		int posCharPosition = pos.getCharPosition();
		int posEndLinePosition = posEnd.getLinePosition();
		int posEndCharPosition = posEnd.getCharPosition();
		int targetLinePosition = cursorLinePosition;

		if (cursorLinePosition == posLinePosition && cursorCharPosition == posCharPosition)
		{
			//１行の時？
			if(cursorLinePosition == posEndLinePosition){
				pos.setCharPosition(posEndCharPosition);
				pos.setLinePosition(posEndLinePosition);
				pos = posEnd;
				targetLinePosition = posEndLinePosition;
			}
		}
		else
		{
			pos = posEnd;
			targetLinePosition = posEndLinePosition;
		}

		HVLineData lineData = getTextData().get(targetLinePosition);
		// An EOF last char is stepped over; for example a line a, b, EOF has count 3 and gives
		// index 1.
		int endCharPos = lineData.getCharCount() - 1;
		HVCharData data = lineData.getChar(endCharPos);
		if (data.isEOF())
		{
			if(endCharPos > 0) {
				endCharPos--;
			}else{
				Debug.Error("EOFしかない行にフォーカスがあることはないはず");
			}
		}

		// Only the char index changes; the mark keeps its line.
		pos.setCharPosition(endCharPos);


		mCursor.setLineCount(targetLinePosition);
		mCursor.setCharCount(endCharPos);

		baseTextData.updateSelect(mTextData, mDrawLineDataList, mCursor.getLineCount(), mCursor.getCharCount());
		scrollToVisibleCursor();
	}
	/**
	 * Works like moveSelectCursor but by lines: the first call only enters SELECT, and later calls
	 * move by lineCount, then set the start mark, end mark or both by comparing the cursor with
	 * the selection start.
	 */
	public synchronized void moveSelectLineCursor(int lineCount)
	{
		if (getMode() != MODE.SELECT)
		{
			setMode(MODE.SELECT);
		}
		else
		{
			if (lineCount != 0)
			{
				mCursor.moveLine(lineCount);

			}

			int cursorLine = mCursor.getLineCount();
			int cursorCharPosition =mCursor.getCharCount();

			boolean update = false;

			int selectStartLine = baseTextData.getSelectStartLinePosition();
			int selectStartCharPosition = baseTextData.getSelectStartCharPosition();

			SelectMarkUiView startSelect = baseTextData.getStartSelect();
			SelectMarkUiView endSelect = baseTextData.getEndSelect();

			if(cursorLine < selectStartLine)
			{
				startSelect.setLinePosition(cursorLine);
				startSelect.setCharPosition(cursorCharPosition);
				update = true;
			}else if(cursorLine == selectStartLine){
				if(cursorCharPosition < selectStartCharPosition){
					startSelect.setLinePosition(cursorLine);
					startSelect.setCharPosition(cursorCharPosition);
					update = true;
				}else if(cursorCharPosition == selectStartCharPosition){
					startSelect.setLinePosition(cursorLine);
					startSelect.setCharPosition(cursorCharPosition);
					endSelect.setLinePosition(cursorLine);
					endSelect.setCharPosition(cursorCharPosition);
					update = true;
				}else if(cursorCharPosition > selectStartCharPosition){
					endSelect.setLinePosition(cursorLine);
					endSelect.setCharPosition(cursorCharPosition);
					update = true;
				}

			}else if(cursorLine > selectStartLine)
			{
				endSelect.setLinePosition(cursorLine);
				endSelect.setCharPosition(cursorCharPosition);
				update = true;
			}


			if (update) {
				baseTextData.updateSelect(mTextData, mDrawLineDataList, mCursor.getLineCount(), mCursor.getCharCount());
				scrollToVisibleCursor();
			}
		}
	}
	/**
	 * Extends the selection by a page. The anchor step matches moveSelectBeginOfFile, the view
	 * scrolls down with an off-screen redraw, and the end mark and cursor move to the new first
	 * drawn position. When that position did not change, the view is already at the end, so the
	 * target becomes the last char before EOF.
	 */
	public synchronized void moveSelectPageDown()
	{
		int cursorLinePosition = mCursor.getLineCount();
		int cursorCharPosition = mCursor.getCharCount();
		SelectMarkUiView pos = baseTextData.getStartSelect();
		SelectMarkUiView posEnd = baseTextData.getEndSelect();
		int posLinePosition = pos.getLinePosition();
		int posCharPosition = pos.getCharPosition();
		int posEndLinePosition = posEnd.getLinePosition();
		int posEndCharPosition = posEnd.getCharPosition();

		if (cursorLinePosition != posLinePosition || cursorCharPosition != posCharPosition)
		{
			posEnd.setCharPosition(posCharPosition);
			posEnd.setLinePosition(posLinePosition);
		}

		// Before the first draw there is nothing to page, so only the anchor step above happens.
		if(mDrawLineDataList.size() <= 0)
		{
			return ;
		}
		BaseTextData.DrawPositionInfo beforePosition = baseTextData.getDrawStartPositionInfo();
		int beforeDownLinePosition = beforePosition.getLinePosition();
		int beforeDownCharPosition = beforePosition.getCharPosition();

		baseTextData.scrollToPageDown(mTextData, mDrawLineDataList);
		onDrawView(mDummyCanvas);

		BaseTextData.DrawPositionInfo afterPosition = baseTextData.getDrawStartPositionInfo();
		int afterDownLinePosition = afterPosition.getLinePosition();
		int afterDownCharPosition = afterPosition.getCharPosition();


		if(beforeDownLinePosition == afterDownLinePosition
			&& beforeDownCharPosition == afterDownCharPosition)
		{
			TextPosition textPosition = getFileLastPosition();

			afterDownLinePosition = textPosition.getLinePosition();
			afterDownCharPosition = textPosition.getCharPosition();
		}

		posEnd.setLinePosition(afterDownLinePosition);
		posEnd.setCharPosition(afterDownCharPosition);

		mCursor.setLineCount(afterDownLinePosition);
		mCursor.setCharCount(afterDownCharPosition);

		baseTextData.updateSelect(mTextData, mDrawLineDataList, mCursor.getLineCount(), mCursor.getCharCount());
		scrollToVisibleCursor();
	}
	/**
	 * After the same anchor step, scrolls a page up with an off-screen redraw and moves the start
	 * mark and cursor to the first drawn position.
	 */
	public synchronized void moveSelectPageUp()
	{
		int cursorLinePosition = mCursor.getLineCount();
		int cursorCharPosition = mCursor.getCharCount();
		SelectMarkUiView pos = baseTextData.getStartSelect();
		SelectMarkUiView posEnd = baseTextData.getEndSelect();
		int posLinePosition = pos.getLinePosition();
		int posCharPosition = pos.getCharPosition();
		int posEndLinePosition = posEnd.getLinePosition();
		int posEndCharPosition = posEnd.getCharPosition();

		if (cursorLinePosition != posLinePosition || cursorCharPosition != posCharPosition)
		{
			posEnd.setCharPosition(posCharPosition);
			posEnd.setLinePosition(posLinePosition);
		}

		if(mDrawLineDataList.size() <= 0)
		{
			return ;
		}
		baseTextData.scrollToPageUp(mTextData, mDrawLineDataList);
		onDrawView(mDummyCanvas);

		BaseTextData.DrawPositionInfo position = baseTextData.getDrawStartPositionInfo();
		pos.setLinePosition(position.getLinePosition());
		pos.setCharPosition(position.getCharPosition());

		mCursor.setLineCount(position.getLinePosition());
		mCursor.setCharCount(position.getCharPosition());

		baseTextData.updateSelect(mTextData, mDrawLineDataList, mCursor.getLineCount(), mCursor.getCharCount());
		scrollToVisibleCursor();
	}
	/**
	 * Hands padding, number strip width, lines and cursor to the layout engine, together with
	 * mDrawLineDataList, which hit testing, paging and selection read afterwards; the off-screen
	 * calls on mDummyCanvas go through here.
	 */
	@Override
	public void onDrawView(Canvas canvas)
	{
		synchronized (this) {
			baseTextData.drawView(canvas, getPaddingRect(), numberLineWidth, mDrawLineDataList, mTextData, mCursor);
		}
	}

	/**
	 * Draws the text between two print positions, such as those from measurePrintDraw, onto the
	 * given canvas.
	 */
	public void onPrintDraw(Canvas canvas, PrintTextPosition startTextPosition, PrintTextPosition endTextPosition)
	{
		synchronized (this) {
			baseTextData.onPrintDraw(canvas, getPaddingRect(), numberLineWidth, mTextData, startTextPosition, endTextPosition);
		}
	}
	/**
	 * Applies the newest redo entry: an InsertUndoData reinserts its chars at its position, a
	 * DeleteUndoData deletes its count backwards from its position, and the inverse of what was
	 * done goes onto the undo stack. Nothing happens when the redo stack is empty.
	 */
	public synchronized void redo()
	{
		BaseUndoData undoData = mRedoManager.getData();
		if(undoData == null){
			return ;
		}

		int linePosition = undoData.getLinePosition();
		int charPosition = undoData.getCharPosition();

		//逆変化で対応する。
		if(undoData instanceof InsertUndoData){
			mCursor.setCharCount(charPosition);
			mCursor.setLineCount(linePosition);

			InsertUndoData insData = (InsertUndoData)undoData;
			ArrayList<HVCharData> textData = insData.getText();

			doInsertString(textData, false);

			DeleteUndoData data = new DeleteUndoData(mCursor.getLineCount(), mCursor.getCharCount(), -1 * textData.size());
			mUndoManager.setData(data, true);
		}else if(undoData instanceof DeleteUndoData){
			mCursor.setCharCount(charPosition);
			mCursor.setLineCount(linePosition);

			DeleteUndoData delData = (DeleteUndoData)undoData;
			ArrayList<HVCharData> list = doDelete(delData.getDeleteSize());
			InsertUndoData data = new InsertUndoData(mCursor.getLineCount(), mCursor.getCharCount(), list);
			mUndoManager.setData(data, true);
		}
	}
	public synchronized int redoCount()
	{
		return mRedoManager.getSize();
	}
	/**
	 * Scrolls the layout to (x, y) and redraws off-screen; returns the engine's result, or the
	 * (0,0) of a new PointF before the first draw.
	 */
	public PointF scrollTo(int x, int y)
	{
		PointF ret = new PointF();
		synchronized (this) {
			if (mDrawLineDataList.size() > 0) {
				ret = baseTextData.scrollTo(x, y, mTextData, mDrawLineDataList);
				onDrawView(mDummyCanvas);
			}
		}

		return ret;
	}

	/**
	 * Asks the layout engine for a scroll point that shows the cursor and scrolls there; before
	 * the first draw nothing happens.
	 */
	public void scrollToVisibleCursor()
	{
		synchronized (this) {
			synchronized (this) {
				if (mDrawLineDataList.size() > 0) {
					Point show = baseTextData.scrollToVisibleCursor(mCursor, mTextData, mDrawLineDataList);
					baseTextData.scrollTo(show.x, show.y, mTextData, mDrawLineDataList);
				}
			}
		}
	}
	/**
	 * Takes the number strip from the text area, from the width for horizontal text and from the
	 * height for vertical text, then keeps room for at least two chars plus padding before passing
	 * the inner size to the layout engine. Example: horizontal text, 4 digits, char width 20 and
	 * width 720 give a strip of 80 and a text width of 640.
	 */
	public synchronized void setCanvasSize(int width, int height)
	{
		//文字入力幅の設定
		int numberLineDigit = mTextEditConfig.getNumberLineDigit();
		if(numberLineDigit == 0)
		{
			numberLineWidth = 0;
		}
		else
		{
			if(mTextEditConfig.isVertical()){
				numberLineWidth = mTextEditConfig.getTextHeight() * numberLineDigit;
				height = (int)(height - numberLineWidth);
			}else{
				numberLineWidth = mTextEditConfig.getTextWidth() * numberLineDigit;
				width = (int)(width - numberLineWidth);
			}
		}

		mCanvasWidth = width;
		mCanvasHeight = height;
		// The off-screen canvas gets the size before the minimum is applied, and is rebuilt only
		// for a positive size, since a bitmap needs one.
		if(mCanvasWidth > 0 && mCanvasHeight > 0)
		{
			createDummyCanvas(mCanvasWidth, mCanvasHeight);
		}

		Rect padding = getPaddingRect();
		//minarea
		if(mCanvasWidth < mTextEditConfig.getTextWidth() * 2 + padding.left + padding.right)
		{
			mCanvasWidth = (int)mTextEditConfig.getTextWidth() * 2 + padding.left + padding.right;

		}
		if(mCanvasHeight < mTextEditConfig.getTextHeight() * 2 + padding.top + padding.bottom)
		{
			mCanvasHeight = (int)(mTextEditConfig.getTextHeight() * 2 + padding.top + padding.bottom);
		}

		baseTextData.setCanvasSize(padding, mCanvasWidth - padding.left - padding.right, mCanvasHeight - padding.top - padding.bottom);

		// In SELECT the marks are placed against the new layout, so a draw runs first.
		if(mMode == MODE.SELECT){
			onDrawView(mDummyCanvas);
			baseTextData.updateSelect(mTextData, mDrawLineDataList, mCursor.getLineCount(), mCursor.getCharCount());
		}
	}
	public void setComposingCursorPosition(int composingCursorPosition)
	{
		mCursor.setComposingCursorPosition(composingCursorPosition);
	}
	public void setComposingText(String composingText)
	{
		mCursor.setComposingText(composingText);
	}
	/**
	 * Inverse of getCursorPosition: subtracts line lengths until the offset fits in a line.
	 * Example: lines of 4 and 3 chars and offset 5 give (1,1). An offset at or past the total
	 * leaves the cursor unchanged.
	 */
	public synchronized void setCursorPosition(int charPosition)
	{
		for(int ii=0;ii<mTextData.size();ii++){
			HVLineData ld = mTextData.get(ii);
			if(charPosition < ld.getCharCount()){
				mCursor.setLineCount(ii);

				mCursor.setCharCount(charPosition);

				scrollToVisibleCursor();
				return;
			}
			charPosition -= ld.getCharCount();
		}
	}

	public void setDefaultUTF8Mode(boolean utf8)
	{
		mDefaultUTF8Mode = utf8;
	}
	public void setMark(TextPosition startPosition, TextPosition endPosition)
	{
		baseTextData.setMark(startPosition, endPosition);
	}

	/**
	 * Returns true only when the mode really changed. Entering SELECT on an EOF char is refused
	 * and the mode stays EDIT; otherwise the layout engine starts a selection at the cursor.
	 * Switching to EDIT stops the selection.
	 */
	public boolean setMode(MODE mode)
	{
		boolean ret = false;

		if(mMode != mode) {
			mMode = mode;
			ret = true;

			if(mMode == MODE.SELECT){

				if(getCursorCharData().isEOF())
				{
					mMode = MODE.EDIT;
					ret = false;
				}
				else
				{
					baseTextData.startSelect(this, mTextData, mDrawLineDataList, mCursor.getLineCount(), mCursor.getCharCount());
				}
			}else if(mMode == MODE.EDIT){
				baseTextData.stopSelect(this);
			}
		}
		return ret;
	}
	/**
	 * Passes the composing range to the cursor; returns true only when the end fits within the
	 * composing text and the start is at least 1.
	 */
	public boolean setSelection(int composingCursorPosition, int composingCursorEndPosition)
	{
		boolean ret = false;
		mCursor.setSelectComposing(composingCursorPosition, composingCursorEndPosition);

		String composingText = mCursor.getComposingText();
		if(composingText.length() >= composingCursorEndPosition){
			ret = composingCursorPosition >= 1;
		}
		return ret;
	}

	/**
	 * Replaces the document: the text becomes chars, an EOF char is appended, and the list is
	 * split into lines on the placeholder char; the cursor goes to (0,0) and both histories are
	 * cleared.
	 */
	public void setText(String text)
	{
		mTextData.clear();

		ArrayList<HVCharData> charList = HVTextUtil.convertToHVCharData(mTextEditConfig, text);
		EOFCharData eofTmp = new EOFCharData(mTextEditConfig);
		charList.add(eofTmp);
		ArrayList<ArrayList<HVCharData>> stringArray = HVTextUtil.splitByChar(charList, HVTextUtil.createPlaceholderCharData(mTextEditConfig));

		for(int ii=0;ii<stringArray.size();ii++)
		{
			HVLineData lineData = new HVLineData(mTextEditConfig, mCanvasWidth, mCanvasHeight);
			lineData.setText(stringArray.get(ii));
			mTextData.add(ii, lineData);
		}

		clearCursor();
		clearUndo();
		clearRedo();
	}

	/**
	 * Keeps the current undo limit.
	 */
	public void setTextEditConfig(HVTextEditConfig textEditConfig, int width, int height)
	{
		setTextEditConfig(textEditConfig, width, height, mUndoManager.getUndoSize());
	}

	/**
	 * Applies the newest undo entry: an InsertUndoData reinserts its removed chars at its
	 * position, a DeleteUndoData deletes its count backwards from its position, and the inverse
	 * goes onto the redo stack. Example: after typing three chars the entry deletes 3 backwards,
	 * and redo then holds those three chars to reinsert.
	 */
	public synchronized void undo()
	{
		BaseUndoData undoData = mUndoManager.getData();
		if(undoData == null){
			return ;
		}

		int linePosition = undoData.getLinePosition();
		int charPosition = undoData.getCharPosition();

		//逆変化で対応する。
		if(undoData instanceof InsertUndoData){
			mCursor.setCharCount(charPosition);
			mCursor.setLineCount(linePosition);

			InsertUndoData insData = (InsertUndoData)undoData;
			ArrayList<HVCharData> textData = insData.getText();

			doInsertString(textData, false);

			DeleteUndoData data = new DeleteUndoData(mCursor.getLineCount(), mCursor.getCharCount(), -1 * textData.size());
			mRedoManager.setData(data);
		}else if(undoData instanceof DeleteUndoData){
			mCursor.setCharCount(charPosition);
			mCursor.setLineCount(linePosition);

			DeleteUndoData delData = (DeleteUndoData)undoData;
			ArrayList<HVCharData> list = doDelete(delData.getDeleteSize());
			InsertUndoData data = new InsertUndoData(mCursor.getLineCount(), mCursor.getCharCount(), list);
			mRedoManager.setData(data);
		}
	}

	public synchronized int undoCount()
	{
		return mUndoManager.getSize();
	}

	/**
	 * Sets the same limit on both stacks.
	 */
	public synchronized void undoSize(int undoSize)
	{
		mUndoManager.setUndoSize(undoSize);
		mRedoManager.setUndoSize(undoSize);
	}
	/**
	 * Switches the layout engine only when the direction changes, so an engine of the right kind
	 * keeps its state. The config is then copied into the held object, and the canvas size and
	 * both undo limits are applied.
	 */
	public void setTextEditConfig(HVTextEditConfig textEditConfig, int width, int height, int undoSize)
	{
		if(textEditConfig.isVertical()){
			if(!(baseTextData instanceof VTextData)) {
				baseTextData = new VTextData();
			}
		}else{
			if(!(baseTextData instanceof HTextData)) {
				baseTextData = new HTextData();
			}
		}

		mTextEditConfig.copy(textEditConfig);
		baseTextData.setTextEditConfig(mTextEditConfig);
		setCanvasSize(width, height);

		mUndoManager.setUndoSize(undoSize);
		mRedoManager.setUndoSize(undoSize);
	}

}
