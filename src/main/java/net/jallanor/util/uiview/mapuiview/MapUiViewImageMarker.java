/*
 * Marker drawn as a bitmap instead of circles, optionally rotated and placed on one side of its
 * map point. setBitmap must come before setRotation, because rotation builds a rotated copy from
 * the current bitmap. onDraw uses that copy when it exists, and cleanUp recycles both bitmaps.
 * Every method that touches the bitmaps holds the instance lock.
 */
package net.jallanor.util.uiview.mapuiview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;

import net.jallanor.util.map.util.MapPixelPoint;

public class MapUiViewImageMarker extends MapUiViewMarker
{
	public enum POSITION
	{
		CENTER, TOP, RIGHT, LEFT, BOTTOM
	}

	private Bitmap		mBitmap			= null;
	private int			mDegree			= 0;
	/**
	 * Copy of mBitmap rotated by mDegree; it is null until a rotation is applied after the last
	 * setBitmap.
	 */
	private Bitmap		mRotatedBitmap	= null;
	private POSITION	mPosition		= POSITION.CENTER;


	@Override
	public void cleanUp()
	{
		super.cleanUp();

		synchronized (this)
		{
			if (mBitmap != null)
			{
				mBitmap.recycle();
				mBitmap = null;
			}

			if (mRotatedBitmap != null)
			{
				mRotatedBitmap.recycle();
				mRotatedBitmap = null;
			}
		}
	}



	@Override
	public void onDraw(final int dummyTileX, final int dummyTileY, final int tileSize, final Canvas canvas, final Rect rect)
	{
		synchronized (this)
		{
			Bitmap targetBitmap = mBitmap;

			if (mRotatedBitmap != null)
			{
				targetBitmap = mRotatedBitmap;
			}

			if (targetBitmap != null)
			{
				// Offset of the marker inside the tile being drawn, so baseX and baseY are its
				// position on the canvas.
				final MapPixelPoint mapPixelPoint = getLocation().getMapPixelPoint(tileSize, rect.right - rect.left);
				final int width = targetBitmap.getWidth();
				final int height = targetBitmap.getHeight();
				final Rect from = new Rect(0, 0, width, height);
				final int halfWidth = width / 2;
				final int halfHeight = height / 2;

				final int baseX = rect.left + mapPixelPoint.getOffsetXY().x;
				final int baseY = rect.top + mapPixelPoint.getOffsetXY().y;

				Rect to = null;

				switch (mPosition)
				{
					case CENTER:
						to = new Rect(//
								baseX - halfWidth, //
								baseY - halfHeight, //
								baseX + halfWidth, //
								baseY + halfHeight//
						);
						break;

					// Each side case shifts the centred box by one full bitmap size; with height
					// 40 at baseY 100, TOP spans y 40 to 80, just above the point.
					case TOP:
						to = new Rect(//
								baseX - halfWidth, //
								baseY - halfHeight - height, //
								baseX + halfWidth, //
								baseY + halfHeight - height//
						);
						break;

					case RIGHT:
						to = new Rect(//
								baseX - halfWidth + width, //
								baseY - halfHeight, //
								baseX + halfWidth + width, //
								baseY + halfHeight//
						);
						break;

					case LEFT:
						to = new Rect(//
								baseX - halfWidth - width, //
								baseY - halfHeight, //
								baseX + halfWidth - width, //
								baseY + halfHeight//
						);
						break;

					case BOTTOM:
						to = new Rect(//
								baseX - halfWidth, //
								baseY - halfHeight + height, //
								baseX + halfWidth, //
								baseY + halfHeight + height//
						);
						break;
				}

				canvas.drawBitmap(targetBitmap, from, to, null);
			}
		}
	}



	public void setBitmap(final Context context, final int resourceId)
	{
		setBitmap(BitmapFactory.decodeResource(context.getResources(), resourceId));
	}



	public void setPosition(final POSITION position)
	{
		mPosition = position;
	}



	public void setRotation(final int degree)
	{
		synchronized (this)
		{
			// 異なる場合のみ回転
			if (mDegree != degree)
			{
				final Matrix matrix = new Matrix();
				matrix.postRotate(degree);

				// The recycle is skipped when the rotated copy is the source object itself, so
				// mBitmap is never recycled here.
				if (mRotatedBitmap != null && mRotatedBitmap != mBitmap)
				{
					mRotatedBitmap.recycle();
				}

				mRotatedBitmap = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), matrix, true);
			}

			mDegree = degree;
		}
	}



	public void setBitmap(final Bitmap bitmap)
	{
		synchronized (this)
		{
			mBitmap = bitmap;
			// Reset so that the next setRotation with any non-zero degree rebuilds the copy from
			// the new bitmap; a degree of 0 then draws the bitmap as it is.
			mDegree = 0;

			// 回転ビットマップを初期化
			if (mRotatedBitmap != null)
			{
				mRotatedBitmap.recycle();
				mRotatedBitmap = null;
			}

			// Width and height follow the bitmap and replace the circle size set by the base
			// constructor, so touch hit boxes match the image.
			setSize(mBitmap.getWidth(), mBitmap.getHeight());
		}
	}
}
