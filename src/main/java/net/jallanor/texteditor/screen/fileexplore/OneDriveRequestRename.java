/*
 * Renames the item given by the OneDriveFile by sending a PATCH to items/<id> with a JSON body
 * that holds only the new name. The body string is built once in the constructor, so
 * Content-Length and the written bytes come from the same text.
 */
package net.jallanor.texteditor.screen.fileexplore;

import android.net.Uri;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class OneDriveRequestRename extends OneDriveRequestBase {
    private String mName;
    private String mRequestJsonData;

    public OneDriveRequestRename(OneDriveFile oneDriveFile, String name) {
        super(oneDriveFile);
        mName = name;
        // For the name notes.txt the body is {"name":"notes.txt"}. A null name gives {}.
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("name", mName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mRequestJsonData = jsonData.toString();
    }

    @Override
    protected void buildUrl(Uri.Builder uriBuilder) {
        uriBuilder.appendPath("me").appendPath("drive").appendPath("items").appendPath(getOneDriveFile().getID());
    }

    @Override
    protected void writeRequestBody(HttpURLConnection connection) {
        try {
            connection.setDoOutput(true);
            // setDoOutput(true) must come before getOutputStream. The writer is flushed, not
            // closed.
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
        // Counts bytes in the default charset to match the OutputStreamWriter, so each byte of a
        // multi-byte name counts.
        connection.setRequestProperty("Content-Length", String.valueOf(mRequestJsonData.getBytes().length));
    }

    @Override
    protected String getRequestMethod() {
        return "PATCH";
    }
}
