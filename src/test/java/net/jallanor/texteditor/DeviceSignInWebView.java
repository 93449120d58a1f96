package net.jallanor.texteditor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The device's WebView in the OneDrive sign-in (Robolectric's WebView loads no page): OneDriveAuthActivity, which the
 * app has started for a result, runs; its page (the OneDrive stand-in's, stubs/) is loaded, the user follows its
 * sign-in or decline link, and the WebView follows the redirect back to the app's redirect address and reports each
 * finished page to the activity's WebViewClient. The activity's result then goes back to the app. The launcher and the
 * tests share it.
 */
public final class DeviceSignInWebView {
    private DeviceSignInWebView() {
    }

    /** Signs in (or declines) on the sign-in page the activity has started. Returns false when none is waiting. */
    public static boolean answer(Activity activity, boolean signIn) throws IOException {
        ShadowActivity.IntentForResult started = shadowOf(activity).peekNextStartedActivityForResult();
        if (started == null || started.intent.getComponent() == null
                || !started.intent.getComponent().getClassName().equals(OneDriveAuthActivity.class.getName())) {
            return false;
        }
        shadowOf(activity).getNextStartedActivityForResult();
        OneDriveAuthActivity login = Robolectric.buildActivity(OneDriveAuthActivity.class, started.intent).setup().get();
        WebView web = login.findViewById(R.id.dialog_onedrive_auth_web);
        URL page = new URL(shadowOf(web).getLastLoadedUrl());
        HttpURLConnection connection = (HttpURLConnection) page.openConnection();
        String html;
        try (InputStream in = connection.getInputStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        shadowOf(web).getWebViewClient().onPageFinished(web, connection.getURL().toString());
        Matcher link = Pattern.compile("<a id=\"" + (signIn ? "accept" : "decline") + "\" href=\"([^\"]*)\"").matcher(html);
        if (!link.find()) {
            throw new IllegalStateException("the page has no " + (signIn ? "sign-in" : "decline") + " link: " + html);
        }
        // The WebView follows the redirect and finishes the page it lands on.
        connection = (HttpURLConnection) new URL(page, link.group(1).replace("&amp;", "&")).openConnection();
        connection.getResponseCode();
        shadowOf(web).getWebViewClient().onPageFinished(web, connection.getURL().toString());
        if (!login.isFinishing()) {
            throw new IllegalStateException("the sign-in did not end at " + connection.getURL());
        }
        shadowOf(activity).receiveResult(started.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        return true;
    }
}
