/*
 * Shows a screen offering to hide ads in exchange for watching one rewarded ad. The agree button
 * shows a progress overlay and loads the ad; once it loads, callbacks are attached and the ad is
 * shown straight away. Earning the reward records the hide time through AdsPreferenceUtil and
 * tells MainActivity to stop AdMob. onCreate must run before onCreateView, because the preference
 * helper that supplies every color is created there.
 */
package net.jallanor.texteditor.screen;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import net.jallanor.texteditor.MainActivity;
import net.jallanor.texteditor.MainConfig;
import net.jallanor.texteditor.R;
import net.jallanor.texteditor.util.AdsPreferenceUtil;
import net.jallanor.texteditor.util.PreferenceDataUtil;
import net.jallanor.texteditor.util.PreferenceDataUtil.ColorType;
import net.jallanor.util.develop.Debug;

public class AdsHideScreen extends BaseTextEditorScreen {
	private View mRootLayout;

	private int mTitleColor;
	private int mSummaryColor;
	private int mBarBackgroundColor;
	private int mBarTitleColor;
	private PreferenceDataUtil mPreferenceDataUtil;
	/**
	 * Holds the ad from onAdLoaded until it is shown. It is cleared once the ad is displayed or
	 * when loading fails.
	 */
	private RewardedAd mRewardedAd;

	private void hideProgress(){
		((LinearLayout)this.mRootLayout.findViewById(R.id.screen_setting_other_ads_hide_progress_root)).setVisibility(View.INVISIBLE);
	}

	/**
	 * Precondition: mRewardedAd is non-null. It is called only from onAdLoaded, right after the
	 * field is set.
	 */
	private void setupAds(){
		mRewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
			@Override
			public void onAdDismissedFullScreenContent() {
				// Called when ad is dismissed.
				Debug.Develop("Ad was dismissed.");
			}

			@Override
			public void onAdFailedToShowFullScreenContent(AdError adError) {
				// Called when ad fails to show.
				Debug.Develop("Ad failed to show.");
				// A failed show leaves mRewardedAd set, because only onAdShowedFullScreenContent
				// clears it.
				showErrorDialog(R.string.error_dialog_ads_show);
			}

			@Override
			public void onAdShowedFullScreenContent() {
				// Called when ad is shown.
				Debug.Develop("Ad was shown.");
				// Clearing the field once the ad is on screen stops the same ad object from being
				// shown again.
				mRewardedAd = null;
			}
		});
		Activity activityContext = getActivity();
		// The ad is shown as soon as it loads, with no second tap needed.
		mRewardedAd.show(activityContext, new OnUserEarnedRewardListener() {
			@Override
			public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
				// Handle the reward.
				Debug.Develop("The user earned the reward.");
				int rewardAmount = rewardItem.getAmount();
				String rewardType = rewardItem.getType();
				// The reward's amount and type are not checked: any earned reward updates the
				// stored hide time.
				AdsPreferenceUtil preferenceUtil = new AdsPreferenceUtil(getActivity());
				preferenceUtil.updateHideTime();
				// The cast assumes this screen is hosted by MainActivity; any other host throws
				// ClassCastException here.
				MainActivity mainActivity = (MainActivity) getActivity();
				mainActivity.stopAdMob();
			}
		});

	}

	private void showProgress(){
		((LinearLayout)this.mRootLayout.findViewById(R.id.screen_setting_other_ads_hide_progress_root)).setVisibility(View.VISIBLE);
	}

	/**
	 * Each tap on agree starts a fresh load request, and the progress overlay stays up until the
	 * load callback fires.
	 */
	private void startAds(){
		showProgress();
		AdRequest adRequest = new AdRequest.Builder().build();
		// In test mode a fixed literal unit id is used; otherwise the id comes from a string
		// resource.
		String adsId = MainConfig.TEST ? "ca-app-pub-3940256099942544/5224354917" : getString(R.string.reward_ads_hide_ad_unit_id);

		RewardedAd.load(getActivity(), adsId,
				adRequest, new RewardedAdLoadCallback() {
					@Override
					public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
						// Handle the error.
						Debug.Develop(loadAdError.getMessage());
						showErrorDialog(R.string.error_dialog_ads_failed_to_load);
						mRewardedAd = null;
						// Hiding progress on failure lets the user tap agree again to retry.
						hideProgress();
					}

					@Override
					public void onAdLoaded(@NonNull RewardedAd rewardedAd) {
						mRewardedAd = rewardedAd;
						Debug.Develop("onAdLoaded");
						setupAds();
						// Progress is hidden only after show has been requested, so the overlay
						// covers the gap between loading and display.
						hideProgress();
					}
				});
	}

	/**
	 * The four menu colors are read from preferences into fields; the bar and message views use
	 * them in onCreateView.
	 */
	protected void loadColors() {

		//ここから色情報

		// 通常項目用の色読み込み
		this.mTitleColor = this.mPreferenceDataUtil.getColorData(ColorType.MENU_TITLE).get();
		this.mSummaryColor = this.mPreferenceDataUtil.getColorData(ColorType.MENU_SUMMARY).get();

		// バー用の色の読み込み
		this.mBarBackgroundColor = this.mPreferenceDataUtil.getColorData(ColorType.MENU_BAR_BACKGROUND).get();
		this.mBarTitleColor = this.mPreferenceDataUtil.getColorData(ColorType.MENU_BAR_TITLE).get();
	}

	@Override
	public void onCreate(Object object) {
		super.onCreate(object);
		// preferneceDataUtilの準備
		this.mPreferenceDataUtil = new PreferenceDataUtil(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater) {
		super.onCreateView(inflater);

		// Inflated with no parent, so the caller must attach the returned view itself.
		this.mRootLayout = inflater.inflate(R.layout.screen_ads_hide, null);

		// This must follow the inflate because it writes to mRootLayout, and it must precede any
		// view that relies on the background.
		this.setUpBackColor();

		this.loadColors();

		// バーの色
		TextView barTitleTextView = (TextView)this.mRootLayout.findViewById(R.id.screen_setting_other_ads_hide_bar);
		barTitleTextView.setBackgroundColor(this.mBarBackgroundColor);
		barTitleTextView.setTextColor(this.mBarTitleColor);

		// 本文
		TextView messageTextView = (TextView)this.mRootLayout.findViewById(R.id.screen_setting_other_ads_hide_message);
		messageTextView.setTextColor(this.mTitleColor);
		// The message resource is a format string that gets the number of ad-free days from
		// MainConfig.ADS_HIDE_DAYS.
		messageTextView.setText(
				String.format(
						getString(R.string.screen_setting_other_ads_hide_message),
						MainConfig.ADS_HIDE_DAYS));

		// 同意
		Button agreeButton = (Button)this.mRootLayout.findViewById(R.id.screen_setting_other_ads_hide_agree);
		agreeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startAds();
			}
		});
		return this.mRootLayout;
	}

	/**
	 * Keeps the RGB of the MENU_BACKGROUND color but replaces its alpha with the stored alpha. For
	 * example, backColor 0xFF336699 with alpha 128 gives 0x80336699.
	 */
	protected void setUpBackColor(){
		// 背景色の設定
		int alpha = this.mPreferenceDataUtil.getAlpha();
		int backColor = this.mPreferenceDataUtil.getColorData(ColorType.MENU_BACKGROUND).get();
		this.mRootLayout.setBackgroundColor(
				Color.argb(alpha, Color.red(backColor) , Color.green(backColor), Color.blue(backColor)));
	}
}
