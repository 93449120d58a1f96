/*
 * Replaces the content of the item given by the OneDriveFile by PUTting the raw bytes in mData to
 * items/<id>/content as text/plain. The array is written as given, with no length header set here,
 * and the base class parses the JSON reply.
 */
package net.jallanor.texteditor.screen.fileexplore;

import android.net.Uri;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;

public class OneDriveRequestUploadFile extends OneDriveRequestBase {
    private byte[] mData;

    public OneDriveRequestUploadFile(OneDriveFile oneDriveFile, byte[] data) {
        super(oneDriveFile);
        mData = data;
    }

    @Override
    protected void buildUrl(Uri.Builder uriBuilder) {
        uriBuilder.appendPath("me").appendPath("drive").appendPath("items").appendPath(getOneDriveFile().getID()).appendPath("content");
    }

    @Override
    protected void writeRequestBody(HttpURLConnection connection) {
        try {
            connection.setDoOutput(true);
            OutputStream os = connection.getOutputStream();
            try {
                BufferedOutputStream writer = new BufferedOutputStream(os);
                // Writes every byte of mData; an empty array writes nothing. Closing the buffered
                // stream also closes the connection's output stream before connect(). A null mData
                // throws NullPointerException, which request() catches, so the result is null.
                writer.write(mData, 0, mData.length);
                writer.flush();
                writer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void setHeaders(HttpURLConnection connection) {
        connection.setRequestProperty("Content-Type", "text/plain");
    }

    @Override
    protected String getRequestMethod() {
        return "PUT";
    }
}
