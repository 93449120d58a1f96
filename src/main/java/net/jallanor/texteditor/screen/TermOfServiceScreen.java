/*
 * Shows a local HTML page in a WebView on a tinted background. onCreate must run first to create
 * the preference helper; onCreateView then inflates the layout, sets the background alpha from
 * preferences, makes the WebView transparent and software-rendered where supported, and hides the
 * button row. Finally, loadWebData configures the WebView and loads the asset page.
 */
package net.jallanor.texteditor.screen;

import android.graphics.Color;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import net.jallanor.texteditor.R;
import net.jallanor.texteditor.util.PreferenceDataUtil;
import net.jallanor.util.screen.BaseScreen;

public class TermOfServiceScreen extends BaseScreen {
	/**
	 * Inflated root of the page; setUpBackColor tints it, so it must be set before that call.
	 */
	private View mRootLayout;
	private WebView mWebView;
	private PreferenceDataUtil mPreferenceDataUtil;

	/**
	 * Makes the WebView visible, attaches the view and chrome clients and the settings before
	 * calling loadUrl, so the first page load already uses them.
	 */
	private void loadWebData(String url) {
		mWebView.setVisibility(View.VISIBLE);
		mWebView.setWebViewClient(new WebViewClient());// テキストのリンクをクリックしたときに外部ブラウザを開かないようにする
		mWebView.setVerticalScrollbarOverlay(true);
		WebSettings settings = mWebView.getSettings();
		configureWebSettings(settings);
		// JavaScript の alert が表示されるようにする
		mWebView.setWebChromeClient(new WebChromeClient());

		mWebView.loadUrl(url);
	}

	/**
	 * Fills the root with white at the alpha kept in preferences. For example, an alpha of 128
	 * gives a half-transparent white, and 255 gives opaque white.
	 */
	private void setUpBackColor() {
		int alpha = mPreferenceDataUtil.getAlpha();
		mRootLayout.setBackgroundColor(Color.argb(alpha, 0xff, 0xff, 0xff));
	}

	/**
	 * Configures the settings of the web view.
	 */
	void configureWebSettings(WebSettings webSettings) {
		// The settings below are applied in this order; repeated setters leave the last value in
		// effect.
		webSettings.setAllowFileAccess(true);
		// enable javascript
		webSettings.setJavaScriptEnabled(true);
		// change the plugin state
		webSettings.setPluginState(WebSettings.PluginState.ON);
		// disable the built-in zoom controls
		webSettings.setBuiltInZoomControls(false);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setAllowFileAccess(true);
		webSettings.setSupportZoom(false);
		// change the layout algorithm
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		// change the password behavior
		webSettings.setSavePassword(true);
		// change the write behavior
		webSettings.setSaveFormData(true);
		// enable Geolocation
		webSettings.setGeolocationEnabled(true);
		// adjust the database setting
		webSettings.setGeolocationDatabasePath(new String("/data/data/"
				+ getActivity().getPackageName() + "/databases/"));
		// enable DOM storage API
		webSettings.setDomStorageEnabled(true);

		// use the scaled density for calculation
		DisplayMetrics metrics = getActivity().getResources()
				.getDisplayMetrics();
		// The default font size scales with the user's font scale. A scaledDensity of 2.0 gives
		// 64, and 1.5 gives 48; the cast drops any fraction.
		int value = (int) (metrics.scaledDensity * 32);
		webSettings.setDefaultFontSize(value);
		// Text zoom of 100 applies no extra percentage scaling on top of the default font size.
		webSettings.setTextZoom(100);
		webSettings.setSavePassword(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
	}

	@Override
	public void onCreate(Object params) {
		super.onCreate(params);
		// Created here because setUpBackColor in onCreateView reads it, so onCreate must come
		// first.
		mPreferenceDataUtil = new PreferenceDataUtil(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater) {
		super.onCreateView(inflater);
		mRootLayout = inflater.inflate(R.layout.screen_terms_of_screen, null);
		// Runs right after inflation because it tints mRootLayout, which was null until now.
		setUpBackColor();
		mWebView = (WebView) mRootLayout.findViewById(R.id.screen_terms_of_screen_webView);
		// A fully transparent WebView background lets the tinted root show through the page.
		mWebView.setBackgroundColor(0x00000000);
		// setLayerType only exists from Honeycomb on, so older devices skip software rendering.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		LinearLayout layout = (LinearLayout) mRootLayout.findViewById(R.id.screen_terms_of_screen_button_layout);
		// This screen only displays the page, so the layout's button row is removed from layout
		// entirely rather than just made invisible.
		layout.setVisibility(View.GONE);
		loadWebData("file:///android_asset/agree.html");
		return mRootLayout;
	}
}
