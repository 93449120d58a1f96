/*
 * Pairs a FileMenuItem with an untyped extra value for the encoding menu; both are set once in the
 * constructor and never changed, and callers must cast getExtra themselves.
 */
package net.jallanor.texteditor.screen.args;

import net.jallanor.texteditor.screen.common.FileMenuItem;

/**
 * Description: 编码菜单参数对象
 */
public class ArgsEncode extends Args {
    // 文件菜单项
    private FileMenuItem mFileMenuItem;
    // 额外信息
    private Object mExtra;

    public ArgsEncode(FileMenuItem fileMenuItem, Object extra) {
        mFileMenuItem = fileMenuItem;
        mExtra = extra;
    }

    public Object getExtra() {
        return mExtra;
    }

    public FileMenuItem getFileMenuItem() {
        return mFileMenuItem;
    }
}
