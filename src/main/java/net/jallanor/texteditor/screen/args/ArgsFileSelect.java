/*
 * Carries a FileMenuItem together with a flag saying whether an encoding choice applies; both are
 * fixed at construction, and getEncode returns the flag exactly as given.
 */
package net.jallanor.texteditor.screen.args;

import net.jallanor.texteditor.screen.common.FileMenuItem;

/**
 * Description: 选择文件参数对象
 */
public class ArgsFileSelect extends Args {
    // 文件菜单项
    private FileMenuItem mFileMenuItem;
    // 是否是编码
    private boolean mEncode;

    public ArgsFileSelect(FileMenuItem fileMenuItem, boolean encode) {
        mFileMenuItem = fileMenuItem;
        mEncode = encode;
    }

    public boolean getEncode() {
        return mEncode;
    }

    public FileMenuItem getFileMenuItem() {
        return mFileMenuItem;
    }
}
