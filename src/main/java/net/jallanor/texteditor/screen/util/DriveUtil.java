/*
 * Base for cloud-drive sign-in helpers: it holds the owning Activity and a result listener, and
 * its own onActivityResult returns false for every request. Subclasses override it and forward
 * results for their own request codes to the listener.
 */
package net.jallanor.texteditor.screen.util;

import android.app.Activity;
import android.content.Intent;

public class DriveUtil {
	public interface DriveUtilOnActivityResultListener {
		boolean onActivityResult(int requestCode, int resultCode, Intent data);
	}
	
	private class DummyDriveUtilOnActivityResultListener implements DriveUtilOnActivityResultListener {
		@Override
		public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
			return false;
		}
	}
	
	
	
	private Activity mActivity;
	/**
	 * Starts as a no-op listener that returns false, so subclasses can call it before any listener
	 * has been set.
	 */
	private DriveUtilOnActivityResultListener mDriveUtilOnActivityResultListener = new DummyDriveUtilOnActivityResultListener();
	
	public DriveUtil(Activity activity) {
		mActivity = activity;
	}
	
	public Activity getActivity() {
		return mActivity;
	}
	
	
	
	public DriveUtilOnActivityResultListener getDriveUtilOnActivityResultListener() {
		return mDriveUtilOnActivityResultListener;
	}
	
	public void setDriveUtilOnActivityResultListener(DriveUtilOnActivityResultListener driveUtilOnActivityResultListener) {
		mDriveUtilOnActivityResultListener = driveUtilOnActivityResultListener;
	}
	
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}
}
