/*
 * Holds the characters of one wrapped line and tracks how far they reach along the writing
 * direction. addChar accepts a character only while that running extent stays within the canvas
 * height for vertical writing or the width for horizontal, and HVLineData uses this to break
 * lines. draw paints each character from a copy of the start point, steps the shared cursor
 * counter, applies the background range and returns where the cursor was drawn. hitCharData and
 * measurePosition convert between a position along the line and a character index.
 */
package net.jallanor.texteditor.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;

/**
 * 1行分の文字データクラス。
 */
public class HVOneLineData {

	/** テキスト設定。*/
	private HVTextEditConfig mTextEditConfig;

	/** 画面の高さ。*/
	private int              mCanvasHeight;
	
	/** 画面の幅。*/
	private int              mCanvasWidth;
	
	/** 文字データ。*/
	private ArrayList<HVCharData> mTextData = new ArrayList<HVCharData>();
	
	/** 行の高さ。*/
	private float mLineHeight;
	
	/** 行の幅。*/
	private float mLineWidth;
	
	
	/**
	 * コンストラクタ。
	 * @param textEditConfig テキスト編集設定。
	 * @param canvasWidth  画面の幅。
	 * @param canvasHeight 画面の高さ。
	 */
	public HVOneLineData( HVTextEditConfig textEditConfig, int canvasWidth, int canvasHeight ) {

		mTextEditConfig = textEditConfig;

		// 画面サイズを設定。
		setCanvasSize( canvasWidth, canvasHeight );
		
		// The cross-axis extent is one text size; the extent along the writing direction starts at
		// 0 and grows with addChar.
		if( mTextEditConfig.isVertical( ) ){
			mLineWidth  = mTextEditConfig.getTextWidth( );
			mLineHeight = 0;
		} else {
			mLineWidth  = 0;
			mLineHeight = mTextEditConfig.getTextHeight( );
		}
		
	}
	
	
	/**
	 * 画面サイズを設定。
	 * @param canvasWidth  画面の幅。
	 * @param canvasHeight 画面の高さ。
	 */
	public void setCanvasSize( int canvasWidth, int canvasHeight ) {

		// 画面サイズを更新。
		mCanvasWidth  = canvasWidth;
		mCanvasHeight = canvasHeight;

	}
	
	
	/**
	 * 最後の文字を取得。
	 * @return 文字データ。
	 */
	public HVCharData getDataLastHVCharData( ) {

		// Like getLastCharData, this needs at least one character in the line.
		HVCharData hvCharData = null;
		if( mTextData != null ){
			int index = mTextData.size( ) - 1;
			hvCharData = mTextData.get( index );
		}
		
		return hvCharData;
		
	}
	
	
	/**
	 * 最後の文字を取得。
	 * @return 文字データ。
	 */
	public HVCharData getLastCharData( ) {
		
		return mTextData.get( mTextData.size( ) - 1 );
		
	}
	
	
	/**
	 * 文字列を取得。
	 * @return 文字データ。
	 */
	public ArrayList<HVCharData> getData( ) {
		
		// Returns the live list, which HVLineData reads and removes from directly.
		return mTextData;
		
	}
	
	
	/**
	 * 一文字追加。
	 * @param hvCharData 文字データ。
	 * @return true 追加成功。
	 */
	public boolean addChar( HVCharData hvCharData ) {
		
		boolean ret = false;
		
		// The character's size is added first and taken back if the total passes the canvas
		// extent; a total equal to it still fits. Example: width 100 with 90 used takes a 10-wide
		// character and refuses an 11-wide one.
		if( mTextEditConfig.isVertical( ) ){
			mLineHeight = mLineHeight + hvCharData.getHeight( );
			if( mCanvasHeight < mLineHeight ){

				mLineHeight = mLineHeight - hvCharData.getHeight( );
				
			} else {
				
				// 文字データを追加。
				ret = true;
				
			}
		} else {
			mLineWidth = mLineWidth + hvCharData.getWidth( );
			if( mCanvasWidth < mLineWidth ){

				mLineWidth = mLineWidth - hvCharData.getWidth( );
				
			} else {
				
				// 文字データを追加。
				ret = true;
				
			}
		}
			
		if( ret ) mTextData.add( hvCharData );
		
		return ret;
		
	}
	
	
	/**
	 * 一行分の文字数を取得。
	 * @return 文字数。
	 */
	public int getCharCount( ) {

		return mTextData.size();
		
	}


	/**
	 * 文字を描画。
	 * @param canvas     描画キャンパス。
	 * @param startPoint 文字を表示する開始座標 ( 左上 ) 。
	 * @param counter    カーソルを表示する位置 ( 大きな変数を渡して、[0]を0からカウントアップさせるとカーソル位置に表示される ) 。
	 * @param backColor  背景色。nul以外を渡すと有効。
	 * @param from       背景色を表示する開始文字インデックス。
	 * @param to         背景色を表示する終了文字インデックス。
	 * @return カーソルの座標。
	 */
	public PointF draw( Canvas canvas, PointF startPoint, int[] counter, Paint backColor, int from, int to ) {
		return draw( canvas, startPoint, counter, backColor, from, to, true );
	}
	
	
	/**
	 * 文字を描画。
	 * @param canvas     描画キャンパス。
	 * @param startPoint 文字を表示する開始座標 ( 左上 ) 。
	 * @param counter    カーソルを表示する位置 ( 大きな変数を渡して、[0]を0からカウントアップさせるとカーソル位置に表示される ) 。
	 * @param backColor  背景色。nul以外を渡すと有効。
	 * @param from       背景色を表示する開始文字インデックス。
	 * @param to         背景色を表示する終了文字インデックス。
	 * @param resetBackColor 文字データの背景をクリアするか。
	 * @return カーソルの座標。
	 */
	public PointF draw( Canvas canvas, PointF startPoint, int[] counter, Paint backColor, int from, int to, boolean resetBackColor ) {
		
		PointF ret = null;
		
		PointF point = new PointF(startPoint.x, startPoint.y);
		
		// An empty line still takes one cursor step, so the cursor can rest on it.
		if( mTextData.size() == 0 ){
			
			// 文字がない場合、カーソルだけ描画。
			
			// カウンタがある場合、カウントダウン。
			if( counter != null ){
				// カウンタが0の場合、カーソルを描画。
				if( counter[0] == 0 ){
					canvas.drawRect( new RectF(point.x, point.y, point.x+mTextEditConfig.mCursorWidth, point.y+mTextEditConfig.mCursorHeight), mTextEditConfig.getCursorPaint() );
					ret = new PointF(point.x, point.y);
				}
				counter[0]--;
			}
			
			return ret;
			
		} else {
			
			// 終了位置の指定がない場合、行末までを対象にする。
			if( to == -1 ){
				// A to of -1 reaches the line end, and a from of -1 passes every from <= i test,
				// so -1 leaves either bound open.
				to = mTextData.size() - 1;
			}
			
			// The counter is checked before each character, so the cursor is drawn at its leading
			// edge; the array is shared, so counting carries into the next line.
			for( int i=0; i<mTextData.size(); i++ ){
				
				// カウンタがある場合、カウントダウン。
				if( counter != null ){
					// カウンタが0の場合、カーソルを描画。
					if( counter[0] == 0 ){
						canvas.drawRect( new RectF(point.x, point.y, point.x+mTextEditConfig.mCursorWidth, point.y+mTextEditConfig.mCursorHeight), mTextEditConfig.getCursorPaint() );
						ret = new PointF(point.x, point.y);
					}
					counter[0]--;
				}
				
				HVCharData hvCharData = mTextData.get(i);
				
				// With a paint, characters inside from..to get it and the rest are cleared;
				// without one, backgrounds are cleared only when resetBackColor is set.
				if( backColor != null ) {
					if( from <= i && i <= to ) {
						hvCharData.setBackColor( backColor );
					} else {
						hvCharData.setBackColor( null );
					}
				} else {
					if( resetBackColor ) hvCharData.setBackColor( null );
				}
				
				hvCharData.setTextPaint( mTextEditConfig.mTextPaint );
				
				// 指定座標に一文字描画。
				hvCharData.draw( canvas, point );
				
				// Only the local copy advances, so the caller's startPoint is left as it was.
				if( mTextEditConfig.isVertical( ) ) point.y = point.y + hvCharData.getHeight( );
				else                                point.x = point.x + hvCharData.getWidth( );
				
			}
			
		}
		
		return ret;
		
	}

	
	/**
	 * 指定した座標が文字の位置かどうか判定、文字の位置のインデックスを返す。
	 * @param x 指定座標。
	 * @param y 指定座標。
	 * @return 文字の位置。文字の範囲外の場合、-1を返す。
	 */
	public int hitCharData( float x, float y ) {
		
		int ret = -1;
		
		// Each character's extent is subtracted until the coordinate reaches zero, giving the
		// first character whose far edge is at or past it; a coordinate at or before the line
		// start gives 0, one past the end gives -1. Example: widths 10 and 10 with x = 15 give
		// index 1.
		if( mTextEditConfig.isVertical( ) ){
			
			for( int i=0; i<mTextData.size(); i++ ){
				
				HVCharData hvCharData = mTextData.get(i);
				
				y = y - hvCharData.getHeight( );
				
				// 文字の範囲内の場合、ループを中止して返す。
				if( y <= 0 ) {
					ret = i;
					break;
				}
				
			}
			
		} else {
			
			for( int i=0; i<mTextData.size(); i++ ){
				
				HVCharData hvCharData = mTextData.get(i);
				
				x = x - hvCharData.getWidth( );
				
				// 文字の範囲内の場合、ループを中止して返す。
				if( x <= 0 ) {
					ret = i;
					break;
				}
				
			}
			
		}
		
		return ret;
		
	}
	
	
	/**
	 * 指定した位置の文字のバウンダリーを取得。
	 * @param charIndex 文字の位置。
	 * @return 文字のバウンダリー。
	 */
	public RectF measurePosition( int charIndex ) {
		
		RectF rectF;

		// 先頭文字の大きさを初期値にする。
		if( mTextEditConfig.isVertical( ) ){
			// Needs a non-empty line; vertical boxes sit in the column just left of x = 0,
			// matching the right-to-left columns of HVLineData.
			rectF = new RectF( -mTextEditConfig.getTextWidth( ), 0, 0, mTextData.get(0).getHeight( ) );
		} else {
			rectF = new RectF( 0, 0, mTextData.get(0).getWidth( ), mTextEditConfig.getTextHeight( ) );
		}

		// 指定した文字の手前までの大きさを加算して位置を設定。
		HVCharData c = null;
		// Example: widths 10, 12 and 8 with index 2 give left 22 and right 30; index 0 keeps the
		// first character's box, since c stays null.
		if( mTextEditConfig.isVertical() ) {
			for( int i=0; i<charIndex; i++ ){
				
				c = mTextData.get(i);
				rectF.top += c.getHeight( );
				
			}
			
			if( c != null ){
				rectF.bottom = rectF.top + mTextData.get(charIndex).getHeight( );
			}
		} else {
			
			for( int i=0; i<charIndex; i++ ){
				
				c = mTextData.get(i);
				rectF.left += c.getWidth( );
				
			}
			
			if( c != null ){
				rectF.right = rectF.left + mTextData.get(charIndex).getWidth( );
			}
		}
		
		return rectF;
		
	}
	
	
}
