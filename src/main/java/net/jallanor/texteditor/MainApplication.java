/*
 * Sets up Firebase Analytics when the application is created and logs each reported screen name as
 * a select-content event, beginning with a launch entry.
 */
package net.jallanor.texteditor;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import net.jallanor.util.app.UtilApplication;

//
// アプリケーションシングルトン
//
public class MainApplication extends UtilApplication {

    private final String TAG = "MainApplication";

    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public void onCreate() {
        super.onCreate();

        // FireBase初期化
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        sendAnalyticsScreen("アプリ起動");
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    /**
     * The screen name fills both the item name and the item ID, and the content type is fixed to
     * Screen. mFirebaseAnalytics must already be set, which onCreate does before its first call
     * here.
     */
    @Override
    public void sendAnalyticsScreen(String screenName) {
        // 画面
        Bundle screenBundle = new Bundle();
        screenBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, screenName);
        screenBundle.putString(FirebaseAnalytics.Param.ITEM_ID, screenName);
        screenBundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Screen");

        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, screenBundle);
    }
}
