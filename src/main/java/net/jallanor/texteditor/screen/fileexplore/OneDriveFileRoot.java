/*
 * Represents the root of one OneDrive account's drive. Because the root has no item ID, its
 * listing and creation requests come from inner request subclasses whose buildUrl points at fixed
 * me/drive/root paths. Delete, rename, read, write and parent lookup log an error and report
 * failure. Exists logs an error and reports the root itself. It also keeps the root ID, display
 * name and account name that the explorer's drive list uses.
 */
package net.jallanor.texteditor.screen.fileexplore;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;

import net.jallanor.util.develop.Debug;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OneDriveFileRoot extends OneDriveFile implements DriveRoot
{
	private long mRootID;
	private String mDriveName;
	private String mAccountName;
	
	public OneDriveFileRoot(Context context, OneDriveClient onedrive2Client, String name)
	{
		// The empty JSON leaves name, id, webUrl and parent null; mAccountName is set only after
		// the delegated constructor returns.
		this(context, onedrive2Client, new JSONObject());
		mAccountName = name;
	}
	
	public OneDriveFileRoot(Context context, OneDriveClient onedrive2Client, JSONObject json)
	{
		super(context, onedrive2Client, json);
	}
	
	class OneDriveRequestRootCreateFile extends OneDriveRequestCreateFile
	{
		public OneDriveRequestRootCreateFile(OneDriveFile file, String newName)
		{
			super(file, newName);
		}
		
		@Override
		protected void buildUrl(Uri.Builder uriBuilder)
		{
			String name = getName();
			// Builds me/drive/root:/<name>:/content, which addresses the new file by its path
			// under the root instead of by an item ID. appendPath encodes the name itself.
			uriBuilder
			.appendPath("me")
			.appendPath("drive")
			.appendPath("root:")
			.appendPath(name + ":")
			.appendPath("content");
		}
	}
	
	@Override
	protected void doCreateFile(CreateFileRunnable thread, FileEx target, String newName, OnFileExCreateListener listener)
	{
		// The new file is addressed by its path under the root, so no item ID is needed.
		JSONObject json = new OneDriveRequestRootCreateFile(this, newName).request();
		if(listener != null)
		{
			if(json != null)
			{
				OneDriveClient client = getOneDrive2Client();
				OneDriveFile file = new OneDriveFile(getContext(), client, json);
				listener.onSuccess(this, file);
			}
			else
			{
				listener.onFailed(this);
			}
		}
	}
	
	class OneDriveRequestRootCreateFolder extends OneDriveRequestCreateFolder
	{
		public OneDriveRequestRootCreateFolder(OneDriveFile file, String name)
		{
			super(file, name);
		}
		
		@Override
		protected void buildUrl(Uri.Builder uriBuilder)
		{
			// The root is named by the fixed segment "root" rather than by an ID, giving
			// me/drive/root/children.
			uriBuilder
			.appendPath("me")
			.appendPath("drive")
			.appendPath("root")
			.appendPath("children");
		}
	}
	
	@Override
	protected void doCreateFolder(CreateFolderRunnable thread, String newName, OnFileExCreateListener listener)
	{
		JSONObject json = new OneDriveRequestRootCreateFolder(this, newName).request();
		if(listener != null)
		{
			if(json != null)
			{
				OneDriveClient client = getOneDrive2Client();
				OneDriveFile file = new OneDriveFile(getContext(), client, json);
				listener.onSuccess(this, file);
			}
			else
			{
				listener.onFailed(this);
			}
		}
	}

	@Override
	protected void doDelete(DeleteFileRunnable thread, OnFileExListener listener)
	{
		Debug.Error("ありえないはず");
		if(listener != null)
		{
			listener.onFailed(this);
		}
	}
	
	@Override
	protected void doExists(ExistsFileRunnable thread, String name, OnFileExExistsListener listener)
	{
		Debug.Error("ありえないはず");
		if(listener != null)
		{
			// Whatever name is asked for, the listener is told it exists and receives the root
			// itself.
			listener.onFileExists(this);
		}
	}
	
	class OneDriveRequestGetRootList extends OneDriveRequestGetList
	{

		public OneDriveRequestGetRootList(OneDriveFile file)
		{
			super(file);
		}
		
		@Override
		protected void buildUrl(Uri.Builder uriBuilder)
		{
			// Same URL as root folder creation; the superclass request decides how the URL is
			// used.
			uriBuilder
			.appendPath("me")
			.appendPath("drive")
			.appendPath("root")
			.appendPath("children");
		}
	}
	

	@Override
	protected void doGetList(GetListFileRunnable thread, OnFileExGetListListener listener)
	{
		JSONObject json = new OneDriveRequestGetRootList(this).request();
		OneDriveClient client = getOneDrive2Client();
		if(listener != null)
		{
			if(json != null)
			{
				ArrayList<FileEx> children = new ArrayList<FileEx>();
				
				try
				{
					JSONArray jarray = json.getJSONArray("value");
					for (int i = 0; i < jarray.length(); i++)
					{
						JSONObject child = jarray.getJSONObject(i);
		                // Children get the same client as the root, so their later requests share
		                // its tokens.
		                OneDriveFile file = new OneDriveFile(getContext(), client, child);
						children.add(file);
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
				
				listener.onFileExGetListSuccess(this, children);
			}
			else
			{
				listener.onFileExGetListFailed(this);
			}
		}
	}
	
	@Override
	public boolean isFolder()
	{
		// Forced to true because the root's JSON is empty and has no folder object that
		// setResponseJson could detect.
		return true;
	}
	
	public String getAccountName()
	{
		return mAccountName;
	}

	@Override
	public String getDriveName()
	{
		// An explicit name from setDriveName wins. Otherwise, with account "work" the result is
		// "One Drive@work", and with no account it is "One Drive".
		String name = mDriveName;
		if(name == null)
		{
			name = "One Drive";
			if(mAccountName != null)
				name = "One Drive@" + mAccountName;
		}
		return name;
	}

	@Override
	public long getRootID()
	{
		// Stays 0 until setRootID is called.
		return mRootID;
	}

	@Override
	protected void doGetParentFolder(GetParentFolderRunnable thread, OnFileExListener listener)
	{
		Debug.Error("ありえないはず");
		if(listener != null)
		{
			listener.onFailed(this);
		}
	}

	@Override
	protected void doRename(ReNameFileRunnable thread, String newName, OnFileExListener listener)
	{
		Debug.Error("ありえないはず");
		if(listener != null)
		{
			listener.onFailed(this);
		}
	}

	@Override
	protected void doRead(ReadFileRunnable thread, OnFileExReadListener listener)
	{
		Debug.Error("ありえないはず");
		if(listener != null)
		{
			listener.onReadFailed(this);
		}
	}

	@Override
	protected void doWrite(WriteFileRunnable thread, byte[] data, OnFileExWriteListener listener)
	{
		Debug.Error("ありえないはず");
		if(listener != null)
		{
			listener.onWriteFailed(this);
		}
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
}
