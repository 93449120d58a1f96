/*
 * Deletes the item given by the OneDriveFile with a DELETE on items/<id>. parseResponse returns an
 * empty JSONObject without reading a body, so a success status yields a non-null result and any
 * other status yields null.
 */
package net.jallanor.texteditor.screen.fileexplore;

import android.net.Uri;

import java.net.HttpURLConnection;

import org.json.JSONObject;

public class OneDriveRequestDelete extends OneDriveRequestBase {
    public OneDriveRequestDelete(OneDriveFile oneDriveFile) {
        super(oneDriveFile);
    }

    @Override
    protected void buildUrl(Uri.Builder uriBuilder) {
        uriBuilder.appendPath("me").appendPath("drive").appendPath("items").appendPath(getOneDriveFile().getID());
    }

    @Override
    protected JSONObject parseResponse(HttpURLConnection connection) {
        return new JSONObject();
    }

    @Override
    protected String getRequestMethod() {
        return "DELETE";
    }
}
