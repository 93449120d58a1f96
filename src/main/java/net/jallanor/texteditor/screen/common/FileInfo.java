/*
 * Tracks a FileEx and whether it has been created. setFileEx can swap the file at any time, while
 * the created flag can only move from false to true after construction. isUriFile tests the
 * current object's runtime type, so it is false when the FileEx is null.
 */
package net.jallanor.texteditor.screen.common;

import net.jallanor.texteditor.screen.fileexplore.FileEx;
import net.jallanor.texteditor.screen.fileexplore.UriFile;

/**
 * Description: 文件信息对象
 */
public class FileInfo {
    // 文件对象
    private FileEx mFileEx;
    // 文件对象是否创建
    private boolean mFileCreated;

    public FileInfo(boolean fileCreated, FileEx fileEx) {
        mFileEx = fileEx;
        mFileCreated = fileCreated;
    }

    public FileEx getFileEx() {
        return mFileEx;
    }

    public boolean isCreated() {
        return mFileCreated;
    }

    public boolean isUriFile() {
        return mFileEx instanceof UriFile;
    }

    public void setCreated() {
        mFileCreated = true;
    }

    public void setFileEx(FileEx fileEx) {
        mFileEx = fileEx;
    }
}
