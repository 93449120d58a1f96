/*
 * Runs one authenticated HTTP call against the service root in OneDriveConfig.MS_GRAPH_URL and
 * turns the reply into a JSONObject. request() works as a template: a subclass appends path
 * segments in buildUrl and names the verb in getRequestMethod. It may also override setHeaders,
 * writeRequestBody, isSuccessCode and parseResponse, which request() calls in that order around
 * connect(). The only shared state is the OneDriveFile given to the constructor, which supplies
 * the access token here and the item ID in subclasses. Failures are printed rather than thrown, so
 * request() returns null for a non-success status or any exception it catches.
 */
package net.jallanor.texteditor.screen.fileexplore;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import net.jallanor.util.develop.Debug;

import org.json.JSONException;
import org.json.JSONObject;

abstract class OneDriveRequestBase {
    private OneDriveFile mOneDriveFile;

    public OneDriveRequestBase(OneDriveFile oneDriveFile) {
        mOneDriveFile = oneDriveFile;
    }

    /**
     * Reads the whole stream as characters, 1024 at a time, until read returns -1, and returns the
     * text. The reader uses the platform default charset and is not closed here, so the caller
     * owns the stream.
     */
    protected String readStream(InputStream inputStream) throws IOException {
        InputStreamReader isr = new InputStreamReader(inputStream);
        StringBuilder stringBuilder = new StringBuilder();
        char[] buffer = new char[1024];
        int nread;
        while ((nread = isr.read(buffer)) >= 0) {
            stringBuilder.append(buffer, 0, nread);
        }
        return stringBuilder.toString();
    }

    protected OneDriveFile getOneDriveFile() {
        return mOneDriveFile;
    }

    /**
     * Does nothing by default, for requests without a body. An override must call
     * setDoOutput(true) before opening the output stream; request() calls this after setHeaders
     * and before connect().
     */
    protected void writeRequestBody(HttpURLConnection connection) {

    }

    /**
     * Runs after the Authorization header is set and before any body is written, while headers can
     * still be changed.
     */
    protected void setHeaders(HttpURLConnection connection) {

    }

    /**
     * Parses the success body as one JSON object. On an I/O error or text that is not a JSON
     * object, it prints the trace and returns null, which request() passes straight to its caller.
     */
    protected JSONObject parseResponse(HttpURLConnection connection) {
        JSONObject jsonObject = null;
        try {
            String json = readStream(connection.getInputStream());
            Debug.Develop(json);
            jsonObject = new JSONObject(json);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Accepts any 2xx status: 200 and 204 pass, while 199 and 300 do not. Subclasses widen this to
     * send other statuses to parseResponse.
     */
    protected boolean isSuccessCode(int responseCode) {
        return 200 <= responseCode && responseCode < 300;
    }

    protected abstract void buildUrl(Uri.Builder uriBuilder);

    protected abstract String getRequestMethod();

    /**
     * Builds the URL from the service root plus the subclass's segments. For example, appending
     * "me", "drive", "items", "42" and "children" gives the root followed by
     * /me/drive/items/42/children.
     */
    public JSONObject request() {
        JSONObject jsonObject = null;
        OneDriveClient client = mOneDriveFile.getOneDrive2Client();
        InputStream errorStream = null;
        Uri.Builder uriBuilder = Uri.parse(OneDriveConfig.MS_GRAPH_URL).buildUpon();
        buildUrl(uriBuilder);
        Uri uri = uriBuilder.build();
        String serverUrl = uri.toString();
        HttpURLConnection connection = null;
        try {
            Debug.Develop("serverUrl=" + serverUrl);
            URL url = new URL(serverUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod(getRequestMethod());
            connection.setRequestProperty("Authorization", "Bearer " + client.getAccessToken());
            setHeaders(connection);
            writeRequestBody(connection);
            connection.connect();
            // getResponseCode sends the request if it has not gone yet and reads the status line.
            int responseCode = connection.getResponseCode();
            Debug.Develop("mResponseCode=" + responseCode);
            if (isSuccessCode(responseCode)) {
                jsonObject = parseResponse(connection);
            } else {
                Debug.Develop(String.valueOf(responseCode));
                try {
                    // For a non-success status, the server's body comes on the error stream. It is
                    // read only for logging and then closed, and jsonObject stays null.
                    errorStream = connection.getErrorStream();
                    String errorMsg = readStream(errorStream);
                    Debug.Develop("errorMsg=" + errorMsg);
                } catch (IOException e) {
                    System.err.println(e);
                } finally {
                    if (errorStream != null) {
                        try {
                            errorStream.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Releases the connection once parseResponse has read what it needs.
            connection.disconnect();
        }
        return jsonObject;
    }
}
