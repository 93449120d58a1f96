/*
 * Tool window that shows a local page in a WebView, built on the floating-window mechanics of
 * ToolDialogView. setFileData() must supply the file name and either a folder path or a
 * DocumentFileUtil before create(), because createContentView() loads the page from them and
 * findTitleView() shows the name. The page gets the editor's JsTextEditor as a JavaScript
 * interface, and its WebViewClient lets only file: and content: URLs load. Saved window geometry
 * is kept under the ToolWindow tool name.
 */
package net.jallanor.texteditor.screen.edit;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;

import net.jallanor.texteditor.R;
import net.jallanor.texteditor.util.DocumentFileUtil;
import net.jallanor.texteditor.util.JsTextEditor;
import net.jallanor.texteditor.util.JsWebView;
import net.jallanor.texteditor.util.PreferenceDataUtil;

public class WebDialogView extends ToolDialogView {
	private static final String PREFIX = "ToolWindow";
	private JsWebView mWebView = null;
	private JsTextEditor mJsTextEditor;
	private PreferenceDataUtil mPreferenceDataUtil;
	private String mFileName;
	private String mFolderPath;
	private DocumentFileUtil mDocumentFileUtil;
	
	public WebDialogView(Activity activity, JsTextEditor jsTextEditor, PreferenceDataUtil preferenceDataUtil) {
		super(activity, PREFIX);
		this.mJsTextEditor = jsTextEditor;
		this.mPreferenceDataUtil = preferenceDataUtil;
	}
	
	private void loadWebData(String URL) {
		loadWebDataCommon();
		mWebView.loadUrl("file://" + URL);
	}
	
	private void loadWebData(DocumentFileUtil documentFileUtil) {
		loadWebDataCommon();
		String URL = documentFileUtil.getUri().toString();
		mWebView.loadUrl(URL);
	}
	
	private void loadWebDataCommon() {
		mWebView.setVisibility(View.VISIBLE);
		// Navigations to other schemes are cancelled by returning true, and subresources from
		// other schemes get an empty text/plain body instead of being fetched, so the page only
		// reaches local files and content URIs.
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return !isLocalUrl(url);
			}
			
			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
				if (!isLocalUrl(url)) {
					return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]));
				}
				return super.shouldInterceptRequest(view, url);
			}
		});
		mWebView.setVerticalScrollbarOverlay(true);
		WebSettings webSettings = mWebView.getSettings();
		configureWebSettings(webSettings);
		mWebView.setWebChromeClient(new WebChromeClient());
	}
	
	private static boolean isLocalUrl(String url) {
		return url != null && (url.regionMatches(true, 0, "file:", 0, 5) || url.regionMatches(true, 0, "content:", 0, 8));
	}
	
	// WebViewの設定
	void configureWebSettings(WebSettings webSettings) {
		webSettings.setAllowFileAccess(true);
		
		webSettings.setJavaScriptEnabled(true);
		webSettings.setPluginState(WebSettings.PluginState.ON);
		
		//ズーム関係
		webSettings.setBuiltInZoomControls(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setAllowFileAccess(true);
		
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		
		//パスの保存関係
		webSettings.setSavePassword(true);
		webSettings.setSaveFormData(true);
		
		//ロケーション情報
		webSettings.setGeolocationEnabled(true);
		webSettings.setGeolocationDatabasePath("/data/data/" + getActivity().getPackageName() + "/databases/");
		//DOMストレージの有効化
		webSettings.setDomStorageEnabled(true);
		
		// デフォルトフォントサイズをscaledDensityから算出
		int offset = (int) ((32f) * getActivity().getResources().getDisplayMetrics().scaledDensity);
		// The default font size is 32 scaled pixels turned into pixels, e.g. 64 with a
		// scaledDensity of 2.0.
		webSettings.setDefaultFontSize(offset);
		
		webSettings.setTextZoom(100);
		
		webSettings.setSavePassword(true);
		//ズーム関係
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
	}
	
	@Override
	protected View createContentView() {
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View view = inflater.inflate(R.layout.window_tool, null);
		mWebView = view.findViewById(R.id.tool_webView);
		// Remote debugging is turned on only when the debug preference is set, and only on KitKat
		// and later, where the static call exists.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			if (mPreferenceDataUtil.isDebug()) {
				WebView.setWebContentsDebuggingEnabled(true);
			}
		}
		// Registered before the page loads so its scripts can reach the editor under the name the
		// interface reports.
		mWebView.addJavascriptInterface(mJsTextEditor, mJsTextEditor.getName());
		// A folder path takes priority; with none, the page is loaded from the DocumentFileUtil's
		// URI.
		if (mFolderPath != null) {
			loadWebData(mFolderPath + File.separator + mFileName);
		} else {
			loadWebData(mDocumentFileUtil);
		}
		return view;
	}
	
	@Override
	protected View findDragImageView(View rootView) {
		return (ImageView) rootView.findViewById(R.id.drag_button);
	}
	
	@Override
	protected LinearLayout createRootLinearLayout(View rootView) {
		LinearLayout mRootLinearLayout = rootView.findViewById(R.id.window_tool_root);
		// The focus request is only posted here; mWebView is already set because create() calls
		// createContentView() first.
		requestDefaultFocus();
		return mRootLinearLayout;
	}
	
	@Override
	protected View findTitleBarView(View rootView) {
		return rootView.findViewById(R.id.window_tool_title_bar);
	}
	
	@Override
	protected View findTitleView(View rootView) {
		TextView titleView = rootView.findViewById(R.id.textView);
		titleView.setText(mFileName);
		return titleView;
	}
	
	@Override
	protected void requestDefaultFocus() {
		// Posting with a 100 ms delay on the main thread moves the focus request after the current
		// work instead of running it at once.
		Handler hdl = new Handler(Looper.getMainLooper());
		hdl.postDelayed(new Runnable() {
			@Override
			public void run() {
				mWebView.requestFocus();
			}
		}, 100);
	}
	
	public void setFileData(String fileName, String currentFolderPath, DocumentFileUtil documentFileUtil) {
		mFileName = fileName;
		mFolderPath = currentFolderPath;
		mDocumentFileUtil = documentFileUtil;
	}
	
	@Override
	public void setOnCloseClickListener(View.OnClickListener listener) {
		// The button is looked up under getView(), so this works only after create().
		View closeButton = getView().findViewById(R.id.close_button);
		closeButton.setOnClickListener(listener);
	}
	
	public void setOnPreKeyListener(View.OnKeyListener listener) {
		mWebView.setOnPreKeyListener(listener);
	}
	
}
