/*
 * Runs each asynchronous FileEx operation on a new thread. The public method wraps its arguments
 * and listener in a BaseRunnable subclass, startThread launches it, and run() passes everything to
 * the matching abstract do* method that a subclass supplies. So the do* work, and any listener it
 * calls directly, runs off the caller's thread. All runnables of one instance share the mThread
 * field, and each run clears it after its do* call returns. Every runnable also offers an onError
 * that routes failure to its listener's error callback.
 */
package net.jallanor.texteditor.screen.fileexplore;

import android.content.Context;

public abstract class FileExBase implements FileEx
{
	/**
	 * Common base for the operation runnables; it keeps the FileEx the operation started on, so
	 * do* methods and onError can hand it back to listeners.
	 */
	protected abstract class BaseRunnable implements Runnable
	{
		private FileEx mFileEx = null;
		/**
		 * Each subclass maps this to its own listener's failure callback and does nothing when
		 * that listener is null.
		 */
		public abstract void onError();

		public BaseRunnable(FileEx fileEx)
		{
			mFileEx = fileEx;
		}

		public FileEx getFileEx()
		{
			return mFileEx;
		}
	}


	private Context mContext = null;
	private Thread mThread = null;
	private Exception mLastException = null;

	/**
	 * Creates a new thread on every call without waiting for an earlier one, so several operations
	 * on one instance can overlap, and mThread then refers to the one started most recently.
	 */
	protected void startThread(Runnable runnable)
	{
		mThread = new Thread(runnable);
		mThread.start();
	}

	/**
	 * The context is kept only for getContext; the Drive subclass passes it on to the file objects
	 * it creates.
	 */
	public FileExBase(Context context)
	{
		this.mContext = context;
	}
	protected abstract void doGetList(GetListFileRunnable runnable, OnFileExGetListListener listener);
	@Override
	public void getList(OnFileExGetListListener listener)
	{
		// Returns at once; the listing reaches the listener later, from the worker thread.
		startThread(new GetListFileRunnable(this, listener));
	}
	protected class GetListFileRunnable extends BaseRunnable
	{
		private OnFileExGetListListener mOnFileExGetListListener = null;
		private String mName = null;
		private FileEx mParentFileEx = null;

		public GetListFileRunnable(FileEx fileEx, OnFileExGetListListener listener)
		{
			super(fileEx);
			this.mOnFileExGetListListener = listener;
		}

		@Override
		public void run()
		{
			// Delegates to the subclass, then clears the shared thread reference; the other
			// runnables below follow the same two steps.
			doGetList(this, mOnFileExGetListListener);
			mThread = null;
		}
		@Override
		public void onError()
		{
			// On error, the list listener receives the FileEx that the listing started on.
			if(mOnFileExGetListListener != null)
				mOnFileExGetListListener.onFileExGetListFailed(getFileEx());
		}

	}

	protected abstract void doExists(ExistsFileRunnable runnable, String name, OnFileExExistsListener listener);
	@Override
	public void exists(String name, OnFileExExistsListener listener)
	{
		startThread(new ExistsFileRunnable(this, name, listener));
	}
	protected class ExistsFileRunnable extends BaseRunnable
	{
		private OnFileExExistsListener mOnFileExExistsListener = null;
		private String mFileName = null;

		public ExistsFileRunnable(FileEx fileEx, String name, OnFileExExistsListener listener)
		{
			super(fileEx);
			mFileName = name;
			mOnFileExExistsListener = listener;
		}

		@Override
		public void run()
		{
			doExists(this, mFileName, mOnFileExExistsListener);
			mThread = null;
		}
		@Override
		public void onError()
		{
			// A failed existence check goes to onFileNon, the same callback used when the name is
			// simply absent.
			if(mOnFileExExistsListener != null)
				mOnFileExExistsListener.onFileNon();
		}

	}


	protected abstract void doCreateFolder(CreateFolderRunnable runnable, String name, OnFileExCreateListener listener);
	@Override
	public void createFolder(String name, OnFileExCreateListener listener)
	{
		// The runnable records only the folder name; the subclass decides where the folder is
		// created.
		startThread(new CreateFolderRunnable(this, name, listener));
	}
	protected class CreateFolderRunnable extends BaseRunnable
	{

		private OnFileExCreateListener mOnFileExCreateListener = null;
		private String mName = null;

		public CreateFolderRunnable(FileEx fileEx, String name, OnFileExCreateListener listener)
		{
			super(fileEx);
			this.mName = name;
			this.mOnFileExCreateListener = listener;
		}

		@Override
		public void run()
		{
			doCreateFolder(this, mName, mOnFileExCreateListener);
			mThread = null;
		}

		@Override
		public void onError()
		{
			if(mOnFileExCreateListener != null)
				mOnFileExCreateListener.onFailed(getFileEx());
		}

	}


	protected abstract void doCreateFile(CreateFileRunnable runnable, FileEx parentFileEx, String name, OnFileExCreateListener listener);
	@Override
	public void createFile(FileEx parentFileEx, String name, OnFileExCreateListener listener)
	{
		// The receiving object becomes the runnable's FileEx, while parentFileEx travels
		// separately to doCreateFile.
		startThread(new CreateFileRunnable(this, parentFileEx, name, listener));
	}
	protected class CreateFileRunnable extends BaseRunnable
	{

		private FileEx mParentFileEx = null;
		private String mName = null;
		private OnFileExCreateListener mOnFileExCreateListener = null;

		public CreateFileRunnable(FileEx fileEx, FileEx mParentFileEx, String name, OnFileExCreateListener listener)
		{
			super(fileEx);
			this.mParentFileEx = mParentFileEx;
			this.mName = name;
			this.mOnFileExCreateListener = listener;
		}

		@Override
		public void run()
		{
			doCreateFile(this, mParentFileEx, mName, mOnFileExCreateListener);
			mThread = null;
		}

		@Override
		public void onError()
		{
			if(mOnFileExCreateListener != null)
				mOnFileExCreateListener.onFailed(getFileEx());
		}

	}


	protected abstract void doDelete(DeleteFileRunnable runnable, OnFileExListener listener);
	@Override
	public void delete(OnFileExListener listener)
	{
		startThread(new DeleteFileRunnable(this, listener));
	}
	protected class DeleteFileRunnable extends BaseRunnable
	{

		private OnFileExListener mOnFileExListener = null;
		public DeleteFileRunnable(FileEx fileEx, OnFileExListener listener)
		{
			super(fileEx);
			this.mOnFileExListener = listener;
		}

		@Override
		public void run()
		{
			doDelete(this, mOnFileExListener);
			mThread = null;
		}

		@Override
		public void onError()
		{
			if(mOnFileExListener != null)
				mOnFileExListener.onFailed(getFileEx());
		}
	}



	protected abstract void doRename(ReNameFileRunnable runnable, String name, OnFileExListener listener);
	@Override
	public void rename(String name, OnFileExListener listener)
	{
		// Only the new name travels to doRename; the target is this object.
		startThread(new ReNameFileRunnable(this, name, listener));
	}
	protected class ReNameFileRunnable extends BaseRunnable
	{
		private String mName;
		private OnFileExListener mOnFileExListener;

		public ReNameFileRunnable(FileEx fileEx, String name, OnFileExListener listener)
		{
			super(fileEx);
			this.mName = name;
			this.mOnFileExListener = listener;
		}

		@Override
		public void run()
		{
			doRename(this, mName, mOnFileExListener);
			mThread = null;
		}

		@Override
		public void onError()
		{
			if(mOnFileExListener != null)
				mOnFileExListener.onFailed(getFileEx());
		}



	}

	protected abstract void doRead(ReadFileRunnable runnable, OnFileExReadListener listener);
	@Override
	public void read(OnFileExReadListener listener)
	{
		// The bytes that are read arrive through the listener's success callback rather than as a
		// return value.
		startThread(new ReadFileRunnable(this, listener));
	}
	protected class ReadFileRunnable extends BaseRunnable
	{

		private OnFileExReadListener mOnFileExReadListener = null;

		public ReadFileRunnable(FileEx fileEx, OnFileExReadListener listener)
		{
			super(fileEx);
			this.mOnFileExReadListener = listener;
		}

		@Override
		public void run()
		{
			doRead(this, mOnFileExReadListener);
			mThread = null;
		}
		@Override
		public void onError()
		{
			if(mOnFileExReadListener != null)
				mOnFileExReadListener.onReadFailed(getFileEx());
		}

	}


	protected abstract void doWrite(WriteFileRunnable runnable, byte[] data,  OnFileExWriteListener listener);
	@Override
	public void write(byte[] data, OnFileExWriteListener listener)
	{
		startThread(new WriteFileRunnable(this, data, listener));
	}
	protected class WriteFileRunnable extends BaseRunnable
	{

		/**
		 * The array is stored as passed, not copied, so the caller should leave it unchanged until
		 * the write callback arrives.
		 */
		private byte[] mData = null;
		private OnFileExWriteListener mOnFileExWriteListener = null;

		public WriteFileRunnable(FileEx fileEx, byte[] data, OnFileExWriteListener listener)
		{
			super(fileEx);
			this.mData = data;
			this.mOnFileExWriteListener = listener;
		}

		@Override
		public void run()
		{
			doWrite(this, mData, mOnFileExWriteListener);
			mThread = null;
		}
		@Override
		public void onError()
		{
			if(mOnFileExWriteListener != null)
				mOnFileExWriteListener.onWriteFailed(getFileEx());
		}

	}



	protected abstract void doGetParentFolder(GetParentFolderRunnable runnable, OnFileExListener listener);
	@Override
	public void getParentFolder(OnFileExListener listener)
	{
		// Resolving the parent is also asynchronous, and the parent arrives through the listener.
		startThread(new GetParentFolderRunnable(this, listener));
	}
	protected class GetParentFolderRunnable extends BaseRunnable
	{
		private OnFileExListener mOnFileExListener = null;
		public GetParentFolderRunnable(FileEx fileEx, OnFileExListener listener)
		{
			super(fileEx);
			this.mOnFileExListener = listener;
		}

		@Override
		public void run()
		{
			doGetParentFolder(this, mOnFileExListener);
			mThread = null;
		}
		@Override
		public void onError()
		{
			if(mOnFileExListener != null)
				mOnFileExListener.onFailed(getFileEx());
		}
	}

	/**
	 * Plain storage: nothing in this class sets it, so its value depends on subclasses or other
	 * callers.
	 */
	@Override
	public Exception getLastException()
	{
		return mLastException;
	}

	@Override
	public void setLastException(Exception e)
	{
		mLastException = e;
	}

	/**
	 * Gives subclasses the context they need to construct new FileEx instances.
	 */
	public Context getContext()
	{
		return mContext;
	}
}
