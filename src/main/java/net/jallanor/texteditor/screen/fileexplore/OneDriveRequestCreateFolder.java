/*
 * Creates a child folder named mName under the item given by the OneDriveFile by POSTing a JSON
 * body to that item's children collection. The body is serialized once in the constructor.
 * setHeaders uses that string for Content-Length and writeRequestBody sends the same string, so
 * the two always agree.
 */
package net.jallanor.texteditor.screen.fileexplore;

import android.net.Uri;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class OneDriveRequestCreateFolder extends OneDriveRequestBase {
    private String mName;
    private String mRequestJsonData;

    public OneDriveRequestCreateFolder(OneDriveFile oneDriveFile, String name) {
        super(oneDriveFile);
        mName = name;
        // Builds {"name": mName, "folder": {}, "@microsoft.graph.conflictBehavior": "rename"}. A
        // null mName leaves out the name key, because JSONObject.put removes a key given null. If
        // a put throws, the keys added so far are still serialized.
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("name", mName);
            jsonData.put("folder", new JSONObject());
            jsonData.put("@microsoft.graph.conflictBehavior", "rename");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mRequestJsonData = jsonData.toString();
    }

    @Override
    protected void buildUrl(Uri.Builder uriBuilder) {
        uriBuilder.appendPath("me").appendPath("drive").appendPath("items").appendPath(getOneDriveFile().getID()).appendPath("children");
    }

    @Override
    protected void writeRequestBody(HttpURLConnection connection) {
        try {
            connection.setDoOutput(true);
            // The writer is flushed but not closed, so the bytes reach the connection before
            // request() calls connect().
            OutputStreamWriter osw = new OutputStreamWriter(connection.getOutputStream());
            osw.write(mRequestJsonData);
            osw.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void setHeaders(HttpURLConnection connection) {
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("X-Api-Key", "YOUR_API_KEY");
        // Counts bytes in the platform default charset, the same one the OutputStreamWriter uses,
        // so a non-ASCII name is measured in bytes rather than chars.
        connection.setRequestProperty("Content-Length", String.valueOf(mRequestJsonData.getBytes().length));
    }

    @Override
    protected String getRequestMethod() {
        return "POST";
    }
}
