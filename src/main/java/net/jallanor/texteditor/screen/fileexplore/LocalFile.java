/*
 * Wraps one local filesystem path as a file-explorer entry and carries out create, delete, exists,
 * list, parent, rename, read and write requests with java.io.File. Each request reports its
 * outcome through the matching listener. The only state is the path string, and every query builds
 * a fresh File from it, so answers reflect the disk at call time. Child, parent and created
 * entries come back as new LocalFile objects sharing this Context, and a successful rename
 * replaces the stored path.
 */
package net.jallanor.texteditor.screen.fileexplore;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import net.jallanor.util.util.Functions;

public class LocalFile extends FileExBase {
    /**
     * Path of this entry as given to the constructor; doRename replaces it on success, so later
     * calls follow the renamed file.
     */
    private String mFilePath;

    public LocalFile(Context context, String filePath) {
        super(context);
        mFilePath = filePath;
    }

    /**
     * Recursively deletes a file or a whole directory tree and returns true only if everything
     * went; a path that does not exist counts as success. Children go first because File.delete
     * cannot remove a directory that still has entries.
     */
    private boolean deleteFile(File file) {
        boolean ok = true;

        if (file.exists()) {
            if (file.isFile()) {
                ok = file.delete();
            }
            if (file.isDirectory()) {
                File[] fileAry = file.listFiles();
                for (int i = 0; fileAry != null && i < fileAry.length; i++) {
                    // Stops at the first child that cannot be removed; e.g. with children a and b,
                    // a failing on a leaves b in place and ok false.
                    if (!(ok = deleteFile(fileAry[i]))) {
                        break;
                    }
                }
                // The directory itself is still tried after a failed child, but the AND keeps ok
                // false.
                ok &= file.delete();
            }
        }

        return ok;
    }

    @Override
    protected void doCreateFile(CreateFileRunnable what, FileEx sender, String rqstPathRel, OnFileExCreateListener listener) {
        // The new file is placed under the sender's path, not under mFilePath; e.g. sender
        // /sdcard/docs and name a.txt give /sdcard/docs/a.txt.
        String filePath = sender.getFullPath() + File.separator + rqstPathRel;
        File destFile = new File(filePath);
        boolean ok = true;
        try {
            // A file that already exists is kept and reported as created rather than as a failure.
            if (!destFile.exists()) {
                ok = destFile.createNewFile();
            }
        } catch (IOException e) {
            ok = false;
            e.printStackTrace();
        }

        if (listener != null) {
            if (ok) {
                listener.onSuccess(what.getFileEx(), new LocalFile(getContext(), filePath));
            } else {
                listener.onFailed(what.getFileEx());
            }
        }
    }

    @Override
    protected void doCreateFolder(CreateFolderRunnable what, String folderName, OnFileExCreateListener listener) {
        boolean ok = true;
        LocalFile folder = null;
        File srcFile = new File(mFilePath);
        // Folders can only be made inside a directory; a plain file or missing path fails.
        if (srcFile.isDirectory()) {
            String filePath = mFilePath + File.separator + folderName;
            File destFile = new File(filePath);
            // An existing entry with that name is treated as success and returned without calling
            // mkdir.
            if (destFile.exists()) {
                folder = new LocalFile(getContext(), filePath);
            } else if (destFile.mkdir()) {
                folder = new LocalFile(getContext(), filePath);
            } else {
                ok = false;
            }
        } else {
            ok = false;
        }
        if (ok) {
            listener.onSuccess(what.getFileEx(), folder);
        } else {
            // On failure the sender passed is null, unlike the success path.
            listener.onFailed(null);
        }
    }

    @Override
    protected void doDelete(DeleteFileRunnable what, OnFileExListener listener) {
        File sourceFile = new File(mFilePath);
        // Removes everything under this path; a path that is already gone is reported as success.
        boolean ok = deleteFile(sourceFile);

        if (ok) {
            listener.onSuccess(null);
        } else {
            listener.onFailed(null);
        }
    }

    @Override
    protected void doExists(ExistsFileRunnable what, String name, OnFileExExistsListener listener) {
        // name is relative to this entry.
        File childFile = new File(mFilePath + File.separator + name);
        if (childFile.exists()) {
            // The found entry is wrapped with its absolute path.
            listener.onFileExists(new LocalFile(getContext(), childFile.getAbsolutePath()));
        } else {
            listener.onFileNon();
        }
    }

    @Override
    protected void doGetList(GetListFileRunnable what, OnFileExGetListListener listener) {
        ArrayList<FileEx> fileExList = new ArrayList<>();
        File srcFile = new File(mFilePath);
        boolean ok = true;
        // Only directories can be listed; a plain file or missing path fails.
        if (srcFile.isDirectory()) {
            File[] fileAry = srcFile.listFiles();
            // listFiles returns null on an I/O error, and that case still reports success with an
            // empty list.
            if (fileAry != null) {
                for (int i = 0; i < fileAry.length; i++) {
                    fileExList.add(new LocalFile(getContext(), fileAry[i].getAbsolutePath()));
                }
            }
        } else {
            ok = false;
        }
        if (ok) {
            listener.onFileExGetListSuccess(what.getFileEx(), fileExList);
        } else {
            listener.onFileExGetListFailed(what.getFileEx());
        }
    }

    @Override
    public String getFullPath() {
        return mFilePath;
    }

    @Override
    public String getName() {
        // Last segment of the stored path; e.g. /sdcard/notes.txt gives notes.txt.
        File srcFile = new File(mFilePath);
        return srcFile.getName();
    }

    @Override
    public boolean isFolder() {
        // Checks the disk on each call, so a missing path reports false.
        File srcFile = new File(mFilePath);
        return srcFile.isDirectory();
    }

    @Override
    protected void doGetParentFolder(GetParentFolderRunnable what, OnFileExListener listener) {
        File srcFile = new File(mFilePath);
        {
            File parentFile = srcFile.getParentFile();
            // getParentFile is null when the path has no parent segment, such as a filesystem root
            // or a bare name.
            if (parentFile == null) {
                listener.onFailed(null);
                return;
            }
            listener.onSuccess(new LocalFile(getContext(), parentFile.getAbsolutePath()));
        }
    }

    @Override
    protected void doRename(ReNameFileRunnable what, String rqstFileName, OnFileExListener listener) {
        File srcFile = new File(mFilePath);
        {
            // The new name stays in the same parent directory; e.g. /sdcard/a.txt with request
            // b.txt targets /sdcard/b.txt.
            String filePath = srcFile.getParent() + File.separator + rqstFileName;
            File rqstFile = new File(filePath);
            boolean ok = true;
            ok &= srcFile.renameTo(rqstFile);
            if (ok) {
                // Updating the path keeps getName, getFullPath and later operations on the renamed
                // file.
                mFilePath = filePath;
            }

            if (ok) {
                listener.onSuccess(what.getFileEx());
            } else {
                listener.onFailed(null);
            }
        }
    }

    @Override
    protected void doRead(ReadFileRunnable what, OnFileExReadListener listener) {
        // A null result from the helper is treated as a read failure.
        byte[] data = new Functions(getContext()).readDataFile(mFilePath);
        if (listener != null) {
            if (data != null) {
                listener.onReadSuccess(what.getFileEx(), data);
            } else {
                listener.onReadFailed(what.getFileEx());
            }
        }
    }

    @Override
    protected void doWrite(WriteFileRunnable what, byte[] data, OnFileExWriteListener listener) {
        // The helper's boolean result alone decides which write callback runs.
        boolean ok = new Functions(getContext()).writeTextFile(mFilePath, data);
        if (listener != null) {
            if (ok) {
                listener.onWriteSuccess(what.getFileEx());
            } else {
                listener.onWriteFailed(what.getFileEx());
            }
        }
    }
}
