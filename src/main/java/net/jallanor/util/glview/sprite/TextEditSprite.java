/*
 * Wraps a TextData text-editing model in a canvas-backed GL sprite. TextData draws into the
 * sprite's canvas and reports back through three listener interfaces. A canvas update queues a
 * texture load on the scene, a soft-input request starts or stops keyboard input on the scene's GL
 * view, and entering select mode vibrates. Touches are mapped from sprite vertex space into canvas
 * pixels before they reach TextData, and most editing calls are forwarded to TextData and then
 * followed by drawCanvas. cleanUp nulls mTextData under the sprite's lock, after which the
 * null-checked methods do nothing or return 0 or the empty string.
 */
package net.jallanor.util.glview.sprite;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Vibrator;
import android.view.KeyEvent;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

import net.jallanor.util.activity.ScreenActivity;
import net.jallanor.util.glview.Coordinate;
import net.jallanor.util.glview.sprite.textedit.TextData;
import net.jallanor.util.glview.sprite.textedit.TextEditConfig;
import net.jallanor.util.scene.GameBaseScene;
import net.jallanor.util.util.StringUtil;
import net.jallanor.util.view.GlBaseView;

public class TextEditSprite extends CanvasSprite implements TextData.OnUpdateCanvasListener, TextData.OnSoftInputRequestListener, TextData.OnModeChangeListener {
	
	private TextData mTextData;
	
	private GameBaseScene mGameBaseScene;
	
	GL10 gl10;
	
	private Context mContext;
	
	/**
	 * When false, touches neither take focus nor start soft input.
	 */
	private boolean mSoftKeyShow = true;
	
	float strokeWidth = 0;
	int strokeColor = Color.WHITE;
	
	public TextEditSprite(GameBaseScene gameBaseScene, GL10 gl, TextEditConfig config) {
		super(gl);
		
		mContext = config.getContext();
		gl10 = gl;
		
		this.mGameBaseScene = gameBaseScene;
		
		// Listeners and config are set before the setBackColor and setText calls below, since both
		// of those draw through TextData.
		mTextData = new TextData(((ScreenActivity)gameBaseScene.getActivity()).getHandler());
		mTextData.setOnUpdateCanvasListener(this);
		mTextData.setOnSoftInputRequestListener(this);
		mTextData.setOnModeChangeListener(this);
		mTextData.setConfig(config);
		
		setConfig(config);
		
		setBackColor(gl, Color.TRANSPARENT);
		enableTouch(true);
		// Starting with empty text also clears any mark and undo history.
		setText(gl, "");
		
		setBitmapConfig(Bitmap.Config.RGB_565);
	}
	
	/**
	 * Holds the sprite lock so a draw cannot overlap cleanUp releasing TextData; once cleanUp has
	 * run, this does nothing.
	 */
	private void drawCanvas() {
		synchronized (this) {
			if (mTextData != null) {
				mTextData.drawCanvas();
			}
		}
	}
	
	private void playVibrator() {
        Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrates for 100 milliseconds.
        vibrator.vibrate(100);
    }
	
	@Override
	public void buildMemory() {
		super.buildMemory();
		if (null != mTextData) {
			mTextData.buildMemory();
		}
	}
	
	@Override
	public void cleanUp() {
		super.cleanUp();
		
		mContext = null;
		gl10 = null;
		
		// Uses the same lock as drawCanvas, so a draw already in progress finishes before TextData
		// is released.
		synchronized (this) {
			mGameBaseScene = null;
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
	
	public void copy() {
		mTextData.copy();
	}
	
	public void cut() {
		mTextData.cut();
	}
	
	/**
	 * Both batch-edit calls accept every request without keeping any batch state.
	 */
	public boolean beginBatchEdit() {
		return true;
	}
	
	public boolean endBatchEdit() {
		return true;
	}
	
	public void enableSoftKeyShow(boolean enable) {
		mSoftKeyShow = enable;
	}
	
	/**
	 * Returns 0 once cleanUp has run.
	 */
	public int findText(String string, int beginPos) {
		return null != mTextData ? mTextData.findText(string, beginPos) : 0;
	}
	
	public void finishComposingText(GL10 gl, CharSequence text) {
		mTextData.finishComposingText(text);
		drawCanvas();
	}
	
	@Override
	public void flash(GL10 gl) {
		if (null != mTextData) {
			// Lets TextData run its off-screen flush before the base class uploads the canvas.
			mTextData.flashOffScreen();
		}
		
		super.flash(gl);
	}
	
	@Override
	public void freeMemory() {
		super.freeMemory();
		
		if (null != mTextData) {
			mTextData.freeMemory();
		}
	}
	
	public int getCursorPosition() {
		return mTextData.getCursorPosition();
	}
	
	public int getLineCount() {
		return mTextData.getLineCount();
	}
	
	public String getLineString(int lineNum) {
		return mTextData.getLineString(lineNum);
	}
	
	public TextData.Mode getMode() {
		return mTextData.getMode();
	}
	
	public String getText() {
		return null != mTextData ? mTextData.getText() : "";
	}
	
	public float getTextSize() {
		return mTextData.getTextSize();
	}
	
	public void goLine(int lineNum) {
		if (null != mTextData) {
			mTextData.goLine(lineNum);
		}
		drawCanvas();
	}
	
	@Override
	public void onModeChange(TextData.Mode mode) {
		// Only entering Select mode gives feedback; other modes do nothing here.
		if (mode == TextData.Mode.Select) {
			playVibrator();
		}
	}
	
	@Override
	public boolean onSpriteTouch(GL10 gl, BaseSprite baseSprite, int action, int num, float[] xArray, float[] yArray) {
		
		// The first touch while the GL view lacks focus takes focus and opens soft input, but only
		// when soft keys are enabled.
		if (mSoftKeyShow && !mGameBaseScene.getGlBaseView().hasFocus()) {
			mGameBaseScene.getGlBaseView().requestFocus();
			onStartRequest(mTextData);
		}
		
		RectF resRect = getVerticesXY();
		RectF viewRect = mTextData.getViewRect();
		Coordinate coord = getMove();
		
		// Maps the first pointer from vertex space to canvas pixels. x is shifted by the sprite's
		// move offset and left edge, then scaled to the view width. y is measured down from the
		// top edge, so with top 1, bottom -1 and no move, y 1 maps to 0 and y -1 maps to
		// viewRect.bottom.
		int x = (int)((xArray[0]-coord.mX-resRect.left)*viewRect.right/(resRect.right-resRect.left));
		int y = (int)((resRect.top-(yArray[0]-coord.mY))*viewRect.bottom/(resRect.top-resRect.bottom));
		
		boolean ret = mTextData.onTouch(action, x, y);
		// Touches that TextData does not consume fall through to the base sprite handling.
		return ret ? ret : super.onSpriteTouch(gl, baseSprite, action, num, xArray, yArray);
	}
	
	@Override
	public void onStartRequest(TextData textData) {
		if (mSoftKeyShow) {
			mGameBaseScene.getGlBaseView().startInput(this, true);
		}
	}
	
	@Override
	public void onStopRequest(TextData textData) {
		mGameBaseScene.getGlBaseView().stopInput();
	}
	
	@Override
	public void onUpdateCanvas(Canvas canvas) {
		// Queues the texture upload on the scene instead of calling GL here, so the upload happens
		// inside customLoadTexture's callback.
		mGameBaseScene.requestLoadTexture(customLoadTexture);
	}
	
	public void paste(String string) {
		// Inserts the string as committed text with a new cursor position of 0.
		setCommitText(gl10, string, 0);
	}
	
	public void reFresh(GL10 gl) {
		drawCanvas();
	}
	
	public void scrollToInRect() {
		if (null != mTextData) {
			mTextData.scrollToInRect();
		}
	}
	
	public void selectNextChar() {
		if (null != mTextData) {
			mTextData.selectNextChar();
		}
		drawCanvas();
	}
	
	public void selectPrevChar() {
		if (null != mTextData) {
			mTextData.selectPrevChar();
		}
		drawCanvas();
	}
	
	public boolean sendKeyEvent(GL10 gl, KeyEvent key) {
		// Redraws only when TextData handled the key.
		boolean ret = mTextData.sendKeyEvent(key);
		if (ret) {
			drawCanvas();
		}
		return ret;
	}
	
	public void setBackColor(GL10 gl, int color) {
		if (null != mTextData) {
			mTextData.setBackColor(color);
		}
		drawCanvas();
	}
	
	@Override
	public void setCanvasSize(GL10 gl, int width, int height) {
		super.setCanvasSize(gl, width, height);
		
		if (null != mTextData) {
			// TextData's processing is stopped before it is handed the new canvas. The loader is
			// then reset, so the next upload does a full flash rather than updateBitmap.
			mTextData.stopProcess();
			mTextData.setCanvas(getCanvas(), getCanvasSize(), width, height);
			customLoadTexture.reset();
		}
	}
	
	public void setColor(int textColor, int backColor, int markTextColor, int markBackColor, int compTextColor, int compBackColor) {
		if (null != mTextData) {
			mTextData.setColor(textColor, backColor, markTextColor, markBackColor, compTextColor, compBackColor);
		}
	}
	
	public void setComposingText(GL10 gl, CharSequence text, int newCursorPos) {
		
	}
	
	public void setCommitText(GL10 gl, CharSequence text, int newCursorPos) {
		mTextData.setCommitText(text, newCursorPos);
		drawCanvas();
	}
	
	public void setConfig(TextEditConfig config) {
		if (null != mTextData) {
			mTextData.setConfig(config);
		}
	}
	
	public void setCursorPosition(int pos) {
		if (null != mTextData) {
			mTextData.setCursorPosition(pos);
		}
		drawCanvas();
	}
	
	public void setMark(int start, int end) {
		mTextData.setMark(start, end);
		drawCanvas();
	}
	
	public void setMode(TextData.Mode mode) {
		mTextData.setMode(mode);
	}
	
	public void setOnCtlKeyListener(TextData.OnCtlKeyListener listener) {
		mTextData.setOnCtlKeyListener(listener);
	}
	
	public void setOnModeChangeListener(TextData.OnModeChangeListener listener) {
		// Passing null restores this sprite as the listener, which brings back the vibration on
		// entering Select mode.
		listener = null == listener ? this : listener;
		mTextData.setOnModeChangeListener(listener);
	}
	
	public void setStrokeColor(int color) {
		strokeColor = color;
	}
	
	public void setStrokeWidth(float width) {
		strokeWidth = width;
	}
	
	public void setText(String text) {
		setText(gl10, text);
	}
	
	public void setTextColor(GL10 gl, int color) {
		if (null != mTextData) {
			mTextData.setTextColor(color);
		}
		drawCanvas();
	}
	
	public void setText(GL10 gl, String string) {
		if (null != mTextData) {
			// Clears the mark and undo history so the new text starts with no selection and
			// nothing to undo.
			mTextData.clearMark();
			mTextData.clearUndo();
			mTextData.setText(string);
		}
		drawCanvas();
	}
	
	public void setText(GL10 gl, ArrayList<StringUtil> lines) {
		if (null != mTextData) {
			mTextData.clearMark();
			mTextData.clearUndo();
			mTextData.setText(lines);
		}
	}
	
	public void setTextSize(GL10 gl, float size) {
		if (null != mTextData) {
			mTextData.setTextSize(size);
		}
		drawCanvas();
	}
	
	public void startSelect() {
		if (null != mTextData) {
			mTextData.startSelect();
		}
		drawCanvas();
	}
	
	public void stopProcess() {
		if (null != mTextData) {
			mTextData.stopProcess();
		}
	}
	
	public void stopSelect() {
		if (null != mTextData) {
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
	
	private static final String ENCODE = "UTF-8";
	
	/**
	 * Runs on the GL side when the scene processes a queued texture load.
	 */
	private class CustomOnLoadTexture implements GlBaseView.OnLoadTexture {
		
		boolean loaded = false;
		
		@Override
		public void onLoadTexture(GL10 gl) {
			// The first load after creation or reset does a full flash; later loads only redraw
			// the bitmap into the existing texture through updateBitmap.
			if (loaded) {
				updateBitmap(gl);
			} else {
				flash(gl);
				loaded = true;
			}
		}
		
		public void reset() {
			loaded = false;
		}
	}
	
	public void updateBitmap(GL10 gl) {
		if (null != mTextData) {
			mTextData.flashOffScreen();
			// Draws the whole canvas bitmap at offset 0,0.
			drawTextureBitmap(gl, 0, 0, getCanvasBitmap());
		}
	}
	
	CustomOnLoadTexture customLoadTexture = new CustomOnLoadTexture();
	
	public void paste() {
		mTextData.paste();
	}
}
