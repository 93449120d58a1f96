package net.jallanor.texteditor.screen.fileexplore;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class OneDriveConfig {
    public static final int MS_VERSION = 1;
    public final static String MS_CLIENT_ID = "YOUR_CLIENT_ID";
    public static String MS_REDIRECT = "https://login.microsoftonline.com/common/oauth2/nativeclient";
    public static String MS_SCOPE = "User.Read User.ReadWrite Sites.ReadWrite.All Files.ReadWrite.All offline_access";
    private static String CLIENT_SECRET = "YOUR_CLIENT_SECRET";

    static{
        try {
            MS_REDIRECT = URLEncoder.encode(MS_REDIRECT, "UTF-8");
            MS_SCOPE = URLEncoder.encode(MS_SCOPE, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }
}
