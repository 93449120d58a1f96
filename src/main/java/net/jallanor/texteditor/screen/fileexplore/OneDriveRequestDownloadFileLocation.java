/*
 * Requests an item's content through the base request() and handles two kinds of reply: the bytes
 * themselves, or a reply carrying a Location header. isSuccessCode admits 302, so such replies
 * reach parseResponse instead of the error branch. Without a Location header, the body is
 * downloaded into mData for getData(). With one, the location is returned in the JSON under
 * KEY_LOCATION and the caller does the fetch. getData() has a value only after request() has run.
 */
package net.jallanor.texteditor.screen.fileexplore;

import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

public class OneDriveRequestDownloadFileLocation extends OneDriveRequestBase {
    /**
     * This header is read from the reply and is also the key under which parseResponse stores its
     * value.
     */
    public static final String KEY_LOCATION = "Location";
    private final int TIMEOUT_READ = 5000;
    private final int TIMEOUT_CONNECT = 30000;
    private final int BUFFER_SIZE = 1024;
    /**
     * Stays null until parseResponse runs without a Location header, and stays null if that
     * download fails.
     */
    private byte[] mData;
    private byte[] buffer = new byte[BUFFER_SIZE];

    public OneDriveRequestDownloadFileLocation(OneDriveFile oneDriveFile) {
        super(oneDriveFile);
    }

    @Override
    protected boolean isSuccessCode(int responseCode) {
        // With this check, 200 and 302 both reach parseResponse, while 404 still goes to the error
        // branch.
        return super.isSuccessCode(responseCode) || 302 == responseCode;
    }

    @Override
    protected void buildUrl(Uri.Builder uriBuilder) {
        // https://graph.microsoft.com/v1.0/me/drive/items/{item-id}/content
        // GET
        uriBuilder.appendPath("me").appendPath("drive").appendPath("items").appendPath(getOneDriveFile().getID()).appendPath("content");
    }

    /**
     * Reads the open connection's body into memory in 1024-byte chunks, reusing the buffer field,
     * and closes the stream. Returns null on an I/O error.
     */
    public byte[] downloadFile(HttpURLConnection httpConnection) {
        byte[] finalData = null;
        try {
            InputStream inputStream = httpConnection.getInputStream();

            final BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream, BUFFER_SIZE);
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            try {
                httpConnection.getContentLength();
                int readCount;
                while ((readCount = bufferedInputStream.read(buffer)) != -1) {
                    dataOutputStream.write(buffer, 0, readCount);
                }
                dataOutputStream.flush();
                dataOutputStream.close();
            } finally {
                bufferedInputStream.close();
            }

            finalData = byteArrayOutputStream.toByteArray();
        } catch (MalformedURLException e) {
            // handle invalid URL
            e.printStackTrace();
        } catch (IOException e) {
            // handle network related exceptions
            e.printStackTrace();
        }
        return finalData;
    }

    public byte[] getData() {
        return mData;
    }

    @Override
    protected JSONObject parseResponse(HttpURLConnection connection) {
        // With a Location header the result is {"Location": <url>}. Without one it is an empty
        // object and the bytes go to mData, so callers should check for the key before reading
        // getData().
        JSONObject jsonObject = new JSONObject();
        String location = connection.getHeaderField(KEY_LOCATION);
        if (null == location) {
            mData = downloadFile(connection);
        } else {
            // redirected: hand the file location back to the caller
            try {
                jsonObject.put(KEY_LOCATION, location);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonObject;
    }

    @Override
    protected String getRequestMethod() {
        return "GET";
    }
}
