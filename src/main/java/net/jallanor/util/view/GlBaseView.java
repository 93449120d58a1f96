package net.jallanor.util.view;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import net.jallanor.util.glview.GlBaseRender;
import net.jallanor.util.glview.OnEventListener;
import net.jallanor.util.glview.sprite.TextEditSprite;

/**
 * OpenGL ES 1.x view shared by GameScreen and its scenes. It is its own Renderer: each frame runs
 * the queued texture loads once, then (while drawing is enabled) the added renders in order.
 * Touches go to the renders last-added first on the UI thread, and the soft keyboard to the
 * TextEditSprite given to startInput.
 */
public class GlBaseView extends GLSurfaceView implements GLSurfaceView.Renderer {

	/**
	 * Work that needs the GL context, such as a texture upload. Run once on the GL thread.
	 */
	public interface OnLoadTexture {
		void onLoadTexture(GL10 gl);
	}

	private OnEventListener mOnEventListener;
	private final ArrayList<GlBaseRender> mRenders = new ArrayList<GlBaseRender>();
	private final ArrayList<OnLoadTexture> mLoadTextures = new ArrayList<OnLoadTexture>();
	private volatile boolean mEnableDraw = true;
	private volatile GL10 mGL;
	private TextEditSprite mInputSprite;

	public GlBaseView(Context context) {
		super(context);
		init();
	}

	public GlBaseView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setRenderer(this);
		// Frames are drawn on requestRender (and on texture load requests).
		setRenderMode(RENDERMODE_WHEN_DIRTY);
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	public void setOnEventListener(OnEventListener listener) {
		mOnEventListener = listener;
	}

	/**
	 * Queues work for the GL thread and asks for a frame to run it. Any thread.
	 */
	public void requestLoadTexture(OnLoadTexture loadTexture) {
		synchronized (mLoadTextures) {
			mLoadTextures.add(loadTexture);
		}
		requestRender();
	}

	public void enableDraw(boolean enable) {
		mEnableDraw = enable;
	}

	/**
	 * Once the GL surface exists the render is set up at once; before that, in onSurfaceCreated.
	 */
	public void addRender(GlBaseRender render) {
		synchronized (mRenders) {
			mRenders.add(render);
		}
		if (mGL != null) {
			render.setUp(mGL);
		}
	}

	public void removeRender(GlBaseRender render) {
		synchronized (mRenders) {
			mRenders.remove(render);
		}
	}

	/**
	 * Forgets the renders, the queued loads and the input target.
	 */
	public void cleanUp() {
		synchronized (mRenders) {
			mRenders.clear();
		}
		synchronized (mLoadTextures) {
			mLoadTextures.clear();
		}
		mInputSprite = null;
	}

	/**
	 * Makes sprite the target of the soft keyboard, and shows the keyboard when asked.
	 */
	public void startInput(TextEditSprite sprite, boolean showSoftInput) {
		mInputSprite = sprite;
		requestFocus();
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.restartInput(this);
		if (showSoftInput) {
			imm.showSoftInput(this, 0);
		}
	}

	public void stopInput() {
		mInputSprite = null;
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getWindowToken(), 0);
		imm.restartInput(this);
	}

	private ArrayList<GlBaseRender> copyRenders() {
		synchronized (mRenders) {
			return new ArrayList<GlBaseRender>(mRenders);
		}
	}

	// Renderer (GL thread) --------------------------------------------------

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		mGL = gl;
		gl.glClearColor(0, 0, 0, 1);
		gl.glEnable(GL10.GL_BLEND);
		// Bitmaps are uploaded with premultiplied alpha.
		gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
		ArrayList<GlBaseRender> renders = copyRenders();
		for (int i = 0; i < renders.size(); i++) {
			renders.get(i).setUp(gl);
		}
		// Also after a lost context, when the scenes have to reload their textures.
		if (mOnEventListener != null) {
			mOnEventListener.onSetUpCallBack(gl);
		}
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		gl.glViewport(0, 0, width, height);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		ArrayList<OnLoadTexture> loads;
		synchronized (mLoadTextures) {
			loads = new ArrayList<OnLoadTexture>(mLoadTextures);
			mLoadTextures.clear();
		}
		for (int i = 0; i < loads.size(); i++) {
			loads.get(i).onLoadTexture(gl);
		}
		if (mEnableDraw) {
			gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
			ArrayList<GlBaseRender> renders = copyRenders();
			for (int i = 0; i < renders.size(); i++) {
				renders.get(i).onRender(gl);
			}
		}
	}

	// Input (UI thread) --------------------------------------------------

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		ArrayList<GlBaseRender> renders = copyRenders();
		for (int i = renders.size() - 1; i >= 0; i--) {
			if (renders.get(i).onTouchEvent(mGL, event, getWidth(), getHeight())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean onCheckIsTextEditor() {
		return mInputSprite != null;
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		if (mInputSprite == null) {
			return null;
		}
		outAttrs.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
		outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN;
		return new SpriteInputConnection();
	}

	/**
	 * Passes IME input to the input sprite. The composing text is held here and committed by
	 * finishComposingText.
	 */
	private class SpriteInputConnection extends BaseInputConnection {
		private CharSequence mComposingText = "";

		SpriteInputConnection() {
			super(GlBaseView.this, false);
		}

		@Override
		public boolean beginBatchEdit() {
			TextEditSprite sprite = mInputSprite;
			return sprite != null && sprite.beginBatchEdit();
		}

		@Override
		public boolean endBatchEdit() {
			TextEditSprite sprite = mInputSprite;
			return sprite != null && sprite.endBatchEdit();
		}

		@Override
		public boolean setComposingText(CharSequence text, int newCursorPosition) {
			TextEditSprite sprite = mInputSprite;
			mComposingText = text;
			if (sprite != null) {
				sprite.setComposingText(mGL, text, newCursorPosition);
			}
			return true;
		}

		@Override
		public boolean finishComposingText() {
			TextEditSprite sprite = mInputSprite;
			if (sprite != null && mComposingText.length() > 0) {
				sprite.finishComposingText(mGL, mComposingText);
			}
			mComposingText = "";
			return true;
		}

		@Override
		public boolean commitText(CharSequence text, int newCursorPosition) {
			TextEditSprite sprite = mInputSprite;
			mComposingText = "";
			if (sprite != null) {
				sprite.setCommitText(mGL, text, newCursorPosition);
			}
			return true;
		}

		@Override
		public boolean sendKeyEvent(KeyEvent event) {
			TextEditSprite sprite = mInputSprite;
			return sprite != null && sprite.sendKeyEvent(mGL, event);
		}
	}
}
