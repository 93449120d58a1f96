/*
 * Holds one text-edit character as a char array, along with its select, mark, cursor and
 * input-in-progress flags, and draws it onto a Canvas at a given offset. setChar decides how it is
 * rendered: EOF, CR, LF and tab become fixed-size bitmaps from the TextEditConfig, while any other
 * character is drawn as text with the config's paint. That text can be shifted and rotated by a
 * CharSetting looked up by the character's string. getWidth and getHeight give the cell size that
 * draw uses, depending on the bitmap and on vertical or horizontal layout. setChar reads the
 * config, so setConfig has to have run first, as each constructor does.
 */
package net.jallanor.util.glview.sprite.textedit;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

/**
 * 字符的结构体。
 */

public class CharData {

    public static final char CHAR_EOF = 0x00;
    public static final char CHAR_CR = '\r';
    public static final char CHAR_LF = '\n';
    public static final char CHAR_TAB = '\t';

    private TextEditConfig mTextEditConfig; // 配置信息
    private Paint mTextPaint; // 字符画笔

    /**
     * Non-null means the character is drawn as a control-character bitmap and sized by that
     * bitmap's box instead of by font measurement.
     */
    private BitmapChar mBitmapChar = null;

    /**
     * draw, getWidth and setChar read element 0 without a length check, so the array needs at
     * least one char.
     */
    private char[] mChar; // 字符编码
    private boolean mCursorActive = false; // 光标
    private boolean mSelect = false; // 选择
    private boolean mMark = false; // 标记
    private boolean mChanging = false; // 输入中
    private Paint.FontMetrics mFontMetrics;
    /**
     * Offset and rotation for this character; null means plain, unrotated text drawing.
     */
    private CharSetting mSetting;

    public CharData(TextEditConfig config) {
        setConfig(config);
    }

    public CharData(TextEditConfig config, char ch) {
        setConfig(config);
        setChar(new char[]{ch});
    }

    public CharData(TextEditConfig config, char[] ch) {
        setConfig(config);
        setChar(ch);
    }

    // 清理内存
    public void cleanUp() {
        // After this the object has no config or char, so it must not be drawn or sized until
        // setConfig and setChar run again.
        mTextEditConfig = null;
        mTextPaint = null;
        mChar = null;
        mSetting = null;
        if (mBitmapChar != null) {
            mBitmapChar.recycle();
            mBitmapChar = null;
        }
    }

    // 清空属性
    public void clearAttribute() {
        // Flags are cleared only for a real character; for null or EOF they stay as they are, just
        // as setSelect and setMark never change them for EOF.
        if (mChar != null && mChar[0] != 0x00) {
            mSelect = false;
            mMark = false;
        }
    }

    // 清空字符
    public void clearChar() {
        mChar = null;
    }

    // 绘制
    public void draw(Canvas canvas, PointF offset) {

        float width = getWidth();
        float height = getHeight();

        // Only one background is drawn, chosen in the order select, mark, cursor, input, so a
        // selected cell that also holds the cursor shows only the select box.
        if (mSelect) {
            // 确定选择框的范围和绘制内容
            RectF selectRecf = new RectF(offset.x, offset.y, offset.x + width, offset.y + height);
            canvas.drawRect(selectRecf, mTextEditConfig.mSelectPaint);
        } else if (mMark) {
            // 确定标记框的范围和绘制内容
            RectF markRecf = new RectF(offset.x, offset.y, offset.x + width, offset.y + height);
            canvas.drawRect(markRecf, mTextEditConfig.mMarkPaint);
        } else if (mCursorActive) {
            // 确定光标的范围和绘制内容
            RectF cursorRecf = new RectF(offset.x, offset.y, offset.x + mTextEditConfig.mCursorWidth, offset.y + mTextEditConfig.mCursorHeight);
            canvas.drawRect(cursorRecf, mTextEditConfig.mCursorPaint);
        } else if(mChanging) {
            // 确定输入框的范围和绘制内容
            RectF markRecf = new RectF(offset.x, offset.y, offset.x + width, offset.y + height);
            canvas.drawRect(markRecf, mTextEditConfig.mChangingPaint);
        }

        if (mBitmapChar != null) {
            mBitmapChar.drawChar(canvas, offset.x, offset.y);
        } else {
            int length = mChar.length;
            char[] drawChar = new char[length];

            for (int i = 0; i < length; i++) {
                drawChar[i] = mChar[i];
            }
            if (mTextEditConfig.isVertical()) {
                if(mSetting == null) {

                    // Vertical cells share the config's fixed text width, so the first char is
                    // centred: a cell 40 wide and a glyph 30 wide give x = offset.x + 5. The
                    // baseline sits |ascent| below offset.y, so the glyph's top meets the cell's
                    // top.
                    float textWidth = mTextPaint.measureText(drawChar, 0, 1);
                    canvas.drawText(drawChar, 0, drawChar.length, offset.x + (mTextEditConfig.getTextWidth() - textWidth) / 2, offset.y + Math.abs(mFontMetrics.ascent), mTextPaint);
                } else {
                    // The origin moves to the cell centre plus the setting's x and y as fractions
                    // of width and line height (x = 0.5 on a 20-wide cell adds 10). It is rotated
                    // by angle degrees there, and the text is drawn centred on it; save and
                    // restore keep this transform off later cells.
                    float charHeight = mFontMetrics.descent - mFontMetrics.ascent;
                    canvas.save();
                    float centerX = offset.x + width / 2;
                    float centerY = offset.y + charHeight / 2;
                    canvas.translate(centerX + mSetting.x * width, centerY + mSetting.y * charHeight);
                    canvas.rotate(mSetting.angle, 0, 0);
                    canvas.drawText(drawChar, 0, drawChar.length, -width / 2, -charHeight / 2 + Math.abs(mFontMetrics.ascent), mTextPaint);
                    canvas.restore();
                }
            } else {
                if(mSetting == null) {
                    canvas.drawText(drawChar, 0, drawChar.length, offset.x, offset.y + Math.abs(mFontMetrics.ascent), mTextPaint);
                } else {
                    // Same centred translate-and-rotate as the vertical branch, but the width here
                    // is the measured glyph width instead of the fixed cell width.
                    float charHeight = mFontMetrics.descent - mFontMetrics.ascent;
                    canvas.save();
                    float lineX = offset.x + width / 2;
                    float lineY = offset.y + charHeight / 2;
                    canvas.translate(lineX + mSetting.x * width, lineY + mSetting.y * charHeight);
                    canvas.rotate(mSetting.angle, 0, 0);
                    canvas.drawText(drawChar, 0, drawChar.length, -width / 2, -charHeight / 2 + Math.abs(mFontMetrics.ascent), mTextPaint);
                    canvas.restore();
                }
            }
        }
    }

    // 获取字符内容
    public char[] getChar() {
        return mChar;
    }

    // 获取字符高度
    public float getHeight() {
        float charHeight = 0;
        if(mBitmapChar != null) {
            charHeight = mBitmapChar.getBitmapHeight();
        } else {
            if (mTextEditConfig.isVertical()) {
                if(mSetting == null) {
                    Paint.FontMetrics metrics = mTextEditConfig.mTextPaint.getFontMetrics();
                    charHeight = metrics.descent - metrics.ascent;
                } else {
                    // In vertical layout a non-zero angle makes the height the measured width of
                    // the first char instead of the font's line height.
                    if(mSetting.angle != 0.0f) {
                        int length = mChar.length;
                        char[] drawChar = new char[length];

                        for (int i = 0; i < length; i++) {
                            drawChar[i] = mChar[i];
                        }
                        charHeight = mTextEditConfig.mTextPaint.measureText(drawChar, 0, 1);
                    } else {
                        Paint.FontMetrics metrics = mTextEditConfig.mTextPaint.getFontMetrics();
                        charHeight = metrics.descent - metrics.ascent;
                    }
                }

            } else {
                Paint.FontMetrics metrics = mTextEditConfig.mTextPaint.getFontMetrics();
                charHeight = metrics.descent - metrics.ascent;
            }
        }
        return charHeight;
    }

    // 获取字符宽度
    public float getWidth() {
        float charWidth = 0;
        if(mBitmapChar != null) {
            charWidth = mBitmapChar.getBitmapWidth();
        } else {
            if (mTextEditConfig.isVertical()) {
                // Vertical layout gives every text character the config's fixed width, whatever
                // the glyph.
                charWidth = mTextEditConfig.getTextWidth();
            } else {
                int length = mChar.length;
                char[] drawChar = new char[length];
                for (int i = 0; i < length; i++) {
                    drawChar[i] = mChar[i];
                }
                // Only the first char is measured (count 1), even if mChar holds more.
                charWidth = mTextEditConfig.mTextPaint.measureText(drawChar, 0, 1);
            }
        }
        return charWidth;
    }

    // 获取文字的绘制信息
    public boolean isCursor() {
        return mCursorActive;
    }

    // 获取文字的绘制信息
    public boolean isSelect() {
        return mSelect;
    }

    // 设置输入中的属性
    public void setChanging(boolean changing) {
        // Like select and mark, the input flag is never set on a null or EOF character.
        if (mChar != null && mChar[0] != 0x00) {
            mChanging = changing;
        }
    }

    // 设置文字内容
    public void setChar(char[] c) {
        mChar = c;
        // The setting is looked up by the whole string and overwrites mSetting, replacing any
        // value set earlier through setCharSetting.
        mSetting = mTextEditConfig.charSettingManager.getSetting(new String(c));
        // The first char picks the renderer; for example, '\t' gets a BitmapTabChar. Any
        // non-control char drops an earlier bitmap.
        if(mChar[0] == 0x00) {
            mBitmapChar = new BitmapChar(mTextEditConfig.getTextWidth(), mTextEditConfig.getTextHeight(), mTextEditConfig.mEOFBitmap, mTextEditConfig.mBitmapPaint);
        } else if(mChar[0] == '\r') {
            mBitmapChar = new BitmapChar(mTextEditConfig.getTextWidth(), mTextEditConfig.getTextHeight(), mTextEditConfig.mCRBitmap, mTextEditConfig.mBitmapPaint);
        } else if(mChar[0] == '\n') {
            mBitmapChar = new BitmapChar(mTextEditConfig.getTextWidth(), mTextEditConfig.getTextHeight(), mTextEditConfig.mLFBitmap, mTextEditConfig.mBitmapPaint);
        } else if(mChar[0] == '\t') {
            mBitmapChar = new BitmapTabChar(mTextEditConfig.getTextWidth(), mTextEditConfig.getTextHeight(), mTextEditConfig.mTabBitmap, mTextEditConfig.mBitmapPaint);
        } else {
            mBitmapChar = null;
        }
    }

    // 设置文字内容
    public void setChar(char c) {
        setChar(new char[]{c});
    }

    // 设置文字角度
    public void setCharSetting(CharSetting setting) {
        mSetting = setting;
    }

    // 设置配置信息
    public void setConfig(TextEditConfig config) {
        mTextEditConfig = config;
        // Reapplies the paint and, if a char exists, rebuilds its bitmap and setting from the new
        // config. The cursor is then cleared, and select and mark for real chars, but the input
        // flag is kept.
        setTextPaint(mTextEditConfig.mTextPaint);
        if (mChar != null)
            setChar(mChar);
        setCursor(false);
        clearAttribute();
    }

    // 设置光标的属性
    public void setCursor(boolean cursor) {
        mCursorActive = cursor;
    }

    // 设置标记的属性
    public void setMark(boolean mark) {
        if (mChar != null && mChar[0] != 0x00) {
            mMark = mark;
        }
    }

    // 设置选择的属性
    public void setSelect(boolean select) {
        if (mChar != null && mChar[0] != 0x00) {
            mSelect = select;
        }
    }

    // 设置文本画笔
    public void setTextPaint(Paint paint) {
        mTextPaint = paint;
        // Metrics are cached here, so draw's baseline reflects the paint as it was at this call.
        mFontMetrics = mTextPaint.getFontMetrics();
    }

    /**
     * A fixed-size box that draws the config's bitmap at the cell's top-left corner.
     */
    class BitmapChar {
        private float mHeight;
        private float mWidth;
        private Bitmap mCharBitmap;
        private Paint mBitmapPaint;
        BitmapChar(float width, float height, Bitmap bitmap, Paint paint) {
            mWidth = width;
            mHeight = height;
            mCharBitmap = bitmap;
            mBitmapPaint = paint;
        }

        // The bitmap is the config's, shared by every character of this kind, so it is only let go.
        void recycle() {
            mCharBitmap = null;
            mBitmapPaint = null;
        }

        void drawChar(Canvas canvas, float x, float y) {
            // The bitmap is drawn at its own pixel size; mWidth and mHeight only affect layout,
            // not scaling.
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
     * A tab doubles its extent along the line direction: a 20-wide cell becomes 40 wide in
     * horizontal layout, and in vertical layout the height doubles instead. The outer config is
     * read on each call, so changes to the layout or the tab-visibility flag take effect
     * immediately.
     */
    class BitmapTabChar extends BitmapChar {
        int tabScale = 2;
        BitmapTabChar(float width, float height, Bitmap bitmap, Paint paint) {
            super(width, height, bitmap, paint);
        }

        @Override
        void drawChar(Canvas canvas, float x, float y) {
            // A hidden tab draws nothing but still takes up its doubled size.
            if(mTextEditConfig.mTabShow) {
                super.drawChar(canvas, x, y);
            }
        }

        @Override
        float getBitmapHeight() {
            float height = super.getBitmapHeight();
            if(mTextEditConfig.isVertical()) {
                height *= tabScale;
            }

            return height;
        }

        @Override
        float getBitmapWidth() {
            float width = super.getBitmapWidth();
            if(!mTextEditConfig.isVertical()) {
                width *= tabScale;
            }

            return width;
        }
    }
}
