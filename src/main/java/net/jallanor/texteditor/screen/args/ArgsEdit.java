/*
 * Immutable snapshot of edit-menu state: how many undo and redo steps are available and whether
 * text is selected, all fixed in the constructor and only read back through getters.
 */
package net.jallanor.texteditor.screen.args;

/**
 * Description: 编辑参数对象
 */
public class ArgsEdit extends Args {
    // 可撤销次数
    private int mUndoCount;
    // 可恢复次数
    private int mRedoCount;
    // 是否选择了文字
    private boolean mSelecting;

    public ArgsEdit(int undoCount, int redoCount, boolean selecting) {
        mUndoCount = undoCount;
        mRedoCount = redoCount;
        mSelecting = selecting;
    }

    public int getRedoCount() {
        return mRedoCount;
    }

    public int getUndoCount() {
        return mUndoCount;
    }

    public boolean isSelect() {
        return mSelecting;
    }
}
