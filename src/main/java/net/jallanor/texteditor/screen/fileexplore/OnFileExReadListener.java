/*
 * Callback for reading an entry, which receives the raw bytes on success.
 */
package net.jallanor.texteditor.screen.fileexplore;

public interface OnFileExReadListener {
    public abstract void onReadSuccess(FileEx sender, byte[] data);

    public abstract void onReadFailed(FileEx sender);
}
