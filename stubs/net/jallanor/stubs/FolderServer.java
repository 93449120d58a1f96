/*
 * Base of the stand-in servers in this folder (GoogleDriveServer, OneDriveServer): an HTTP server on 127.0.0.1 over a
 * real folder, whose entries are named by ids ("root" is the folder): each entry is given one when first seen, which it
 * keeps across a rename, as a real drive's id does, while the server runs.
 */
package net.jallanor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

abstract class FolderServer implements HttpHandler {
    protected final File mRoot;
    protected final String mUrl;
    private final HttpServer mServer;
    private final Map<String, File> mFiles = new HashMap<>();
    private final Map<File, String> mIds = new HashMap<>();

    FolderServer(File root, int port) throws IOException {
        mRoot = root;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this);
        mServer.start();
        mUrl = "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    protected synchronized String id(File f) {
        if (f.equals(mRoot)) {
            return "root";
        }
        String id = mIds.computeIfAbsent(f, k -> UUID.randomUUID().toString());
        mFiles.put(id, f);
        return id;
    }

    /** The entry for an id, or null when the id is not one of this folder's. */
    protected synchronized File file(String id) {
        return id.equals("root") ? mRoot : mFiles.get(id);
    }

    /** Renames or moves an entry; it and the entries under it keep their ids. */
    protected synchronized boolean rename(File from, File to) {
        if (!from.renameTo(to)) {
            return false;
        }
        for (Map.Entry<String, File> e : mFiles.entrySet()) {
            if (e.getValue().toPath().startsWith(from.toPath())) {
                mIds.remove(e.getValue());
                e.setValue(to.toPath().resolve(from.toPath().relativize(e.getValue().toPath())).toFile());
                mIds.put(e.getValue(), e.getKey());
            }
        }
        return true;
    }

    protected synchronized boolean delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        if (!f.delete()) {
            return false;
        }
        mFiles.remove(mIds.remove(f));
        return true;
    }

    /** The fields of a query string or a form body. */
    protected static Map<String, String> form(String raw) {
        Map<String, String> map = new HashMap<>();
        for (String pair : raw == null || raw.isEmpty() ? new String[0] : raw.split("&")) {
            String[] kv = Arrays.copyOf(pair.split("=", 2), 2);
            map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv[1] == null ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        return map;
    }

    protected static void json(HttpExchange ex, int code, JSONObject o) throws IOException {
        send(ex, code, "application/json; charset=UTF-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    protected static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }
}
