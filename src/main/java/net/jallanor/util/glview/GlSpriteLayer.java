/*
 * Keeps an ordered list of sprites for one layer. Mutators lock on the layer. onDraw, onAnimation
 * and isTouch2D copy the list under that lock and work on the copy outside it, so sprite callbacks
 * run unlocked and changes made in the meantime apply from the next pass.
 */
package net.jallanor.util.glview;

import java.util.LinkedList;

import javax.microedition.khronos.opengles.GL10;

import net.jallanor.util.glview.sprite.BaseSprite;

public class GlSpriteLayer {

	LinkedList<BaseSprite> spriteList;
	
	public GlSpriteLayer() {
		spriteList = new LinkedList<BaseSprite>();

	}
	public void removeSprite(BaseSprite sprite)
	{
		synchronized (this) {
			for(int i=0;i<spriteList.size();i++) {
				if(spriteList.get(i) == sprite) {
					spriteList.remove(i);
					break;
				}
			}
		}
	}
	public void addSprite(BaseSprite sprite) {
		synchronized (this) {
			spriteList.add(sprite);
		}
	}
	
	public void removeSpriteAll() {
		LinkedList<BaseSprite> copySpriteList;
		synchronized (this) {
			// Sprites are cleaned up outside the lock, after the list is already empty.
			copySpriteList = new LinkedList<BaseSprite>(spriteList);
			spriteList.clear();
		}
		for(int i=0;i<copySpriteList.size();i++) {
			BaseSprite sprite = copySpriteList.get(i);
			sprite.cleanUp();
		}
		copySpriteList.clear();
	}


	public void addSprite(LinkedList<BaseSprite> sprites) {
		synchronized (this) {
		for(int i=0;i<sprites.size();i++) {
				spriteList.add(sprites.get(i));
			}
		}
	}
	/**
	 * Live list; callers must lock on the layer to iterate it.
	 */
	public LinkedList<BaseSprite> getSpriteList() {
		return spriteList;
	}
	
	/**
	 * left and right receive the x and y arrays. The walk runs from the last added sprite to the
	 * first, matching draw order, where later sprites are on top.
	 */
	public BaseSprite isTouch2D(int pointerCount,float[] left,float[] right) {
		BaseSprite sprite = null;
		LinkedList<BaseSprite> copySpriteList;
		synchronized (this) {
			copySpriteList = new LinkedList<BaseSprite>(spriteList);
		}
		for(int i=copySpriteList.size()-1;i >= 0;i--) {
			sprite = copySpriteList.get(i);
			if(sprite.isTouch2D(pointerCount,left,right)) {
				return sprite;
			}
		}
		return null;
	}
	
	public void onAnimation(long oldTime) {
		LinkedList<BaseSprite> copySpriteList;
		synchronized (this) {
			copySpriteList = new LinkedList<BaseSprite>(spriteList);
		}
		for(int i=0;i<copySpriteList.size();i++) {
			copySpriteList.get(i).onAnimation(oldTime);
		}
	}
	public void onDraw(GL10 gl) {
		LinkedList<BaseSprite> copySpriteList;
		synchronized (this) {
			copySpriteList = new LinkedList<BaseSprite>(spriteList);
		}
		
		for(int i=0;i<copySpriteList.size();i++) {
			// Each sprite gets its own push and pop, so its transforms do not carry over to the
			// next sprite.
			gl.glPushMatrix();
			copySpriteList.get(i).onDraw(gl);
			gl.glPopMatrix();
		}
	}
}
