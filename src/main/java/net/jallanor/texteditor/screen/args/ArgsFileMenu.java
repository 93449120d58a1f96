/*
 * Wraps one FileInfo for the file menu, set in the constructor and returned unchanged by
 * getFileInfo.
 */
package net.jallanor.texteditor.screen.args;

import net.jallanor.texteditor.screen.common.FileInfo;

/**
 * Description: 文件菜单参数对象
 */
public class ArgsFileMenu {
    // 文件信息对象
    private FileInfo mFileInfo;

    public ArgsFileMenu(FileInfo fileInfo) {
        mFileInfo = fileInfo;
    }

    public FileInfo getFileInfo() {
        return mFileInfo;
    }
}
