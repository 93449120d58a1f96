/*
 * Extends PopResult with a FileMenuItem; PopResultEncode, PopResultSelectFile and
 * PopResultUriFileOpen build on it, so each of them carries the screen and menu item.
 */
package net.jallanor.texteditor.screen.popresult;

import net.jallanor.texteditor.screen.common.FileMenuItem;
import net.jallanor.util.screen.BaseScreen;

public class PopResultFile extends PopResult {
    private FileMenuItem mFileMenuItem;

    public PopResultFile(BaseScreen baseScreen,FileMenuItem fileMenuItem) {
        super(baseScreen);
        mFileMenuItem = fileMenuItem;
    }

    public FileMenuItem getFileMenuItem() {
        return mFileMenuItem;
    }
}
