/*
 * Fetches every byte at the absolute URL passed as location, using a bare URLConnection. It sends
 * no Authorization header and does not go through OneDriveRequestBase. The OneDriveFile argument
 * is accepted but not stored.
 */
package net.jallanor.texteditor.screen.fileexplore;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class OneDriveRequestDownloadFile {
    /**
     * The read timeout is 5 s and the connect timeout 30 s, both in milliseconds.
     */
    private final int TIMEOUT_READ = 5000;
    private final int TIMEOUT_CONNECT = 30000;
    private final int BUFFER_SIZE = 1024;
    private String mLocation;
    /**
     * A scratch buffer shared by every call, so one instance should not run request() on two
     * threads at once.
     */
    private byte[] buffer = new byte[BUFFER_SIZE];

    public OneDriveRequestDownloadFile(OneDriveFile oneDriveFile, String location) {
        mLocation = location;
    }

    /**
     * Copies the response into memory 1024 bytes at a time and returns the whole body. A zero-byte
     * body gives an empty array, while a malformed URL or any I/O error, including a timeout,
     * gives null.
     */
    public byte[] request() {
        byte[] finalData = null;
        try {
            URL url = new URL(mLocation);
            URLConnection urlConnection = url.openConnection();
            // set the timeout
            urlConnection.setReadTimeout(TIMEOUT_READ);
            urlConnection.setConnectTimeout(TIMEOUT_CONNECT);

            final InputStream inputStream = urlConnection.getInputStream();
            final BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream, BUFFER_SIZE);
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            try {
                urlConnection.getContentLength();
                int readCount;
                while ((readCount = bufferedInputStream.read(buffer)) != -1) {
                    dataOutputStream.write(buffer, 0, readCount);
                }
                dataOutputStream.flush();
                // Closing the DataOutputStream also closes the ByteArrayOutputStream, which keeps
                // its contents, so toByteArray still works afterwards.
                dataOutputStream.close();
            } finally {
                // Closes the input stream even when copying fails.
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
}
