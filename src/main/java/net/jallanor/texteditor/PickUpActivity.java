/*
 * Starts an image pick from a blank NonScreen host and passes the result to MainActivity before
 * closing. onCreate gives this activity to a new BaseScreen and calls startPickUpImage.
 * onActivityResult forwards the request code, result code and data to MainActivity.getInstance()
 * and then finishes.
 */
package net.jallanor.texteditor;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import net.jallanor.util.activity.ScreenActivity;
import net.jallanor.util.screen.BaseScreen;
import net.jallanor.texteditor.screen.NonScreen;

public class PickUpActivity extends ScreenActivity {
	private BaseScreen mBaseScreen;
	ViewGroup containerView;

	@Override
	public BaseScreen getScreen(int screenId) {
		return new NonScreen();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		MainActivity.getInstance().onActivityResult(requestCode, resultCode, data);

		finish();
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mBaseScreen = new BaseScreen();
		mBaseScreen.setActivity(this);
		mBaseScreen.startPickUpImage();
	}

	@Override
	public ViewGroup onCreateContainerView() {
		// Looks up the root view of activity_non, so this only finds it after onInit has set that
		// layout.
		containerView = (ViewGroup) this.findViewById(R.id.activity_non_root);
		return containerView;
	}

	@Override
	public void onInit() {
		setContentView(R.layout.activity_non);
	}

	@Override
	public void onInitEnd(int screenId) {
		
	}

	@Override
	public int onInitCreateScreenID() {
		return 0;
	}
}
