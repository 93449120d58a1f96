/*
 * Performs OAuth 2.0 token exchanges and a user-profile request over HttpURLConnection, each on a
 * newly started background thread, and reports the outcome through listener callbacks that run on
 * that worker thread. The static getToken and refreshToken methods post a form body, built by a
 * GetTokenRunnable subclass, to the token URL. A 200 reply is parsed as JSON and wrapped in a new
 * OneDriveClient stamped with its arrival time. The refresh path that takes an existing client
 * first copies the new token fields into that client, then forwards to the caller's listener.
 * getMeInfo sends the instance's access token as a bearer header to /me and builds a
 * OneDriveUserInfo from the reply.
 */
package net.jallanor.texteditor.screen.fileexplore;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Calendar;

import net.jallanor.util.develop.Debug;

import org.json.JSONException;
import org.json.JSONObject;

public class OneDriveClient {
    private String mTokenType;
    private String mScope;
    /**
     * Token lifetime in seconds, taken from expires_in; isValid scales it by 1000 to compare with
     * mGetTokenTimeMs, and it is 0 when the key is absent.
     */
    private int mExpiresIn;
    private String mAccessToken;
    private String mRefreshToken;
    private String mUserID;
    /**
     * Wall-clock milliseconds at which the token response arrived; it stays 0 for a client made
     * with the no-argument constructor.
     */
    private long mGetTokenTimeMs = 0;

    public OneDriveClient(){

    }

    /**
     * Used by GetTokenRunnable after a 200 reply; the timestamp comes from the caller so expiry is
     * measured from when the response was parsed.
     */
    public OneDriveClient(JSONObject d, long getTokenTimeMs){
        setResponseData(d);
        mGetTokenTimeMs = getTokenTimeMs;
    }

    /**
     * Each key is read in its own try so that one missing or mistyped key does not lose the
     * others: absent string keys become null and an absent expires_in becomes 0.
     */
    private void setResponseData(JSONObject d){
        try {
            mTokenType = d.getString("token_type");
        } catch (JSONException e) {
            mTokenType = null;
        }
        try {
            mScope = d.getString("scope");
        } catch (JSONException e) {
            mScope = null;
        }
        try {
            mExpiresIn = d.getInt("expires_in");
        } catch (JSONException e) {
            mExpiresIn = 0;
        }
        try {
            mAccessToken = d.getString("access_token");
        } catch (JSONException e) {
            mAccessToken = null;
        }
        try {
            mRefreshToken = d.getString("refresh_token");
        } catch (JSONException e) {
            mRefreshToken = null;
        }
        try {
            mUserID = d.getString("user_id");
        } catch (JSONException e) {
            mUserID = null;
        }
    }

    /**
     * Merges a newer token set into this client: null strings in source leave the current values
     * in place, so a refresh reply without refresh_token keeps the old one. Expiry and timestamp
     * are primitives with no absent marker, so they are always overwritten.
     */
    protected void copyFrom(OneDriveClient source){
        if(source.mTokenType != null){
            mTokenType = source.mTokenType;
        }
        if(source.mScope != null){
            mScope = source.mScope;
        }

        mExpiresIn = source.mExpiresIn;

        if(source.mAccessToken != null){
            mAccessToken = source.mAccessToken;
        }

        if(source.mRefreshToken != null){
            mRefreshToken = source.mRefreshToken;
        }

        if(source.mUserID != null){
            mUserID = source.mUserID;
        }

        mGetTokenTimeMs = source.mGetTokenTimeMs;
    }
    /**
     * Shared by every worker of every client; it points only at the most recently started thread.
     */
    private static Thread mThread;
    /**
     * Starts a fresh thread per call with no queue or wait, so calls made in quick succession run
     * at the same time.
     */
    private static void doFileExecute(Runnable runnable){
        {
            mThread = new Thread(runnable);
            mThread.start();
        }
    }

    public static interface OnGetTokenListener {
        public void onSuccess(OneDriveClient oneDriveClient);
        public void onFailed();
    }
    /**
     * Subclasses supply only the form body; run performs the POST, parses the reply and notifies
     * the listener.
     */
    protected abstract static class GetTokenRunnable implements Runnable {
        private OnGetTokenListener mOnGetTokenListener;
        public GetTokenRunnable(OnGetTokenListener GetTokenListener){
            mOnGetTokenListener = GetTokenListener;
        }

        protected abstract String getPostBody();

        /**
         * Reads in 1024-char chunks until read returns -1, appending only the chars actually read;
         * the reader uses the platform default charset.
         */
        protected String readStream(InputStream inputStream) throws IOException {
            InputStreamReader isr = new InputStreamReader(inputStream);
            StringBuilder sb = new StringBuilder();
            int nextCharI = 0;
            char[] nextCharC = new char[1024];
            while ((nextCharI = isr.read(nextCharC)) >= 0) {
                sb.append(nextCharC, 0, nextCharI);
            }
            return sb.toString();
        }

        /**
         * Returns null on a read or JSON parse error, and run treats null as failure.
         */
        protected JSONObject parseResponse(InputStream inputStream, String fileName){
            try {
                String jsonResponse = readStream(inputStream);
                JSONObject jsonObjectResult = new JSONObject(jsonResponse);
                return jsonObjectResult;
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        public void run() {
            JSONObject result = null;
            HttpURLConnection conn = null;
            try {
                StringBuilder url = new StringBuilder();
                url.append(OneDriveConfig.MS_TOKEN_URL);
                conn = (HttpURLConnection) new URL(url.toString()).openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setDoOutput(true);

                // The whole form body is written and the streams closed before the response code
                // is read.
                OutputStream wr = conn.getOutputStream();
                BufferedWriter w = new BufferedWriter(new OutputStreamWriter(wr, "UTF-8"));
                w.write(getPostBody());
                w.flush();
                w.close();
                wr.close();

                conn.connect();

                int responseCode = conn.getResponseCode();
                if(responseCode == HttpURLConnection.HTTP_OK) {
                    // Example: a header of attachment; filename="a.txt" splits on '=' to "a.txt"
                    // in quotes, and the substring drops the first and last characters to give
                    // a.txt.
                    String fileName = "";
                    String contentDisposition = conn.getHeaderField("Content-Disposition");
                    if(contentDisposition != null && contentDisposition.indexOf("=")!=-1) {
                        fileName = contentDisposition.split("=")[1];
                        fileName = fileName.substring(1, fileName.length() - 1);
                    }
                    result = parseResponse(conn.getInputStream(), fileName);
                } else{
                    // On a non-200 code, the code is logged and the body is read and discarded, so
                    // result stays null.
                    Debug.Develop(responseCode+"");
                    readStream(conn.getInputStream());
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (ProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }finally{
                conn.disconnect();
            }

            // result is null after a non-200 code, an I/O error or a parse error, and each of
            // these ends in onFailed.
            if(mOnGetTokenListener != null) {
                if(result != null){
                    long getTokenTimeMs = Calendar.getInstance().getTimeInMillis();
                    OneDriveClient oneDriveClient = new OneDriveClient(result, getTokenTimeMs);
                    mOnGetTokenListener.onSuccess(oneDriveClient);
                } else{
                    mOnGetTokenListener.onFailed();
                }
            }

            // Clears the shared static reference once this worker is done.
            mThread = null;
        }

        /**
         * Lets GetRefreshTokenRunnable put itself in front of the caller's listener.
         */
        public void setGetTokenListener(OnGetTokenListener getTokenListener){
            mOnGetTokenListener = getTokenListener;
        }
    }

    protected static class GetNewTokenRunnable extends GetTokenRunnable {
        private String mCode;
        public GetNewTokenRunnable(String code, OnGetTokenListener GetTokenListener) {
            super(GetTokenListener);
            mCode = code;
        }

        @Override
        protected String getPostBody(){
            // Produces client_id=ID&redirect_uri=R&code=C&grant_type=authorization_code; R is
            // already URL-encoded by OneDriveConfig, while the code is appended exactly as given.
            String postBody = "client_id=" +  OneDriveConfig.MS_CLIENT_ID;
            postBody += "&redirect_uri=" +  OneDriveConfig.MS_REDIRECT;
            postBody += "&code=" + mCode;
            postBody += "&grant_type=authorization_code";
            return postBody;
        }

    }

    /**
     * Acts as its own token listener so that it can update the source client before passing the
     * result on.
     */
    protected static class GetRefreshTokenRunnable extends GetTokenRunnable implements OnGetTokenListener {
        private String mRefreshToken;
        private String mScope;
        private OneDriveClient mOneDriveClient;
        /**
         * Keeps the caller's listener separately, because the superclass field is replaced by this
         * object in the client-based constructor.
         */
        private OnGetTokenListener mOnGetTokenListener;
        /**
         * The chained constructor stores the caller's listener in both fields;
         * setGetTokenListener(this) then swaps the superclass copy for this, so results pass
         * through onSuccess and onFailed below.
         */
        public GetRefreshTokenRunnable(OneDriveClient oneDriveClient, String scope, OnGetTokenListener GetTokenListener) {
            this(oneDriveClient.getRefreshToken(), scope, GetTokenListener);
            mOneDriveClient = oneDriveClient;
            setGetTokenListener(this);
        }

        /**
         * With only a refresh token there is no client to update, so the superclass keeps the
         * caller's listener and run calls it directly.
         */
        public GetRefreshTokenRunnable(String refreshToken, String scope, OnGetTokenListener getTokenListener) {
            super(getTokenListener);
            mRefreshToken = refreshToken;
            mScope = scope;
            mOnGetTokenListener = getTokenListener;
        }

        @Override
        protected String getPostBody(){
            String postBody = "client_id=" +  OneDriveConfig.MS_CLIENT_ID;
            postBody += "&refresh_token=" + mRefreshToken;
            postBody += "&redirect_uri=" +  OneDriveConfig.MS_REDIRECT;
            postBody += "&grant_type=refresh_token";
            return postBody;
        }

        @Override
        public void onFailed() {
            if(mOnGetTokenListener != null) {
                mOnGetTokenListener.onFailed();
            }

        }

        @Override
        public void onSuccess(OneDriveClient oneDriveClient) {
            mOneDriveClient.copyFrom(oneDriveClient);
            if(mOnGetTokenListener != null) {
                mOnGetTokenListener.onSuccess(oneDriveClient);
            }
        }
    }

    /**
     * Exchanges an authorization code for tokens; it returns at once and the result arrives
     * through the listener.
     */
    public static void getToken(String code, OnGetTokenListener GetTokenListener){
        GetNewTokenRunnable runnable = new GetNewTokenRunnable(code, GetTokenListener);
        doFileExecute(runnable);
    }

    public static void refreshToken(String refreshToken, String scope, OnGetTokenListener GetTokenListener){
        GetRefreshTokenRunnable runnable = new GetRefreshTokenRunnable(refreshToken, scope, GetTokenListener);
        doFileExecute(runnable);
    }

    /**
     * On success the passed client is updated in place before the listener is told.
     */
    public static void refreshToken(OneDriveClient oneDriveClient, String scope, OnGetTokenListener GetTokenListener){
        GetRefreshTokenRunnable runnable = new GetRefreshTokenRunnable(oneDriveClient, scope, GetTokenListener);
        doFileExecute(runnable);
    }

    public String getAccessToken() {
        return this.mAccessToken;
    }

    public interface OnGetMeInfoListener{
        public void onSuccess(OneDriveUserInfo oneDriveUserInfo);
        public void onFailed();
    }

    /**
     * An inner class, so run reads the enclosing client's access token.
     */
    protected class GetMeInfoRunnable implements Runnable {
        private OnGetMeInfoListener mOnGetMeInfoListener;
        public GetMeInfoRunnable(OnGetMeInfoListener onGetMeInfoListener) {
            mOnGetMeInfoListener = onGetMeInfoListener;
        }

        protected String readStream(InputStream inputStream) throws IOException {
            InputStreamReader isr = new InputStreamReader(inputStream);
            StringBuilder sb = new StringBuilder();
            int nextCharI = 0;
            char[] nextCharC = new char[1024];
            while ((nextCharI = isr.read(nextCharC)) >= 0) {
                sb.append(nextCharC, 0, nextCharI);
            }
            return sb.toString();
        }

        /**
         * Sends the text of an empty JSON object, {}; any I/O error is printed and swallowed, so
         * run carries on to connect.
         */
        protected void writeBody(HttpURLConnection conn){
            try {
                JSONObject jsonObject = new JSONObject();

                OutputStreamWriter outputStreamWriter = new OutputStreamWriter(conn.getOutputStream());
                outputStreamWriter.write(jsonObject.toString());
                outputStreamWriter.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        protected JSONObject parseResponse(InputStream inputStream, String fileName){
            try {
                String jsonResponse = readStream(inputStream);
                Debug.Develop(jsonResponse);
                JSONObject jsonObjectResult = new JSONObject(jsonResponse);
                return jsonObjectResult;
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        public void run() {
            JSONObject result = null;
            HttpURLConnection conn = null;
            try {
                StringBuilder url = new StringBuilder();
                url.append(OneDriveConfig.MS_GRAPH_URL);
                url.append("/me");
                conn = (HttpURLConnection) new URL(url.toString()).openConnection();
                conn.setRequestMethod("GET");
                // The token is read when the worker runs, not when getMeInfo is called; a null
                // token gives the header value "Bearer null".
                conn.setRequestProperty("Authorization", "Bearer " + getAccessToken());
                conn.setRequestProperty("Content-Type", "application/json");

                writeBody(conn);

                conn.connect();

                int responseCode = conn.getResponseCode();
                if(responseCode == HttpURLConnection.HTTP_OK) {
                    String fileName = "";
                    String contentDisposition = conn.getHeaderField("Content-Disposition");
                    if(contentDisposition != null && contentDisposition.indexOf("=")!=-1) {
                        fileName = contentDisposition.split("=")[1];
                        fileName = fileName.substring(1, fileName.length() - 1);
                    }
                    result = parseResponse(conn.getInputStream(), fileName);
                } else{
                    Debug.Develop(responseCode+"");
                    {
                        // The error body is read from the error stream and then closed; read or
                        // close failures are only printed.
                        InputStream is = null;
                        try {
                            is = conn.getErrorStream();
                            readStream(is);
                        } catch (IOException e0) {
                            System.err.println(e0);
                        } finally{
                            if(is != null) {
                                try {
                                    is.close();
                                } catch (IOException e0) {
                                }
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
            }finally{
                conn.disconnect();
            }

            if(mOnGetMeInfoListener != null) {
                if(result != null){
                    // OneDriveUserInfo is built from the parsed /me reply.
                    OneDriveUserInfo oneDriveUserInfo = new OneDriveUserInfo(result);
                    mOnGetMeInfoListener.onSuccess(oneDriveUserInfo);
                } else{
                    mOnGetMeInfoListener.onFailed();
                }
            }

            mThread = null;
        }
    }

    /**
     * Uses whatever access token this client holds at the time the worker runs, so a getToken or
     * refresh should have completed first.
     */
    public void getMeInfo(OnGetMeInfoListener listener){
        GetMeInfoRunnable runnable = new GetMeInfoRunnable(listener);
        doFileExecute(runnable);
    }



    public String getRefreshToken() {
        return mRefreshToken;
    }

    public String getUserID() {
        return mUserID;
    }

    /**
     * Example: with expires_in 3600 and a token received at T ms, this is true until T +
     * 3,600,000. A client never filled from a response has both values 0 and is always invalid.
     */
    public boolean isValid(){
        long now = Calendar.getInstance().getTimeInMillis();
        return now < mGetTokenTimeMs + mExpiresIn * 1000;
    }

    /**
     * Lets a stored refresh token be set so that refreshToken(client, ...) can use it.
     */
    public void setRefreshToken(String refreshToken){
        this.mRefreshToken = refreshToken;
    }

    public void setUserID(String uid){
        mUserID = uid;
    }
}
