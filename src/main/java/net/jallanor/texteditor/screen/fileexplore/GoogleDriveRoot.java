/*
 * Stands for the top of a Drive account. It wraps no File metadata, answers getID with Drive's
 * root alias so that listing and creation target the top folder, and always reports itself as a
 * folder.
 */
package net.jallanor.texteditor.screen.fileexplore;

import android.content.Context;

public class GoogleDriveRoot extends GoogleDriveFile implements DriveRoot
{

	private String mDriveName = null;
	private long mRootID = 0;
	public GoogleDriveRoot(Context context, GoogleDriveClient client)
	{
		super(context, client, null);
	}

	@Override
	public String getDriveName()
	{
		// When no name has been set, the label falls back to the service name, with the account
		// name appended after an at sign if one exists.
		String name = mDriveName;
		if(name == null)
		{
			name = "Google Drive";
			String accountName = getClient().getAccountName();
			if(accountName != null)
				name = "Google Drive@" + accountName;
		}

		return name;
	}
	@Override
	public long getRootID()
	{
		return mRootID;
	}

	@Override
	public void setDriveName(String name)
	{
		mDriveName = name;
	}
	@Override
	public void setRootID(long id)
	{
		mRootID = id;
	}

	@Override
	protected String getID()
	{
		return "root";
	}

	@Override
	public boolean isFolder()
	{
		return true;
	}

}
