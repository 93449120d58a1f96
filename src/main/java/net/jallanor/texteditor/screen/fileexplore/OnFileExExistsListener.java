/*
 * Callback for a name lookup: the found entry, or onFileNon when absent.
 */
package net.jallanor.texteditor.screen.fileexplore;

public interface OnFileExExistsListener {
    public abstract void onFileExists(FileEx file);

    public abstract void onFileNon();
}
