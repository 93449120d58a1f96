/*
 * Stand-in for Google's Drive API v2 servers (www.googleapis.com/drive/v2/ and /upload/drive/v2/), which the app
 * reaches through the Drive v2 Java client in GoogleDriveFile/GoogleDriveRoot. A small HTTP server on 127.0.0.1,
 * backed by a real folder: an entry's id is given when it is first seen and kept across a rename ("root" is the
 * folder itself). It answers only the requests the app's calls send: list children (q='<id>' in parents, optionally
 * "and trashed = false"; the folder holds no trash, so that clause keeps every child), get metadata,
 * download (alt=media), insert a file or folder (refused when the title is empty), update the title (rename),
 * delete, and the resumable media update (initiation, whose title is applied as a rename, then one PUT of the bytes).
 * Each request must carry "Authorization: Bearer ..." (the token comes from the device's Google account service, not
 * from here). Point the app at it with the system property net.jallanor.texteditor.drive.url = getUrl().
 * Alone: java ... net.jallanor.stubs.GoogleDriveServer FOLDER [PORT]
 */
package net.jallanor.stubs;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public final class GoogleDriveServer extends FolderServer {
    private static final String FOLDER_MIME = "application/vnd.google-apps.folder";
    private static final Pattern IN_PARENTS = Pattern.compile("'(.+)' in parents(?: and trashed = false)?");

    public GoogleDriveServer(File root, int port) throws IOException {
        super(root, port);
    }

    /** The root URL that replaces https://www.googleapis.com/ (ends with "/"). */
    public String getUrl() {
        return mUrl + "/";
    }

    public static void main(String[] args) throws IOException {
        System.out.println(new GoogleDriveServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0).getUrl());
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.startsWith("Bearer ") || auth.length() <= 7) {
                error(ex, 401, "Login Required");
                return;
            }
            String path = ex.getRequestURI().getRawPath();
            Map<String, String> query = form(ex.getRequestURI().getRawQuery());
            String method = ex.getRequestMethod();
            byte[] body = body(ex);
            if (path.equals("/drive/v2/files") && method.equals("GET")) {
                Matcher m = IN_PARENTS.matcher(query.getOrDefault("q", ""));
                File folder = m.matches() ? file(m.group(1)) : null;
                if (folder == null || !folder.isDirectory()) {
                    error(ex, 404, "File not found");
                    return;
                }
                JSONArray items = new JSONArray();
                for (File child : folder.listFiles()) {
                    items.put(meta(child));
                }
                json(ex, 200, new JSONObject().put("kind", "drive#fileList").put("items", items));
            } else if (path.equals("/drive/v2/files") && method.equals("POST")) {
                JSONObject request = new JSONObject(new String(body, StandardCharsets.UTF_8));
                JSONArray parents = request.optJSONArray("parents");
                File folder = file(parents == null ? "root" : parents.getJSONObject(0).getString("id"));
                String title = request.getString("title");
                if (title.isEmpty()) {
                    error(ex, 400, "A title is required");
                    return;
                }
                File created = new File(folder, title);
                boolean made = FOLDER_MIME.equals(request.optString("mimeType"))
                        ? created.mkdir() : created.exists() || created.createNewFile();
                if (!made || !folder.isDirectory()) {
                    error(ex, 409, "Cannot create " + created.getName());
                    return;
                }
                json(ex, 200, meta(created));
            } else if (path.startsWith("/drive/v2/files/")) {
                File f = file(path.substring("/drive/v2/files/".length()));
                if (f == null || !f.exists()) {
                    error(ex, 404, "File not found");
                } else if (method.equals("GET") && "media".equals(query.get("alt")) && f.isFile()) {
                    send(ex, 200, "application/octet-stream", Files.readAllBytes(f.toPath()));
                } else if (method.equals("GET")) {
                    json(ex, 200, meta(f));
                } else if (method.equals("DELETE") && f != mRoot && delete(f)) {
                    ex.sendResponseHeaders(204, -1);
                    ex.close();
                } else if (method.equals("PUT") && f != mRoot) {
                    File renamed = retitle(ex, f, body);
                    if (renamed != null) {
                        json(ex, 200, meta(renamed));
                    }
                } else {
                    error(ex, 400, "Bad request");
                }
            } else if (path.startsWith("/upload/drive/v2/files/") && method.equals("PUT")) {
                String id = path.substring("/upload/drive/v2/files/".length());
                File f = file(id);
                if (f == null || !f.isFile()) {
                    error(ex, 404, "File not found");
                } else if (query.containsKey("upload_id")) {
                    // The session's one chunk: the whole content (Content-Range bytes 0-(n-1)/n, or */0 when empty).
                    Files.write(f.toPath(), body);
                    json(ex, 200, meta(f));
                } else if (retitle(ex, f, body) != null) {
                    // Resumable initiation: the metadata's title is applied as by the metadata-only PUT; the bytes follow at Location.
                    ex.getResponseHeaders().set("Location", mUrl + "/upload/drive/v2/files/" + id + "?uploadType=resumable&upload_id=" + id);
                    send(ex, 200, "application/json", new byte[0]);
                }
            } else {
                error(ex, 404, "Not found");
            }
        } catch (Exception e) {
            e.printStackTrace();
            error(ex, 500, String.valueOf(e));
        }
    }

    /** Applies the request's title to f (a rename that keeps the id); answers 409 and gives null when the name is taken. */
    private File retitle(HttpExchange ex, File f, byte[] body) throws Exception {
        String title = new JSONObject(new String(body, StandardCharsets.UTF_8)).optString("title", f.getName());
        File renamed = new File(f.getParentFile(), title);
        if (!renamed.equals(f) && (renamed.exists() || !rename(f, renamed))) {
            error(ex, 409, "Cannot rename to " + title);
            return null;
        }
        return renamed;
    }

    private JSONObject meta(File f) throws Exception {
        String id = id(f);
        JSONObject o = new JSONObject().put("kind", "drive#file").put("id", id)
                .put("title", f == mRoot ? "My Drive" : f.getName());
        if (f.isDirectory()) {
            o.put("mimeType", FOLDER_MIME);
        } else {
            String type = URLConnection.guessContentTypeFromName(f.getName());
            o.put("mimeType", type == null ? "application/octet-stream" : type)
                    .put("fileSize", String.valueOf(f.length()))
                    .put("downloadUrl", mUrl + "/drive/v2/files/" + id + "?alt=media");
        }
        if (f != mRoot) {
            File parent = f.getParentFile();
            o.put("parents", new JSONArray().put(new JSONObject().put("id", id(parent)).put("isRoot", parent.equals(mRoot))));
        }
        return o;
    }

    private static byte[] body(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        return in.readAllBytes();
    }

    private static void error(HttpExchange ex, int code, String message) throws IOException {
        try {
            json(ex, code, new JSONObject().put("error", new JSONObject().put("code", code).put("message", message)));
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        }
    }
}
