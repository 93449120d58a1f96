/*
 * Keeps a document's characters as a list of wrapped lines and lays them out for horizontal or
 * vertical writing. setText, addText and insertText split characters into HVOneLineData lines.
 * Each line takes characters until the canvas extent along the writing direction is used up, and
 * only the first line is shortened by the indent. setCanvasSize compares the config and canvas
 * with the values it last saw and sets a flag. calculateOneLine rewraps lazily when
 * getOneLineDataList, draw, getWidth or getHeight call it. Lookups, hit tests, search and
 * character access turn a global character index into a line-local one by subtracting each earlier
 * line's character count.
 */
package net.jallanor.texteditor.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;

/**
 * 複数行の文字データクラス。
 */
public class HVLineData {

	/** テキスト編集設定。*/
	private HVTextEditConfig mTextEditConfig;
	/** 画面の高さ。*/
	private int              mCanvasHeight;
	/** 画面の幅。*/
	private int              mCanvasWidth;
	/** 縦書き、横書き。*/
	private boolean          mIsVertical;
	/** 字下げの有無。*/
	private boolean          mCharIndentationEnable;
	/** 文字設定のハッシュ値。*/
	private int              mCharSettingHashCode;
	
	/** 文字データ。*/
	private ArrayList<HVOneLineData> mHVOneLineDataList = new ArrayList<HVOneLineData>();
	/**
	 * Rewraps first if a recalculation is pending, then returns the live list itself, so a caller
	 * that changes it changes this object.
	 */
	public ArrayList<HVOneLineData> getOneLineDataList() {
		calculateOneLine( );
		return mHVOneLineDataList;
	}
	
	/** 再計算が必要か。*/
	private boolean DoCalculate = false;
	
	
	/**
	 * コンストラクタ。
	 * @param textEditConfig テキスト編集設定。
	 * @param canvasWidth 画面の幅。
	 * @param canvasHeight 画面の高さ。
	 */
	public HVLineData( HVTextEditConfig textEditConfig, int canvasWidth, int canvasHeight ) {
		
		mTextEditConfig = textEditConfig;

		// Snapshot of the settings that decide wrapping; setCanvasSize compares the config with
		// these to tell whether the lines must be rebuilt.
		mIsVertical            = textEditConfig.isVertical( );
		mCharIndentationEnable = textEditConfig.mCharIndentation;
		mCharSettingHashCode   = textEditConfig.getCharSettingManager( ).hashCode( );
		
		// The canvas fields still hold 0 here, so a nonzero size along the wrap axis marks a
		// recalculation; with the list still empty, the next calculateOneLine leaves one empty
		// line.
		setCanvasSize( canvasWidth, canvasHeight );
		
	}
	
	
	/**
	 * 文字の幅、高さを設定から再取得し、一行の文字数を再計算。
	 */
	private void calculateOneLine( ){
		
		// Work is done only after setCanvasSize has flagged a change, so repeated draws do not
		// rewrap every time.
		if( DoCalculate == false ) return;

		// Only the first rebuilt line gets the canvas extent minus the indent; every later line is
		// opened with the full extent.
		Point indentSize = getIndentationSize();
		
		ArrayList<HVOneLineData> newList = new ArrayList<HVOneLineData>();
		HVOneLineData oneLine = new HVOneLineData( mTextEditConfig, mCanvasWidth-indentSize.x, mCanvasHeight-indentSize.y );
		
		for( int i=0; i<mHVOneLineDataList.size(); i++ ){
			
			ArrayList<HVCharData> list = mHVOneLineDataList.get(i).getData();
			
			for( int j=0; j<list.size(); j++ ){
				
				HVCharData hvCharData = list.get(j);
				// Each character's metrics are refreshed from the config before it is measured,
				// since a changed character setting can change its size.
				hvCharData.updateConfig( );
				
				// When the current line refuses the character, that line is closed and the
				// character opens a new full-size line.
				if( oneLine.addChar( hvCharData ) == false ){
					
					newList.add( oneLine );
					oneLine = new HVOneLineData( mTextEditConfig, mCanvasWidth, mCanvasHeight );
					
					oneLine.addChar( hvCharData );
					
				}
				
			}
			
		}
		// The last line is always kept, even when partial or empty, so an empty document rewraps
		// into one empty line.
		newList.add( oneLine );
		mHVOneLineDataList = newList;
		// Cleared only after the new list is in place, so the next call skips the work until
		// setCanvasSize flags again.
		DoCalculate = false;
		
	}


	/**
	 * 文字インデントーションのサイズを求める。
	 * @return インデントのサイズ。
	 */
	private Point getIndentationSize() {

		Point indentSize = new Point();
		// A zero Point means no indent; with indentation on, one character height is reserved for
		// vertical writing, or one character width for horizontal.
		if( mTextEditConfig.mCharIndentation ) {
			if( mTextEditConfig.isVertical( ) ) indentSize.y = (int)mTextEditConfig.getTextHeight( );
			else                                indentSize.x = (int)mTextEditConfig.getTextWidth( );
		}
		return indentSize;
		
	}


	/**
	 * テキストを改行。
	 * @param charData 文字のリスト。
	 */
	private void makeOneLineDataList( ArrayList<HVCharData> charData ) {
		
		// Each line is added as soon as it is created, so no trailing add is needed. As in
		// calculateOneLine, the first line here is shortened by the indent.
		mHVOneLineDataList = new ArrayList<HVOneLineData>();
		Point indentSize = getIndentationSize();
		HVOneLineData line =  new HVOneLineData( mTextEditConfig, mCanvasWidth-indentSize.x, mCanvasHeight-indentSize.y );
		
		// 行は作成時にリストへ追加する。
		mHVOneLineDataList.add( line );
		for( int i=0; i<charData.size(); i++ ){
			
			HVCharData hvCharData = charData.get(i);
			if( line.addChar( hvCharData ) == false ){
				
				line =  new HVOneLineData( mTextEditConfig, mCanvasWidth, mCanvasHeight );
				mHVOneLineDataList.add( line );
				line.addChar( hvCharData );
				
			}
			
		}
		
	}
	
	
	/**
	 * テキストを追加。
	 * @param s 追加するテキスト。
	 */
	public void addText( String s ) {

		HVOneLineData hvOneLineData;
		// With no lines yet, a full-size line is started, without the indent that the other
		// builders give the first line.
		if( mHVOneLineDataList.size( ) == 0 ){
			hvOneLineData = new HVOneLineData( mTextEditConfig, mCanvasWidth, mCanvasHeight );
			mHVOneLineDataList.add( hvOneLineData );
		} else {
			hvOneLineData = mHVOneLineDataList.get( mHVOneLineDataList.size( ) - 1 );
		}
		
		HVCharData lastChar = null;
		// getLastCharData reads index size-1, so it is called only when the last line holds a char.
		HVCharData lastCharData = hvOneLineData.getData( ).size( ) > 0 ? hvOneLineData.getLastCharData( ) : null;
		// A trailing EOF marker is lifted off so the new text goes in front of it; it is put back
		// after the loop.
		if( lastCharData != null && lastCharData.isEOF( ) ){
			lastChar = lastCharData;
			ArrayList<HVCharData> charDataList = hvOneLineData.getData( );
			charDataList.remove( charDataList.size( ) - 1 );
		}
		
        // i advances once at the bottom of the loop and once more for a surrogate pair, so a pair
        // becomes one HVCharData holding both UTF-16 units. Example: for a pair followed by 'a', i
        // takes 0, 2, then 3.
        for ( int i = 0; i < s.length(); ) {
        	
        	HVCharData hvCharData;
            char[] utf16 = null;
        	char c = s.charAt( i );
            if (i + 1 < s.length()) {
            	char c1 = s.charAt( i + 1 );
                if (Character.isSurrogatePair(c, c1)) {
                    i++;
                    utf16 = new char[] { c, c1 };
                }
            }
            if ( utf16 == null ) {
                utf16 = new char[] { c };
            }
            hvCharData = new HVCharData( mTextEditConfig );
            hvCharData.setChar( utf16 );
            
			// New characters go on the last line until it is full; overflow opens a new full-size
			// line that is added to the list at once.
			if( hvOneLineData.addChar( hvCharData ) == false ){
				
				hvOneLineData = new HVOneLineData( mTextEditConfig, mCanvasWidth, mCanvasHeight );
				mHVOneLineDataList.add( hvOneLineData );
				hvOneLineData.addChar( hvCharData );
				
				
			}
			i = i + 1;
			
        }
		
		// The EOF marker goes back at the very end, on a new line if the last one has no room for
		// it.
		if( lastChar != null && hvOneLineData.addChar( lastChar ) == false ){
			hvOneLineData = new HVOneLineData( mTextEditConfig, mCanvasWidth, mCanvasHeight );
			mHVOneLineDataList.add( hvOneLineData );
			hvOneLineData.addChar( lastChar );
		}
		
		
	}
	
	
	
	/**
	 * テキストを挿入。
	 * @param charIndex 挿入位置。
	 * @param s 挿入するテキスト。
	 */
	public void insertText( int charIndex, String s ) {
		
		// テキスト取得。
		ArrayList<HVCharData> charData = new ArrayList<HVCharData>();
		// All lines are flattened into one list so the insertion can use a global character index.
		for( int i=0; i<mHVOneLineDataList.size(); i++ ){
			ArrayList<HVCharData> list = mHVOneLineDataList.get(i).getData();
			for( int j=0; j<list.size(); j++ ){
				charData.add( list.get(j) );
			}
		}
		
		// テキストを挿入。
		ArrayList<HVCharData> insertChars = HVTextUtil.convertToHVCharData( mTextEditConfig, s );
		// Adding at charIndex+i keeps the inserted characters in order; charIndex must lie between
		// 0 and the current character count.
		for( int i=0; i<insertChars.size(); i++ ){
			charData.add( charIndex + i, insertChars.get(i) );
		}
		
		// テキストを改行。
		makeOneLineDataList( charData );
		
	}
	
	
	/**
	 * 指定した文字の位置を取得。
	 * @param charIndex 取得したい文字の位置。
	 * @return 文字のバウンダリー。
	 */
	public RectF measurePosition( int charIndex ) {
		
		RectF rectF = new RectF();

		// i is declared outside the loops so the checks after them can tell whether the character
		// was found, and on which line.
		int i=0;
		int lineBetweenSize = mTextEditConfig.getBetweenLineSize();
		// Vertical columns run right to left from x = 0: each skipped line moves the right edge
		// left by one column width plus the line spacing, and the found box spans from that edge
		// minus one column width up to the edge, with top and bottom taken from the line.
		if( mTextEditConfig.isVertical( ) ) {
			
			for( i=0; i<mHVOneLineDataList.size(); i++ ){

				HVOneLineData onLine = mHVOneLineDataList.get(i);
				if( charIndex < onLine.getData().size() ){
					
					RectF oneLineRectF = onLine.measurePosition(charIndex);
					rectF.left  = rectF.right + oneLineRectF.left;
					rectF.top = oneLineRectF.top;
					rectF.bottom = oneLineRectF.bottom;
					break;
					
				} else {
					
					// charIndex becomes local to the next line by subtracting the count of the
					// line just passed.
					charIndex = charIndex - onLine.getData().size();
					rectF.right = rectF.right - (lineBetweenSize+mTextEditConfig.getTextWidth());
					
				}
				
			}
			
		} else {
			
			// Each skipped line moves top down by one text height plus spacing, and the line-local
			// box is offset by that top. Example: text height 30 and spacing 10 give top 80 for a
			// character in the third line.
			for( i=0; i<mHVOneLineDataList.size(); i++ ){
				
				HVOneLineData onLine = mHVOneLineDataList.get(i);
				if( charIndex < onLine.getData().size() ){
					
					RectF oneLineRectF = onLine.measurePosition(charIndex);
					rectF.left  = oneLineRectF.left;
					rectF.right = oneLineRectF.right;
					rectF.bottom = rectF.top + oneLineRectF.bottom;
					break;
					
				} else {
					
					charIndex = charIndex - onLine.getData().size();
					rectF.top = rectF.top + (lineBetweenSize+mTextEditConfig.getTextHeight());
					
				}
				
			}
			
		}
		
		// Only a character found in the first line is shifted by the indent, matching how that
		// line alone was shortened.
		if( i == 0 ){
			Point indentSize = getIndentationSize();
			rectF.left += indentSize.x;
			rectF.right += indentSize.x;
			rectF.top += indentSize.y;
			rectF.bottom += indentSize.y;
		}
		
		// 見つからない場合は、Nullを返す。
		if( i == mHVOneLineDataList.size() ) rectF = null;
		
		return rectF;
		
	}
	
	
	/**
	 * 画面サイズを設定。
	 * @param canvasWidth 画面の幅。
	 * @param canvasHeight 画面の高さ。
	 */
	public void setCanvasSize( int canvasWidth, int canvasHeight ) {

		// Only the extent that lines wrap along triggers a rewrap: height for vertical writing,
		// width for horizontal; both sizes are still stored below.
		if( mTextEditConfig.isVertical( ) == true ){
			if( mCanvasHeight != canvasHeight ) DoCalculate = true;
		} else {
			if( mCanvasWidth != canvasWidth ) DoCalculate = true;
		}
		
		// 縦書き、横書きの設定。
		if( mIsVertical != mTextEditConfig.isVertical( ) ) {
			mIsVertical = mTextEditConfig.isVertical( );
			DoCalculate = true;
		}
		
		// 文字設定。
		if( mCharSettingHashCode != mTextEditConfig.getCharSettingManager( ).hashCode( ) ){
			mCharSettingHashCode = mTextEditConfig.getCharSettingManager( ).hashCode( );
			DoCalculate = true;
		}
		
		// 字下げの有無。
		if( mCharIndentationEnable != mTextEditConfig.mCharIndentation ) {
			mCharIndentationEnable = mTextEditConfig.mCharIndentation;
			DoCalculate = true;
		}
		
		// 画面サイズを更新。
		mCanvasWidth  = canvasWidth;
		mCanvasHeight = canvasHeight;
		
	}
	
	
	/**
	 * 文字列を設定。
	 * @param s 文字列。
	 */
	public void setText( String s ) {
		// Plain text is set without the EOF marker.
		setText( s, false );
	}
	
	
	/**
	 * 文字列を設定。
	 * @param text     文字列。
	 * @param blnReset 終端文字を追加するか。
	 */
	public void setText( String text, boolean blnReset ) {
		
		// The list is replaced at once and filled as lines complete; the last line is added after
		// the loop, so the result holds at least one line.
		mHVOneLineDataList = new ArrayList<HVOneLineData>();
		
		Point indentSize = getIndentationSize();
		HVOneLineData onLine = new HVOneLineData( mTextEditConfig, mCanvasWidth-indentSize.x, mCanvasHeight-indentSize.y );
        // Surrogate pairs are joined into one character the same way as in addText.
        for ( int i = 0; i < text.length(); ) {
        	
        	HVCharData hvCharData;
            char[] utf16 = null;
        	char c = text.charAt( i );
            if (i + 1 < text.length()) {
            	char c1 = text.charAt( i + 1 );
                if (Character.isSurrogatePair(c, c1)) {
                    i++;
                    utf16 = new char[] { c, c1 };
                }
            }
            if ( utf16 == null ) {
                utf16 = new char[] { c };
            }
            hvCharData = new HVCharData( mTextEditConfig );
            hvCharData.setChar( utf16 );
        	
			if( onLine.addChar( hvCharData ) == false ){
				
				mHVOneLineDataList.add( onLine );
				onLine = new HVOneLineData( mTextEditConfig, mCanvasWidth, mCanvasHeight );
				onLine.addChar( hvCharData );
				
			}
			i = i + 1;
			
        }
		
		// 終端文字を行末に追加。
		if( blnReset ){
			
			// The EOF marker is placed after all text, wrapping to a new line when the current one
			// has no room.
			HVCharData hvCharData = new EOFCharData( mTextEditConfig );
			if( onLine.addChar( hvCharData ) == false ){
				
				mHVOneLineDataList.add( onLine );
				onLine = new HVOneLineData( mTextEditConfig, mCanvasWidth, mCanvasHeight );
				onLine.addChar( hvCharData );
				
			}
			
		}
		
		mHVOneLineDataList.add( onLine );
		
	}
	
	
	/**
	 * 文字リストを設定。
	 * @param hvCharList 文字リスト。
	 */
	public void setText( ArrayList<HVCharData> hvCharList ) {

		// Builds into a new list and swaps it in at the end; the given HVCharData objects are
		// placed as they are, without updateConfig.
		ArrayList<HVOneLineData> newHVOneLineDataList = new ArrayList<HVOneLineData>();
		
		Point indentSize = getIndentationSize();
		HVOneLineData line = new HVOneLineData( mTextEditConfig, mCanvasWidth-indentSize.x, mCanvasHeight-indentSize.y );
		for( int i=0; i<hvCharList.size(); i++ ){
			
			HVCharData hvCharData = hvCharList.get(i);
        	
			if( line.addChar( hvCharData ) == false ){
				
				newHVOneLineDataList.add( line );
				line = new HVOneLineData( mTextEditConfig, mCanvasWidth, mCanvasHeight );
				line.addChar( hvCharData );
				
			}
			
		}
		
		newHVOneLineDataList.add( line );

		mHVOneLineDataList = newHVOneLineDataList; 
		
	}


	/**
	 * 文字を描画。
	 * @param canvas      描画キャンパス。
	 * @param startPoint  文字を表示する開始座標。
	 * @param counter     カーソルを表示する位置 ( 大きな変数を渡して、[0]を0からカウントアップさせるとカーソル位置に表示される ) 。
	 * @param b1          背景色。nul以外を渡すと有効。
	 * @param from        開始文字インデックス。
	 * @param to          終了文字インデックス。
	 * @return カーソルの座標。
	 */
	public PointF draw( Canvas canvas, PointF startPoint, int[] counter, Paint b1, int from, int to ) {
		// Clears the background of characters outside the highlight range by default.
		return draw( canvas, startPoint, counter, b1, from, to, true );
	}
	
	
	/**
	 * 文字を描画。
	 * @param canvas      描画キャンパス。
	 * @param startPoint  文字を表示する開始座標。
	 * @param counter     カーソルを表示する位置 ( 大きな変数を渡して、[0]を0からカウントアップさせるとカーソル位置に表示される ) 。
	 * @param paint       背景色。nul以外を渡すと有効。
	 * @param from        開始文字インデックス。
	 * @param to          終了文字インデックス。
	 * @param resetBackColor データの背景色をリセットするか。
	 * @return カーソルの座標。
	 */
	public PointF draw( Canvas canvas, PointF startPoint, int[] counter, Paint paint, int from, int to, boolean resetBackColor ) {
		
		// Rewraps first if needed so drawing and the returned cursor point use the current layout.
		calculateOneLine( );
		
		int lineBetweenSize = mTextEditConfig.getBetweenLineSize();
		
		PointF updatePoint = null;
		
		Point ip = getIndentationSize();
		for( int i=0; i<mHVOneLineDataList.size(); i++ ){
			
			HVOneLineData data = mHVOneLineDataList.get(i);

			// In vertical writing startPoint marks the right edge of the next column, so it moves
			// left by one text width before each line; the returned cursor x gets that width added
			// back at the end.
			if( mTextEditConfig.isVertical( ) ) startPoint.x = startPoint.x - mTextEditConfig.getTextWidth( );
			// The indent is added for the first line only and taken back after it, since
			// startPoint is the caller's object and keeps moving from line to line.
			if( i == 0 ) {
				startPoint.x = startPoint.x + ip.x;
				startPoint.y = startPoint.y + ip.y;
			}
			
			// 一行分を描画。最初にカーソル座標が得られた行の座標を返す。
			if( updatePoint == null ) {
				updatePoint = data.draw( canvas, startPoint, counter, paint, from, to, resetBackColor );
			} else {
				data.draw( canvas, startPoint, counter, paint, from, to, resetBackColor );
			}

			if( i == 0 ) {
				startPoint.x = startPoint.x - ip.x;
				startPoint.y = startPoint.y - ip.y;
			}
			
			// Horizontal lines advance down by one text height plus spacing; vertical ones move
			// left only by the spacing here, the width having been subtracted above. No spacing
			// follows the last line.
			if( mTextEditConfig.isVertical( ) ){
				if( i == mHVOneLineDataList.size()-1 ) {
				} else {
					startPoint.x = startPoint.x - lineBetweenSize;
				}
			} else {
				startPoint.y = startPoint.y + mTextEditConfig.getTextHeight( );
				if( i == mHVOneLineDataList.size()-1 ) {
				} else {
					startPoint.y = startPoint.y + lineBetweenSize;
				}
			}
			
			// 背景色の適応範囲外の場合、背景色を元に戻す。
			if( paint != null ) {
				
				int size = data.getCharCount();
				
				// from and to are shifted by this line's count so they become local to the next
				// line, and -1 stays unbounded; once to drops below zero the highlight is over and
				// paint is cleared. Example: from 3, to 7, lines of 5: the first line highlights 3
				// to 4, the second 0 to 2, and later lines none.
				if( from != -1 ){
					from = from - size;
					if( from < 0 ) from = 0;
				}
				if( to != -1 ){
					to = to - size;
					if( to < 0 ) {
						to = 0;
						paint = null;
					}
				}
				
			}
			
		}
		
		if( updatePoint != null && mTextEditConfig.isVertical( ) ){
			updatePoint.x = updatePoint.x + mTextEditConfig.getTextWidth( );
		}
		
		return updatePoint;
		
	}
	
	
	/**
	 * 文字を描画。
	 * @param canvas      描画キャンパス。
	 * @param startPoint  文字を表示する開始座標。
	 * @param counter     カーソルを表示する位置 ( 大きな変数を渡して、[0]を0からカウントアップさせるとカーソル位置に表示される ) 。
	 * @param b1          背景色。nul以外を渡すと有効。
	 * @param from        開始文字インデックス。
	 * @param to          終了文字インデックス。
	 * @param fromLine    開始行。
	 * @param toLine      終了行。
	 * @return カーソルの座標。
	 */
	public PointF draw( Canvas canvas, PointF startPoint, int[] counter, Paint b1, int from, int to, int fromLine, int toLine ) {
		return draw( canvas, startPoint, counter, b1, from, to, fromLine, toLine, true );
	}
	
	
	/**
	 * 文字を描画。
	 * @param canvas      描画キャンパス。
	 * @param startPoint  文字を表示する開始座標。
	 * @param counter     カーソルを表示する位置 ( 大きな変数を渡して、[0]を0からカウントアップさせるとカーソル位置に表示される ) 。
	 * @param b1          背景色。nul以外を渡すと有効。
	 * @param from        開始文字インデックス。
	 * @param to          終了文字インデックス。
	 * @param fromLine    開始行。
	 * @param toLine      終了行。
	 * @param resetBackColor データの背景色をリセットするか。
	 * @return カーソルの座標。
	 */
	public PointF draw( Canvas canvas, PointF startPoint, int[] counter, Paint b1, int from, int to, int fromLine, int toLine, boolean resetBackColor ) {

		calculateOneLine( );
		
		int lineBetweenSize = mTextEditConfig.getBetweenLineSize();
		
		PointF updatePoint = null;
		
		Point ip = getIndentationSize();
		// Lines fromLine through toLine are drawn, both ends included, and both must be valid line
		// indices. from, to and the counter count from the start of fromLine, since only lines
		// drawn here shift them.
		for( int i=fromLine; i<=toLine; i++ ){

			HVOneLineData data = mHVOneLineDataList.get(i);
			
			if( mTextEditConfig.isVertical( ) ) startPoint.x = startPoint.x - mTextEditConfig.getTextWidth( );
			if( i == 0 ) {
				startPoint.x = startPoint.x + ip.x;
				startPoint.y = startPoint.y + ip.y;
			}

			// 一行分を描画。最初にカーソル座標が得られた行の座標を返す。
			if( updatePoint == null ) {
				updatePoint = data.draw( canvas, startPoint, counter, b1, from, to, resetBackColor );
			} else {
				data.draw( canvas, startPoint, counter, b1, from, to, resetBackColor );
			}
			
			if( i == 0 ) {
				startPoint.x = startPoint.x - ip.x;
				startPoint.y = startPoint.y - ip.y;
			}
			
			if( mTextEditConfig.isVertical( ) ){
				// Spacing is skipped after toLine, the last line drawn.
				if( i == toLine ) {
				} else {
					startPoint.x = startPoint.x - lineBetweenSize;
				}
			} else {
				startPoint.y = startPoint.y + mTextEditConfig.getTextHeight( );
				if( i == toLine ) {
				} else {
					startPoint.y = startPoint.y + lineBetweenSize;
				}
			}
			
			// 背景色の適応範囲外の場合、背景色を元に戻す。
			if( b1 != null ) {
				
				int size = data.getCharCount();
				
				if( from != -1 ){
					from = from - size;
					if( from < 0 ) from = 0;
				}
				if( to != -1 ){
					to = to - size;
					if( to < 0 ) {
						to = 0;
						b1 = null;
					}
				}
				
			}
			
		}
		
		if( updatePoint != null && mTextEditConfig.isVertical( ) ){
			updatePoint.x = updatePoint.x + mTextEditConfig.getTextWidth( );
		}
		
		return updatePoint;
		
	}
	
	
	/**
	 * 幅を取得。
	 * @return 幅。
	 */
	public float getWidth( ) {

		calculateOneLine( );
		
		float v = mTextEditConfig.getTextWidth();
		// Vertical writing gives one column width per line plus spacing between them, e.g. 3 lines
		// of width 20 with spacing 4 give 68; horizontal writing gives one character width.
		if( mTextEditConfig.isVertical( ) ){
			int size = mHVOneLineDataList.size(); 
			v = v * size;
			if( size > 0 ) v = v + mTextEditConfig.getBetweenLineSize()*(size-1);
		}
		
		return v;
		
	}
	
	
	/**
	 * 高さを取得。
	 * @return 高さ。
	 */
	public float getHeight( ) {

		calculateOneLine( );
		
		float v = mTextEditConfig.getTextHeight();
		// Horizontal writing stacks lines, so the height is one text height per line plus spacing
		// between them; vertical writing gives one text height.
		if( mTextEditConfig.isVertical( ) == false ){
			int size = mHVOneLineDataList.size(); 
			v = v * size;
			if( size > 0 ) v = v + mTextEditConfig.getBetweenLineSize()*(size-1);
		}
		
		return v;
		
	}
	
	
	/** 文字数を取得。
	 * @return 文字数。 */
	public int getCharCount() {

		int count = 0;
		// A rewrap only moves characters between lines, so the total is the same whether or not
		// one is pending.
		for( int i=0; i<mHVOneLineDataList.size(); i++ ){
			count = count + mHVOneLineDataList.get(i).getCharCount();
		}
		return count;
		
	}

	
	/**
	 * 指定した座標が文字の位置かどうか判定、文字の位置のインデックスを返す。
	 * @param x 指定座標。
	 * @param y 指定座標。
	 * @return 文字の位置。文字の範囲外の場合、-1を返す。
	 */
	public int hitCharData( float x, float y ) {
		
		// Stays zero except for the first line, which alone is shifted by the indent.
		Point indentSize = new Point();
		int indexCount;
		int ret = -1;
		
		int lineBetweenSize = mTextEditConfig.getBetweenLineSize();
		if( mTextEditConfig.isVertical( ) ){

			// Vertical columns extend left from x = 0, so x is negated to count columns from the
			// right.
			x = -x;
			int line = (int)(x / (mTextEditConfig.getTextWidth( )+lineBetweenSize));
			
			if( line >= 0 && line < mHVOneLineDataList.size() ){
				
				HVOneLineData hvOneLineData = mHVOneLineDataList.get( line );
				if( line == 0 ) indentSize = getIndentationSize();
				ret = hvOneLineData.hitCharData( x-line*mTextEditConfig.getTextWidth( ) - indentSize.x, y - indentSize.y );
				
				// A line-local hit becomes a global index by adding the character counts of all
				// earlier lines.
				if( ret != -1 ) {
					indexCount = 0;
					for( int i=0; i<line; i++ ){
						indexCount += mHVOneLineDataList.get(i).getCharCount();
					}
					ret = ret + indexCount;
				}
				
			}
			
		} else {
			
			// Example: text height 30 and spacing 10 with y = 85 give 85 / 40 = 2, the third line.
			int line = (int)(y / (mTextEditConfig.getTextHeight( )+lineBetweenSize));
			
			// Coordinates past the last line leave ret at -1.
			if( line >= 0 && line < mHVOneLineDataList.size() ){
				HVOneLineData hvOneLineData = mHVOneLineDataList.get( line );
				if( line == 0 ) indentSize = getIndentationSize();
				ret = hvOneLineData.hitCharData( x - indentSize.x, (y-line*mTextEditConfig.getTextHeight( )) - indentSize.y );
				
				if( ret != -1 ) {
					indexCount = 0;
					for( int i=0; i<line; i++ ){
						indexCount += mHVOneLineDataList.get(i).getCharCount();
					}
					ret = ret + indexCount;
				}
			}
			
		}
		
		return ret;
		
	}
	
	
	/**
	 * 文字リストを取得。
	 * @return 文字リスト。
	 */
	public ArrayList<HVCharData> getText( ) {
		
        // The returned list is new, but it holds the same HVCharData objects as the lines.
        ArrayList<HVCharData> hvCharList = new ArrayList<HVCharData>();
        
		for( int i=0; i<mHVOneLineDataList.size(); i++ ){
			hvCharList.addAll( mHVOneLineDataList.get(i).getData() );
		}
		
		return hvCharList;
		
	}
	
	
	/**
	 * テキストを検索。
	 * @param hvCharDataList 検索するテキスト。
	 * @param from 開始文字インデックス。
	 * @return 検索したテキストのインデックス。見つからない場合は-1を返す。
	 */
	public int findText( ArrayList<HVCharData> hvCharDataList, int from ) {

		int ret = -1;
		
		// The text is flattened so the match can run across line breaks.
		ArrayList<HVCharData> list = new ArrayList<HVCharData>();
		for( int i=0; i<mHVOneLineDataList.size(); i++ ){
			list.addAll( mHVOneLineDataList.get(i).getData() );
		}
		
		// Returns the first match starting at from or later, else -1. An empty pattern matches at
		// from whenever from is at most the text length.
		for( int i=from; i<=list.size()-hvCharDataList.size(); i++ ){
			
			int j=0;
			for( j=0; j<hvCharDataList.size(); j++ ){
				
				HVCharData ec1 = hvCharDataList.get(j);
				HVCharData ec2 = list.get(i+j);
				
				// isSame decides a match and the inner loop stops at the first mismatch, so j
				// reaches the pattern size only on a full match.
				if( ec1.isSame( ec2 ) == false ) break;
				
			}
			
			// テキストが全て一致した場合、中断。
			if( j == hvCharDataList.size() ){
				ret = i;
				break;
			}
			
		}
		
		return ret;
		
	}

	
	/**
	 * テキストを検索。
	 * @param hvCharDataList 検索するテキスト。
	 * @return 検索したテキストのインデックス。見つからない場合は、-1を返す。
	 */
	public int findTextForward( ArrayList<HVCharData> hvCharDataList ) {
		
		// Searches the whole text, from the end back to the start.
		return findTextForward( hvCharDataList, 0, getCharCount() );
		
	}


	/**
	 * 逆方向にテキストを検索。
	 * @param hvCharDataList 検索するテキスト。
	 * @param startIndex 開始位置。
	 * @param endIndex 終了位置。
	 * @return 検索したテキストのインデックス。見つからない場合は、-1を返す。
	 */
	public int findTextForward( ArrayList<HVCharData> hvCharDataList, int startIndex, int endIndex ) {

		int ret = -1;
		
		ArrayList<HVCharData> list = new ArrayList<HVCharData>();
		for( int i=0; i<mHVOneLineDataList.size(); i++ ){
			list.addAll( mHVOneLineDataList.get(i).getData() );
		}
		
		// Start positions are scanned from the last one whose match still ends by endIndex down to
		// startIndex, so the result is the last occurrence lying inside that range. Example: text
		// abcabc, pattern bc, range 0 to 6 starts at 4 and returns 4.
		for( int i=endIndex-hvCharDataList.size(); i>=startIndex; i-- ){
			
			int j=0;
			for( j=0; j<hvCharDataList.size(); j++ ){
				
				HVCharData ec1 = hvCharDataList.get(j);
				HVCharData ec2 = list.get(i+j);
				
				if( ec1.isSame( ec2 ) == false ) break;
				
			}
			
			// テキストが全て一致した場合、中断。
			if( j == hvCharDataList.size() ){
				ret = i;
				break;
			}
			
		}
		
		return ret;
		
	}

	
	/**
	 * 指定した位置の文字を取得。
	 * @param index 文字の位置。
	 * @return 文字データ。
	 */
	public HVCharData getChar( int index ) {

		HVCharData hvCharData = null;
		// Walks the lines, reducing index by each line's size until it falls inside one; an index
		// at or past the total gives null, and index must not be negative.
		for( int i=0; i<mHVOneLineDataList.size(); i++ ){
			
			ArrayList<HVCharData> list = mHVOneLineDataList.get(i).getData();
			if( index < list.size() ){
				hvCharData = list.get(index);
				break;
			}
			
			index = index - list.size();
			
		}
		
		return hvCharData;
		
	}
	
	
}
