/*
 * Stretches a nine-patch bitmap over the view's rectangle. setBitmap builds the drawable from the
 * bitmap's chunk and bounds it to the current rect, and onRectChanged keeps the bounds in step
 * after that. A bitmap must be set before the view is drawn.
 */
package net.jallanor.util.uiview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;

public class UiNinePatchImageView extends UiView{

	NinePatchDrawable bg;
	Bitmap bitmap;

	@Override
	protected void onRectChanged(int x, int y, int w, int h) {
		if(bg != null){
			bg.setBounds(x, y, x + w, y + h);
		}
	}

	@Override
	public void onDrawView(Canvas canvas) {
		bg.draw(canvas);
	}

	public void setBitmap(Context context, int resId){
		setBitmap(BitmapFactory.decodeResource(context.getResources(), resId));
	}
	
	public void setBitmap(Bitmap bmp){
		bitmap = bmp;
		bg = new NinePatchDrawable(bitmap, bitmap.getNinePatchChunk(), null, null);
		Rect rect = getRect();
		bg.setBounds(rect);
	}
}
