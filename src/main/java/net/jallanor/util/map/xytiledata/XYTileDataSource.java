package net.jallanor.util.map.xytiledata;

import java.util.Random;

import net.jallanor.util.map.tile.MapTile;

public class XYTileDataSource {
	private String[] mBaseUrls;
	private int mOrdinal;
	private String mImageFilenameEnding;
	private String mName;
	private int mTileSizePixels;
	private int mMinimumZoomLevel;
	private int mMaximumZoomLevel;
	private String mCopyright;
	private long mExpiresTime;
	/**
	 * Static counter that is read and incremented once per object, because all constructors end in
	 * the eight-argument one.
	 */
	private static int globalOrdinal = 0;

	private Random random = new Random();
	
	public XYTileDataSource(final String pName, final int pMinimumZoomLevel,
			final int pMaximumZoomLevel, final int pTileSizePixels,
			final String pImageFilenameEnding, final String[] pBaseUrls) {
		this(pName, pMinimumZoomLevel, pMaximumZoomLevel, pTileSizePixels,
				pImageFilenameEnding, pBaseUrls, 24 * 3600 * 1000l /* 1day */);

	}

	protected String getImageFilenameEnding() {
		return mImageFilenameEnding;
	}

	public String getBaseUrl() {
		// Picks a base address at random on each call, so two addresses for the same tile may use
		// different hosts. The array must not be empty, since nextInt(0) throws.
		return mBaseUrls[random.nextInt(mBaseUrls.length)];
	}

	public String getCopyRight() {
		return mCopyright;
	}

	public long getExpiresTime() {
		return mExpiresTime;
	}

	public int getMaximumZoomLevel() {
		return mMaximumZoomLevel;
	}

	public int getMinimumZoomLevel() {
		return mMinimumZoomLevel;
	}
	public String getProviderName(){
		return mName;
	}
	
	public int getTileSizePixels() {
		return mTileSizePixels;
	}

	/**
	 * Example: zoom 2, x 3, y 5 and ending ".png" give base + "2/3/5.png".
	 */
	public String getTileURLString(final MapTile pMapTile) {
		String strWk = getBaseUrl() + pMapTile.getZoomLevel() + "/" + pMapTile.getX() + "/"
				+ pMapTile.getY() + getImageFilenameEnding();
		return strWk;
	}

	/***
	 * 
	 * @param pName
	 * @param pMinimumZoomLevel
	 * @param pMaximumZoomLevel
	 * @param pTileSizePixels
	 * @param pImageFilenameEnding
	 * @param pBaseUrls
	 * @param pExpiresTime
	 *            :キャッシュのExpiresタイムミリ秒単位
	 */
	public XYTileDataSource(final String pName, final int pMinimumZoomLevel,
			final int pMaximumZoomLevel, final int pTileSizePixels,
			final String pImageFilenameEnding, final String[] pBaseUrls,
			final long pExpiresTime) {
		this(pName, pMinimumZoomLevel, pMaximumZoomLevel, pTileSizePixels,
				pImageFilenameEnding, pBaseUrls, pExpiresTime,"");
	}

	public XYTileDataSource(final String pName, final int pMinimumZoomLevel,
			final int pMaximumZoomLevel, final int pTileSizePixels,
			final String pImageFilenameEnding, final String[] pBaseUrls,
			final long pExpiresTime, String pCopyright) {
		// The array is kept as passed, so later changes to it by the caller affect which bases
		// getBaseUrl can pick.
		mBaseUrls = pBaseUrls;
		mOrdinal = globalOrdinal++;
		mName = pName;
		mMinimumZoomLevel = pMinimumZoomLevel;
		mMaximumZoomLevel = pMaximumZoomLevel;
		mTileSizePixels = pTileSizePixels;
		mImageFilenameEnding = pImageFilenameEnding;
		mCopyright = pCopyright;
		mExpiresTime = pExpiresTime;
	}

}
