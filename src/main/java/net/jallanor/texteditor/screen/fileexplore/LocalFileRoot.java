/*
 * Marks a local directory as a drive root that always reports itself as a folder, and holds an ID
 * and display name that callers set.
 */
package net.jallanor.texteditor.screen.fileexplore;

import android.content.Context;

public class LocalFileRoot extends LocalFile implements DriveRoot {
    private long mRootID;
    private String mDriveName;

    public LocalFileRoot(Context context, String filePath) {
        super(context, filePath);
    }

    @Override
    public void setRootID(long rootID) {
        mRootID = rootID;
    }

    @Override
    public long getRootID() {
        return mRootID;
    }

    @Override
    public void setDriveName(String name) {
        mDriveName = name;
    }

    @Override
    public String getDriveName() {
        // When no name has been set, the label is built from the folder name; e.g. path /sdcard
        // gives Local Drive@sdcard.
        if (mDriveName == null && mDriveName == null) {
            return "Local Drive@" + getName();
        } else {
            return mDriveName;
        }
    }

    @Override
    public boolean isFolder() {
        return true;
    }
}
