package net.jallanor.util.glview;

import javax.microedition.khronos.opengles.GL10;

import net.jallanor.util.glview.sprite.BaseSprite;

/**
 * Touch callback of the renderers and sprites. sprite is null for an event no sprite consumed;
 * action is MotionEvent.getAction(). Returns true when consumed.
 */
public interface OnSpriteTouchListener {
	boolean onSpriteTouchCallBack(GL10 gl, BaseSprite sprite, int action, int pointerCount, float[] x, float[] y);
}
