/*
 * Holds one character cell of the editor and measures and paints it for horizontal or vertical
 * text. setChar, or updateConfig after the shared HVTextEditConfig changes, looks up the char's
 * per-character setting, picks a config bitmap for EOF, CR, LF and tab or plain text for anything
 * else, and caches the cell's width and height. draw then uses those cached sizes with the
 * config's paint, font metrics and bitmaps. When a setting is found, the glyph is shifted and
 * rotated about the cell centre.
 */
package net.jallanor.texteditor.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;

import net.jallanor.util.glview.sprite.textedit.CharSetting;

public class HVCharData {

	public static final char CHAR_EOF = '\0';
	public static final char CHAR_TAB = '\t';
	public static final char CHAR_LF = '\n';
	public static final char CHAR_CR = '\r';

	private char[] mChar;
	private float mCharWidth;
	private float mCharHeight;
	private Paint mTextPaint;
	private Paint.FontMetrics mFontMetrics;
	private CharSetting mSetting;
	private Paint mBackColorPaint;

	private HVTextEditConfig mTextEditConfig;

	/**
	 * Non-null only for EOF, CR, LF and tab, which are painted as bitmaps instead of text;
	 * mBitmapShow false hides that bitmap while its background is still drawn.
	 */
	private BitmapChar mBitmapChar = null;
	private boolean mBitmapShow = true;

	public boolean isEOF() {
		return false;
	}

	/**
	 * Inner class, so drawBitmap reads the owning cell's mBitmapShow as it is at paint time.
	 */
	class BitmapChar {
		private Paint mBitmapPaint;
		private Bitmap mCharBitmap;
		private float mWidth;
		private float mHeight;

		BitmapChar(float width, float height, Bitmap bitmap, Paint bitmapPaint) {
			mWidth = width;
			mHeight = height;
			mCharBitmap = bitmap;
			mBitmapPaint = bitmapPaint;
		}

		void drawBitmap(Canvas canvas, float x, float y) {
			if (mBitmapShow)
				canvas.drawBitmap(mCharBitmap, x, y, mBitmapPaint);
		}

		float getBitmapHeight() {
			return mHeight;
		}

		float getBitmapWidth() {
			return mWidth;
		}
	}

	/**
	 * Stretches the tab bitmap along the writing direction: with a 20 by 30 cell, horizontal text
	 * gives a 40 wide tab and vertical text a 60 tall one.
	 */
	class BitmapTabChar extends BitmapChar {
		int tabScale = 2;

		BitmapTabChar(float width, float height, Bitmap bitmap, Paint bitmapPaint) {
			super(width, height, bitmap, bitmapPaint);
		}

		@Override
		float getBitmapHeight() {
			float height = super.getBitmapHeight();
			if (mTextEditConfig.isVertical())
				height = tabScale * height;
			return height;
		}

		@Override
		float getBitmapWidth() {
			float width = super.getBitmapWidth();
			if (!mTextEditConfig.isVertical())
				width = tabScale * width;
			return width;
		}
	}

	/**
	 * mChar stays null until setChar, so setChar must run before the getters, isSame or draw.
	 */
	public HVCharData(HVTextEditConfig textEditConfig) {
		mTextEditConfig = textEditConfig;
		mTextPaint = mTextEditConfig.mTextPaint;
		mFontMetrics = mTextEditConfig.mTextPaintFontMetrics;
	}

	/**
	 * A bitmap's own height wins; otherwise the font's line height (descent minus ascent, ascent
	 * being negative), except in vertical text with a nonzero rotation angle, where the first
	 * char's horizontal advance becomes its length along the column.
	 */
	private float measureHeight() {
		float height;
		if (mBitmapChar != null) {
			height = mBitmapChar.getBitmapHeight();
			return height;
		}
		if (!mTextEditConfig.isVertical()) {
			height = mTextPaint.getFontMetrics().descent - mTextPaint.getFontMetrics().ascent;
		} else if (mSetting == null) {
			height = mTextPaint.getFontMetrics().descent - mTextPaint.getFontMetrics().ascent;
		} else if (mSetting.angle != 0) {
			int len = mChar.length;
			char[] arr = new char[len];// auto init to 0
			for (int i = 0; i < arr.length; i++) {
				arr[i] = mChar[i];
			}
			height = mTextPaint.measureText(arr, 0, 1);
		} else {
			height = mTextPaint.getFontMetrics().descent - mTextPaint.getFontMetrics().ascent;
		}

		return height;
	}

	/**
	 * Horizontal text takes the first char's advance; vertical text gives every cell the config's
	 * fixed text width so the column keeps one width.
	 */
	private float measureWidth() {
		float width;
		if (mBitmapChar != null) {
			width = mBitmapChar.getBitmapWidth();
			return width;
		}
		if (!mTextEditConfig.isVertical()) {
			int len = mChar.length;
			char[] arr = new char[len];// auto init to 0
			for (int i = 0; i < arr.length; i++) {
				arr[i] = mChar[i];
			}
			width = mTextPaint.measureText(arr, 0, 1);
		} else {
			width = mTextEditConfig.getTextWidth();
		}

		return width;
	}

	private void drawBackColor(Canvas canvas, Rect rect) {
		if (mBackColorPaint != null) {
			canvas.drawRect(rect, mBackColorPaint);
		}
	}

	/**
	 * charPosition is the cell's top-left corner; the background goes down first so the bitmap or
	 * glyph is painted over it.
	 */
	public void draw(Canvas canvas, PointF charPosition) {
		float width = getWidth();
		float height = getHeight();
		if (mBitmapChar != null) {
			if (mSetting == null) {
				drawBackColor(canvas, new Rect((int) charPosition.x, (int) charPosition.y,
						(int) (charPosition.x + mBitmapChar.getBitmapWidth()), (int) (charPosition.y + mBitmapChar.getBitmapHeight())));
				mBitmapChar.drawBitmap(canvas, charPosition.x, charPosition.y);
			} else {
				width = mBitmapChar.getBitmapWidth();
				height = mBitmapChar.getBitmapHeight();
				canvas.save();
				// Moves the origin to the cell centre, shifted by the setting's x and y scaled by
				// the cell size (a 20 wide cell with x of 0.1 moves it 2 right), so the rotation
				// turns about that point.
				canvas.translate(charPosition.x + width / 2 + mSetting.x * width,
						charPosition.y + height / 2 + mSetting.y * height);
				canvas.rotate(mSetting.angle, 0, 0);
				drawBackColor(
						canvas,
						new Rect((int) (-width / 2), (int) (-height / 2), (int) (-width / 2 + mBitmapChar.getBitmapWidth()),
								(int) (-height / 2 + mBitmapChar.getBitmapHeight())));
				mBitmapChar.drawBitmap(canvas, -width / 2, -height / 2);
				canvas.restore();
			}

		} else {
			int len = mChar.length;
			char[] arr = new char[len];// auto init to 0
			for (int i = 0; i < arr.length; i++) {
				arr[i] = mChar[i];
			}

			// The background fills the cached cell size, whatever the glyph's own extent.
			drawBackColor(canvas, new Rect((int) charPosition.x, (int) charPosition.y, (int) (charPosition.x + width),
					(int) (charPosition.y + height)));

			if (mTextEditConfig.isVertical()) {
				if (mSetting == null) {
					float w = mTextPaint.measureText(arr, 0, 1);
					// Centres the glyph across the column: a 24 wide column and a 16 wide glyph
					// start it 4 in. Adding the ascent's magnitude puts the baseline where the
					// glyph's top meets charPosition.y.
					canvas.drawText(arr, 0, arr.length, charPosition.x + (mTextEditConfig.getTextWidth() - w) / 2,// horizontalCenter
							charPosition.y + Math.abs(mFontMetrics.ascent), mTextPaint);
				} else {
					float h = mFontMetrics.descent - mFontMetrics.ascent;
					canvas.save();
					canvas.translate(charPosition.x + width / 2 + mSetting.x * width,
							charPosition.y + h / 2 + mSetting.y * h);
					canvas.rotate(mSetting.angle, 0, 0);
					// Coordinates are relative to the translated centre, so minus half the width
					// and height is the cell's top-left corner.
					canvas.drawText(arr, 0, arr.length, -width / 2, -h / 2 + Math.abs(mFontMetrics.ascent), mTextPaint);
					canvas.restore();
				}
			} else {
				if (mSetting == null) {
					canvas.drawText(arr, 0, arr.length, charPosition.x, charPosition.y + Math.abs(mFontMetrics.ascent),
							mTextPaint);
				} else {
					float h = mFontMetrics.descent - mFontMetrics.ascent;
					canvas.save();
					canvas.translate(charPosition.x + width / 2 + mSetting.x * width,
							charPosition.y + h / 2 + mSetting.y * h);
					canvas.rotate(mSetting.angle, 0, 0);
					canvas.drawText(arr, 0, arr.length, -width / 2, -h / 2 + Math.abs(mFontMetrics.ascent), mTextPaint);
					canvas.restore();
				}
			}
		}
	}

	public char[] getChar() {
		return mChar;
	}

	public float getHeight() {
		return mCharHeight;
	}

	public float getWidth() {
		return mCharWidth;
	}

	/**
	 * Compares only the chars, element by element; setting, paint and background are ignored, and
	 * arrays of different lengths are never the same.
	 */
	public boolean isSame(HVCharData otherHVCharData) {
		boolean isSame = false;
		if (mChar.length == otherHVCharData.mChar.length) {
			isSame = true;
			for (int i = 0; i < mChar.length; i++) {
				if (mChar[i] != otherHVCharData.mChar[i]) {
					isSame = false;
					break;
				}
			}
		}

		return isSame;
	}

	/**
	 * Passing null turns the background fill off.
	 */
	public void setBackColor(Paint backColorPaint) {
		mBackColorPaint = backColorPaint;
	}

	/**
	 * chars must be non-empty, since the first element decides the kind. The setting and bitmap
	 * are set before measuring because both measure methods branch on them.
	 */
	public void setChar(char[] chars) {
		mChar = chars;
		mSetting = mTextEditConfig.charSettingManager.getSetting(new String(chars));

		if (mChar[0] == CHAR_EOF) {
			mBitmapChar = new BitmapChar(mTextEditConfig.getTextWidth(), mTextEditConfig.getTextHeight(),
					mTextEditConfig.mEOFBitmap, mTextEditConfig.mBitmapPaint);
			mBitmapShow = mTextEditConfig.mEOFShow;
		} else if (mChar[0] == CHAR_CR) {
			mBitmapChar = new BitmapChar(mTextEditConfig.getTextWidth(), mTextEditConfig.getTextHeight(),
					mTextEditConfig.mCRBitmap, mTextEditConfig.mBitmapPaint);
			mBitmapShow = mTextEditConfig.mCRShow;
		} else if (mChar[0] == CHAR_LF) {
			mBitmapChar = new BitmapChar(mTextEditConfig.getTextWidth(), mTextEditConfig.getTextHeight(),
					mTextEditConfig.mLFBitmap, mTextEditConfig.mBitmapPaint);
			mBitmapShow = mTextEditConfig.mLFShow;
		} else if (mChar[0] == CHAR_TAB) {
			mBitmapChar = new BitmapTabChar(mTextEditConfig.getTextWidth(), mTextEditConfig.getTextHeight(),
					mTextEditConfig.mTabBitmap, mTextEditConfig.mBitmapPaint);
			mBitmapShow = mTextEditConfig.mTabShow;
		} else {
			mBitmapChar = null;
		}
		mCharWidth = measureWidth();
		mCharHeight = measureHeight();
	}

	/**
	 * Does not re-measure: cached width and height keep their old values until setChar or
	 * updateConfig runs.
	 */
	public void setTextPaint(Paint textPaint) {
		mTextPaint = textPaint;
	}

	/**
	 * Re-reads paint, metrics, setting and bitmaps from the config and re-measures; unlike setChar
	 * it also clears mBitmapShow for plain chars.
	 */
	public void updateConfig() {
		mTextPaint = mTextEditConfig.mTextPaint;
		mFontMetrics = mTextEditConfig.mTextPaintFontMetrics;
		mSetting = mTextEditConfig.charSettingManager.getSetting(new String(mChar));
		if (mChar[0] == CHAR_EOF) {
			mBitmapChar = new BitmapChar(mTextEditConfig.getTextWidth(), mTextEditConfig.getTextHeight(),
					mTextEditConfig.mEOFBitmap, mTextEditConfig.mBitmapPaint);
			mBitmapShow = mTextEditConfig.mEOFShow;
		} else if (mChar[0] == CHAR_CR) {
			mBitmapChar = new BitmapChar(mTextEditConfig.getTextWidth(), mTextEditConfig.getTextHeight(),
					mTextEditConfig.mCRBitmap, mTextEditConfig.mBitmapPaint);
			mBitmapShow = mTextEditConfig.mCRShow;
		} else if (mChar[0] == CHAR_LF) {
			mBitmapChar = new BitmapChar(mTextEditConfig.getTextWidth(), mTextEditConfig.getTextHeight(),
					mTextEditConfig.mLFBitmap, mTextEditConfig.mBitmapPaint);
			mBitmapShow = mTextEditConfig.mLFShow;
		} else if (mChar[0] == CHAR_TAB) {
			mBitmapChar = new BitmapTabChar(mTextEditConfig.getTextWidth(), mTextEditConfig.getTextHeight(),
					mTextEditConfig.mTabBitmap, mTextEditConfig.mBitmapPaint);
			mBitmapShow = mTextEditConfig.mTabShow;
		} else {
			mBitmapChar = null;
			mBitmapShow = false;
		}
		mCharWidth = measureWidth();
		mCharHeight = measureHeight();
	}

}
