/*
 * Draws a bitmap inside the view's rectangle, scaled to fit along the bitmap's longer side and
 * padded on the other axis according to the vertical and horizontal alignment. The setters take a
 * bitmap decoded from a resource, or an ARGB_4444 copy of a caller's bitmap, and by default resize
 * the view to the bitmap's pixel size. cleanUp recycles the held bitmap and clears it. onDrawView
 * and cleanUp lock the instance around the bitmap, so a draw cannot overlap the recycle.
 */
package net.jallanor.util.uiview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;

public class UiImageView extends  UiClickableView{

	private Bitmap mBitmap;

    public enum VERTICAL_ALIGN {     
    	TOP,
    	CENTER,
    	BOTTOM,
    	FILL
    };
    
    public enum HORIZON_ALIGN {     
    	LEFT,
    	CENTER,
    	RIGHT,
    	FILL
    };
    /**
     * FILL has no case in onDrawView, so the borders on that axis stay zero and the image
     * stretches across the whole rectangle in that direction.
     */
    VERTICAL_ALIGN verticalAlign = VERTICAL_ALIGN.CENTER;
    HORIZON_ALIGN horizonAlign = HORIZON_ALIGN.CENTER;
    
	public void setAlign(VERTICAL_ALIGN verticalAlign, HORIZON_ALIGN horizonAlign){
		this.verticalAlign = verticalAlign;
		this.horizonAlign = horizonAlign;
	}
	
	/**
	 * All setters end here. With resize false the view keeps its current size, and the bitmap is
	 * scaled into it when drawn.
	 */
	private void setBitmapImp(Bitmap bitmap, boolean resize){
		synchronized(this){
			mBitmap = bitmap;
		}
		if (bitmap != null){
			if (resize){
				this.setWidth(bitmap.getWidth());
				this.setHeight(bitmap.getHeight());
			}
		}
	}
	
	public void setBitmap(Context context, int resId){
		Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), resId);
		setBitmapImp(bmp, true);
	};   

	public void setBitmap(Bitmap bitmap){
		if (bitmap != null){
			// The view works on its own mutable copy, so cleanUp recycles only that copy and not
			// the caller's bitmap.
			mBitmap = bitmap.copy(Bitmap.Config.ARGB_4444, true);
			setBitmapImp(mBitmap, true);
		}
	}   
	
	public void setBitmap(Context context, int resId, boolean resize){
		Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), resId);
		setBitmapImp(bmp, resize);
	};   
	

	public void setBitmap(Bitmap bitmap, boolean resize){
		if (bitmap != null){
			mBitmap = bitmap.copy(Bitmap.Config.ARGB_4444, true);
			setBitmapImp(mBitmap, resize);
		}
	} 
	
    
	@Override
	public void cleanUp() {
		super.cleanUp();
		synchronized (this) {
			if (mBitmap != null){
				// Nulling after the recycle makes onDrawView skip drawing rather than use freed
				// pixels.
				mBitmap.recycle();
				mBitmap = null;
			}
		}
	}

	
	public Bitmap getBitmap(){
	 return mBitmap;	
	}
	
	@Override
	public void onDrawView(Canvas canvas){
		super.onDrawView(canvas);
		synchronized(this){	
			if (mBitmap != null){
				int leftBorder = 0, rightBorder = 0;
				int topBorder = 0, bottomBorder = 0;
				Rect srcImg = new Rect(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
				Rect dstImg = new Rect(getRect());
				int verticalOffset;
				int horizonOffset;

				// A bitmap wider than tall is fitted to the rect's width, any other to its height,
				// and the offset is half the space left over on the other axis. Example: a 200x100
				// bitmap in a 300x300 rect scales to 300x150, so verticalOffset is (300 - 150) / 2
				// = 75.
				if (mBitmap.getHeight() < mBitmap.getWidth()) {
					horizonOffset = 0;
					verticalOffset = (dstImg.bottom - dstImg.top - 
							(int)(srcImg.bottom * ((dstImg.right - dstImg.left) / (double) srcImg.right))) / 2;
				} else {
					horizonOffset = (dstImg.right - dstImg.left - 
							(int)(srcImg.right * ((dstImg.bottom - dstImg.top) / (double)srcImg.bottom))) / 2;
					verticalOffset = 0;
				}
				
				// Continuing the example, CENTER trims 75 from both top and bottom, TOP trims 150
				// from the bottom only, and BOTTOM trims 150 from the top only, so the drawn
				// height is 150 each time.
				switch(verticalAlign){
				case TOP:
					bottomBorder += verticalOffset * 2;
					break;
				case CENTER:
					topBorder += verticalOffset;
					bottomBorder = topBorder;
					break;
				case BOTTOM:
					topBorder += verticalOffset * 2;
					break;
				}
				
				switch(horizonAlign){
				case LEFT:
					rightBorder += horizonOffset * 2;
					break;
				case CENTER:
					leftBorder += horizonOffset;
					rightBorder = leftBorder;
					break;
				case RIGHT:
					leftBorder += horizonOffset * 2;
					break;
				}
				
				dstImg.left += leftBorder;
				dstImg.top += topBorder;
				dstImg.right -= rightBorder;
				dstImg.bottom -= bottomBorder;
				canvas.drawBitmap(mBitmap, srcImg, dstImg, null);
			}
		}
	}
}
