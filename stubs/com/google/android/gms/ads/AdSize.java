// Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads), which is served in no
// usable version. Only the members the app calls; it shows a placeholder ad and grants nothing by itself.
package com.google.android.gms.ads;

/**
 * Ad size in dp.
 */
public final class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);

    private final int mWidth;
    private final int mHeight;

    public AdSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }
}
