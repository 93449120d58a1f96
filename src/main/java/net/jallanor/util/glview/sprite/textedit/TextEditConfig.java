package net.jallanor.util.glview.sprite.textedit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;

/**
 * Paints, marker bitmaps and sizes shared by the characters of one GL text edit. The EOF, CR, LF
 * and tab bitmaps are scaled to one character cell; the selection handles keep their own size.
 */
public class TextEditConfig {
	public Paint mTextPaint = new Paint();
	public Paint mSelectPaint = new Paint();
	public Paint mMarkPaint = new Paint();
	public Paint mCursorPaint = new Paint();
	public Paint mChangingPaint = new Paint();
	public Paint mBitmapPaint = new Paint();
	public Paint mPaintSelectStart = new Paint();
	public Paint mPaintSelectEnd = new Paint();
	public float mCursorWidth;
	public float mCursorHeight;
	public Bitmap mEOFBitmap;
	public Bitmap mCRBitmap;
	public Bitmap mLFBitmap;
	public Bitmap mTabBitmap;
	public Bitmap mBitmapSelectStart;
	public Bitmap mBitmapSelectEnd;
	public boolean mTabShow = true;
	public CharSettingManager charSettingManager = new CharSettingManager();

	private Context mContext;
	private boolean mVertical;
	private int mBetweenLineSize;
	private int mDrawableLineSize = 0;
	private float mTextWidth;
	private float mTextHeight;
	private int mResIDEOF;
	private int mResIDCR;
	private int mResIDLF;
	private int mResIDTab;
	private int mResSelectStart;
	private int mResSelectEnd;

	public TextEditConfig(Context context, boolean vertical, float textSize, int betweenLineSize,
						  int resEOFID, int CRID, int LFID, int tabID, int resIDStart, int resIDEnd) {
		mContext = context;
		mVertical = vertical;
		mBetweenLineSize = betweenLineSize;
		mResIDEOF = resEOFID;
		mResIDCR = CRID;
		mResIDLF = LFID;
		mResIDTab = tabID;
		mResSelectStart = resIDStart;
		mResSelectEnd = resIDEnd;
		mTextPaint.setAntiAlias(true);
		mTextPaint.setStyle(Paint.Style.FILL);
		setTextSize(textSize);
	}

	public Context getContext() {
		return mContext;
	}

	public boolean isVertical() {
		return mVertical;
	}

	public float getTextWidth() {
		return mTextWidth;
	}

	public float getTextHeight() {
		return mTextHeight;
	}

	/**
	 * One column pitch: the column width plus the gap to the next column.
	 */
	public float getTextWidthWithPadding() {
		return mTextWidth + mBetweenLineSize;
	}

	/**
	 * One row pitch: the row height plus the gap to the next row.
	 */
	public float getTextHeightWithPadding() {
		return mTextHeight + mBetweenLineSize;
	}

	public int getDrawableLineSize() {
		return mDrawableLineSize;
	}

	/**
	 * Length in pixels that one wrapped line may take along the writing direction.
	 */
	public void setDrawableLineSize(int size) {
		mDrawableLineSize = size;
	}

	public float getTextSize() {
		return mTextPaint.getTextSize();
	}

	/**
	 * Sets the size of the text, re-measures the cell from "あ" and rebuilds the marker bitmaps.
	 * The cursor is a 2 px bar across the writing direction.
	 */
	public void setTextSize(float textSize) {
		mTextPaint.setTextSize(textSize);
		Paint.FontMetrics metrics = mTextPaint.getFontMetrics();
		mTextHeight = metrics.descent - metrics.ascent;
		mTextWidth = mTextPaint.measureText("あ", 0, 1);
		mCursorWidth = mVertical ? mTextWidth : 2;
		mCursorHeight = mVertical ? 2 : mTextHeight;
		mEOFBitmap = decodeCellBitmap(mResIDEOF);
		mCRBitmap = decodeCellBitmap(mResIDCR);
		mLFBitmap = decodeCellBitmap(mResIDLF);
		mTabBitmap = decodeCellBitmap(mResIDTab);
		mBitmapSelectStart = BitmapFactory.decodeResource(mContext.getResources(), mResSelectStart);
		mBitmapSelectEnd = BitmapFactory.decodeResource(mContext.getResources(), mResSelectEnd);
	}

	private Bitmap decodeCellBitmap(int resId) {
		Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), resId);
		return Bitmap.createScaledBitmap(bitmap, (int) mTextWidth, (int) mTextHeight, false);
	}
}
