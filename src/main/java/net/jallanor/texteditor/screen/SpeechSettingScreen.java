/*
 * Supplies the speech settings page to the shared setting-screen base: its layout, two item ids,
 * one category id and the bar id. It adds no listeners of its own.
 */
package net.jallanor.texteditor.screen;

import android.view.LayoutInflater;
import android.view.View;

import net.jallanor.texteditor.R;

public class SpeechSettingScreen extends SettingCommonScreen {

	@Override
	protected int[] getItemIds() {
		return new int[]{
				R.id.screen_setting_speech_rate,
				R.id.screen_setting_speech_pitch
		};
	}

	@Override
	public View onCreateView(LayoutInflater inflater) {
		super.onCreateView(inflater);
		rootView = inflater.inflate(R.layout.screen_speech_setting, null);
		return rootView;
	}

	@Override
	protected int getBarId() {
		return R.id.screen_setting_speech_bar;
	}

	@Override
	protected int[] getCategoryIds() {
		return new int[]{
				R.id.screen_setting_speech_category
		};
	}
}
