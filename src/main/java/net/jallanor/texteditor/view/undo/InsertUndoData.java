/*
 * Undo record for an insertion: the base position plus the inserted HVCharData list, which getText
 * returns as the same stored object.
 */
package net.jallanor.texteditor.view.undo;

import java.util.ArrayList;

import net.jallanor.texteditor.view.HVCharData;

public class InsertUndoData extends BaseUndoData
{
    private ArrayList<HVCharData> mCharDataList;

    public InsertUndoData(int linePosition, int charPosition, ArrayList<HVCharData> list)
    {
        super(linePosition, charPosition);
        mCharDataList = list;
    }

    public ArrayList<HVCharData> getText()
    {
        return mCharDataList;
    }
}
