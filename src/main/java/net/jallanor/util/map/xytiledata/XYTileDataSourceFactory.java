package net.jallanor.util.map.xytiledata;

/**
 * Tile servers by type. The OpenStreetMap base URL can be replaced with the system property
 * OSM_URL_PROPERTY (e.g. to point at a local server).
 */
public class XYTileDataSourceFactory {
	public static final String OSM_URL_PROPERTY = "net.jallanor.util.map.osm.url";

	public enum TYPE {
		OPEN_STREET_MAP,
	}

	public static XYTileDataSource getDataSource(TYPE type) {
		switch (type) {
		case OPEN_STREET_MAP:
		default:
			return new XYTileDataSource("OpenStreetMap", 0, 19, 256, ".png",
					new String[]{System.getProperty(OSM_URL_PROPERTY, "https://tile.openstreetmap.org/")},
					24 * 3600 * 1000L, "© OpenStreetMap contributors");
		}
	}
}
