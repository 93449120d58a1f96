/*
 * Wraps a TextData editor model and an off-screen bitmap canvas, forwarding editing, selection,
 * search, clipboard and undo calls to the model and, after most state changes, asking it to
 * redraw. The constructor registers this object as the model's canvas-update, soft-input and
 * mode-change listener, so entering Select mode produces a short vibration. setCanvasSize must run
 * before getCanvasSize or getCanvasBitmap give a usable result, because it creates the bitmap and
 * hands the new canvas to the model. Redraws, composing-text updates and cleanUp all lock on this
 * object. After cleanUp the model is null, so methods without a null check, such as copy, undo or
 * getMode, must not be called.
 */
package net.jallanor.texteditor.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

import net.jallanor.util.glview.sprite.textedit.TextData;
import net.jallanor.util.glview.sprite.textedit.TextEditConfig;
import net.jallanor.util.util.StringUtil;
import net.jallanor.util.view.GlBaseView;

public class HVTextEditImp
        implements TextData.OnUpdateCanvasListener, TextData.OnSoftInputRequestListener, TextData.OnModeChangeListener {
    private static final String ENCODE = "UTF-8";
    private Canvas mCanvas;
    private Bitmap mCanvasBitmap;
    private Context mContext;
    float strokeWidth = 0;
    int strokeColor = Color.WHITE;
    /**
     * Gates focus handling in onTouch and enableSoftKeyShow: while false, a touch never requests
     * focus.
     */
    private boolean mSoftKeyShow = true;
    private TextData mTextData;
    private HVTextEditView mHVTextEditView;
    /**
     * Kept so that setText(String) can call the GL overload without the caller passing a GL10.
     */
    GL10 gl;

    /**
     * Listeners are attached before the config is applied, so callbacks raised while the model is
     * being set up already reach this object. The model then starts with a transparent background
     * and empty text.
     */
    public HVTextEditImp(HVTextEditView inView, GL10 gl, TextEditConfig config) {
        mContext = config.getContext();
        this.gl = gl;
        mHVTextEditView = inView;
        mTextData = new TextData(inView.getHandler());
        mTextData.setOnUpdateCanvasListener(this);
        mTextData.setOnSoftInputRequestListener(this);
        mTextData.setOnModeChangeListener(this);
        mTextData.setConfig(config);
        setConfig(config);
        setBackColor(gl, Color.TRANSPARENT);
        setText(gl, "");
    }

    /**
     * Detaches the old bitmap from the canvas before recycling it, so the canvas never holds a
     * recycled bitmap. A new canvas is then built around the new bitmap. RGB_565 stores no alpha
     * channel, so every pixel in the bitmap is opaque.
     */
    private void createCanvas(int w, int h) {
        if (mCanvas != null) {
            mCanvas.setBitmap(null);
        }
        if (mCanvasBitmap != null) {
            mCanvasBitmap.recycle();
            mCanvasBitmap = null;
        }
        mCanvasBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
        mCanvas = new Canvas(mCanvasBitmap);
    }

    /**
     * Locks on this, the same lock as cleanUp, so a redraw cannot run while the model is being
     * torn down. After cleanUp it does nothing.
     */
    private void drawCanvas() {
        synchronized (this) {
            if (mTextData != null) {
                mTextData.drawCanvas();
            }
        }
    }

    public void buildMemory() {
        if (mTextData != null) {
            mTextData.buildMemory();
        }
    }

    /**
     * ファイナライズ処理
     */
    public void cleanUp() {
        // The context and GL handle are cleared outside the lock. The view and model are released
        // inside it, so a concurrent drawCanvas sees either a live model or null.
        mContext = null;
        gl = null;
        synchronized (this) {
            mHVTextEditView = null;
            mTextData.cleanUp();
            mTextData = null;
        }
    }

    public void clearMark() {
        mTextData.clearMark();
    }

    public void clearUndo() {
        mTextData.clearUndo();
    }

    /**
     * コピー
     */
    public void copy() {
        mTextData.copy();
    }

    /**
     * カット
     */
    public void cut() {
        mTextData.cut();
    }

    /**
     * The focus check uses the previous flag, not inEnable. For example, if the flag was true and
     * the view lacks focus, enableSoftKeyShow(false) still requests focus once before storing
     * false. onStartRequest is empty here, so only the focus request has an effect.
     */
    public void enableSoftKeyShow(boolean inEnable) {
        if (!mSoftKeyShow) {

        } else if (!mHVTextEditView.hasFocus()) {
            mHVTextEditView.requestFocus();
            onStartRequest(mTextData);
        }
        mSoftKeyShow = inEnable;
    }

    /**
     * Returns 0 once cleanUp has released the model.
     */
    public int findText(String search, int flag) {
        if (mTextData != null) {
            return mTextData.findText(search, flag);
        } else {
            return 0;
        }
    }

    public void finishComposingText(CharSequence text) {
        mTextData.finishComposingText(text);
        drawCanvas();
    }

    /**
     * 描画用ビットマップ更新
     *
     * @param gl
     */
    public void flash(GL10 gl) {
        if (mTextData != null) {
            //　オフスクリーンに書き込む
            mTextData.flashOffScreen();
        }
    }

    public void freeMemory() {
        if (mTextData != null) {
            mTextData.freeMemory();
        }
    }

    /**
     * オフスクリーンキャンパスの取得
     *
     * @return Canvas
     */
    public Canvas getCanvas() {
        return mCanvas;
    }

    /**
     * 表示ビットマップの取得
     *
     * @return
     */
    public Bitmap getCanvasBitmap() {
        return mCanvasBitmap;
    }

    /**
     * オフスクリーンキャンバスサイズの取得
     *
     * @return Rect
     */
    public Rect getCanvasSize() {
        // Throws if setCanvasSize has not yet created the bitmap.
        return new Rect(0, 0, mCanvasBitmap.getWidth(), mCanvasBitmap.getHeight());
    }

    public int getCursorPosition() {
        return mTextData.getCursorPosition();
    }

    public int getLineCount() {
        return mTextData.getLineCount();
    }

    public String getLineString(int line) {
        return mTextData.getLineString(line);
    }

    public TextData.Mode getMode() {
        return mTextData.getMode();
    }

    public String getText() {
        if (mTextData != null) {
            return mTextData.getText();
        } else {
            // Empty string once cleanUp has released the model.
            return "";
        }
    }

    public float getTextSize() {
        return mTextData.getTextSize();
    }

    public void goLine(int line) {
        if (mTextData != null) {
            mTextData.goLine(line);
        }
        drawCanvas();
    }

    /**
     * Requests focus only while soft keys are enabled and the view is unfocused. It always returns
     * true, consuming every touch event.
     */
    public boolean onTouch(View v, MotionEvent event) {
        if (!mSoftKeyShow) {

        } else if (!mHVTextEditView.hasFocus()) {
            mHVTextEditView.requestFocus();
            onStartRequest(mTextData);
        }

        return true;
    }

    public void paste(String inText) {
        // Inserts the text as a commit with cursor argument 0, which also triggers a redraw.
        setCommitText(inText, 0);
    }

    /**
     * 再描画
     *
     * @param gl
     */
    public void reFresh(GL10 gl) {
        drawCanvas();
    }

    public void scrollToInRect() {
        if (mTextData != null) {
            /**
             * スクロール処理
             */
            mTextData.scrollToInRect();
        }
    }

    public void selectNextChar() {
        if (mTextData != null) {
            mTextData.selectNextChar();
        }
        drawCanvas();
    }

    public void selectPrevChar() {
        if (mTextData != null) {
            mTextData.selectPrevChar();
        }
        drawCanvas();
    }

    public boolean sendKeyEvent(KeyEvent event) {
        boolean ret = mTextData.sendKeyEvent(event);

        // Redraws only when the model reports that it handled the key.
        if (ret) {
            drawCanvas();
        }

        return ret;
    }

    public void setBackColor(GL10 gl, int color) {
        if (mTextData != null) {
            mTextData.setBackColor(color);
        }
        drawCanvas();
    }

    /**
     * cavasサイズの設定
     *
     * @param w
     * @param h
     */
    public void setCanvasSize(int w, int h) {
        // The new bitmap and canvas exist before the model is stopped and given them. For example,
        // w=480 and h=800 pass Rect(0,0,480,800) together with 480 and 800.
        createCanvas(w, h);
        if (mTextData != null) {
            //　描画用に停止処理
            mTextData.stopProcess();
            //　オフスクリーンの設定（再設定）
            mTextData.setCanvas(getCanvas(), getCanvasSize(), w, h);
        }
    }

    public void setColor(int graphLineColor, int graphCursorColor, int graphCursorFocusColor, int graphSelectedColor, int textColor, int highlightColor) {
        if (mTextData != null) {
            mTextData.setColor(graphLineColor, graphCursorColor, graphCursorFocusColor, graphSelectedColor, textColor, highlightColor);
        }
    }

    public void setCommitText(CharSequence text, int newCursorPosition) {
        mTextData.setCommitText(text, newCursorPosition);
        drawCanvas();
    }

    public void setComposingText(CharSequence text, int newCursorPosition) {
        // Updates the composing text and draws within one hold of the lock, so cleanUp cannot
        // clear the model between the two steps. A null text throws on toString.
        synchronized (this) {
            if (mTextData != null) {
                mTextData.setComposingText(text.toString(), newCursorPosition);
                mTextData.drawCanvas();
            }
        }
    }

    public void setConfig(TextEditConfig config) {
        if (mTextData != null) {
            mTextData.setConfig(config);
        }

    }

    public void setCursorPosition(int position) {
        if (mTextData != null) {
            mTextData.setCursorPosition(position);
        }
        drawCanvas();
    }

    public void setMark(int start, int end) {
        mTextData.setMark(start, end);
        drawCanvas();
    }

    public void setMode(TextData.Mode inMode) {
        mTextData.setMode(inMode);
    }

    public void setOnCtlKeyListener(TextData.OnCtlKeyListener inListener) {
        mTextData.setOnCtlKeyListener(inListener);
    }

    public void setOnModeChangeListener(TextData.OnModeChangeListener inListener) {
        // Passing null restores this object as the listener, so vibration on entering Select mode
        // resumes.
        if (inListener == null) inListener = this;
        mTextData.setOnModeChangeListener(inListener);
    }

    public void setStrokeColor(int color) {
        this.strokeColor = color;
    }

    public void setStrokeWidth(float width) {
        this.strokeWidth = width;
    }

    public void setText(String inText) {
        setText(gl, inText);
    }

    /**
     * 文字色の設定
     *
     * @param color
     */
    public void setTextColor(GL10 gl, int color) {
        if (mTextData != null) {
            mTextData.setTextColor(color);
        }
        drawCanvas();
    }

    public void setTextSize(GL10 gl, float textSize) {
        if (mTextData != null) {
            mTextData.setTextSize(textSize);
        }
        drawCanvas();
    }

    public void startSelect() {
        if (mTextData != null) {
            mTextData.startSelect();
        }
        drawCanvas();
    }

    public void stopProcess() {
        if (mTextData != null) {
            mTextData.stopProcess();
        }
    }


    public void stopSelect() {
        if (mTextData != null) {
            mTextData.stopSelect();
        }
        drawCanvas();
    }

    public void undo() {
        mTextData.undo();
    }

    public int undoCount() {
        return mTextData.undoCount();
    }

    /**
     * 描画用ビットマップ更新
     *
     * @param gl
     */
    public void updateBitmap(GL10 gl) {
        // Also renders to the off-screen bitmap; the GL handle argument is not used.
        if (mTextData != null) {
            mTextData.flashOffScreen();
            Bitmap canvasBmp = getCanvasBitmap();
        }
    }

    /**
     * On its first texture-load callback it renders the initial text through flash. Later
     * callbacks go through updateBitmap, and both paths end in flashOffScreen. reset makes the
     * next callback take the first-load path again.
     */
    private class CustomOnLoadTexture implements GlBaseView.OnLoadTexture {
        boolean loaded = false;

        @Override
        public void onLoadTexture(GL10 gl) {
            if (loaded) {
                updateBitmap(gl);
            } else {
                //インスタンス生成時初回設定テキストの描画
                flash(gl);
                loaded = true;
            }
        }

        public void reset() {
            loaded = false;
        }

    }

    public void paste() {
        mTextData.paste();
    }

    public void setText(GL10 gl, String inText) {
        if (mTextData != null) {
            // The selection mark and undo history are cleared before the whole text is replaced,
            // and then the view redraws.
            mTextData.clearMark();
            mTextData.clearUndo();
            mTextData.setText(inText);
        }
        drawCanvas();
    }

    public void setText(GL10 gl, ArrayList<StringUtil> inList) {
        // Same reset as the String overload, but this one does not call drawCanvas afterward.
        if (mTextData != null) {
            mTextData.clearMark();
            mTextData.clearUndo();
            mTextData.setText(inList);
        }
    }

    public boolean beginBatchEdit() {
        // Keeps no batch state; both batch calls just report success.
        return true;
    }

    public boolean endBatchEdit() {
        return true;
    }

    @Override
    public void onModeChange(TextData.Mode inMode) {
        // Vibrates only when the new mode is Select. Other mode changes are ignored.
        if (inMode == TextData.Mode.Select) {
            playVibrator();
        }
    }

    /**
     * 振動させる
     */
    private void playVibrator() {
        // 100 ms. On API 26 and later it uses a one-shot VibrationEffect at default amplitude;
        // older versions use vibrate(long). Needs mContext, which cleanUp sets to null.
        final int DURATION = 100;

        Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(DURATION, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(DURATION);
        }
    }

    @Override
    public void onStartRequest(TextData textData) {

    }

    @Override
    public void onStopRequest(TextData textData) {

    }

    @Override
    public void onUpdateCanvas(Canvas canvas) {

    }

}
