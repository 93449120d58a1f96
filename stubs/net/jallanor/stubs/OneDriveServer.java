/*
 * Stand-in for Microsoft's servers behind OneDrive: the sign-in page (login.microsoftonline.com), the token endpoint
 * (login.live.com/oauth20_token.srf) and Microsoft Graph v1.0 (graph.microsoft.com), which the app reaches from
 * OneDriveAuthActivity, OneDriveClient and OneDriveRequest*. A small HTTP server on 127.0.0.1, backed by a real folder:
 * an item's id is given when it is first seen and kept across a rename ("root" is the folder itself).
 * Sign-in is not rebuilt: /common/oauth2/v2.0/authorize is a page with two links, signing the one configured user in
 * (answer=accept: a redirect to redirect_uri with a new one-time code) or declining (answer=decline: a redirect to
 * redirect_uri with error=access_denied). The token endpoint redeems such a code, or a refresh token it issued, for
 * an access token that every Graph request must carry. Graph calls answered: /me, list children (root and by id),
 * create a folder (conflictBehavior rename), create or replace content (by id, or by "parent:/name:" path), get
 * content (302 to a download URL without auth, as Graph does), rename (PATCH), delete.
 * Point the app at it with the system property net.jallanor.texteditor.onedrive.url = getUrl().
 * Alone: java ... net.jallanor.stubs.OneDriveServer FOLDER USER [PORT]
 */
package net.jallanor.stubs;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class OneDriveServer extends FolderServer {
    private final String mUser;
    private final Set<String> mCodes = ConcurrentHashMap.newKeySet();
    private final Set<String> mRefreshTokens = ConcurrentHashMap.newKeySet();
    private final Set<String> mAccessTokens = ConcurrentHashMap.newKeySet();

    public OneDriveServer(File root, String user, int port) throws IOException {
        super(root, port);
        mUser = user;
    }

    /** The URL (no trailing "/") that replaces https://login.microsoftonline.com, https://login.live.com and https://graph.microsoft.com. */
    public String getUrl() {
        return mUrl;
    }

    public static void main(String[] args) throws IOException {
        System.out.println(new OneDriveServer(new File(args[0]), args[1], args.length > 2 ? Integer.parseInt(args[2]) : 0).getUrl());
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            String method = ex.getRequestMethod();
            byte[] body = ex.getRequestBody().readAllBytes();
            Map<String, String> query = form(ex.getRequestURI().getRawQuery());
            if (path.equals("/common/oauth2/v2.0/authorize") && query.containsKey("redirect_uri")) {
                String answer = query.get("answer");
                if (answer == null) {
                    String link = "/common/oauth2/v2.0/authorize?redirect_uri=" + URLEncoder.encode(query.get("redirect_uri"), StandardCharsets.UTF_8) + "&amp;answer=";
                    send(ex, 200, "text/html", ("<html><body><p>Sign in to OneDrive as " + mUser + "</p><a id=\"accept\" href=\"" + link
                            + "accept\">Sign in</a> <a id=\"decline\" href=\"" + link + "decline\">Decline</a></body></html>").getBytes(StandardCharsets.UTF_8));
                    return;
                }
                String code = UUID.randomUUID().toString();
                if (answer.equals("accept")) {
                    mCodes.add(code);
                }
                ex.getResponseHeaders().set("Location", query.get("redirect_uri") + (answer.equals("accept") ? "?code=" + code : "?error=access_denied"));
                send(ex, 302, "text/html", new byte[0]);
            } else if (path.equals("/common/oauth2/nativeclient")) {
                send(ex, 200, "text/html", "<html></html>".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/oauth20_token.srf") && method.equals("POST")) {
                token(ex, form(new String(body, StandardCharsets.UTF_8)));
            } else if (path.startsWith("/download/") && method.equals("GET")) {
                File f = file(path.substring("/download/".length()));
                if (f != null && f.isFile()) {
                    send(ex, 200, "application/octet-stream", Files.readAllBytes(f.toPath()));
                } else {
                    error(ex, 404, "itemNotFound");
                }
            } else if (path.startsWith("/v1.0/")) {
                String auth = ex.getRequestHeaders().getFirst("Authorization");
                if (auth == null || !mAccessTokens.contains(auth.replaceFirst("^Bearer ", ""))) {
                    error(ex, 401, "InvalidAuthenticationToken");
                } else if (path.equals("/v1.0/me")) {
                    json(ex, 200, new JSONObject().put("id", id(mRoot)).put("userPrincipalName", mUser));
                } else {
                    graph(ex, method, path, body);
                }
            } else {
                error(ex, 404, "notFound");
            }
        } catch (Exception e) {
            e.printStackTrace();
            error(ex, 500, String.valueOf(e));
        }
    }

    private void token(HttpExchange ex, Map<String, String> form) throws Exception {
        String grant = form.get("grant_type");
        boolean known = "authorization_code".equals(grant) ? mCodes.remove(form.get("code"))
                : "refresh_token".equals(grant) && mRefreshTokens.contains(form.get("refresh_token"));
        if (!known) {
            json(ex, 400, new JSONObject().put("error", "invalid_grant"));
            return;
        }
        String refresh = "refresh_token".equals(grant) ? form.get("refresh_token") : UUID.randomUUID().toString();
        String access = UUID.randomUUID().toString();
        mRefreshTokens.add(refresh);
        mAccessTokens.add(access);
        json(ex, 200, new JSONObject().put("token_type", "bearer").put("expires_in", 3600)
                .put("scope", "Files.ReadWrite.All offline_access").put("access_token", access)
                .put("refresh_token", refresh).put("user_id", id(mRoot)));
    }

    /** Graph paths: me/drive/root[:]/..., me/drive/items/{id}[:]/..., where "x:/name:" addresses the child name of x. */
    private void graph(HttpExchange ex, String method, String path, byte[] body) throws Exception {
        List<String> s = new ArrayList<>();
        for (String segment : path.substring("/v1.0/".length()).split("/")) {
            s.add(URLDecoder.decode(segment.replace("+", "%2B"), StandardCharsets.UTF_8));
        }
        if (!s.get(0).equals("me")) {
            error(ex, 400, "BadRequest");
            return;
        }
        s.remove(0);
        int i = s.get(1).startsWith("root") ? 2 : 3;
        String at = s.get(i - 1);
        File f = s.get(1).startsWith("root") ? mRoot : file(at.replaceFirst(":$", ""));
        if (f != null && at.endsWith(":") && i < s.size()) {
            f = new File(f, s.get(i++).replaceFirst(":$", ""));
        }
        String op = method + " " + (i < s.size() ? s.get(i) : "");
        if (f == null || (!f.exists() && !op.equals("PUT content"))) {
            error(ex, 404, "itemNotFound");
        } else if (op.equals("GET children") && f.isDirectory()) {
            JSONArray value = new JSONArray();
            for (File child : f.listFiles()) {
                value.put(item(child));
            }
            json(ex, 200, new JSONObject().put("value", value));
        } else if (op.equals("POST children") && f.isDirectory()) {
            String name = new JSONObject(new String(body, StandardCharsets.UTF_8)).getString("name");
            File folder = new File(f, name);
            for (int n = 1; folder.exists(); n++) {
                folder = new File(f, name + " " + n);
            }
            if (!folder.mkdir()) {
                error(ex, 409, "nameAlreadyExists");
                return;
            }
            json(ex, 201, item(folder));
        } else if (op.equals("PUT content") && f.getParentFile().isDirectory() && !f.isDirectory()) {
            boolean created = !f.exists();
            Files.write(f.toPath(), body);
            json(ex, created ? 201 : 200, item(f));
        } else if (op.equals("GET content") && f.isFile()) {
            ex.getResponseHeaders().set("Location", mUrl + "/download/" + id(f));
            send(ex, 302, "text/plain", new byte[0]);
        } else if (op.equals("DELETE ") && f != mRoot && delete(f)) {
            ex.sendResponseHeaders(204, -1);
            ex.close();
        } else if (op.equals("PATCH ") && f != mRoot) {
            File renamed = new File(f.getParentFile(), new JSONObject(new String(body, StandardCharsets.UTF_8)).getString("name"));
            if (!renamed.equals(f) && (renamed.exists() || !rename(f, renamed))) {
                error(ex, 409, "nameAlreadyExists");
                return;
            }
            json(ex, 200, item(renamed));
        } else {
            error(ex, 400, "invalidRequest");
        }
    }

    private JSONObject item(File f) throws Exception {
        String rel = mRoot.toPath().relativize(f.toPath()).toString();
        JSONObject o = new JSONObject().put("id", id(f)).put("name", f == mRoot ? "root" : f.getName())
                .put("size", f.isFile() ? f.length() : 0).put("webUrl", mUrl + "/view/" + rel);
        if (f.isDirectory()) {
            o.put("folder", new JSONObject().put("childCount", f.list().length));
        } else {
            String type = URLConnection.guessContentTypeFromName(f.getName());
            o.put("file", new JSONObject().put("mimeType", type == null ? "application/octet-stream" : type));
        }
        if (f != mRoot) {
            String parent = mRoot.toPath().relativize(f.getParentFile().toPath()).toString();
            o.put("parentReference", new JSONObject().put("id", id(f.getParentFile())).put("path", "/drive/root:" + (parent.isEmpty() ? "" : "/" + parent)));
        }
        return o;
    }

    private static void error(HttpExchange ex, int code, String message) throws IOException {
        try {
            json(ex, code, new JSONObject().put("error", new JSONObject().put("code", message).put("message", message)));
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        }
    }
}
