/*
 * Gives one part of a game scene its own sprite layer and puts that layer into the shared renderer
 * while the part is shown, taking it out again when the part is hidden or cleaned up. Subclasses
 * fill in the empty hooks for showing, hiding, events, textures, pause, resume and updates.
 */
package net.jallanor.util.scene.parts;

import javax.microedition.khronos.opengles.GL10;

import net.jallanor.util.develop.Debug;
import net.jallanor.util.glview.GlBaseRender;
import net.jallanor.util.glview.GlSpriteLayer;
import net.jallanor.util.scene.GameBaseScene;
import net.jallanor.util.scene.GameConfig;

public class GameParts {
	private GameBaseScene mGameBaseScene;
	private GlBaseRender mBaseRender;
	/**
	 * Created once per part; show and onCleanUp add and remove this same layer object.
	 */
	private GlSpriteLayer mGlSpriteLayer = new GlSpriteLayer();
	private GameConfig mConfig;

	protected GameBaseScene getBaseScene() {
		return mGameBaseScene;
	}

	protected GlSpriteLayer getSpriteLayer() {
		return mGlSpriteLayer;
	}

	boolean shown = false;

	public boolean isShow() {
		return shown;
	}

	public void onCleanUp() {
		mBaseRender.removeSpriteLayer(mGlSpriteLayer);
	}

	/**
	 * Acts only when the flag changes, so repeated show(true) calls never add the layer twice;
	 * onShow runs before the layer is added and onHide before it is removed.
	 */
	public void show(boolean _show) {
		Debug.Develop("Parts.show mShow=" + shown + "/show=" + _show + "/class="
				+ getClass());
		if (shown != _show) {
			shown = _show;
			if (shown) {
				onShow();
				mBaseRender.addSpriteLayer(mGlSpriteLayer);
			} else {
				onHide();
				mBaseRender.removeSpriteLayer(mGlSpriteLayer);
			}
		}
	}

	protected void onHide() {
	}

	protected void onShow() {
	}

	public void onEvent(Object _event) {
	}

	public void onLoadTexture(GL10 gl) {
	}

	public void onPause() {
	}

	public void onResume() {
	}

	public void onUpdate() {
	}

	public GameParts(GameConfig _config, GameBaseScene _base,
			GlBaseRender _render) {
		mConfig = _config;
		mGameBaseScene = _base;
		mBaseRender = _render;
	}
}
