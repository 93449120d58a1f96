/*
 * Holds the client id, endpoint URLs, redirect URI and scope string that OneDriveClient puts into
 * its token and Graph requests.
 */
package net.jallanor.texteditor.screen.fileexplore;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class OneDriveConfig {
    public static final int MS_VERSION = 1;
    public final static String MS_CLIENT_ID = "YOUR_CLIENT_ID";
    // The system property net.jallanor.texteditor.onedrive.url (e.g. http://127.0.0.1:8080) puts one local server in
    // place of the sign-in, token and Graph hosts.
    private static final String SERVER_URL = System.getProperty("net.jallanor.texteditor.onedrive.url");
    public static final String MS_LOGIN_URL = SERVER_URL != null ? SERVER_URL : "https://login.microsoftonline.com";
    public static final String MS_TOKEN_URL = (SERVER_URL != null ? SERVER_URL : "https://login.live.com") + "/oauth20_token.srf";
    public static final String MS_GRAPH_URL = (SERVER_URL != null ? SERVER_URL : "https://graph.microsoft.com") + "/v1.0";
    /**
     * Derived from the login base, then replaced by its encoded form in the static block below.
     */
    public static String MS_REDIRECT = MS_LOGIN_URL + "/common/oauth2/nativeclient";
    public static String MS_SCOPE = "User.Read User.ReadWrite Sites.ReadWrite.All Files.ReadWrite.All offline_access";
    private static String CLIENT_SECRET = "YOUR_CLIENT_SECRET";

    static{
        try {
            // Both values are encoded once at class load so they can be appended straight into
            // form bodies; for example, spaces in the scope become '+', and ':' and '/' in the
            // redirect become %3A and %2F.
            MS_REDIRECT = URLEncoder.encode(MS_REDIRECT, "UTF-8");
            MS_SCOPE = URLEncoder.encode(MS_SCOPE, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }
}
