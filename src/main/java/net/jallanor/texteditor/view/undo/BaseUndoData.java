/*
 * Records the line and char where an undoable edit happened; fixed after construction, with
 * subclasses adding what the edit changed.
 */
package net.jallanor.texteditor.view.undo;

public class BaseUndoData
{
    private int mLinePosition;
    private int mCharPosition;

    public BaseUndoData(int linePosition, int charPosition)
    {
        mLinePosition = linePosition;
        mCharPosition = charPosition;
    }

    public int getCharPosition()
    {
        return mCharPosition;
    }

    public int getLinePosition()
    {
        return mLinePosition;
    }
}
