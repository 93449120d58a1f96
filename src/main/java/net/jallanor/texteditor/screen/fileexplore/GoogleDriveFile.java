/*
 * Implements the FileEx operations against Google Drive. Each do* method runs on the worker thread
 * that FileExBase starts, issues a blocking Drive API request through the shared
 * GoogleDriveClient, and reports to the listener. An instance wraps one Drive File metadata
 * object, and results are wrapped in fresh instances that share the same client and context. I/O
 * errors are printed and turned into the listener's failure callback rather than thrown.
 */
package net.jallanor.texteditor.screen.fileexplore;

import android.content.Context;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAuthIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.jallanor.util.develop.Debug;
import net.jallanor.util.util.MimeTypeUtil;

public class GoogleDriveFile extends FileExBase
{

	/**
	 * Metadata snapshot taken when this object was built; rename and write here do not update it,
	 * so getName and getFullPath keep returning the values it had at construction.
	 */
	private File mFile = null;
	private GoogleDriveClient mGoogleDriveClient = null;
	/**
	 * Drive marks folders with this MIME type; doCreateFolder sets it and isFolder tests for it.
	 */
	private static String MIME_FOLDER = "application/vnd.google-apps.folder";
	private static String MIME_SPREAD_SHEET = "application/vnd.google-apps.spreadsheet";
	private static String MIME_MAP = "application/vnd.google-apps.map";

	public GoogleDriveFile(Context context, GoogleDriveClient client, File file)
	{
		super(context);
		mGoogleDriveClient = client;
		mFile = file;
	}

	@Override
	protected void doCreateFile(CreateFileRunnable runnable, FileEx parentFileEx, String name, OnFileExCreateListener listener)
	{
		// The MIME type comes from MimeTypeUtil's info for the new name.
		MimeTypeUtil util = new MimeTypeUtil();
		String type = util.getInfo(name).getMimeType();
		File file = new File();
		file.setTitle(name);
		file.setMimeType(type);
		// The parent is this object's own id, so the new file lands inside the folder that this
		// instance wraps.
		file.setParents(Arrays.asList(
			new ParentReference().setId(getID())
		));
		try
		{
			// Only metadata is sent, so the created file has no content; the listener gets the
			// originating FileEx plus a wrapper for the new file.
			File newFile = mGoogleDriveClient.getDrive().files().insert(file).execute();
			if(listener != null)
			{
				GoogleDriveFile googleDriveFile = new GoogleDriveFile(getContext(), mGoogleDriveClient, newFile);
				listener.onSuccess(runnable.getFileEx(), googleDriveFile);
			}
		}
		catch(IOException e)
		{
			if(listener != null)
				listener.onFailed(runnable.getFileEx());
			e.printStackTrace();
		}
	}

	@Override
	protected void doCreateFolder(CreateFolderRunnable runnable, String name, OnFileExCreateListener listener)
	{
		File file = new File();
		file.setTitle(name);
		file.setMimeType(MIME_FOLDER);
		file.setParents(Arrays.asList(
			new ParentReference().setId(getID())
		));
		try
		{
			File newFile = mGoogleDriveClient.getDrive().files().insert(file).execute();
			// A null result from execute is treated as failure, just like an IOException.
			if(newFile != null)
			{
				if(listener != null)
				{
					GoogleDriveFile googleDriveFile = new GoogleDriveFile(getContext(), mGoogleDriveClient, newFile);
					listener.onSuccess(runnable.getFileEx(), googleDriveFile);
				}
			}
			else
			{
				if(listener != null)
					listener.onFailed(runnable.getFileEx());
			}
		}
		catch(IOException e)
		{
			if(listener != null)
				listener.onFailed(runnable.getFileEx());
			e.printStackTrace();
		}
	}

	@Override
	protected void doDelete(DeleteFileRunnable runnable, OnFileExListener listener)
	{
		try
		{
			// Deletes by id; both outcomes report this object itself rather than the runnable's
			// FileEx, which is the same object when the call came through delete.
			mGoogleDriveClient.getDrive().files().delete(getID()).execute();
			if(listener != null)
				listener.onSuccess(this);
		}
		catch(IOException e)
		{
			if(listener != null)
				listener.onFailed(this);
			e.printStackTrace();
		}
	}

	@Override
	protected void doExists(ExistsFileRunnable runnable, String name, OnFileExExistsListener listener)
	{
		try
		{
			List<File> fileList = new ArrayList<File>();
			Drive.Files.List request = mGoogleDriveClient.getDrive().files().list();
			// Restricts the listing to non-trashed children of this folder, with the id spliced
			// straight into the query text.
			request.setQ("'" + getID() + "' in parents and trashed = false");
			FileEx exFile = null;
			// Drive returns results in pages; each pass stores the next-page token, and the loop
			// stops once that token is null or empty.
			do
			{
				FileList files = request.execute();
				List<File> localFiles = files.getItems();

				for(int i = 0; i < localFiles.size(); i++)
				{
					File file = localFiles.get(i);
					if(file == null)
					{
						Debug.Develop("一覧取得でFile null");
						continue;
					}
					// Titles are compared exactly. The break ends only this page's scan, so paging
					// continues, and a match on a later page replaces an earlier one.
					if(file.getTitle().equals(name) == false)
						continue;

					exFile = new GoogleDriveFile(getContext(), mGoogleDriveClient, file);
					break;
				}

				request.setPageToken(files.getNextPageToken());
			}
			while (request.getPageToken() != null && request.getPageToken().length() > 0);

			// Exactly one of onFileExists or onFileNon ends the check; the auth and I/O failures
			// below also land on onFileNon.
			if(exFile != null)
			{
				listener.onFileExists(exFile);
			}
			else
				listener.onFileNon();
		}
		catch(UserRecoverableAuthIOException e)
		{
			e.printStackTrace();
			if(listener != null)
			{
				listener.onFileNon();
			}
		}
		catch (GoogleAuthIOException e)
		{
			e.printStackTrace();
			if(listener != null)
				listener.onFileNon();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			if(listener != null)
				listener.onFileNon();
		}
	}

	@Override
	protected void doGetList(GetListFileRunnable runnable, OnFileExGetListListener listener)
	{

		try
		{
			// Children from all pages are collected first, and then a single success callback
			// delivers the whole list.
			ArrayList<FileEx> fileList = new ArrayList<FileEx>();
			Drive.Files.List request = mGoogleDriveClient.getDrive().files().list();
			request.setQ("'" + getID() + "' in parents and trashed = false");
			do
			{
				FileList files = request.execute();
				List<File> localFiles = files.getItems();

				for(int i = 0; i < localFiles.size(); i++)
				{
					File file = localFiles.get(i);
					if(file == null)
					{
						Debug.Develop("一覧取得でFile null");
						continue;
					}
					fileList.add(new GoogleDriveFile(getContext(), mGoogleDriveClient, file));
				}

				request.setPageToken(files.getNextPageToken());
			}
			while (request.getPageToken() != null && request.getPageToken().length() > 0);

			if(listener != null)
				listener.onFileExGetListSuccess(this, fileList);

		}
		catch(UserRecoverableAuthIOException e)
		{
			e.printStackTrace();
			if(listener != null)
				listener.onFileExGetListAuthFailed(this, e);
		}
		catch (GoogleAuthIOException e)
		{
			e.printStackTrace();
			if(listener != null)
				listener.onFileExGetListFailed(this);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			if(listener != null)
				listener.onFileExGetListFailed(this);
		}
	}

	public String getAlternateLink()
	{
		return mFile.getAlternateLink();
	}

	public GoogleDriveClient getClient()
	{
		return mGoogleDriveClient;
	}

	public String getEmbedLink()
	{
		return mFile.getEmbedLink();
	}

	@Override
	public String getFullPath()
	{
		// The "full path" here is the download URL taken from the file's metadata.
		return mFile.getDownloadUrl();
	}

	protected String getID()
	{
		return mFile.getId();
	}

	@Override
	public String getName()
	{
		return mFile.getTitle();
	}

	@Override
	protected void doGetParentFolder(GetParentFolderRunnable runnable, OnFileExListener listener)
	{
		// Only the first parent is followed when there are several; no parents at all yields
		// onFailed(null).
		List<ParentReference> parentList = mFile.getParents();
		if(parentList == null || parentList.isEmpty())
		{
			listener.onFailed(null);
			return;
		}
		try
		{
			File parentFile = mGoogleDriveClient.getDrive().files().get(parentList.get(0).getId()).execute();
			if(parentFile != null)
				listener.onSuccess(new GoogleDriveFile(getContext(), mGoogleDriveClient, parentFile));
			else
				listener.onFailed(null);
		}
		catch(IOException e)
		{
			e.printStackTrace();
			listener.onFailed(null);
		}
	}

	@Override
	protected void doRename(ReNameFileRunnable runnable, String name, OnFileExListener listener)
	{
		// Only the title is set on the metadata sent with update for this id.
		File file = new File();
		file.setTitle(name);
		try
		{
			mGoogleDriveClient.getDrive().files().update(getID(), file).execute();
			if(listener != null)
				listener.onSuccess(this);
		}
		catch(IOException e)
		{
			if(listener != null)
				listener.onFailed(this);
			e.printStackTrace();
		}
	}

	@Override
	public boolean isFolder()
	{
		// A null MIME type simply yields false, because equals is called on the constant.
		String type =  mFile.getMimeType();
		return MIME_FOLDER.equals(type);
	}

	@Override
	protected void doRead(ReadFileRunnable runnable, OnFileExReadListener listener)
	{

		byte[] data = new byte[0];
		try
		{
			// An empty file skips the download, so the listener receives an empty array. A missing
			// size makes longValue() throw, which the Exception branch reports as a read failure.
			if(mFile.getFileSize().longValue() != 0)
			{
				final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
				mGoogleDriveClient.getDrive().files().get(getID())
							.executeMediaAndDownloadTo(outputStream);

				data = outputStream.toByteArray();
			}
			if(listener != null)
				listener.onReadSuccess(this, data);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			if(listener != null)
				listener.onReadFailed(this);
			e.printStackTrace();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			if(listener != null)
				listener.onReadFailed(this);
			e.printStackTrace();
		}
		catch(OutOfMemoryError e)
		{
			e.printStackTrace();
			if(listener != null)
				listener.onReadFailed(this);
		}
	}

	@Override
	protected void doWrite(WriteFileRunnable runnable, byte[] data, OnFileExWriteListener listener)
	{
		// Title and MIME type are copied from the stored metadata, and the bytes are uploaded with
		// that same MIME type as the file's new content.
		File file = new File();
		file.setTitle(mFile.getTitle());
		file.setMimeType(mFile.getMimeType());

		ByteArrayContent mediaContent = new ByteArrayContent(mFile.getMimeType(), data);
		try
		{
			File updateFile = mGoogleDriveClient.getDrive().files().update(getID(), file, mediaContent).execute();
			if(listener != null)
				listener.onWriteSuccess(this);
		}
		catch(IOException e)
		{
			if(listener != null)
				listener.onWriteFailed(this);
			e.printStackTrace();
		}
	}


}
