package net.jallanor.util.glview;

import javax.microedition.khronos.opengles.GL10;

/**
 * Called by GlBaseView on the GL thread each time its GL surface is (re)created.
 */
public interface OnEventListener {
	void onSetUpCallBack(GL10 gl);
}
