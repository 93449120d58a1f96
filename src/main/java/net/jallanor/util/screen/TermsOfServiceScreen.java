package net.jallanor.util.screen;

import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import net.jallanor.util.R;

public abstract class TermsOfServiceScreen extends BaseScreen {

	private View mRootLayout;
	private WebView mWebView;
	private Button mAgreeButton, mNoButton;

	private void loadWebData(WebView webView, String path) {

		webView.setVisibility(View.VISIBLE);

		webView.setWebViewClient(new WebViewClient());
		webView.setVerticalScrollbarOverlay(true);
		WebSettings webSettings = webView.getSettings();
		configureWebSettings(webSettings);
		// webView: loadUrlで開くページ内で、アラートやコンファームを使える！
		webView.setWebChromeClient(new WebChromeClient());

		String file = "file://" + path;
		mWebView.loadUrl(file);

	}

	void configureWebSettings(WebSettings webSettings) {
		webSettings.setAllowFileAccess(true);
		webSettings.setJavaScriptEnabled(true); // JavaScriptを有効に
		webSettings.setPluginState(WebSettings.PluginState.ON);

		// set extended settings
		webSettings.setBuiltInZoomControls(false);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setAllowFileAccess(true);
		webSettings.setSupportZoom(false);

		webSettings.setLayoutAlgorithm(
				WebSettings.LayoutAlgorithm.NARROW_COLUMNS);

		// enabling location
		webSettings.setSavePassword(true);
		webSettings.setSaveFormData(true);
		webSettings.setGeolocationEnabled(true);

		webSettings.setDomStorageEnabled(true);

		// 装置のデフォルトのスケール値 * デフォルトサイズ(16) * 2
		float scaledDensity = getActivity().getResources().getDisplayMetrics().scaledDensity;
		// With a scaledDensity of 1.5 this gives 1.5 * 16 * 2 = 48; the int cast drops any
		// fraction.
		webSettings.setDefaultFontSize((int) (scaledDensity * 16 * 2));

		webSettings.setTextSize(WebSettings.TextSize.NORMAL);

		webSettings.setSavePassword(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
	}


	@Override
	public View onCreateView(final LayoutInflater inflater) {

		// inflate layout
		mRootLayout = inflater.inflate(R.layout.screen_terms_of_screen, null);

		// inflate webview
		mWebView = (WebView) mRootLayout.findViewById(R.id.screen_terms_of_screen_webView);
		String termsPath = getTermsPath();
		loadWebData(mWebView, termsPath);

		// inflate button
		mAgreeButton = (Button) mRootLayout.findViewById(R.id.screen_terms_of_screen_button_agree);
		mAgreeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onAgree();
			}
		});

		// inflate button
		mNoButton = (Button) mRootLayout.findViewById(R.id.screen_terms_of_screen_button_no);
		mNoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// close the activity
				getActivity().finish();
			}
		});

		// send analytics.
		sendAnalyticsScreen("利用規約画面");

		return mRootLayout;
	}

	// path of the terms file shown in the WebView
	protected abstract String getTermsPath();

	// called when the agree button is pressed
	protected abstract void onAgree();
}
