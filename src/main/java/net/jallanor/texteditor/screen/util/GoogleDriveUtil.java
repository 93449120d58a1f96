/*
 * Signs in to Google Drive with the full Drive scope by letting the user pick a device account,
 * which is stored in a GoogleAccountCredential. signIn must run first, because it creates the
 * credential that getAccountName, getGoogleAccountCredential and the picker-result branch read. On
 * Lollipop and later, the picker result comes back through the Activity, which must pass it to
 * this onActivityResult. On older versions a dialog calls the same method directly.
 */
package net.jallanor.texteditor.screen.util;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.services.drive.DriveScopes;

import java.util.Arrays;

import net.jallanor.texteditor.R;
import net.jallanor.texteditor.dialog.AccountListDialog;
import net.jallanor.texteditor.dialog.CommonListDialog;
import net.jallanor.texteditor.dialog.CustomUtilAlertDialog;
import net.jallanor.util.dialog.NonOnClickListener;

public class GoogleDriveUtil extends DriveUtil {
	private static final int REQUEST_ACCOUNT_PICKER = 100;
	
	
	
	private GoogleAccountCredential mCredential;
	
	public GoogleDriveUtil(Activity activity) {
		super(activity);
	}
	
	public String getAccountName() {
		return mCredential.getSelectedAccountName();
	}
	
	public GoogleAccountCredential getGoogleAccountCredential() {
		return mCredential;
	}
	
	
	
	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		// For code 100 the result counts as handled even when the user cancels or no name comes
		// back, and in that case the listener is not told.
		boolean isUsed = true;
		
		switch (requestCode) {
		case REQUEST_ACCOUNT_PICKER:
			if (resultCode == Activity.RESULT_OK && data != null) {
	            final String authAccount = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
	            if ((authAccount != null) && (!authAccount.isEmpty())) {
	                mCredential.setSelectedAccountName(authAccount);
	                // The listener's answer becomes the return value, so a listener returning
	                // false makes this return false even though the account was already stored.
	                isUsed = getDriveUtilOnActivityResultListener().onActivityResult(requestCode, resultCode, data);
	            }
	        }
			break;
			
		default:
			isUsed = false;
			super.onActivityResult(requestCode, resultCode, data);
		}
		
		return isUsed;
	}
	
	public void signIn() {
		 mCredential = GoogleAccountCredential.usingOAuth2(getActivity(), Arrays.asList(DriveScopes.DRIVE));
		 try {
			 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {   
		        Intent chooseAccountIntent = mCredential.newChooseAccountIntent();
		        getActivity().startActivityForResult(chooseAccountIntent, REQUEST_ACCOUNT_PICKER);
			} else {
				AccountListDialog dialog = new AccountListDialog(getActivity());
				dialog.show(new CommonListDialog.OnItemSelectListener() {
					@Override
					public void onItemSelect(int id, CommonListDialog.ItemData item) {
						// Builds the same kind of result Intent the system picker returns, so both
						// paths share one handler: picking an item stores its title as the account
						// name and notifies the listener.
						Intent data = new Intent();
						data.putExtra(AccountManager.KEY_ACCOUNT_NAME, item.getTitle());
						
						GoogleDriveUtil.this.onActivityResult(REQUEST_ACCOUNT_PICKER, Activity.RESULT_OK, data);
					}
				});
			}
		 } catch (Exception e) {
			 // Any failure while starting the picker shows an error dialog instead of propagating.
			 CustomUtilAlertDialog errorDialog = new CustomUtilAlertDialog(getActivity());
			 errorDialog.create(R.string.util_common_dialog_error_title, R.string.error_dialog_account_pick_msg, R.string.util_common_ok, new NonOnClickListener());
			 errorDialog.show();
		 }
	}
}
