/*
 * Creates or overwrites a file named mName inside the folder given by the OneDriveFile, using a
 * PUT to a path-addressed content URL. The base request() builds the URL, sets the text/plain
 * header and writes testString as the body before connecting, then returns the parsed JSON reply.
 */
package net.jallanor.texteditor.screen.fileexplore;

import android.net.Uri;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;

class OneDriveRequestCreateFile extends OneDriveRequestBase {
    private String mName;

    public OneDriveRequestCreateFile(OneDriveFile oneDriveFile, String name) {
        super(oneDriveFile);
        mName = name;
    }

    @Override
    protected void buildUrl(Uri.Builder uriBuilder) {
        // The ID and name segments each end in a colon, giving items/<id>:/<name>:/content.
        // appendPath encodes every segment.
        uriBuilder.appendPath("me").appendPath("drive").appendPath("items").appendPath(getOneDriveFile().getID() + ":")
                .appendPath(mName + ":").appendPath("content");
    }

    @Override
    protected void writeRequestBody(HttpURLConnection connection) {
        try {
            // setDoOutput(true) must come before getOutputStream. Closing the PrintStream also
            // closes the connection's output stream, which ends the body before connect().
            connection.setDoOutput(true);
            OutputStream outputStream = connection.getOutputStream();
            // createFile
            PrintStream ps = new PrintStream(outputStream);
            String testString = "";
            ps.print(testString);
            ps.close();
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

    protected String getName() {
        return mName;
    }
}
