/*
 * Wraps one OneDrive item as a FileEx, caching the name, id, webUrl, folder flag and parent
 * reference that setResponseJson reads from the item's JSON. Each public operation hands an
 * operation runnable, wrapped in OneDriveBaseRunnable, to startThread. That wrapper first
 * refreshes the shared client's token when it is no longer valid and then runs the operation. The
 * do* methods, which receive those runnables, each issue one request object. They treat a null
 * reply as failure and turn JSON replies into new OneDriveFile instances or into refreshed fields
 * on this one, reporting through the listener.
 */
package net.jallanor.texteditor.screen.fileexplore;

import android.content.Context;

import java.util.ArrayList;

import net.jallanor.util.develop.Debug;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OneDriveFile extends FileExBase
{
	/**
	 * Passed on to every OneDriveFile built from this item's replies, so a whole browsed tree
	 * shares one client and its tokens.
	 */
	private OneDriveClient mOneDriveClient;
	private String mFileName;
	private String mID;
	private String mWebUrl;
	private boolean mIsFolder;
	/**
	 * Kept so doGetParentFolder can build the parent without a request; that parent only has
	 * whatever fields this object carries.
	 */
	private JSONObject mParentJsonObject;
	
	public OneDriveFile(Context context, OneDriveClient onedrive2Client, JSONObject json)
	{
		super(context);
		mOneDriveClient = onedrive2Client;
		// Missing keys become null or false rather than failing, so even an empty JSON object
		// yields a usable instance.
		setResponseJson(json);
	}
	
	@Override
	protected void doCreateFile(CreateFileRunnable thread, FileEx target, String newName, OnFileExCreateListener listener)
	{
		// The request is sent even when listener is null; only the reporting is skipped. The reply
		// describes the created item and becomes a new child instance.
		JSONObject json = new OneDriveRequestCreateFile(this, newName).request();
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
	public void createFile(FileEx target, String newName, OnFileExCreateListener listener)
	{
		// Wrapping here means the token check always happens on the worker before the create
		// request is built.
		startThread(new OneDriveBaseRunnable(
			new CreateFileRunnable(this, target, newName, listener)));
	}
	
	@Override
	public void createFolder(String newName, OnFileExCreateListener listener)
	{
		startThread(new OneDriveBaseRunnable(
			new CreateFolderRunnable(this, newName, listener)));
	}
	
	
	@Override
	protected void doCreateFolder(CreateFolderRunnable thread, String newName, OnFileExCreateListener listener)
	{
		JSONObject json = new OneDriveRequestCreateFolder(this, newName).request();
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
	public void delete(OnFileExListener listener)
	{
		startThread(new OneDriveBaseRunnable(
			new DeleteFileRunnable(this, listener)));
	}
	
	@Override
	protected void doDelete(DeleteFileRunnable thread, OnFileExListener listener)
	{
		// Any non-null reply counts as a successful delete; its content is not inspected.
		JSONObject json = new OneDriveRequestDelete(this).request();
		if(listener != null)
		{
			if(json != null)
			{
				listener.onSuccess(this);
			}
			else
			{
				listener.onFailed(this);
			}
		}
	}
	
	@Override
	public void exists(String name, OnFileExExistsListener listener)
	{
		startThread(new OneDriveBaseRunnable(
			new ExistsFileRunnable(this, name, listener)));
	}
	
	@Override
	protected void doExists(ExistsFileRunnable thread, String name, OnFileExExistsListener listener)
	{
		FileEx sameNameFile = null;
		// Existence is checked by listing this folder and scanning names with equals, so matching
		// is case-sensitive and the first match wins.
		JSONObject json = new OneDriveRequestGetList(this).request();
		if(listener != null)
		{
			if(json != null)
			{
				OneDriveClient client = getOneDrive2Client();
				ArrayList<FileEx> children = new ArrayList<FileEx>();
				
				try
				{
					JSONArray jarray = json.getJSONArray("value");
					for (int i = 0; i < jarray.length(); i++)
					{
						JSONObject child = jarray.getJSONObject(i);
						OneDriveFile file = new OneDriveFile(getContext(), client, child);
						children.add(file);
					}
				}
				catch (JSONException e)
				{
					// A malformed entry ends parsing, but children read before it are still
					// searched; if the third entry is not an object, only the first two are
					// compared.
					e.printStackTrace();
				}
				
				for(int i = 0; i < children.size(); i++)
				{
					FileEx file = children.get(i);
					if(file.getName().equals(name))
					{
						sameNameFile = file;
						break;
					}
				}
				
				if(sameNameFile != null)
				{
					listener.onFileExists(sameNameFile);
				}
				else
				{
					listener.onFileNon();
				}
			}
			else
			{
				// A failed listing is reported the same way as a missing name, so callers cannot
				// tell the two apart.
				listener.onFileNon();
			}
		}
	}
	
	
	@Override
	protected void doGetList(GetListFileRunnable thread, OnFileExGetListListener listener)
	{
		JSONObject json = new OneDriveRequestGetList(this).request();
		if(listener != null)
		{
			if(json != null)
			{
				OneDriveClient client = getOneDrive2Client();
				ArrayList<FileEx> children = new ArrayList<FileEx>();
				
				try
				{
					JSONArray jarray = json.getJSONArray("value");
					for (int i = 0; i < jarray.length(); i++)
					{
						JSONObject child = jarray.getJSONObject(i);
						OneDriveFile file = new OneDriveFile(getContext(), client, child);
						children.add(file);
					}
				}
				catch (JSONException e)
				{
					// As in doExists, a parse error still reports success with the children parsed
					// so far.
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
	public String getFullPath()
	{
		// The web URL stands in for a path, so it is null when the reply had no webUrl.
		return mWebUrl;
	}

	public String getID()
	{
		return mID;
	}
	
	@Override
	public void getList(OnFileExGetListListener listener)
	{
		startThread(new OneDriveBaseRunnable(
			new GetListFileRunnable(this, listener)));
	}
	
	@Override
	public String getName()
	{
		return mFileName;
	}
	
	public OneDriveClient getOneDrive2Client()
	{
		return mOneDriveClient;
	}
	
	@Override
	public void getParentFolder(OnFileExListener listener)
	{
		startThread(new OneDriveBaseRunnable(
			new GetParentFolderRunnable(this, listener)));
	}
	
	@Override
	protected void doGetParentFolder(GetParentFolderRunnable thread, OnFileExListener listener)
	{
		// No request is made; the parent comes from the cached parentReference, and a missing one
		// reports failure with null instead of this.
		if(mParentJsonObject != null)
		{
			listener.onSuccess(new OneDriveFile(getContext(),getOneDrive2Client(), mParentJsonObject));
		}
		else
		{
			listener.onFailed(null);
		}
	}
	
	@Override
	protected void doRename(ReNameFileRunnable thread, String newName, OnFileExListener listener)
	{
		JSONObject json = new OneDriveRequestRename(this, newName).request();
		if(listener != null)
		{
			if(json != null)
			{
				// The rename reply replaces every cached field, so getName and getFullPath already
				// return the new values inside onSuccess.
				setResponseJson(json);
				listener.onSuccess(this);
			}
			else
			{
				listener.onFailed(this);
			}
		}
	}
	
	@Override
	public boolean isFolder()
	{
		return mIsFolder;
	}

	@Override
	protected void doRead(ReadFileRunnable thread, OnFileExReadListener listener)
	{
		OneDriveRequestDownloadFileLocation l = new OneDriveRequestDownloadFileLocation(this);
		JSONObject json = l.request();
		if(json != null)
		{
			try
			{
				// Downloading takes two steps: the first reply gives a Location URL, and a second
				// request fetches the bytes from that URL.
				final String dlurl = json.getString("Location");
				byte[] data = new OneDriveRequestDownloadFile(this, dlurl).request();
				if(data != null)
					listener.onReadSuccess(this, data);
				else
					listener.onReadFailed(this);
			}
			catch (JSONException e)
			{
				// Location が無いときは応答データをそのまま使う
				byte[] data = l.getData();
				if(data != null)
					listener.onReadSuccess(this, data);
				else
					listener.onReadFailed(this);
			}
		}
		else
		{
			listener.onReadFailed(this);
		}
		
	}
	
	@Override
	public void read(OnFileExReadListener listener)
	{
		startThread(new OneDriveBaseRunnable(
			new ReadFileRunnable(this, listener)));
	}
	
	@Override
	protected void doWrite(WriteFileRunnable thread, byte[] data, OnFileExWriteListener listener)
	{
		// Success only means a non-null reply; unlike rename, the reply is not used to refresh the
		// cached fields.
		if(new OneDriveRequestUploadFile(this, data).request() != null)
		{
			listener.onWriteSuccess(this);
		}
		else
		{
			listener.onWriteFailed(this);
		}
	}
	
	@Override
	public void rename(String newName, OnFileExListener listener)
	{
		startThread(new OneDriveBaseRunnable(
			new ReNameFileRunnable(this, newName, listener)));
	}
	
	public void setResponseJson(JSONObject json)
	{
		try
		{
			// Each key is read independently, so one missing key does not prevent the others from
			// being stored.
			mFileName = json.getString("name");
		}
		catch (JSONException e)
		{
			mFileName = null;
		}
		
		try
		{
			mID = json.getString("id");
		}
		catch (JSONException e)
		{
			mID = null;
		}
		
		try
		{
			mWebUrl = json.getString("webUrl");
		}
		catch (JSONException e)
		{
			mWebUrl = null;
		}
		
		try
		{
			// Only the presence of a "folder" object matters; its contents are ignored. An item
			// with "folder":{} is a folder, and one without the key is a file.
			json.getJSONObject("folder");
			mIsFolder = true;
		}
		catch (JSONException e)
		{
			mIsFolder = false;
		}
		
		try
		{
			mParentJsonObject = json.getJSONObject("parentReference");
		}
		catch (JSONException e)
		{
			mParentJsonObject = null;
		}
		
	}

	@Override
	public void write(byte[] data, OnFileExWriteListener listener)
	{
		startThread(new OneDriveBaseRunnable(
			new WriteFileRunnable(this, data, listener)));
	}
	
	/**
	 * Runs on the thread startThread provides and makes sure the client holds a usable token
	 * before the wrapped operation runs.
	 */
	private class OneDriveBaseRunnable implements Runnable
	{
		private BaseRunnable mBaseRunnable;
		
		public OneDriveBaseRunnable(BaseRunnable baseRunnable)
		{
			mBaseRunnable = baseRunnable;
		}
		
		@Override
		public void run()
		{
			OneDriveClient client = getOneDrive2Client();
			String scope = OneDriveConfig.MS_SCOPE;
			
			// リフレッシュトークンの更新処理
			if(!client.isValid())
			{
				// On success the wrapped operation runs from the callback. On failure its onError
				// is called instead and no request is made.
				OneDriveClient.refreshToken(client, scope, new OneDriveClient.OnGetTokenListener()
				{
					
					@Override
					public void onSuccess(OneDriveClient newClient)
					{
						mBaseRunnable.run();
					}
					
					@Override
					public void onFailed()
					{
						Debug.Develop("リフレッシュトークン失敗");
						mBaseRunnable.onError();
					}
				});
			}
			else // 実行する
			{
				mBaseRunnable.run();
			}
		}
	}
}
