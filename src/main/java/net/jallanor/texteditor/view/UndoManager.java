/*
 * Bounded undo history kept newest-first at index 0, with an optional linked manager for redo
 * entries. Each normal addition clears that redo manager's history. Calls that touch the list lock
 * on this object.
 */
package net.jallanor.texteditor.view;

import java.util.ArrayList;

import net.jallanor.texteditor.view.undo.BaseUndoData;

public class UndoManager {
    /**
     * Capacity, 10 by default; only setUndoSize changes it.
     */
    private int MAX_UNDO_SIZE = 10;
    private ArrayList<BaseUndoData> mUndoDataList;
    private UndoManager mRedoManager = null;

    public UndoManager() {
        mUndoDataList = new ArrayList<BaseUndoData>();
    }

    public void clearData() {
        synchronized (this) {
            mUndoDataList.clear();
        }
    }

    public BaseUndoData getData() {
        synchronized (this) {
            BaseUndoData ret = null;

            // Removes and returns the newest entry, or returns null when the history is empty.
            if (mUndoDataList.size() > 0) {
                ret = mUndoDataList.get(0);
                mUndoDataList.remove(0);
            }

            return ret;
        }
    }

    public UndoManager getRedoManager() {
        return mRedoManager;
    }

    public int getSize() {
        synchronized (this) {
            return mUndoDataList.size();
        }
    }

    public void setData(BaseUndoData inData) {
        setData(inData, false);
    }

    public void setRedoManager(UndoManager redoManager) {
        mRedoManager = redoManager;
    }

    public int getUndoSize() {
        return MAX_UNDO_SIZE;
    }

    public void setUndoSize(int size) {
        synchronized (this) {
            //既定値に設定。または値の不正時は処理をしない
            if (size == MAX_UNDO_SIZE || size <= 0) {

            } else {
                MAX_UNDO_SIZE = size;

                //要素数を設定値までにあわせる
                if (mUndoDataList.size() >= size) {
                    // Drops the oldest entries from the end. For example, 10 entries shrunk to 4
                    // removes 6 and keeps the 4 newest.
                    int deleteSize = mUndoDataList.size() - size;
                    for (int i = 0; i < deleteSize; i++) {
                        mUndoDataList.remove(mUndoDataList.size() - 1);
                    }
                }
            }
        }
    }

    public void setData(BaseUndoData inData, boolean isRedo) {
        synchronized (this) {
            //追加
            mUndoDataList.add(0, inData);

            //MAX_SIZE以上要素数を持たないようにする
            if (mUndoDataList.size() > MAX_UNDO_SIZE) {
                mUndoDataList.remove(MAX_UNDO_SIZE);
            }

            //redo処理ではない場合
            if ((!isRedo) & (mRedoManager != null)) {
                mRedoManager.clearData();
            }
        }
    }

}
