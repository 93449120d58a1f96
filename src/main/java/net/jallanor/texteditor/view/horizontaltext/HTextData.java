/*
 * Lays out and paints wrapped text lines from top to bottom on an Android canvas for a text
 * editor. It also draws a line-number gutter from digit glyphs, selection or mark highlighting, a
 * cursor underline and the text being composed at the cursor. drawView walks the lines from the
 * first visible line held in drawData, records each painted line's screen rect in drawLine, and
 * stores the first and last visible character positions. scrollTo, scrollToVisibleCursor and the
 * selection methods then read drawLine to turn line and character positions into screen offsets.
 * setTextEditConfig and setCanvasSize have to run before drawing, since the glyphs, padding and
 * canvas size come from them. measureDrawLine and onPrintDraw split the same lines into pages and
 * paint them for printing.
 */
package net.jallanor.texteditor.view.horizontaltext;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayList;

import net.jallanor.texteditor.view.DrawLineData;
import net.jallanor.texteditor.view.HVCharData;
import net.jallanor.texteditor.view.HVCursor;
import net.jallanor.texteditor.view.HVLineData;
import net.jallanor.texteditor.view.HVOneLineData;
import net.jallanor.texteditor.view.HVTextData;
import net.jallanor.texteditor.view.HVTextEditConfig;
import net.jallanor.texteditor.view.basetext.BaseTextData;
import net.jallanor.texteditor.view.basetext.PrintTextPosition;
import net.jallanor.texteditor.view.basetext.SelectMarkUiView;
import net.jallanor.texteditor.view.basetext.TextPosition;
import net.jallanor.util.develop.Debug;

public class HTextData extends BaseTextData {
	
	/**
	 * Margin copied by setCanvasSize. Its left and top are where clearData and scrolling reset the
	 * drawing origin, and its top is added to mCanvasHeight wherever the view's bottom edge is
	 * tested.
	 */
	private Rect mPaddingRect = new Rect();
	private HVTextEditConfig mTextEditConfig;
	
	/**
	 * Glyphs for '0' to '9' used to paint line numbers. Each entry is null until setTextEditConfig
	 * fills it, so a gutter with digits can only be drawn after that call.
	 */
	HVCharData[] digitChars = new HVCharData[10];
	
	/**
	 * Size set by setCanvasSize; each line is rewrapped to it through HVLineData.setCanvasSize
	 * before it is measured or drawn here.
	 */
	private int mCanvasWidth;
	private int mCanvasHeight;
	
	/**
	 * Shifts both selection handles by the same vertical amount the text scrolls. A handle is null
	 * while no selection is shown, hence the checks. The float is truncated to int.
	 */
	private void scrollToSelectMark( float y ){
		if( startSelectView != null ){
			startSelectView.addY( (int)y );
		}
		if( endSelectView != null ){
			endSelectView.addY( (int)y );
		}
	}
	
	/**
	 * Centres the start handle on the left edge of the first selected character, with its bottom
	 * at that character's top. Centres the end handle on the right edge of the last character,
	 * with its top at that character's bottom. Both handle views must already exist.
	 */
	private void setSelectPosition( RectF start , RectF end ){
		
		startSelectView.setX( (int) ( start.left - startSelectView.getWidth() / 2 ) );
		startSelectView.setY( (int) ( start.top - startSelectView.getHeight() ) );
		
		endSelectView.setX( (int) ( end.right - endSelectView.getWidth() / 2 ) );
		endSelectView.setY( (int) ( end.bottom ) );
		
	}

	/**
	 * Converts a (line, character) position into a screen rect, using the rects drawView stored in
	 * drawLine as anchors, so drawLine must hold at least one entry. Lines above the first drawn
	 * line are laid out upward from its top, lines below the last drawn line downward from its
	 * bottom, and visible lines use their own stored rect. Returns null when line lies within the
	 * drawn range but no entry matches it.
	 */
	protected RectF getDrawPositionRect( ArrayList<HVLineData> lineDataList , ArrayList<DrawLineData> drawLine , int line , int charCount ) {
		
		RectF ret= null;
		
		DrawLineData selectStartDrawLine = drawLine.get( 0 );
		int selectStartLinePosition = selectStartDrawLine.getLinePosition();
		DrawLineData selectEndDrawLine = drawLine.get( drawLine.size() - 1 );
		int selectEndDrawLinePosition = selectEndDrawLine.getLinePosition();
		// One gap follows every line, so each summed height below includes its gap, matching how
		// drawView advances y.
		int betweenLine = mTextEditConfig.getBetweenLineSize();
		// 選択中行が初期表示行よりも先の場合
		if ( line < selectStartLinePosition) {
			float selectMarkHeight = 0.0f;
            // 選択行から初期表示行までの高さを求める
			// Off-screen lines are wrapped to the current size first, as drawing will wrap them.
			for( int i = selectStartLinePosition - 1 ; i > line ; i-- ){
				lineDataList.get( i ).setCanvasSize( mCanvasWidth, mCanvasHeight );
				selectMarkHeight += lineDataList.get( i ).getHeight() + betweenLine;
			}
			HVLineData lineData = lineDataList.get( line );
			lineData.setCanvasSize( mCanvasWidth, mCanvasHeight );
			float selectMarkTop = selectStartDrawLine.getRect().top - ( selectMarkHeight + lineData.getHeight() + betweenLine );
			// measurePosition gives the character rect relative to its own line's origin. The
			// steps below move that rect in place into screen coordinates.
			RectF selectBottomRect = lineData.measurePosition( charCount );
			// 座標を描画位置からに調整する
			ret = selectBottomRect;
			ret.left += selectStartDrawLine.getRect().left;
			ret.right += selectStartDrawLine.getRect().left;
			ret.top = selectMarkTop + selectBottomRect.top;
			ret.bottom = selectMarkTop + selectBottomRect.bottom;
		} 
		else if ( line <= selectEndDrawLinePosition ) {
			// Linear search over the drawn lines. If none carries this line number, ret stays
			// null.
			for (int i = 0; i < drawLine.size(); i++) {
				DrawLineData d = drawLine.get(i);
				if (d.getLinePosition() == line) {
					RectF bottomRect = lineDataList.get(line)
							.measurePosition(charCount);
					float rectLeft= d.getRect().left;
					ret = bottomRect;
					ret.left += rectLeft;
					ret.right += rectLeft;
					ret.top += d.getRect().top;
					ret.bottom += d.getRect().top;
					break;
				}
			}
		}
		else {
			// Lines below the last drawn line are placed downward from that line's bottom plus one
			// gap, and offset horizontally by its left.
			RectF selectStartRect= selectEndDrawLine.getRect();
			float selectMarkHeight = 0.0f;
			// Sums the lines strictly between the last drawn line and line, each with its gap.
			for( int i = selectEndDrawLinePosition + 1 ; i < line ; i++ ){
				lineDataList.get( i ).setCanvasSize( mCanvasWidth, mCanvasHeight );
				selectMarkHeight += lineDataList.get( i ).getHeight() + betweenLine;
			}
			lineDataList.get( line ).setCanvasSize( mCanvasWidth, mCanvasHeight );
			float selectMarkTop = selectStartRect.bottom + betweenLine + selectMarkHeight;
			HVLineData lineData = lineDataList.get( line );
			RectF selectBottomRect = lineData.measurePosition( charCount );
			
			// 座標を描画位置からに調整する
			ret = selectBottomRect;
			ret.left += selectStartRect.left;
			ret.right += selectStartRect.left;
			ret.top += selectMarkTop;
			ret.bottom += selectMarkTop;
			
		}
		
		return ret;
	}

	/* (非 Javadoc)
	 * @see net.jallanor.texteditor.view.basetext.BaseTextData#checkSelect()
	 */
	@Override
	public boolean checkSelect() {
		// True only while handles are shown and the start does not come after the end: either the
		// start line is earlier, or both are on one line with start char <= end char. Example:
		// start (2,5) with end (2,3) gives false, while (1,9) to (2,0) gives true. With no handles
		// shown, the result is false even if marks exist.
		boolean ret = true;
		
		if( selecting ){
			int startLine = startSelectView.getLinePosition();
			int endLine = endSelectView.getLinePosition();
			if(  startLine >= endLine ){
				if( startLine != endLine || startSelectView.getCharPosition() > endSelectView.getCharPosition() ){
					ret = false;
				}
			}
		}
		else{
			ret = false;
		}
		return ret;
	}

	/* (非 Javadoc)
	 * @see net.jallanor.texteditor.view.basetext.BaseTextData#clearData()
	 */
	@Override
	public void clearData() {
		clearMark();
		drawData.setLinePosition( 0 );
		drawData.setStartPosition( mPaddingRect.left, mPaddingRect.top );
	}

	/* (非 Javadoc)
	 * @see net.jallanor.texteditor.view.basetext.BaseTextData#drawView(android.graphics.Canvas, android.graphics.Rect, float, java.util.ArrayList, java.util.ArrayList, net.jallanor.texteditor.view.HVCursor)
	 */
	@Override
	public void drawView(Canvas canvas, Rect margin, float accumXOffset,
			ArrayList<DrawLineData> drawLine, ArrayList<HVLineData> lineDataList, HVCursor cursor ) {
		// drawLine is cleared and refilled with one DrawLineData per painted line, and
		// drawStartPositionInfo and drawEndPositionInfo are updated. The -1 defaults remain only
		// when nothing is highlighted, and actSelecting then stays false, so they are never
		// compared.
		int sLine = -1;
		int sChar = -1;
		int eLine = -1;
		int eChar = -1;
		Paint selectPaint = null;
		boolean actSelecting = false;
		drawLine.clear();
		// The whole canvas is filled with the inactive-line colour first, so the previous frame is
		// covered.
		canvas.drawColor(mTextEditConfig.mNoActiveLinePaint.getColor());
		
		// 初期表示位置
		DrawLineData nowDrawLinePosition = new DrawLineData();
		// x adds accumXOffset, so horizontal scrolling shifts every line and the gutter digits. y
		// comes from drawData and is negative when the first line is partly scrolled above the
		// top.
		PointF drawStartPosition = new PointF( drawData.getStartPosition().x + accumXOffset , drawData.getStartPosition().y );
		
		// 選択描画の準備
		if (selecting) {
			// Live handles take priority over stored marks. Handles in reversed order highlight
			// nothing, because checkSelect fails and the marks are not consulted.
			actSelecting = checkSelect();
			if (actSelecting) {
				selectPaint= mTextEditConfig.mSelectPaint;
				sLine = startSelectView.getLinePosition();
				sChar = startSelectView.getCharPosition();
				eLine = endSelectView.getLinePosition();
				eChar = endSelectView.getCharPosition();
			}
		} else {
			// マーク位置の取得
			TextPosition start = getStartMarkPosition();
			// A mark range needs both ends; if either is missing, no background is painted.
			TextPosition end = getEndMarkPosition();
			if (start != null && end != null) {
				actSelecting = true;
				selectPaint = mTextEditConfig.mMarkPaint;
				sLine = startMarkPosition.getLinePosition();
				sChar = startMarkPosition.getCharPosition();
				eLine = endMarkPosition.getLinePosition();
				eChar = endMarkPosition.getCharPosition();
			}

		}
		// lineDigitSize is the digit count times the text width. When it is positive, the gutter
		// rect covers lineNumberAreaRight pixels left of the text start, over the canvas height
		// plus both vertical margins.
		int lineDigitCount = mTextEditConfig.getNumberLineDigit();
		float lineNumberAreaRight = mTextEditConfig.getLineNumberLineWidth();
		float lineDigitSize = lineDigitCount * mTextEditConfig.getTextWidth();
		if( lineDigitSize > 0.0f ){
			Rect lineNumberArea = new Rect( (int)(drawStartPosition.x - lineNumberAreaRight) , 0, (int)(drawStartPosition.x), mCanvasHeight + margin.top + margin.bottom );
			canvas.drawRect( lineNumberArea, mTextEditConfig.getLineNumberPaint() );
		}
		int betweenLine = mTextEditConfig.getBetweenLineSize();
		HVLineData lastLine = null;		// 最後に描画した行
		PointF cursorPosition = null;				// カーソルの位置
		// 選択範囲外の行では直前の値をそのまま使う
		int startChar= -1;
		int endChar= -1;
		// Painting starts at the first line drawData marks visible; lines above it are neither
		// drawn nor added to drawLine.
		int index = drawData.getLinePosition();
		for( ; index < lineDataList.size() ; index++ ){
			nowDrawLinePosition.setLinePosition( index );
			RectF currentRect = new RectF();		// 描画行の領域
			currentRect.top = drawStartPosition.y;
			currentRect.left = drawStartPosition.x;
			HVLineData lineData = lineDataList.get( index );
			lastLine = lineData;
			lineData.setCanvasSize( mCanvasWidth , mCanvasHeight );
			if( lineDigitCount > 0 ){
				PointF lineNumberPos = new PointF( drawStartPosition.x - lineNumberAreaRight , drawStartPosition.y );
				// Line numbers are 1-based and painted right to left, with x moved left by each
				// digit's width before drawing it. For 123 the loop draws '3', then '2', then '1',
				// so the number ends lineNumberAreaRight pixels left of the text.
				int number = index+1;
				for( ; ; ){
					int high= number / 10;
					int low= number - high * 10;
					lineNumberPos.x -= digitChars[low].getWidth();
					digitChars[low].draw( canvas, lineNumberPos );
					if( high == 0 )
						break;
					number = high;
				}
			}
			
			Paint backPaint = null;

			if( actSelecting ){
				// The start line is highlighted from sChar, up to eChar when the selection sits on
				// one line and up to -1 otherwise. The end line runs from 0 to eChar, and lines
				// strictly between use 0 and -1. Lines outside the range keep backPaint null.
				if( index == sLine ){
					if( sLine == eLine ){
						startChar = sChar;
						endChar = eChar;
						backPaint = selectPaint;
					}
					else{
						startChar = sChar;
						endChar = -1;
						backPaint = selectPaint;
					}
				}
				else if( index == eLine ){
					endChar = eChar;
					startChar = 0;
					backPaint = selectPaint;
				}
				else if( sLine < index && index < eLine ){
					startChar = 0;
					endChar = -1;
					backPaint = selectPaint;
				}
			}
			
			// Only the cursor's line passes its char count, and the point that draw returns
			// becomes cursorPosition. If the cursor's line is not painted, cursorPosition stays
			// null, and neither the cursor bar nor the composing text is drawn.
			if( cursor.isSameLine( index ) ){
				cursorPosition = lineData.draw(canvas, drawStartPosition, new int[] {cursor.getCharCount() }, backPaint, startChar ,endChar );
			}
			else{
				lineData.draw(canvas, drawStartPosition, null, backPaint,startChar, endChar  );
			}
			// The bottom is read after draw and before the gap is added, so each stored rect
			// excludes betweenLine. Its right edge is the left plus the canvas width.
			currentRect.bottom = drawStartPosition.y;
			currentRect.right = currentRect.left + mCanvasWidth;
			nowDrawLinePosition.setRect( currentRect );
			drawLine.add( nowDrawLinePosition );
			// A new object per line is needed because drawLine keeps the reference just added.
			nowDrawLinePosition = new DrawLineData();
			drawStartPosition.y += betweenLine;
			
			// 描画開始位置の文字数を算出する
			if( index == drawData.getLinePosition() ){
				// For the first painted line, finds which wrapped row sits at the canvas top and
				// turns it into a character offset. Row height is (rect height + gap) / row count.
				// Example: 3 rows, rect height 87 and gap 3 give 30, and a top of -45 gives row 1.
				ArrayList<HVOneLineData> oneLineDataList = lineData.getOneLineDataList();
				int oneLineDataCount = oneLineDataList.size();
				DrawLineData lineDrawData = drawLine.get( drawLine.size() - 1 );
				RectF currentDrawRect= lineDrawData.getRect();
				int charHeight = (int) ( ( currentRect.bottom - currentRect.top + betweenLine ) / (float)oneLineDataCount );
				int startIndex = 0;
				 
				// Both branches give -top / charHeight when top is negative. When the line also
				// reaches past the bottom with a positive top, the result is zero or below, and
				// the summing loop does not run.
				if( currentDrawRect.bottom < mCanvasHeight ){
					startIndex = currentDrawRect.top < 0.0f ? (int) ( -currentDrawRect.top ) / charHeight : 0;
				}
				else{
					float startDrawPosition = 0.0f - currentDrawRect.top;
					startIndex = (int) startDrawPosition / charHeight;
				}
				// The clamp only applies when startIndex exceeds the row count, and it sets the
				// last row index.
				if( oneLineDataList.size() < startIndex ){
					startIndex = oneLineDataList.size() - 1;
				}
				// Sums the char counts of the skipped rows, minus one when a row's last char is
				// EOF or the row is the line's final row. Example: rows of 10 and 8 chars with
				// startIndex 1 give 10.
				int charPosition = 0;
				for( int i = 0; i < startIndex ; i++ ){
					charPosition += oneLineDataList.get( i ).getCharCount();
					if(  oneLineDataList.get( i ).getLastCharData().isEOF() || oneLineDataCount - 1 == i )
					    charPosition--;
				}
				drawStartPositionInfo.setPosition( index, charPosition );
			}
			
			// Stops after the first line whose bottom plus gap passes padding top plus canvas
			// height. index is advanced before the break so that after either exit, index - 1 is
			// the last painted line.
			if( mPaddingRect.top + mCanvasHeight < drawStartPosition.y  ){
				index++;
				
				break;
			}
		}
		
		// Mirrors the start-position step for the last painted line. If its rect ends above the
		// canvas bottom, every row counts. Otherwise the row at the bottom is (canvasHeight - top)
		// / charHeight, and rows up to and including it are summed with the same decrement.
		if( lastLine!= null ){
			ArrayList<HVOneLineData> oneLineDataList = lastLine.getOneLineDataList();
			int oneLineDataCount = oneLineDataList.size();
			DrawLineData l = drawLine.get( drawLine.size() - 1 );
			RectF currentDrawRect= l.getRect();
			int charHeight = (int) ( ( currentDrawRect.bottom - currentDrawRect.top + betweenLine ) / (float)oneLineDataCount );
			int startIndex = 0;
			if (currentDrawRect.bottom < mCanvasHeight) {
				startIndex = oneLineDataCount - 1;
			} else {
				float startDrawPosition = mCanvasHeight - currentDrawRect.top;
				startIndex = (int) startDrawPosition / charHeight;
			}
			// endIndex is one past the chosen row, clamped to the row count.
			int endIndex = 0;
			if( oneLineDataList.size() <= startIndex ){
				endIndex = oneLineDataList.size();
			}
			else{
				endIndex = startIndex + 1;
			}
			int charPosition = 0;
			for( int i = 0; i < endIndex ; i++ ){
				charPosition += oneLineDataList.get( i ).getCharCount();
				if (oneLineDataList.get(i).getLastCharData().isEOF() || oneLineDataCount - 1 == i )
				    charPosition--;
			}
			drawEndPositionInfo.setPosition( index-1,charPosition );
		}
		else{
			// When no line is painted, because drawData's line is at or past the end of the list,
			// the end position falls back to (0, 0).
			drawEndPositionInfo.setPosition( 0 , 0 );
		}
		if (cursorPosition != null) {
			// The cursor bar is getCursorLineLineWidth pixels tall and starts one text height
			// below the cursor's y. It runs from the left margin to the canvas width plus the
			// gutter width.
			if( mTextEditConfig.isCursorLineShow() ){
				float cursorLineY = cursorPosition.y
						+ mTextEditConfig.getTextHeight();
				canvas.drawRect(new Rect( margin.left, (int) (cursorLineY),
						(int) (mCanvasWidth + lineDigitSize  ), (int) (cursorLineY + mTextEditConfig
								.getCursorLineLineWidth())), mTextEditConfig
						.getCursorLinePaint());
			}
			int startInvalid= -1;
			int endInvalid= -1;
			// Composing text is drawn on top, starting at the cursor, and is not part of any
			// HVLineData in lineDataList.
			String composingText = cursor.getComposingText();
			if( composingText.length() > 0 ){
				// 変換中の文字列がある場合
				boolean originalIndentFlag= mTextEditConfig.mCharIndentation;
				// Indentation is switched off on the shared config while the composing text is
				// wrapped and drawn; the saved value is restored at the end of this block.
				mTextEditConfig.mCharIndentation= false;
				// The first row is wrapped to the width left of the cursor: canvas width minus
				// (cursor x minus gutter width minus left margin). Example: width 600, cursor x
				// 250, gutter 40 and margin 10 give 400.
				HVLineData lineData = new HVLineData( mTextEditConfig, (int)(mCanvasWidth - (cursorPosition.x -lineDigitSize - margin.left)), mCanvasHeight );
				lineData.setText( composingText );
				startInvalid= cursor.getSelectComposingStart();
				endInvalid= cursor.getSelectComposingEnd();
				ArrayList<HVOneLineData> composingLines = lineData.getOneLineDataList();
				// charIndex counts across all wrapped rows, so the range from
				// getSelectComposingStart up to getSelectComposingEnd (exclusive) is matched
				// against the whole string. Chars inside it get mChangingSelectPaint and the rest
				// get mChangingPaint.
				int charIndex= 0;
				// 描画行ごとにカーソル行の色を変えてはダメ
				for( int i= 0 ; i < composingLines.size() ; i++ ){
					ArrayList<HVCharData> chars= composingLines.get( i ).getData();
					for( int j= 0 ; j < chars.size() ; j++ ){
						HVCharData charData= chars.get( j );
						if( startInvalid <= charIndex && charIndex < endInvalid ){
							charData.setBackColor( mTextEditConfig.mChangingSelectPaint );
						}
						else{
							charData.setBackColor( mTextEditConfig.mChangingPaint );
						}
						charIndex++;
					}
				}
				// Rows after the first are joined into one list so they can be rewrapped at full
				// canvas width on the next line. Only the first row is drawn at the cursor.
				ArrayList<HVCharData> moveNextChars= new ArrayList<HVCharData>();
				for( int i= 1 ; i < composingLines.size() ; i++ ){
					moveNextChars.addAll( composingLines.get( i ).getData() );
				}
				HVOneLineData oneline= composingLines.get( 0 );
				// lineData is reset to the first row's characters; from here on only oneline is
				// drawn from it.
				lineData.setText( oneline.getData() );
				// １つの行データ分だけ描画する
				PointF position= new PointF( cursorPosition.x, cursorPosition.y );
				oneline.draw(canvas, position, null ,null,0,-1, false );
				// The remainder starts at the text's left edge, one text height and one gap below
				// the cursor's row.
				cursorPosition.x= drawStartPosition.x;
				cursorPosition.y= position.y + mTextEditConfig.getTextHeight() + betweenLine;
				// When the composing text fits in one row, nothing is drawn below the cursor.
				if( moveNextChars.size() > 0 ){
					// 残り分を下の行に描画
					HVLineData nextLine= new HVLineData( mTextEditConfig , mCanvasWidth , mCanvasHeight );
					nextLine.setText( moveNextChars );
					nextLine.draw(canvas, cursorPosition, null ,null,0,-1, false );

				}
				mTextEditConfig.mCharIndentation= originalIndentFlag;
			}
		}
	}
	

	/* (非 Javadoc)
	 * @see net.jallanor.texteditor.view.basetext.BaseTextData#measureDrawLine(android.graphics.Canvas, android.graphics.Rect, float, java.util.ArrayList)
	 */
	@Override
	public ArrayList<PrintTextPosition> measureDrawLine(Canvas canvas,
			Rect margin, float accumXOffset, ArrayList<HVLineData> lineData) {
		// Splits the document into pages of mCanvasHeight and returns one PrintTextPosition per
		// page, holding that page's last wrapped row. Each row counts textHeight + gap, and a row
		// fits while the running height plus textHeight stays under mCanvasHeight. Example: height
		// 100, textHeight 20 and gap 5 give running heights 25, 50, 75 and 100, and the fifth row
		// fails 100 + 20 < 100, so a page holds four rows. The gutter and line numbers are painted
		// onto canvas on the way.
		ArrayList<PrintTextPosition> ret= new ArrayList<PrintTextPosition>();
		PrintTextPosition startPosition= new PrintTextPosition( 0,0 );
		// 初期表示位置
		PointF drawStartPosition = new PointF( drawData.getStartPosition().x + accumXOffset , drawData.getStartPosition().y );
		int lineDigitCount = mTextEditConfig.getNumberLineDigit();
		float lineNumberAreaRight = mTextEditConfig.getLineNumberLineWidth();
		float lineDigitSize = lineDigitCount * mTextEditConfig.getTextWidth();
		if( lineDigitSize > 0.0f ){
			Rect lineNumberArea = new Rect( (int)(drawStartPosition.x - lineNumberAreaRight) , 0, (int)(drawStartPosition.x), mCanvasHeight + margin.top + margin.bottom );
			canvas.drawRect( lineNumberArea, mTextEditConfig.getLineNumberPaint() );
		}
		int betweenLine = mTextEditConfig.getBetweenLineSize();
		float currentHeight= 0.0f;
		int lastSubLine= 0;
		for( int index = 0 ; index < lineData.size() ; index++ ){
			RectF currentRect = new RectF();		// 描画行の領域
			currentRect.top = drawStartPosition.y;
			currentRect.left = drawStartPosition.x;
			HVLineData nowLine = lineData.get( index );
			nowLine.setCanvasSize( mCanvasWidth , mCanvasHeight );
			if( lineDigitCount > 0 ){
				PointF lineNumberPos = new PointF( drawStartPosition.x - lineNumberAreaRight , drawStartPosition.y );
				int number = index+1;
				for( ; ; ){
					int high= number / 10;
					int low= number - high * 10;
					lineNumberPos.x -= digitChars[low].getWidth();
					digitChars[low].draw( canvas, lineNumberPos );
					if( high == 0 )
						break;
					number = high;
				}
			}
			ArrayList<HVOneLineData> oneLines= nowLine.getOneLineDataList();
			for( int i= 0 ; i < oneLines.size() ; i++ ){
				if( currentHeight + mTextEditConfig.getTextHeight() < mCanvasHeight ){
					currentHeight += mTextEditConfig.getTextHeight() + betweenLine;
					startPosition.setLinePosition( index );
					startPosition.setSubLinePosition( i );
				}
				else{
					// The closed page position holds the last row that fit. The new position
					// starts at the row that overflowed, with that row's height already counted.
					ret.add( startPosition );
					startPosition= new PrintTextPosition( index, i );
					currentHeight= mTextEditConfig.getTextHeight() + betweenLine;
				}
			}
			lastSubLine= oneLines.size() - 1;
		}
		// The final, partly filled page ends at the document's last row. With no lines,
		// currentHeight stays 0 and the list is empty.
		if( currentHeight > 0.0f ){
			startPosition.setLinePosition( lineData.size() - 1 );
			startPosition.setSubLinePosition( lastSubLine );
			ret.add( startPosition );
		}
		return ret;
	}

	/* (非 Javadoc)
	 * @see net.jallanor.texteditor.view.basetext.BaseTextData#onPrintDraw(android.graphics.Canvas, android.graphics.Rect, float, java.util.ArrayList, net.jallanor.texteditor.view.basetext.PrintTextPosition, net.jallanor.texteditor.view.basetext.PrintTextPosition)
	 */
	@Override
	public void onPrintDraw( Canvas canvas, Rect margin, float accumXOffset,
			ArrayList<HVLineData> lineData, PrintTextPosition startPosition,
			PrintTextPosition endPosition) {
		
	
		// 初期表示位置
		PointF drawStartPosition = new PointF( margin.left + accumXOffset , margin.top );
		// Paints one page from startPosition to endPosition, both lines and rows inclusive. It
		// starts at the top-left margin plus accumXOffset instead of drawData's scrolled origin,
		// and passes no cursor or highlight paint.
		int lineDigitCount = mTextEditConfig.getNumberLineDigit();
		float lineNumberAreaRight = mTextEditConfig.getLineNumberLineWidth();
		float lineDigitSize = lineDigitCount * mTextEditConfig.getTextWidth();
		if( lineDigitSize > 0.0f ){
			Rect lineNumberArea = new Rect( (int)(drawStartPosition.x - lineNumberAreaRight) , 0, (int)(drawStartPosition.x), mCanvasHeight + margin.top + margin.bottom );
			canvas.drawRect( lineNumberArea, mTextEditConfig.getLineNumberPaint() );
		}
		int betweenLine = mTextEditConfig.getBetweenLineSize();
		for( int index = startPosition.getLinePosition() ; index <= endPosition.getLinePosition() ; index++ ){
			RectF currentRect = new RectF();		// 描画行の領域
			currentRect.top = drawStartPosition.y;
			currentRect.left = drawStartPosition.x;
			HVLineData nowLine = lineData.get( index );
			nowLine.setCanvasSize( mCanvasWidth , mCanvasHeight );
			if( lineDigitCount > 0 ){
				PointF lineNumberPos = new PointF( drawStartPosition.x - lineNumberAreaRight , drawStartPosition.y );
				int number = index+1;
				for( ; ; ){
					int high= number / 10;
					int low= number - high * 10;
					lineNumberPos.x -= digitChars[low].getWidth();
					digitChars[low].draw( canvas, lineNumberPos );
					if( high == 0 )
						break;
					number = high;
				}
			}
			// The draw overload with two more ints limits painting to a row range. A page on one
			// line draws rows from the start sub-line to the end sub-line. Its first line runs
			// from the start sub-line to the last row, its last line from row 0 to the end
			// sub-line, and lines in between are drawn whole.
			if( index == startPosition.getLinePosition() ){
				if( index == endPosition.getLinePosition() ){
					nowLine.draw(canvas, drawStartPosition, null, null ,0,0,startPosition.getSubLinePosition(),endPosition.getSubLinePosition() );
				}
				else{
					ArrayList<HVOneLineData> oneLines= nowLine.getOneLineDataList();
					nowLine.draw(canvas, drawStartPosition, null, null,0,0,startPosition.getSubLinePosition(),oneLines.size()-1);

				}
			}
			else if( index == endPosition.getLinePosition() ){
				nowLine.draw(canvas, drawStartPosition, null, null,0,0,0,endPosition.getSubLinePosition());
			}
			else{
				nowLine.draw(canvas, drawStartPosition, null, null,0,0  );
			}
			drawStartPosition.y += betweenLine;
			
		}
	}

	/* (非 Javadoc)
	 * @see net.jallanor.texteditor.view.basetext.BaseTextData#scrollTo(int, int, java.util.ArrayList, java.util.ArrayList)
	 */
	@Override
	public PointF scrollTo( int dx, int dy, ArrayList<HVLineData> lineData , ArrayList<DrawLineData> drawLine ) {
		// Moves the view by dy pixels, where positive means later text moves up, and returns the
		// amount actually applied as (0, dy). The amount is cut at the document's end or start,
		// and is 0 when nothing moves. It updates drawData's first line and y and shifts the
		// handles, reading the lines of the previous drawView from drawLine.
		boolean reDraw = false;
		int betweenLine = mTextEditConfig.getBetweenLineSize();
		if( dy != 0 ){
			if( dy > 0 ){
				DrawLineData lastDrawLine = drawLine.get( drawLine.size() - 1 );
				float topY = lastDrawLine.getRect().top;
				int index = lastDrawLine.getLinePosition();
				for( ; index < lineData.size() ; index++ ){
					topY += lineData.get( index ).getHeight() + betweenLine;
					// Scrolling down is allowed in full once the summed lines reach dy below the
					// view's bottom edge, meaning enough text exists to fill the view after
					// moving.
					if( mCanvasHeight + mPaddingRect.top + dy <= topY ){
						reDraw = true;
						break;
					}
				}
				// If the document ends first, dy shrinks to how far the end, with its last gap,
				// lies below the bottom edge. Example: bottom edge 810 (canvas 800 plus padding
				// 10), dy 300 and text ending at 950 give dy 140. If the end is already inside the
				// view, dy becomes 0.
				if( !reDraw && mCanvasHeight + mPaddingRect.top < topY ){
					if( index == lineData.size()){
						dy = (int) ( topY - ( mCanvasHeight + mPaddingRect.top ) );
						reDraw= true;
					}
				}
				if( reDraw ){
					scrollToSelectMark( -dy );
					drawData.setStartPosition( mPaddingRect.left, drawData.getStartPosition().y -dy );
					// Drops lines that are now entirely above the top. While a line's height is
					// less than how far y lies above zero, y advances by that height plus the gap
					// and the next line becomes first. Example: y -130, height 100 and gap 5 give
					// y -25, with the next line first.
					for( int i = drawData.getLinePosition() ; i < lineData.size() ; i++ ){
						float height = lineData.get( i ).getHeight();
						drawData.setLinePosition( i );
						if( height < -drawData.getStartPosition().y ){
							drawData.setStartPosition( mPaddingRect.left ,drawData.getStartPosition().y + height + betweenLine );
						}
						else{
							break;
						}
					}
				}
				else{
					dy = 0;
				}
				
				
				
			}
			else{
				// 上にスクロールする
				// 換算していく
				DrawLineData firstDrawLine = drawLine.get( 0 );
				float bottomY = firstDrawLine.getRect().bottom;
				int index = firstDrawLine.getLinePosition();
				// Scrolling up walks back from the first drawn line's bottom, subtracting each
				// line with its gap, until the running edge is at or above dy.
				for( ; index >= 0 ; index-- ){
					bottomY -= lineData.get( index ).getHeight() + betweenLine;
					if( bottomY <= dy ){
						reDraw = true;
						break;
					}
				}
				if( !reDraw && bottomY > dy ){
					if( index == -1 ){
						dy = (int) ( bottomY - mPaddingRect.top );
						reDraw = true;
					}
				}
				if( reDraw ){
					scrollToSelectMark( -dy );
					drawData.setStartPosition( mPaddingRect.left, drawData.getStartPosition().y - dy );
					if( !(drawData.getStartPosition().y <= 0.0f ) ){
						for( int i = drawData.getLinePosition() - 1 ; i >= 0 ; i-- ){
							float height = lineData.get( i ).getHeight();
							drawData.setLinePosition( i );
							drawData.setStartPosition( mPaddingRect.left, drawData.getStartPosition().y - height - betweenLine );
							if( drawData.getStartPosition().y <= 0.0f ){
								break;
							}
						}
					}
				}
				else{
					dy = 0;
				}
					
			}
			
		}
		return new PointF( 0, dy );
	}

	/* (非 Javadoc)
	 * @see net.jallanor.texteditor.view.basetext.BaseTextData#scrollToPageDown(java.util.ArrayList, java.util.ArrayList)
	 */
	@Override
	public PointF scrollToPageDown( ArrayList<HVLineData> lineData , ArrayList<DrawLineData> drawLine ) {
		// One page equals the canvas height, and near the document end scrollTo shrinks the
		// amount.
		return scrollTo( 0, mCanvasHeight, lineData, drawLine );
	}

	/* (非 Javadoc)
	 * @see net.jallanor.texteditor.view.basetext.BaseTextData#scrollToPageUp(java.util.ArrayList, java.util.ArrayList)
	 */
	@Override
	public PointF scrollToPageUp( ArrayList<HVLineData> lineData , ArrayList<DrawLineData> drawLine ) {
		return scrollTo( 0, -mCanvasHeight, lineData, drawLine );
	}

	/* (非 Javadoc)
	 * @see net.jallanor.texteditor.view.basetext.BaseTextData#scrollToVisibleCursor(net.jallanor.texteditor.view.HVCursor, java.util.ArrayList, java.util.ArrayList)
	 */
	@Override
	public Point scrollToVisibleCursor( HVCursor cursor, ArrayList<HVLineData> lineData,
			ArrayList<DrawLineData> drawLine) {
		// Returns the vertical scroll (0, offset) that would bring the cursor into view, without
		// scrolling. The offset is negative to move up and positive to move down. It is 0 when no
		// move is needed, or when the cursor is on a drawn line other than the first and last.
		Point ret= new Point();

		float scrollYOffset= 0;									// Y方向のスクロール量
		int line= cursor.getLineCount();
		int charPosition= cursor.getCharCount();
		int betweenLine= mTextEditConfig.getBetweenLineSize();
		DrawLineData topLine= drawLine.get( 0 );
		DrawLineData bottomLine = drawLine.get( drawLine.size() - 1 );
		// On the first drawn line, a scroll is triggered only when the character's top is above 0
		// or its bottom is below mCanvasHeight, and it equals exactly the overhang.
		if( line == topLine.getLinePosition() ){
			RectF rect= lineData.get( line ).measurePosition( charPosition );
			float moveCursorPosition = topLine.getRect().top + rect.top;
			if( moveCursorPosition < 0 ){
			// スクロールさせる
				scrollYOffset= moveCursorPosition;
			}
			else{
				float bottom= topLine.getRect().top + rect.bottom;
				if( bottom > mCanvasHeight ){
					float limitHeight= bottom - mCanvasHeight; 
					scrollYOffset= limitHeight;
				}
			}
			
		}
		else if( line == bottomLine.getLinePosition() ){
			RectF rect= lineData.get( line ).measurePosition( charPosition );
			float bottom= bottomLine.getRect().top + rect.bottom;
			if( bottom > mCanvasHeight ){
			// スクロールさせる
				float limitHeight= bottom - mCanvasHeight; 
				scrollYOffset= limitHeight;
			}
		}
		else{
			// Off-screen lines use an estimate of row count times (text height + gap) in place of
			// getHeight. For a line above, the walk starts at the top line's bottom, subtracts the
			// top line and every line down to line + 1, then subtracts the cursor line's height
			// less the character's top, which gives the character's top y.
			if( line < topLine.getLinePosition() ){
				float moveCursorPosition= topLine.getRect().bottom;
				// スクロール位置計算
				for( int i= topLine.getLinePosition() ; i > line ; i-- ) {
					HVLineData oneLine= lineData.get( i );
					oneLine.setCanvasSize( mCanvasWidth, mCanvasHeight );
					float height= oneLine.getOneLineDataList().size() * ( mTextEditConfig.getTextHeight() + betweenLine );
					moveCursorPosition -= height;
				}
				HVLineData oneLine= lineData.get( line );
				RectF rect= oneLine.measurePosition( charPosition );
				float height= oneLine.getOneLineDataList().size() * ( mTextEditConfig.getTextHeight() + betweenLine );
				moveCursorPosition -= ( height  - rect.top );
				if( !( moveCursorPosition > 0.0f ) ){
					scrollYOffset= moveCursorPosition;
				}

			}
			else if( line > bottomLine.getLinePosition() ){
				// For a line below, the walk adds the bottom drawn line and each line before the
				// cursor line to that line's top, then adds the character's bottom. Subtracting
				// the full view height, paddings included, leaves the overhang, which is used when
				// it is zero or more.
				float moveCursorPosition= bottomLine.getRect().top;
				// スクロール位置計算
				for( int i= bottomLine.getLinePosition() ; i < line ; i++ ) {
					HVLineData oneLine= lineData.get( i );
					oneLine.setCanvasSize( mCanvasWidth, mCanvasHeight );
					float height= oneLine.getOneLineDataList().size() * ( mTextEditConfig.getTextHeight() + betweenLine );
					moveCursorPosition += height;
				}
				HVLineData oneLine= lineData.get( line );
				RectF rect= oneLine.measurePosition( charPosition );

				moveCursorPosition += rect.bottom;
				
				float viewHeight= mPaddingRect.top + mPaddingRect.bottom + mCanvasHeight;
				moveCursorPosition -= viewHeight;
				if( !( moveCursorPosition < 0 ) ){
					scrollYOffset= moveCursorPosition;
				}
			}
		}

		
		// Fractions of the offset are truncated.
		ret.set( 0,(int) (scrollYOffset) );
		return ret;
	}

	
	/* (非 Javadoc)
	 * @see net.jallanor.texteditor.view.basetext.BaseTextData#setCanvasSize(android.graphics.Rect, int, int)
	 */
	@Override
	public void setCanvasSize(Rect margin, int canvasWidth, int canvasHeight) {
		
		// The margin is copied into a new Rect and the origin resets to its top-left. drawData's
		// line position is kept, so the same line stays first, but its partial scroll is lost.
		mPaddingRect = new Rect( margin );
		drawData.setStartPosition( mPaddingRect.left, mPaddingRect.top);
		mCanvasWidth = canvasWidth;
		mCanvasHeight = canvasHeight;
	}

	/* (非 Javadoc)
	 * @see net.jallanor.texteditor.view.basetext.BaseTextData#setTextEditConfig(net.jallanor.texteditor.view.HVTextEditConfig)
	 */
	@Override
	public void setTextEditConfig(HVTextEditConfig textEditConfig) {
		// Every config read and every digitChars entry here depend on this call, so it must run
		// before any drawing.
		mTextEditConfig = textEditConfig;
		for( int i = 0 ; i < digitChars.length ; i++ ){
			digitChars[i]= new HVCharData( mTextEditConfig );
			// '0' + i yields '0' to '9' in order, so digitChars[d] draws digit d, as the
			// line-number loops index it.
			char[] point= { (char)('0' + i) };
			digitChars[i].setChar( point );
			digitChars[i].setTextPaint( mTextEditConfig.getLineNumberPaint() );
		}
		
	}
	

	/* (非 Javadoc)
	 * @see net.jallanor.texteditor.view.basetext.BaseTextData#startSelect(net.jallanor.texteditor.view.HVTextData, java.util.ArrayList, java.util.ArrayList, int, int)
	 */
	@Override
	public void startSelect(HVTextData mTextData , ArrayList<HVLineData> lineDataList, ArrayList<DrawLineData> drawLine, int line, int charPosition) {
		
		// After the base-class step, creates the two handle views only when no selection is
		// active. Both start on the same character, so the start handle sits above it and the end
		// handle below it. The handles become children of mTextData, and stopSelect removes them.
		super.startSelect( mTextData , lineDataList, drawLine, line, charPosition);
		if( !selecting ){
			RectF selectTopRect = getDrawPositionRect(lineDataList, drawLine,line, charPosition );
			RectF selectEndRect= selectTopRect;
				
			if( selectTopRect != null && selectEndRect != null ){
				selecting = true;
				startSelectView = new SelectMarkUiView( mTextData, line, charPosition );
				startSelectView.setBitmap( mTextEditConfig.mBitmapSelectStart );
				// These offsets match setSelectPosition: the start handle's anchor is its bottom
				// centre, and the end handle's anchor is its top centre.
				startSelectView.setOffset( new PointF( startSelectView.getWidth()/2, startSelectView.getHeight() ) );
				
				mTextData.addChild( startSelectView );
				endSelectView = new SelectMarkUiView( mTextData, line, charPosition );
				endSelectView.setBitmap( mTextEditConfig.mBitmapSelectEnd );
				endSelectView.setOffset( new PointF( endSelectView.getWidth()/2,0 ) );
				mTextData.addChild( endSelectView );

				setSelectPosition( selectTopRect, selectEndRect );
			}
			else{
				Debug.Error( "選択文字の描画位置がとれないのはおかしい" );
			}
		}
			
	}

	/* (非 Javadoc)
	 * @see net.jallanor.texteditor.view.basetext.BaseTextData#stopSelect(net.jallanor.texteditor.view.HVTextData)
	 */
	@Override
	public void stopSelect( HVTextData textData ) {
		// Removes and drops both handles and clears selecting. When no selection is shown, it does
		// nothing.
		if( selecting ){
			textData.removeChild( startSelectView );
			textData.removeChild( endSelectView );
			startSelectView= null;
			endSelectView= null;
			selecting= false;
		}
	}

	/* (非 Javadoc)
	 * @see net.jallanor.texteditor.view.basetext.BaseTextData#updateSelect(java.util.ArrayList, java.util.ArrayList, int, int)
	 */
	@Override
	public void updateSelect( ArrayList<HVLineData> lineDataList, ArrayList<DrawLineData> drawLine, int line, int charPosition) {
		// Repositions both handles from the line and character each one holds, using
		// getDrawPositionRect against the current drawLine, so they follow the text after a scroll
		// or redraw.
		RectF start = getDrawPositionRect( lineDataList , drawLine , startSelectView.getLinePosition() , startSelectView.getCharPosition() );
		RectF end = getDrawPositionRect( lineDataList , drawLine , endSelectView.getLinePosition() , endSelectView.getCharPosition() );
		setSelectPosition( start, end );
		
	}
}
