/*
 * Holds the checked position and the TextFileControl list for a file list window. The list
 * reference is stored as passed in, not copied, so changes made through the caller's list show up
 * here; the position is not checked against the list size.
 */
package net.jallanor.texteditor.screen.args;

import java.util.ArrayList;

import net.jallanor.texteditor.screen.TextFileManager;

/**
 * Description: 文件列表参数对象
 */
public class ArgsWindow extends Args {
    // 选中位置
    private int mCheckedPosition;
    // 文本文件控制对象集合
    private ArrayList<TextFileManager.TextFileControl> mTextFileDataList;

    public ArgsWindow(int checkedPosition, ArrayList<TextFileManager.TextFileControl> textFileDataList) {
        mCheckedPosition = checkedPosition;
        mTextFileDataList = textFileDataList;
    }

    public int getCheckPosition() {
        return mCheckedPosition;
    }

    public ArrayList<TextFileManager.TextFileControl> getTextFileDataList() {
        return mTextFileDataList;
    }
}
