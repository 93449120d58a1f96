package net.jallanor.texteditor.util;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import net.jallanor.texteditor.MainConfig;
import net.jallanor.texteditor.R;
import net.jallanor.util.develop.Debug;

/**
 * The banner ad at the bottom of MainActivity (the over layout). destroy() removes it and drops the
 * instance; getInstance() then makes a new, uninitialised one, on which onPause/onResume do nothing.
 */
public class AdMobUtil {
    private static AdMobUtil mAdMobUtil;

    private FrameLayout mFrameLayout;
    private AdView mAdView;
    private boolean mStarted = false;

    public static AdMobUtil getInstance() {
        if (mAdMobUtil == null) {
            mAdMobUtil = new AdMobUtil();
        }
        return mAdMobUtil;
    }

    public static void destroy() {
        if (mAdMobUtil != null) {
            if (mAdMobUtil.mAdView != null) {
                mAdMobUtil.mFrameLayout.removeView(mAdMobUtil.mAdView);
                mAdMobUtil.mAdView.destroy();
            }
            mAdMobUtil = null;
        }
    }

    /**
     * Adds the banner view to the frame once; later calls keep the banner already there.
     */
    public void init(Activity activity, FrameLayout frameLayout, AdListener adListener) {
        if (mAdView != null) {
            return;
        }
        mFrameLayout = frameLayout;
        mAdView = new AdView(activity);
        mAdView.setAdSize(AdSize.BANNER);
        // With MainConfig.TEST set, Google's test banner id replaces the one from resources.
        mAdView.setAdUnitId(MainConfig.TEST ? "ca-app-pub-3940256099942544/6300978111" : activity.getString(R.string.banner_ad_unit_id));
        if (adListener != null) {
            mAdView.setAdListener(adListener);
        }
        mFrameLayout.addView(mAdView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
    }

    public void startAdMob() {
        if (mAdView != null && !mStarted) {
            Debug.Develop("startAdMob");
            mStarted = true;
            mAdView.loadAd(new AdRequest.Builder().build());
        }
    }

    public void onPause() {
        if (mAdView != null) {
            mAdView.pause();
        }
    }

    public void onResume() {
        if (mAdView != null) {
            mAdView.resume();
        }
    }
}
