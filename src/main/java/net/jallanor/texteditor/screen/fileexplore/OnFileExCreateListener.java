/*
 * Callback for a create request, receiving the requesting entry and the new entry.
 */
package net.jallanor.texteditor.screen.fileexplore;

public interface OnFileExCreateListener {
    public abstract void onSuccess(
            FileEx sender, FileEx file);

    public abstract void onFailed(
            FileEx sender);
}
