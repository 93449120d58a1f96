/*
 * Stand-in for one feature of Android's HTTP stack that the JVM under Robolectric lacks: Android's HttpURLConnection
 * (OkHttp inside) sends PATCH, the JVM's throws ProtocolException("Invalid HTTP method: PATCH"), which stops the app's
 * OneDrive rename (OneDriveRequestRename). install() gives the JVM a handler for http: URLs whose connections are the
 * JVM's own, passed through unchanged, except that setRequestMethod("PATCH") is taken and PATCH goes on the wire.
 * Called by the tests (and the launcher) before the app runs; once per JVM.
 */
package net.jallanor.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLStreamHandler;
import java.util.List;
import java.util.Map;

public final class HttpPatchSupport extends URLStreamHandler {
    private static boolean sInstalled;
    private final URL mJvmHttp;

    private HttpPatchSupport(URL jvmHttp) {
        mJvmHttp = jvmHttp;
    }

    public static synchronized void install() throws IOException {
        if (!sInstalled) {
            sInstalled = true;
            // A URL made now keeps the JVM's own http handler; new URL(it, spec) opens connections through that one.
            HttpPatchSupport handler = new HttpPatchSupport(new URL("http://127.0.0.1/"));
            try {
                // Only http gets this handler. https URLs keep the JVM's own handler, so a PATCH
                // over https still throws here, unlike Android, which accepts it.
                URL.setURLStreamHandlerFactory(protocol -> protocol.equals("http") ? handler : null);
            } catch (Error alreadySet) {
                // Installed from another class loader of this JVM (a second Robolectric sandbox): that one serves.
            }
        }
    }

    @Override
    protected java.net.URLConnection openConnection(URL url) throws IOException {
        return new Connection(url, (HttpURLConnection) new URL(mJvmHttp, url.toString()).openConnection());
    }

    private static final class Connection extends HttpURLConnection {
        private final HttpURLConnection d;

        Connection(URL url, HttpURLConnection jvmConnection) {
            super(url);
            d = jvmConnection;
        }

        @Override
        public void setRequestMethod(String method) throws ProtocolException {
            if (!method.equals("PATCH")) {
                d.setRequestMethod(method);
                return;
            }
            // The JVM's setRequestMethod rejects PATCH, so POST is set first to pass its checks.
            // Then the protected method field of the JVM connection is overwritten with PATCH
            // through sun.misc.Unsafe, bypassing those checks, whereas Android takes PATCH
            // directly.
            d.setRequestMethod("POST");
            try {
                Field theUnsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
                theUnsafe.setAccessible(true);
                Object unsafe = theUnsafe.get(null);
                long offset = (Long) unsafe.getClass().getMethod("objectFieldOffset", Field.class)
                        .invoke(unsafe, HttpURLConnection.class.getDeclaredField("method"));
                unsafe.getClass().getMethod("putObject", Object.class, long.class, Object.class).invoke(unsafe, d, offset, method);
            } catch (ReflectiveOperationException e) {
                // If that reflection fails, PATCH is refused with a ProtocolException, as on the
                // plain JVM, but the JVM connection is left set to POST.
                throw new ProtocolException("PATCH: " + e);
            }
        }

        @Override public String getRequestMethod() { return d.getRequestMethod(); }
        @Override public void connect() throws IOException { d.connect(); }
        @Override public void disconnect() { d.disconnect(); }
        @Override public boolean usingProxy() { return d.usingProxy(); }
        @Override public void setRequestProperty(String key, String value) { d.setRequestProperty(key, value); }
        @Override public void addRequestProperty(String key, String value) { d.addRequestProperty(key, value); }
        @Override public String getRequestProperty(String key) { return d.getRequestProperty(key); }
        @Override public Map<String, List<String>> getRequestProperties() { return d.getRequestProperties(); }
        @Override public void setDoOutput(boolean doOutput) { d.setDoOutput(doOutput); }
        @Override public boolean getDoOutput() { return d.getDoOutput(); }
        @Override public void setDoInput(boolean doInput) { d.setDoInput(doInput); }
        @Override public boolean getDoInput() { return d.getDoInput(); }
        @Override public void setUseCaches(boolean useCaches) { d.setUseCaches(useCaches); }
        @Override public void setConnectTimeout(int timeout) { d.setConnectTimeout(timeout); }
        @Override public int getConnectTimeout() { return d.getConnectTimeout(); }
        @Override public void setReadTimeout(int timeout) { d.setReadTimeout(timeout); }
        @Override public int getReadTimeout() { return d.getReadTimeout(); }
        @Override public void setInstanceFollowRedirects(boolean follow) { d.setInstanceFollowRedirects(follow); }
        @Override public boolean getInstanceFollowRedirects() { return d.getInstanceFollowRedirects(); }
        @Override public void setFixedLengthStreamingMode(int length) { d.setFixedLengthStreamingMode(length); }
        @Override public void setFixedLengthStreamingMode(long length) { d.setFixedLengthStreamingMode(length); }
        @Override public void setChunkedStreamingMode(int chunk) { d.setChunkedStreamingMode(chunk); }
        @Override public OutputStream getOutputStream() throws IOException { return d.getOutputStream(); }
        @Override public InputStream getInputStream() throws IOException { return d.getInputStream(); }
        @Override public InputStream getErrorStream() { return d.getErrorStream(); }
        @Override public int getResponseCode() throws IOException { return d.getResponseCode(); }
        @Override public String getResponseMessage() throws IOException { return d.getResponseMessage(); }
        @Override public String getHeaderField(String name) { return d.getHeaderField(name); }
        @Override public String getHeaderField(int n) { return d.getHeaderField(n); }
        @Override public String getHeaderFieldKey(int n) { return d.getHeaderFieldKey(n); }
        @Override public Map<String, List<String>> getHeaderFields() { return d.getHeaderFields(); }
        @Override public int getContentLength() { return d.getContentLength(); }
        @Override public long getContentLengthLong() { return d.getContentLengthLong(); }
        @Override public String getContentType() { return d.getContentType(); }
        @Override public String getContentEncoding() { return d.getContentEncoding(); }
        @Override public URL getURL() { return d.getURL(); }
    }
}
