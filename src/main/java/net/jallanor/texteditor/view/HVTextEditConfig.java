/*
 * Holds the drawing settings for a text editor view that lays text out horizontally or vertically.
 * These are the Paint objects for text, cursor, selection, conversion and line numbers, the glyph
 * bitmaps for tab, CR, LF, EOF and the selection handles, and the measured character cell size.
 * The constructor stores resource IDs and colors, builds the paints, then calls setTextSize.
 * setTextSize measures one full-width character, scales every glyph bitmap to that cell and sizes
 * the cursor for the current ViewStyle. setTextSize and setLineNumberShow both rebuild measured
 * state, so size-dependent values stay consistent only when changes go through them. clone makes
 * independent paints and bitmap copies, copy shares them with the source, and cleanUp recycles the
 * bitmaps and drops every reference.
 */
package net.jallanor.texteditor.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.io.File;
import java.io.FileDescriptor;

import net.jallanor.texteditor.util.ColorFilterUtil;
import net.jallanor.texteditor.util.TypefaceUtil;
import net.jallanor.util.glview.sprite.textedit.CharSettingManager;
import net.jallanor.util.util.DpDx;

import org.json.JSONObject;

/*
* 横縦の書き方をカスタマイズするためのコンフィグ
* */
public class HVTextEditConfig implements Cloneable {
    public Paint mTextPaint = null;               // テキストペイント
    public Paint.FontMetrics mTextPaintFontMetrics;   // テキストペイントのフォントメトリック
    private boolean mCursorLineShow = false;            // カーソルの線を表示するかのフラグ
    public Paint mCursorLinePaint = null;         // 選択している行のペイント
    public Paint mChangingPaint = null;         // 変換中の文字のペイント
    public Paint mChangingSelectPaint = null;         // 変換中かつ選択している文字のペイント
    public Paint mNoActiveLinePaint = null;       // 選択行以外の行のペイント
    private Paint mCursorPaint = null;             // カーソルのペイント
    public Paint mSelectPaint = null;             // 選択モードでの選択しているテキストのペイント
    public Paint mMarkPaint = null;               // マークの選択しているテキストのペイント
    private Paint mLineNumberPaint = null;        // 行数表示のペイント
    private int mLineNumberColor = 0;             // 行数表示のペイントの色(表示/非表示の切り替え用)
    private ViewStyle mViewStyle = ViewStyle.Landscape;  // タイプ(縦か横か)
    private int mDrawableLineSize = 0;           // 描画対象の行数
    private int mBetweenLineSize = 0;              // 行間のpx
    /**
     * Cursor thickness in dp; setTextSize passes it through DpDx to get mCursorHeight in Vertical
     * style or mCursorWidth in Landscape style.
     */
    private int CURSOR_SIZE = 2;                               // カーソルの幅
    public Bitmap mBitmapSelectStart;                   // 選択時の始点のBitmap
    public Paint mPaintSelectStart = new Paint();
    public Bitmap mBitmapSelectEnd;                     // 選択時の終点のBitmap
    public Paint mPaintSelectEnd = new Paint();
    public Paint mBitmapPaint;
    /**
     * Cursor rectangle in pixels, recomputed by every setTextSize: in Vertical style a thin bar as
     * wide as one character, in Landscape style a thin bar as tall as one line.
     */
    public float mCursorWidth;
    public float mCursorHeight;
    private final float CURSOR_LINE_LINE_WIDTH = 5;
    private final float LINE_NUMBER_LINE_WIDTH = 5;
    //テキストの大きさ
    private float mTextDefaultHeight;
    /**
     * Set in setTextSize to the measured width of one full-width character, so it is one cell
     * width and also the target width of every special-character bitmap.
     */
    private float mTextDefaultWidth;
    private DpDx mDpDx;
    //Bitmaps
    private int mResIDEOF;
    public Bitmap mEOFBitmap;
    private int mResIDCR;
    public Bitmap mCRBitmap;
    private int mResIDLF;
    public Bitmap mLFBitmap;
    private int mResIDTab;
    public Bitmap mTabBitmap;
    private int mResSelectStart;
    private int mResSelectEnd;
    /**
     * These visibility flags are only stored and carried over by copy and clone; this class builds
     * all glyph bitmaps whether or not they are set.
     */
    public boolean mTabShow;
    public boolean mCRShow;
    public boolean mLFShow;
    public boolean mEOFShow;
    /**
     * Per-character settings, filled from the constructor's JSONObject when one is given; copy and
     * clone both clone it, so each config owns a separate manager.
     */
    CharSettingManager charSettingManager;
    private Context mContext;
    /**
     * Tint that setTextSize applies to the EOF, CR, LF and tab bitmaps after scaling.
     */
    private int mSpecialCodeColor;
    public boolean mCharIndentation;

    public enum ViewStyle {
        Vertical, Landscape
    }

    /**
     * Afterwards mContext and the paints are null, so setTextSize, setColor or clone on this
     * object would dereference null; the object must not be used again.
     */
    public void cleanUp() {
        mTextPaint = null;
        mCursorLinePaint = null;
        mChangingPaint = null;
        mChangingSelectPaint = null;
        mNoActiveLinePaint = null;
        mCursorPaint = null;
        mSelectPaint = null;
        mMarkPaint = null;
        mLineNumberPaint = null;
        mBitmapPaint = null;

        mContext = null;
        mDpDx = null;

        if (mEOFBitmap != null) {
            mEOFBitmap.recycle();
        }
        mEOFBitmap = null;

        if (mCRBitmap != null) {
            mCRBitmap.recycle();
        }
        mCRBitmap = null;

        if (mLFBitmap != null) {
            mLFBitmap.recycle();
        }
        mLFBitmap = null;

        if (mTabBitmap != null) {
            mTabBitmap.recycle();
        }
        mTabBitmap = null;

        if (mBitmapSelectStart != null) {
            mBitmapSelectStart.recycle();
        }
        mBitmapSelectStart = null;
        mPaintSelectStart = null;

        if (mBitmapSelectEnd != null) {
            mBitmapSelectEnd.recycle();
        }
        mBitmapSelectEnd = null;
        mPaintSelectEnd = null;

        charSettingManager = null;
    }

    /**
     * This is a shallow copy. Paints, font metrics, bitmaps, Context and DpDx are shared with src,
     * and only the CharSettingManager is cloned. Recycling in either object's cleanUp therefore
     * affects both. src must still have its CharSettingManager, so it must not have been cleaned
     * up.
     */
    public void copy(HVTextEditConfig src) {
        this.mTextPaint = src.mTextPaint;

        // Because mTextPaint is shared, setTextSize on either config resizes the paint of both,
        // but only the caller's metrics, cell size, cursor size and bitmaps are recomputed.
        this.mTextPaintFontMetrics = src.mTextPaintFontMetrics;

        this.mCursorLineShow = src.mCursorLineShow;

        this.mCursorLinePaint = src.mCursorLinePaint;

        this.mChangingPaint = src.mChangingPaint;

        this.mChangingSelectPaint = src.mChangingSelectPaint;

        this.mNoActiveLinePaint = src.mNoActiveLinePaint;

        this.mCursorPaint = src.mCursorPaint;

        this.mSelectPaint = src.mSelectPaint;

        this.mMarkPaint = src.mMarkPaint;

        this.mLineNumberPaint = src.mLineNumberPaint;

        this.mViewStyle = src.mViewStyle;

        this.mDrawableLineSize = src.mDrawableLineSize;

        this.mBitmapPaint = src.mBitmapPaint;

        this.mTextDefaultHeight = src.mTextDefaultHeight;
        this.mTextDefaultWidth = src.mTextDefaultWidth;
        //カーソルの幅/高さ
        this.mCursorWidth = src.mCursorWidth;
        this.mCursorHeight = src.mCursorHeight;
        this.CURSOR_SIZE = src.CURSOR_SIZE;

        this.mBetweenLineSize = src.mBetweenLineSize;
        // The typeface is read again only when setLineNumberShow builds a new line-number paint.
        this.typeface = src.typeface;
        this.mSpecialCodeColor = src.mSpecialCodeColor;
        this.mLineNumberColor = src.mLineNumberColor;

        //文字インデント
        this.mCharIndentation = src.mCharIndentation;
        //Contextを取得する
        this.mContext = src.mContext;
        //DPDX
        this.mDpDx = src.mDpDx;
        //Resouce
        this.mResIDEOF = src.mResIDEOF;
        this.mEOFBitmap = src.mEOFBitmap;
        this.mResIDCR = src.mResIDCR;
        this.mCRBitmap = src.mCRBitmap;
        this.mResIDLF = src.mResIDLF;
        this.mLFBitmap = src.mLFBitmap;
        this.mResIDTab = src.mResIDTab;
        this.mTabBitmap = src.mTabBitmap;
        this.mTabShow = src.mTabShow;
        this.mCRShow = src.mCRShow;
        this.mLFShow = src.mLFShow;
        this.mEOFShow = src.mEOFShow;
        this.mResSelectStart = src.mResSelectStart;
        this.mBitmapSelectStart = src.mBitmapSelectStart;
        this.mPaintSelectStart = src.mPaintSelectStart;
        this.mResSelectEnd = src.mResSelectEnd;
        this.mBitmapSelectEnd = src.mBitmapSelectEnd;
        this.mPaintSelectEnd = src.mPaintSelectEnd;
        //文字設定(インデントなど)
        this.charSettingManager = src.charSettingManager.clone();
    }

    /**
     * Font loaded in the constructor from the given file or descriptor; while it is null the
     * paints keep their default typeface.
     */
    Typeface typeface = null;

    /**
     * Order matters here: mTextPaint, mSelectPaint and mContext must exist before
     * setLineNumberShow and setTextSize run, because setTextSize reads the selection color and
     * decodes resources through the Context. Each resource ID must decode to an image, since the
     * decoded bitmap goes straight into createScaledBitmap.
     */
    public HVTextEditConfig(Context context, ViewStyle style, File file, FileDescriptor descriptor, JSONObject obj,
                            float textsize, int textColor, int noActiveLineColor, int changingColor, int changingSelectColor, int resEOFID, int CRID, int LFID, int tabID,
                            int resIDStart, int resIDEnd, boolean tabShow, boolean crShow, boolean lfShow, boolean eofShow,
                            boolean showLineNumber, int lineNumberColor, boolean cursorLineColor, int cursorColor, int cursorLineHighLight, int selectColor,
                            int specialCodeColor,int markColor, int betweenLineSize, boolean charIndentation, int cursorSize){
        this.mContext = context;
        //Dpdx
        mDpDx = new DpDx(mContext);
        //Horizontalか縦書か
        mViewStyle = style;
        //Resource
        mResIDEOF = resEOFID;
        mResIDCR = CRID;
        mResIDLF = LFID;
        mResIDTab = tabID;
        mResSelectStart = resIDStart;
        mResSelectEnd = resIDEnd;
        mTabShow = tabShow;
        mCRShow = crShow;
        mLFShow = lfShow;
        mEOFShow = eofShow;
        //Cursor LIneShowするか
        mCursorLineShow = cursorLineColor;
        //行間/インデント
        mBetweenLineSize = betweenLineSize;
        mCharIndentation = charIndentation;
        //特殊文字の色
        mSpecialCodeColor = specialCodeColor;
        //カーソルのサイズ
        CURSOR_SIZE = cursorSize;
        //typeface
        typeface = TypefaceUtil.getTypeface(file,descriptor);
        //テキスト
        mTextPaint = new Paint();
        // アンチエイリアスする
        mTextPaint.setAntiAlias(true);
        // 文字輪郭の線幅
        mTextPaint.setStrokeWidth(0);
        // 文字の色
        mTextPaint.setColor(textColor);
        mTextPaint.setStyle(Paint.Style.FILL);
        //fontを設定する
        if (typeface != null){ mTextPaint.setTypeface(typeface);}
        //選択している行
        mCursorLinePaint = new Paint();
        mCursorLinePaint.setColor(cursorLineHighLight);
        // Stroke width 5 comes from getCursorLineLineWidth and is shared by the cursor-line and
        // both conversion paints.
        mCursorLinePaint.setStrokeWidth(getCursorLineLineWidth());
        //変換中
        mChangingPaint = new Paint();
        mChangingPaint.setColor(changingColor);
        mChangingPaint.setStrokeWidth(getCursorLineLineWidth());
        //変換中の文字を選択
        mChangingSelectPaint = new Paint();
        mChangingSelectPaint.setColor(changingSelectColor);
        mChangingSelectPaint.setStrokeWidth(getCursorLineLineWidth());
        //選択行以外
        mNoActiveLinePaint = new Paint();
        mNoActiveLinePaint.setColor(noActiveLineColor);
        //カーソル
        mCursorPaint = new Paint();
        mCursorPaint.setColor(cursorColor);
        //選択を範囲
        mSelectPaint = new Paint();
        mSelectPaint.setColor(selectColor);

        //マークを範囲
        mMarkPaint = new Paint();
        mMarkPaint.setColor(markColor);

        //行数表示
        this.mLineNumberColor = lineNumberColor;
        // The color is stored first because setLineNumberShow reads mLineNumberColor when it
        // creates the paint. When showLineNumber is true this already runs setTextSize once at
        // mTextPaint's default size, and the call below repeats it at the requested size.
        setLineNumberShow(showLineNumber);

        //Textを書くための準備
        mBitmapPaint = new Paint();

        //テキストを設定
        setTextSize(textsize);

        //Manage Settingを用意
        charSettingManager = new CharSettingManager();
        // Without a JSON object the manager keeps its default character settings.
        if (obj != null) {
            charSettingManager.readCharaSetting(obj);
        }
    }

    public void setCursorLineShow(boolean isShow) {
        mCursorLineShow = isShow;
    }


    // 色を設定
    public
    void setColor(int textColor,int selectActiveLine, int changing,int changingSelect, int cursorColor, int lineNumberColor, int cursorLineColor) {
        // Only these paints change; the selection and mark paints keep their colors, and the
        // handle bitmaps keep their tint until setTextSize re-tints them.
        mTextPaint.setColor(textColor);
        mNoActiveLinePaint.setColor(selectActiveLine);
        mCursorPaint.setColor(cursorColor);
        // The color is stored even while numbers are hidden, so a later setLineNumberShow(true)
        // creates its paint with it.
        mLineNumberColor = lineNumberColor;
        if (mLineNumberPaint != null) { mLineNumberPaint.setColor(lineNumberColor);}
        mCursorLinePaint.setColor(cursorLineColor);
        mChangingPaint.setColor(changing);
        mChangingSelectPaint.setColor(changingSelect);
    }

    //描画対象の行数を設定
    public void setDrawableLineSize(int size) {
        mDrawableLineSize = size;
    }

    //行数表示の設定
    public void setLineNumberShow(boolean isShow) {
        if (isShow) {
            mLineNumberPaint = new Paint();
            if (typeface != null){ mLineNumberPaint.setTypeface(typeface);}
            mLineNumberPaint.setColor(mLineNumberColor);
            mLineNumberPaint.setStrokeWidth(getLineNumberLineWidth());
            //手動でテキストの大きさを再設定
            float textSize = getTextSize();
            setTextSize(textSize);
        } else {
            // A null paint is the hidden state, which getNumberLineDigit reports as 0 and
            // getLineNumberPaint as null.
            mLineNumberPaint = null;
        }
    }

    //テキストの大きさを設定する
    public
    void setTextSize(float textSize) {
        //ペイントに対して文字の大きさを設定する
        mTextPaint.setTextSize(textSize);
        // The line-number paint follows the text size so that numbers line up with text rows; it
        // is skipped while numbers are hidden.
        if (mLineNumberPaint != null) {
            //行数のテキストを設定する
            mLineNumberPaint.setTextSize(textSize);
        }
        //フォントメトリック
        mTextPaintFontMetrics = mTextPaint.getFontMetrics();
        //行の高さ(行間は除く)
        mTextDefaultHeight = mTextPaintFontMetrics.descent - mTextPaintFontMetrics.ascent;//これでデフォルトのサイズが取れる
        //文字幅(行間は除く)
        mTextDefaultWidth = mTextPaint.measureText("あ", 0, 1);

        //Bitmapの準備を行う
        BitmapFactory.Options option = new BitmapFactory.Options();
        // Mutable decoding is requested only for the two selection-handle bitmaps below; the glyph
        // bitmaps are decoded with defaults and then scaled.
        option.inMutable = true;
        Resources resources = mContext.getResources();
        // Each glyph is scaled to the cell measured above, with both sizes truncated to int. For
        // example, ascent -18.6 and descent 4.9 give a height of 23.5, which becomes 23 px, and a
        // width of 20.8 becomes 20 px. The scaled image is then tinted with mSpecialCodeColor.
        Bitmap decodeBitmapEOF = BitmapFactory.decodeResource(resources, mResIDEOF);
        Bitmap scaledDecodeBitmapEOF = Bitmap.createScaledBitmap(decodeBitmapEOF, (int)mTextDefaultWidth, (int)mTextDefaultHeight, false);
        mEOFBitmap = ColorFilterUtil.applyColorFilter(scaledDecodeBitmapEOF, mSpecialCodeColor);
        Bitmap decodeBitmapCR = BitmapFactory.decodeResource(resources, mResIDCR);
        Bitmap scaledDecodeBitmapCR = Bitmap.createScaledBitmap(decodeBitmapCR, (int)mTextDefaultWidth, (int)mTextDefaultHeight, false);
        mCRBitmap = ColorFilterUtil.applyColorFilter(scaledDecodeBitmapCR, mSpecialCodeColor);
        Bitmap decodeBitmapLF = BitmapFactory.decodeResource(resources, mResIDLF);
        Bitmap scaledDecodeBitmapLF = Bitmap.createScaledBitmap(decodeBitmapLF, (int)mTextDefaultWidth, (int)mTextDefaultHeight, false);
        mLFBitmap = ColorFilterUtil.applyColorFilter(scaledDecodeBitmapLF, mSpecialCodeColor);
        Bitmap decodeBitmapTab = BitmapFactory.decodeResource(resources, mResIDTab);
        Bitmap scaledDecodeBitmapTab = Bitmap.createScaledBitmap(decodeBitmapTab, (int)mTextDefaultWidth, (int)mTextDefaultHeight, false);
        mTabBitmap = ColorFilterUtil.applyColorFilter(scaledDecodeBitmapTab, mSpecialCodeColor);

        // Both handles are tinted with the selection paint's color so that they match
        // mSelectPaint. They keep their resource size and are not scaled to the cell.
        int colorStart = mSelectPaint.getColor();
        mBitmapSelectStart = BitmapFactory.decodeResource(resources, mResSelectStart, option);
        mBitmapSelectStart = ColorFilterUtil.applyColorFilter(mBitmapSelectStart, colorStart);
        int colorEnd = mSelectPaint.getColor();
        mBitmapSelectEnd = BitmapFactory.decodeResource(resources, mResSelectEnd, option);
        mBitmapSelectEnd = ColorFilterUtil.applyColorFilter(mBitmapSelectEnd, colorEnd);

        // Vertical text advances downward, so the cursor is a horizontal bar one character wide,
        // while horizontal text gets a vertical bar one line tall. With CURSOR_SIZE 2 in Landscape
        // style, for instance, the width is DpDx's value for 2 and the height equals
        // mTextDefaultHeight.
        if (isVertical()) {
            mCursorHeight = mDpDx.dpToDx(CURSOR_SIZE);
            mCursorWidth = mTextDefaultWidth;
        } else {
            mCursorHeight = mTextDefaultHeight;
            mCursorWidth = mDpDx.dpToDx(CURSOR_SIZE);
        }
    }


    //縦書モードか
    public boolean isVertical() {
        return mViewStyle == ViewStyle.Vertical;
    }

    // 行数表示があるかを確認する
    public int getNumberLineDigit() {
        // The result is 2 when line numbers are shown and 0 otherwise; it depends only on whether
        // mLineNumberPaint exists, not on how many lines there are.
        int numberLineDigit = 0;
        if (mLineNumberPaint != null) {
            numberLineDigit = 2;
        }
        return numberLineDigit;
    }

    public int getBetweenLineSize() {
        return mBetweenLineSize;
    }

    /**
     * Only stores the value; nothing in this class recomputes sizes from it, so drawing code reads
     * it through getBetweenLineSize.
     */
    public void setBetweenLineSize(int betweenLineSize) {
        mBetweenLineSize = betweenLineSize;
    }

    public Context getContext() {
        return mContext;
    }

    public Paint getCursorPaint() {
        return mCursorPaint;
    }

    public Paint getCursorLinePaint() {
        return mCursorLinePaint;
    }

    public boolean isCursorLineShow() {
        return mCursorLineShow;
    }

    public Paint getLineNumberPaint() {
        return mLineNumberPaint;
    }

    /**
     * Height and width exclude line spacing and hold the values from the last setTextSize.
     */
    public float getTextHeight() {
        return mTextDefaultHeight;
    }

    public float getTextWidth() {
        return mTextDefaultWidth;
    }

    /**
     * Read live from mTextPaint, so it reflects a size set through a paint shared by copy.
     */
    public float getTextSize() {
        float textSize = mTextPaint.getTextSize();
        return textSize;
    }

    public int getDrawableLineSize() {
        return mDrawableLineSize;
    }

    /**
     * Unlike copy, every paint and bitmap gets its own instance, so cleanUp on the clone does not
     * recycle this config's bitmaps. Bitmaps are copied as mutable ARGB_8888, font metrics are
     * read again from this config's paint, and DpDx is rebuilt from the shared Context.
     */
    @Override
    public HVTextEditConfig clone() {
        HVTextEditConfig editConfig = null;

        try {
            editConfig = (HVTextEditConfig) super.clone();

            editConfig.mTextPaint = new Paint(mTextPaint);

            editConfig.mTextPaintFontMetrics = mTextPaint.getFontMetrics();

            editConfig.mCursorLineShow = mCursorLineShow;

            editConfig.mCursorLinePaint = new Paint(mCursorLinePaint);

            editConfig.mChangingPaint = new Paint(mChangingPaint);

            editConfig.mChangingSelectPaint = new Paint(mChangingSelectPaint);

            editConfig.mNoActiveLinePaint = new Paint(mNoActiveLinePaint);

            editConfig.mCursorPaint = new Paint(mCursorPaint);

            editConfig.mSelectPaint = new Paint(mSelectPaint);

            editConfig.mMarkPaint = new Paint(mMarkPaint);

            // Hidden line numbers stay hidden in the copy.
            if( mLineNumberPaint != null ) {
                editConfig.mLineNumberPaint = new Paint(mLineNumberPaint);
            }
            else{
                editConfig.mLineNumberPaint = null;
            }

            editConfig.mViewStyle = mViewStyle;

            editConfig.mDrawableLineSize = mDrawableLineSize;

            editConfig.mBitmapPaint = new Paint(mBitmapPaint);

            editConfig.mTextDefaultHeight = mTextDefaultHeight;
            editConfig.mTextDefaultWidth = mTextDefaultWidth;

            //カーソルの幅/高さ
            editConfig.mCursorWidth = mCursorWidth;
            editConfig.mCursorHeight = mCursorHeight;
            editConfig.CURSOR_SIZE = CURSOR_SIZE;

            editConfig.mBetweenLineSize = mBetweenLineSize;

            //文字インデント
            editConfig.mCharIndentation = mCharIndentation;
            //Contextを取得する
            editConfig.mContext = mContext;
            //DPDX
            editConfig.mDpDx = new DpDx(mContext);
            //Resouce
            editConfig.mResIDEOF = mResIDEOF;
            editConfig.mEOFBitmap = mEOFBitmap.copy(Bitmap.Config.ARGB_8888, true);
            editConfig.mResIDCR = mResIDCR;
            editConfig.mCRBitmap = mCRBitmap.copy(Bitmap.Config.ARGB_8888, true);
            editConfig.mResIDLF = mResIDLF;
            editConfig.mLFBitmap = mLFBitmap.copy(Bitmap.Config.ARGB_8888, true);
            editConfig.mResIDTab = mResIDTab;
            editConfig.mTabBitmap = mTabBitmap.copy(Bitmap.Config.ARGB_8888, true);
            editConfig.mTabShow = mTabShow;
            editConfig.mCRShow = mCRShow;
            editConfig.mLFShow = mLFShow;
            editConfig.mEOFShow = mEOFShow;
            editConfig.mResSelectStart = mResSelectStart;
            editConfig.mBitmapSelectStart = mBitmapSelectStart.copy(Bitmap.Config.ARGB_8888, true);
            editConfig.mPaintSelectStart = new Paint(mPaintSelectStart);
            editConfig.mResSelectEnd = mResSelectEnd;
            editConfig.mBitmapSelectEnd = mBitmapSelectEnd.copy(Bitmap.Config.ARGB_8888, true);
            editConfig.mPaintSelectEnd = new Paint(mPaintSelectEnd);
            editConfig.charSettingManager = charSettingManager.clone();

        } catch (Exception e) {
            // Exceptions are printed, not thrown; the caller gets null when super.clone itself
            // fails, and otherwise whatever fields were assigned before the failure.
            e.printStackTrace();
        }

        return editConfig;
    }
    /**
     * Fixed stroke width in pixels for the cursor-line and conversion paints; the next method
     * gives the same width for the line-number paint.
     */
    public float getCursorLineLineWidth(){ return 5;}
    public float getLineNumberLineWidth(){ return 5; }

    /**
     * Returns the live manager rather than a copy, so changes made through it apply to this config
     * directly.
     */
    public CharSettingManager getCharSettingManager() {
        return charSettingManager;
    }
}
