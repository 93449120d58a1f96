/*
 * Lists the children of the folder given by the OneDriveFile with a GET on items/<id>/children,
 * and returns the JSON reply as parsed by the base class.
 */
package net.jallanor.texteditor.screen.fileexplore;

import android.net.Uri;

import java.net.HttpURLConnection;

class OneDriveRequestGetList extends OneDriveRequestBase {

    public OneDriveRequestGetList(OneDriveFile oneDriveFile) {
        super(oneDriveFile);
    }

    @Override
    protected void buildUrl(Uri.Builder uriBuilder) {
        uriBuilder.appendPath("me").appendPath("drive").appendPath("items").appendPath(getOneDriveFile().getID()).appendPath("children");
    }

    @Override
    protected void setHeaders(HttpURLConnection connection) {
        connection.setRequestProperty("Content-Type", "application/json");
    }

    @Override
    protected String getRequestMethod() {
        return "GET";
    }
}
