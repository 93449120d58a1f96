/*
 * Callback for writing an entry, reporting success or failure with the entry.
 */
package net.jallanor.texteditor.screen.fileexplore;

public interface OnFileExWriteListener {
    public abstract void onWriteSuccess(FileEx file);

    public abstract void onWriteFailed(FileEx file);
}
