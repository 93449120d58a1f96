/*
 * Callback for listing a folder's children. A recoverable Google authorization error gets its own
 * method carrying the exception, so the caller can handle it apart from other failures.
 */
package net.jallanor.texteditor.screen.fileexplore;

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;

import java.util.ArrayList;

public interface OnFileExGetListListener {
    public abstract void onFileExGetListSuccess(FileEx sender, ArrayList<FileEx> fileList);

    public abstract void onFileExGetListAuthFailed(FileEx sender, UserRecoverableAuthIOException excp);

    public abstract void onFileExGetListFailed(FileEx sender);
}
