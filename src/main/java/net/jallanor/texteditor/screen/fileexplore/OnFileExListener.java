/*
 * Plain success or failure callback for operations that yield at most one entry.
 */
package net.jallanor.texteditor.screen.fileexplore;

public interface OnFileExListener {
    void onSuccess(FileEx file);

    void onFailed(FileEx file);
}
