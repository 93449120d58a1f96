/*
 * Bridges a WebView page and native handlers. The page calls one exposed object with a JSON
 * request naming a handler class, an action, a sync flag and data, and gets a JSON reply string
 * back. enableApi exposes a JsWebViewApi under the name JsWebViewApi and fills its name-to-handler
 * map; exec parses the request, looks up the handler and runs it through doExec. Replies to
 * asynchronous calls are pushed later by sendToJs, which calls
 * window['JsWebView'].onReceiveMessage, so the page must define that function.
 */
package net.jallanor.util.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.HashMap;

import net.jallanor.util.develop.Debug;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSとの通信処理
 */
public class JsWebView extends WebView {
    /**
     * Keys and values of the request and reply JSON shared with the page script.
     */
    public static String EXEC_CLASS = "class";
    public static String EXEC_ACTION = "action";
    public static String EXEC_SYNC = "sync";
    public static String EXEC_DATA = "data";
    public static String EXEC_RESULT = "result";
    public static String EXEC_RESULT_DATA_OK = "ok";
    public static String EXEC_RESULT_DATA_ERROR = "error";

    public JsWebView(Context context) {
        super(context);
        onInit();
    }

    JsWebViewApi api;

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void enableApi(Activity activity, JsBaseApi[] apiArray) {
        this.api = new JsWebViewApi(activity, this);

        this.addJavascriptInterface(this.api, this.api.getName());

        for (int i = 0; i < apiArray.length; i++) {
            JsBaseApi apiElm = apiArray[i];

            this.api.setApi(apiElm.getName(), apiElm);
        }
    }

    public void onInit() {
        WebSettings webSettings = this.getSettings();
        webSettings.setJavaScriptEnabled(true);

        // Remote debugging of page contents is turned on only on KitKat or later, and only when
        // the app is built debuggable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
    }

    public void sendToJs(JSONObject jsonObject) {
        // The JSON text goes straight into the script as an object literal argument; loadUrl must
        // run on the UI thread, which the queued runnable provides.
        loadUrl("javascript:window['JsWebView'].onReceiveMessage(" + jsonObject.toString() + ")");
    }

    public class JsWebViewApi {
        Activity activity;
        WebView webView;

        HashMap<String, JsBaseApi> apis = new HashMap<>();

        public JsWebViewApi(Activity act, WebView view) {
            activity = act;
            webView = view;
            return;
        }

        public void setApi(String name, JsBaseApi api) {
            this.apis.put(name, api);
        }

        /**
         * With sync, onExec runs on the calling thread and its result is returned, a null result as
         * "ok". Otherwise it is queued on the UI thread and "ok" is returned at once, with the real
         * result arriving later through sendToJs.
         */
        private JSONObject doExec(JsBaseApi api, String action, boolean sync, JSONObject data) {
            JSONObject result = null;
            if (sync) {
                result = api.onExec(action, data);
            } else {
                OnUiThreadRunnable uiThreadRunnable =
                        new OnUiThreadRunnable(api, action, data);
                this.activity.runOnUiThread(uiThreadRunnable);
            }
            if (result == null) {
                result = new JSONObject();
                try {
                    result.put(JsWebView.EXEC_RESULT, JsWebView.EXEC_RESULT_DATA_OK);
                } catch (JSONException e) {
                    Debug.Error("JSON設定エラー");
                }
            }
            // The handler's name is always stamped into the reply and overwrites any class field
            // that onExec returned; a sync result holding n = 3 goes back holding both n and
            // class.
            try {
                result.put(JsWebView.EXEC_CLASS, api.getName());
            } catch (JSONException e) {
                Debug.Error("JSON設定エラー");
            }
            return result;
        }

        /**
         * The WebView calls this on its own background thread, not the UI thread, so synchronous
         * handlers run there.
         */
        @JavascriptInterface
        public String exec(String json) {

            JSONObject result = new JSONObject();

            try {
                JSONObject jsonObj = new JSONObject(json);

                String cls = jsonObj.getString(JsWebView.EXEC_CLASS);
                String action = jsonObj.getString(JsWebView.EXEC_ACTION);
                boolean sync = jsonObj.getBoolean(JsWebView.EXEC_SYNC);
                JSONObject data = jsonObj.getJSONObject(JsWebView.EXEC_DATA);

                // An unknown class name skips the handler, and the reply is the empty object {}.
                JsBaseApi baseApi = this.apis.get(cls);
                if (baseApi != null) {
                    result = doExec(baseApi, action, sync, data);
                }
            } catch (JSONException e) {
                Debug.Error("JSONパースエラー");

                try {
                    result.put(JsWebView.EXEC_RESULT, JsWebView.EXEC_RESULT_DATA_ERROR);
                } catch (JSONException e2) {
                    Debug.Error("JSON設定エラー");
                }
            }

            return result.toString();
        }

        public String getName() {
            return "JsWebViewApi";
        }

        private class OnUiThreadRunnable implements Runnable {

            JsBaseApi api;
            String action;
            JSONObject data;

            public OnUiThreadRunnable(JsBaseApi bApi, String bAction, JSONObject bData) {
                api = bApi;
                action = bAction;
                data = bData;
            }

            @Override
            public void run() {
                // This runs on the UI thread; a null result becomes result ok as in doExec, and if
                // building the reply throws, nothing is sent to the page.
                JSONObject result = api.onExec(action, data);
                try {
                    if (result == null) {
                        result = new JSONObject();
                        result.put(JsWebView.EXEC_RESULT, JsWebView.EXEC_RESULT_DATA_OK);
                    }
                    result.put(JsWebView.EXEC_CLASS, api.getName());
                    JsWebView.this.sendToJs(result);
                } catch (JSONException e) {
                }
                return;
            }
        }

    }


    public JsWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        onInit();
    }

    public JsWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        onInit();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public JsWebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        onInit();
    }
}
