/*
 * Starts OneDriveAuthActivity for a result under request code 200 and passes every result with
 * that code to the listener. The Activity must route its onActivityResult here.
 */
package net.jallanor.texteditor.screen.util;

import android.app.Activity;
import android.content.Intent;

import net.jallanor.texteditor.OneDriveAuthActivity;

public class OneDriveUtil extends DriveUtil {
	private static final int REQUEST_ACCOUNT_CODE = 200;
	
	
	
	public OneDriveUtil(Activity activity) {
		super(activity);
	}
	
	
	
	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		boolean isUsed = true;
		
		switch (requestCode) {
		case REQUEST_ACCOUNT_CODE:
			// Forwarded whatever the result code, including a cancellation and a null Intent, so
			// the listener must check both.
			isUsed = getDriveUtilOnActivityResultListener().onActivityResult(requestCode, resultCode, data);
			break;
			
		default: 
			isUsed = false;
			super.onActivityResult(requestCode, resultCode, data);
		}
		
		return isUsed;
	}
	
	public void signIn() {
		Intent intent = new Intent(getActivity(), OneDriveAuthActivity.class);
		getActivity().startActivityForResult(intent, REQUEST_ACCOUNT_CODE);
	}
}
