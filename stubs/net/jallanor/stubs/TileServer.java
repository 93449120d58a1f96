/*
 * Stand-in for an OpenStreetMap tile server (tile.openstreetmap.org), which the util library's map (MapUiView through
 * XYTileDataSourceFactory, MapManager and MapTileLoader) reaches by HTTP. A small HTTP server on 127.0.0.1 that answers
 * GET /ZOOM/X/Y.png with a plain generated 256 x 256 PNG: one opaque colour per tile (color(zoom, x, y)) inside a
 * one-pixel dark border; a tile outside the world at that zoom (0 <= x, y < 2^zoom, zoom 0..19) or any other path is
 * 404. Point the library at it with the system property net.jallanor.util.map.osm.url = getUrl().
 * Alone: java ... net.jallanor.stubs.TileServer [PORT]
 */
package net.jallanor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public final class TileServer implements HttpHandler {
    public static final int TILE_SIZE = 256;
    private static final Pattern TILE = Pattern.compile("/(\\d+)/(\\d+)/(\\d+)\\.png");
    private final HttpServer mServer;
    private final AtomicInteger mTileCount = new AtomicInteger();

    public TileServer(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this);
        mServer.start();
    }

    /** The base URL that replaces https://tile.openstreetmap.org/ (ends with "/"). */
    public String getUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    /** How many tiles were served. */
    public int getTileCount() {
        return mTileCount.get();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** The colour (ARGB) that fills the tile ZOOM/X/Y. */
    public static int color(int zoom, int x, int y) {
        return 0xff000000 | ((x * 97 + zoom * 31) & 0xff) << 16 | ((y * 89 + zoom * 53) & 0xff) << 8 | ((x + y) * 41 + 128 & 0xff);
    }

    public static void main(String[] args) throws IOException {
        System.out.println(new TileServer(args.length > 0 ? Integer.parseInt(args[0]) : 0).getUrl());
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Matcher m = TILE.matcher(ex.getRequestURI().getPath());
        int zoom = m.matches() && m.group(1).length() < 3 ? Integer.parseInt(m.group(1)) : -1;
        long span = 1L << Math.max(0, zoom);
        if (!ex.getRequestMethod().equals("GET") || zoom < 0 || zoom > 19 || m.group(2).length() > 7 || m.group(3).length() > 7
                || Long.parseLong(m.group(2)) >= span || Long.parseLong(m.group(3)) >= span) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        BufferedImage image = new BufferedImage(TILE_SIZE, TILE_SIZE, BufferedImage.TYPE_INT_RGB);
        int fill = color(zoom, Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
        for (int y = 0; y < TILE_SIZE; y++) {
            for (int x = 0; x < TILE_SIZE; x++) {
                boolean border = x == 0 || y == 0 || x == TILE_SIZE - 1 || y == TILE_SIZE - 1;
                image.setRGB(x, y, border ? 0xff404040 : fill);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        mTileCount.incrementAndGet();
        ex.getResponseHeaders().set("Content-Type", "image/png");
        ex.sendResponseHeaders(200, png.size());
        try (OutputStream out = ex.getResponseBody()) {
            png.writeTo(out);
        }
    }
}
