package net.jallanor.texteditor.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

public class ColorFilterUtil {

	/**
	 * Returns a new bitmap of the same size in which every pixel of src takes color, keeping src's
	 * alpha. src may be immutable and is left as it is.
	 */
	public static Bitmap applyColorFilter(Bitmap src, int color) {
		Bitmap ret = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
		new Canvas(ret).drawBitmap(src, 0, 0, paint);
		return ret;
	}
}
