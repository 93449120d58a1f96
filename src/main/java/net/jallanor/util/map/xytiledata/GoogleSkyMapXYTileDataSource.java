package net.jallanor.util.map.xytiledata;

import net.jallanor.util.map.tile.MapTile;

public class GoogleSkyMapXYTileDataSource extends XYTileDataSource {

	public GoogleSkyMapXYTileDataSource(String pName, int pMinimumZoomLevel,
			int pMaximumZoomLevel, int pTileSizePixels,
			String pImageFilenameEnding, String[] pBaseUrls) {
		super(pName, pMinimumZoomLevel, pMaximumZoomLevel, pTileSizePixels,
				pImageFilenameEnding, pBaseUrls);
	}
	public GoogleSkyMapXYTileDataSource(String pName, int pMinimumZoomLevel,
			int pMaximumZoomLevel, int pTileSizePixels,
			String pImageFilenameEnding, String[] pBaseUrls, long pExpiresTime){
			super(pName, pMinimumZoomLevel, pMaximumZoomLevel, pTileSizePixels,
					pImageFilenameEnding, pBaseUrls, pExpiresTime);
	}
	
	public GoogleSkyMapXYTileDataSource(String pName, int pMinimumZoomLevel,
			int pMaximumZoomLevel, int pTileSizePixels,
			String pImageFilenameEnding, String[] pBaseUrls, long pExpiresTime, String pCopyRight){
			super(pName, pMinimumZoomLevel, pMaximumZoomLevel, pTileSizePixels,
					pImageFilenameEnding, pBaseUrls, pExpiresTime, pCopyRight);
	}

	/**
	 * Example: base "b/", x=3, y=5, zoom 2 and ending ".jpg" give "b/3_5_2.jpg". getBaseUrl picks
	 * the base at random on each call.
	 */
	@Override
	public String getTileURLString(final MapTile pMapTile) {
		String strWk = getBaseUrl() + pMapTile.getX() + "_" + pMapTile.getY() + "_"
				+ pMapTile.getZoomLevel() + getImageFilenameEnding();
		return strWk;
	}
}
