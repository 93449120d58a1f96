/*
 * Asynchronous file-browser contract: each operation hands its outcome to a listener instead of
 * returning it, while the name, path and folder queries answer directly. The last-exception pair
 * lets an implementation keep an error for callers to inspect afterwards.
 */
package net.jallanor.texteditor.screen.fileexplore;

public interface FileEx
{

	public void getList(OnFileExGetListListener listener);

	public void exists(String name, OnFileExExistsListener listener);

	public void createFolder(String name, OnFileExCreateListener listener);

	public void createFile(FileEx parentFileEx, String name, OnFileExCreateListener listener);

	public void delete(OnFileExListener listener);

	public void rename(String name, OnFileExListener listener);

	public void write(byte[] data, OnFileExWriteListener listener);

	public void read(OnFileExReadListener listener);

	public String getName();
	public String getFullPath();
	public boolean isFolder();

	public Exception getLastException();

	public void getParentFolder(OnFileExListener listener);

	public void setLastException(Exception mLastException);
}
