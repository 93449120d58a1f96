package net.jallanor.util.util;

import android.content.Context;

/**
 * Converts between dp and device pixels (dx) with the display density.
 */
public class DpDx {
	private float mDensity;

	public DpDx(Context context) {
		mDensity = context.getResources().getDisplayMetrics().density;
	}

	public int dpToDx(int dp) {
		return Math.round(dp * mDensity);
	}

	public float dpToDxFloat(float dp) {
		return dp * mDensity;
	}

	public int dxToDp(int dx) {
		return Math.round(dx / mDensity);
	}

	public float dxToDpFloat(float dx) {
		return dx / mDensity;
	}
}
