/*
 * Runs an OAuth 2.0 authorization-code sign-in inside a WebView and hands the code back to the
 * caller through the activity result. onCreate clears the WebView cookie store. show then builds
 * the authorize URL, and loadWebData installs a CustomWebViewClient. That client first restores
 * the cookies saved in SharedPreferences for the current email, then checks every finished page.
 * When a page on the login host reaches the native-client redirect path, its query is scanned for
 * a code or an error, and popActivity sets the result and finishes.
 */
package net.jallanor.texteditor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.webkit.ClientCertRequest;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SafeBrowsingResponse;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import net.jallanor.texteditor.screen.fileexplore.OneDriveConfig;
import net.jallanor.util.develop.Debug;

import org.json.JSONException;
import org.json.JSONObject;

public class OneDriveAuthActivity extends Activity {
	public static final String RESULT_KEY_CODE = "code";
	
	private WebView mWebView;
	
	/**
	 * Wipes every cookie in the app's WebView store so each sign-in starts without an earlier
	 * session. API 21 and newer use removeAllCookies plus flush, and older versions use the
	 * CookieSyncManager sequence.
	 */
	private void clearCookie() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
	        CookieManager.getInstance().removeAllCookies(null);
	        CookieManager.getInstance().flush();
	    } else {
	        CookieSyncManager cookieSyncMngr=CookieSyncManager.createInstance(this);
	        cookieSyncMngr.startSync();
	        CookieManager cookieManager=CookieManager.getInstance();
	        cookieManager.removeAllCookie();
	        cookieManager.removeSessionCookie();
	        cookieSyncMngr.stopSync();
	        cookieSyncMngr.sync();
	    }
	}
	/**
	 * Attaches a new CustomWebViewClient before loading. Its constructor has already put the saved
	 * cookies back when the first request goes out.
	 */
	private void loadWebData(String url, String eMail) {
        mWebView.setVisibility(View.VISIBLE);
        WebViewClient wvc = new CustomWebViewClient(mWebView.getContext(), eMail);
        mWebView.setWebViewClient(wvc);
        mWebView.setVerticalScrollbarOverlay(true);
        configureWebSettings(mWebView.getSettings());
        mWebView.setWebChromeClient(new WebChromeClient());
        mWebView.loadUrl(url);
    }
	/**
	 * Enables JavaScript and DOM storage for the interactive login pages, and turns off caching so
	 * every page is fetched from the server.
	 */
	void configureWebSettings(WebSettings settings) {
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setAllowFileAccess(true);
        settings.setJavaScriptEnabled(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setBuiltInZoomControls(false);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setAllowFileAccess(true);
        settings.setSupportZoom(false);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        settings.setSavePassword(true);
        settings.setSaveFormData(true);
        settings.setGeolocationEnabled(true);
        // Geolocation data goes under the app's own databases directory, built from the package
        // name.
        String databaseDir = new String("/data/data/" + this.getPackageName() + "/databases/"); 
        settings.setGeolocationDatabasePath(databaseDir); 
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
	}
	
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.dialog_onedrive_auth);
		
		mWebView = (WebView) findViewById(R.id.dialog_onedrive_auth_web);
		
		// Clearing has to come before show. The client created in loadWebData restores the stored
		// cookies after this wipe, so the opposite order would erase them again.
		clearCookie();
		
		
		// With a null email, show adds no username or login_hint. The client's setEMail turns null
		// into the text "null", which then names the cookie preference file and the JSON key.
		String aEMail = null;
		
		show(aEMail);
	}
	
	/**
	 * Builds the authorize request from OneDriveConfig, with response_type=code asking for an
	 * authorization code. The client only notices completion on a login-host page whose path is
	 * /common/oauth2/nativeclient, so the redirect has to land there.
	 */
	public void show(String eMail) {
		String url = 
				OneDriveConfig.MS_LOGIN_URL + "/common/oauth2/v2.0/authorize?" +
				"client_id=YOUR_ONEDRIVE_CLIENT_ID";
		url += "&scope=" + OneDriveConfig.MS_SCOPE;
		url += "&response_type=code";
		url += "&redirect_uri=" + OneDriveConfig.MS_REDIRECT;
		if (eMail != null) {
			url += "&username=" + eMail;
			url += "&login_hint=" + eMail;
		}
		
		if (url != null) loadWebData(url, eMail);
	}

	/**
	 * WebViewClient that restores and saves cookies for one email and ends the activity once the
	 * redirect page carries a code or an error.
	 */
	class CustomWebViewClient extends WebViewClient {
		final private CookieManager cookieManager;
		final private Set<String> cookieKeys;
		private Context mContext;
		/**
		 * Host part of the login URL. onPageFinished compares each page's authority against it, so
		 * a redirect on any other host is ignored.
		 */
		String loginHost = Uri.parse(OneDriveConfig.MS_LOGIN_URL).getAuthority();
		String redirectPath = "/common/oauth2/nativeclient";
		String codeKey = "code";
		String errorKey = "error";
		String authResult;
		String eMail = "";
		/**
		 * Layout stored under MS_COOKIES_KEY is {email: {pageUrl: {"cookies": cookieString}}},
		 * kept in one preference file per email named cookiePrefix + "." + email.
		 */
		public static final  String KEY_COOKIES = "cookies";
		public static final  String COOKIE_DELIMITER = ",";
		public static final  String MS_COOKIES_KEY = "ms_login_cookies";
		String cookiePrefix = "com.microsoft.live";

		public CustomWebViewClient(Context context, String aEMail) {

			mContext = context;

			setEMail(aEMail);

			CookieSyncManager.createInstance(mContext);
			cookieManager = CookieManager.getInstance();
			cookieKeys = new HashSet<>();
			
			loadPreferencesToCookies();
		}

		/**
		 * Loads cookies for the given eMail from the PreferenceStore .
		 *
		 */
		private void loadPreferencesToCookies() {
			
			String keyName = cookiePrefix + "." + eMail;
			SharedPreferences sharedPref = mContext.getSharedPreferences( keyName, MODE_PRIVATE);
			// The default is an empty string, which JSONObject rejects. On a first run the parse
			// throws, the catch logs it, and no cookies are set. A missing email key throws the
			// same way.
			String cookieStoragePrefs = sharedPref.getString(MS_COOKIES_KEY, "");
	
			JSONObject rootObj;
			try {
				rootObj = new JSONObject(cookieStoragePrefs);
				JSONObject emailObj = rootObj.getJSONObject(eMail);
				Iterator<String> it = emailObj.keys();
				while (it.hasNext()) {
					// Each key is the page URL the cookies were saved under, and setCookie applies
					// the stored cookie string to that URL.
					String domain = it.next();
					JSONObject domainObj = emailObj.getJSONObject(domain);
					String cookieStr = domainObj.getString(KEY_COOKIES);
	
					cookieManager.setCookie(domain, cookieStr);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Saves the cookies for the given url to the preference store.
		 * 
		 */
		private void saveCookiesToPreferences(String aUrl) {
			String cookieStr = cookieManager.getCookie(aUrl);
	
			String keyName = cookiePrefix + "." + eMail;
			SharedPreferences sharedPref = mContext.getSharedPreferences( keyName, MODE_PRIVATE);
			// Unlike the loader, the default here is "{}", so a first save starts from an empty
			// root object.
			String cookieStoragePrefs = sharedPref.getString(MS_COOKIES_KEY, "{}");
	
			JSONObject rootObject = null;
			JSONObject eMailObject = null;
			try {
				rootObject = new JSONObject(cookieStoragePrefs);
				eMailObject = rootObject.getJSONObject(eMail);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// getJSONObject throws when the key is absent, which leaves the variable null. A fresh
			// object takes its place, so the first save for an email, or for a URL below, still
			// builds the nested entry.
			if ( eMailObject == null ) {
				eMailObject = new JSONObject();
			}
	
			JSONObject domainObject = null;
			try {
				// Entries are keyed by the full page URL, query included, so each distinct URL
				// gets its own entry instead of one entry per domain.
				domainObject = eMailObject.getJSONObject(aUrl);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if ( domainObject == null ) {
				domainObject = new JSONObject();
			}
	
			try {
				domainObject.put(KEY_COOKIES, cookieStr);
				eMailObject.put(aUrl,  domainObject);
				rootObject.put(eMail, eMailObject);
				SharedPreferences.Editor editor = sharedPref.edit();
				editor.putString(MS_COOKIES_KEY, rootObject.toString());
				
				// commit writes synchronously, so the preference file is updated before this
				// callback returns.
				editor.commit();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	

		/**
		 * This callback and the ones after it, apart from onPageFinished, only log through
		 * Debug.Develop and call the superclass. WebView therefore keeps its default handling for
		 * loads, errors, authentication and SSL.
		 */
		@Override
		public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
			super.doUpdateVisitedHistory(view, url, isReload);
			Debug.Develop("doUpdateVisitedHistory: " + url);
		}
		@Override
		public void onFormResubmission(WebView view, Message dontResend, Message resend) {
			super.onFormResubmission(view, dontResend, resend);
			Debug.Develop("onFormResubmission: " + dontResend);
		}
		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
			Debug.Develop("onLoadResource: " + url);
		}
		@Override
		public void onPageCommitVisible(WebView view, String url) {
			super.onPageCommitVisible(view, url);
			Debug.Develop("onPageCommitVisible: " + url);
		}
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			Debug.Develop("onPageFinished: " + url);
		
			// scan for the redirect URL + code has hit.
			try {
				// A page URL that URL cannot parse is logged and skipped for the redirect check.
				// Its cookies are still saved below.
				URL link = new URL(url);
				String authority = link.getAuthority();
				if (authority.equals(loginHost)) {
					String path = link.getPath();
					Debug.Develop("onPageFinished path: " + path);
					if (path.equals(redirectPath)) {
						String query = link.getQuery();
						if (query != null) {
							// Example: a redirect query "code=M1&state=x" splits into "code=M1"
							// and "state=x". The first pair matches codeKey, so popActivity
							// receives "M1". An "error=..." pair instead ends the activity with no
							// code.
							String [] pairs =query.split("&");
							for (int i=0; i<pairs.length;i++)
							{
								String pair = pairs[i];
								String[] keyValue = pair.split("=");
								if (keyValue[0].equals(codeKey)) {
									authResult = keyValue[1];
									// finish only schedules the end of the activity. The loop
									// still scans the remaining pairs, and
									// saveCookiesToPreferences still runs for this URL.
									popActivity(authResult);
								} else if (keyValue[0].equals(errorKey)) {
									authResult = keyValue[1];
									popActivity(null);
								}
							}
						}
					}
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
			// Runs for every finished page, so cookies set anywhere along the login flow are
			// stored, not only those of the redirect page.
			saveCookiesToPreferences(url);
		}
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			Debug.Develop("onPageStarted: " + url);
		}
		@Override
		public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
			super.onReceivedClientCertRequest(view, request);
			Debug.Develop("onReceivedClientCertRequest: " + request);
		}
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			Debug.Develop("onReceivedError: " + request);
			super.onReceivedError(view, request, error);
		}
		@Override
		public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
			super.onReceivedHttpAuthRequest(view, handler, host, realm);
			Debug.Develop("onReceivedHttpAuthRequest: " + host);
		}
		@Override
		public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
			super.onReceivedHttpError(view, request, errorResponse);
			Debug.Develop("onReceivedHttpError: " + request);
		}
		@Override
		public void onReceivedLoginRequest(WebView view, String realm, @Nullable String account, String args) {
			super.onReceivedLoginRequest(view, realm, account, args);
			Debug.Develop("onReceivedLoginRequest: " + realm);
		}
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			super.onReceivedSslError(view, handler, error);
			Debug.Develop("onReceivedSslError: " + error);
		}
		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			Debug.Develop("onRenderProcessGone: " + detail.toString());
			return super.onRenderProcessGone(view, detail);
		}

		@Override
		public void onSafeBrowsingHit(WebView view, WebResourceRequest request, int threatType, SafeBrowsingResponse callback) {
			super.onSafeBrowsingHit(view, request, threatType, callback);
			Debug.Develop("onSafeBrowsingHit: " + request.toString());
		}
		@Override
		public void onScaleChanged(WebView view, float oldScale, float newScale) {
			super.onScaleChanged(view, oldScale, newScale);
			Debug.Develop("onScaleChanged: " + newScale);
		}
		@Nullable
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
			Debug.Develop("shouldInterceptRequest: " + request);
			return super.shouldInterceptRequest(view, request);
		}

		public void setEMail(String aEMail) {
			// String.valueOf turns a null argument into the text "null", so the preference name
			// and JSON key are never null.
			eMail = String.valueOf(aEMail); 
		}
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			Debug.Develop("shouldOverrideUrlLoading :" + request.toString());
			return super.shouldOverrideUrlLoading(view, request);
		}
	}
	
    /**
     * Reports the outcome to the activity that started this one. -1 equals Activity.RESULT_OK and
     * carries the code in the extras under RESULT_KEY_CODE, while 0 equals RESULT_CANCELED and
     * carries an intent with no extras.
     */
    private void popActivity(String code) {
        Intent intent = new Intent();
        
        int resultCode=0;
        if (code != null) {
        	Bundle bundle = new Bundle();
        	 bundle.putString(RESULT_KEY_CODE, code);
        	 intent.putExtras(bundle);
        	 resultCode=-1;
        }
        setResult(resultCode, intent);
        finish();
    }
}
