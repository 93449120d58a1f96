/*
 * Asks the service to open an upload session by POSTing to
 * items/<id>:/<name>:/createUploadSession, with both the ID and the name taken from the
 * OneDriveFile. The JSON body sets conflict behaviour to replace, and the base class returns the
 * parsed reply.
 */
package net.jallanor.texteditor.screen.fileexplore;

import android.net.Uri;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class OneDriveRequestUploadFileCreate extends OneDriveRequestBase {

    public OneDriveRequestUploadFileCreate(OneDriveFile oneDriveFile) {
        super(oneDriveFile);
    }

    @Override
    protected void buildUrl(Uri.Builder uriBuilder) {
        // The name is passed as is; appendPath encodes the segment.
        String name = getOneDriveFile().getName();
        uriBuilder.appendPath("me").appendPath("drive").appendPath("items").appendPath(getOneDriveFile().getID() + ":").appendPath(name + ":").appendPath("createUploadSession");
    }

    @Override
    protected void writeRequestBody(HttpURLConnection connection) {
        // Builds {"item": {"@microsoft.graph.conflictBehavior": "replace"}} on each call. The body
        // is still sent even if a put throws.
        JSONObject jsonData = new JSONObject();
        JSONObject item = new JSONObject();
        try {
            item.put("@microsoft.graph.conflictBehavior", "replace");
            jsonData.put("item", item);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            connection.setDoOutput(true);
            // The writer is flushed but not closed, so the body is in place before request() calls
            // connect().
            OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());
            writer.write(jsonData.toString());
            writer.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void setHeaders(HttpURLConnection connection) {
        connection.setRequestProperty("Content-Type", "application/json");
    }

    @Override
    protected String getRequestMethod() {
        return "POST";
    }
}
