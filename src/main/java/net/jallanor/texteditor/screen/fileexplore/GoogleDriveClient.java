/*
 * Holds a Drive service client bound to one account. The constructor records the account and
 * package names, then builds the client at once through refresh, and getDrive returns whatever the
 * latest refresh produced.
 */
package net.jallanor.texteditor.screen.fileexplore;

import android.accounts.Account;
import android.content.Context;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;

import java.util.Arrays;

public class GoogleDriveClient
{

	private String mAccountName;
	private String mPackageName;
	private Context mContext;
	private Drive mDrive;

	public GoogleDriveClient(Context context, String accountName, String packageName)
	{
		mContext = context;
		mAccountName = accountName;
		mPackageName = packageName;
		refresh();
	}

	public String getAccountName()
	{
		return mAccountName;
	}

	public Drive getDrive()
	{
		return mDrive;
	}

	public void refresh()
	{
		// Requests the full Drive OAuth scope for the selected account; calling refresh again
		// swaps in a new client, while references taken earlier from getDrive keep the old one.
		GoogleAccountCredential credential = GoogleAccountCredential
				.usingOAuth2(mContext, Arrays.asList("https://www.googleapis.com/auth/drive"));
		// Android's Account takes a name and a type, so the package name serves as the account
		// type.
		credential.setSelectedAccount(new Account(mAccountName, mPackageName));
		// The system property net.jallanor.texteditor.drive.url replaces Drive's root URL (e.g. by a local server).
		mDrive = new Drive.Builder(
				AndroidHttp.newCompatibleTransport(), new GsonFactory(),
				credential).setRootUrl(System.getProperty("net.jallanor.texteditor.drive.url", Drive.DEFAULT_ROOT_URL)).build();
	}

}
