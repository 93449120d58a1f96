/*
 * Undo record for a deletion: the base line and char position plus a delete size.
 */
package net.jallanor.texteditor.view.undo;

public class DeleteUndoData extends BaseUndoData
{
    private int mDeleteSize;

    public DeleteUndoData(int linePosition, int charPosition, int deleteSize)
    {
        super(linePosition, charPosition);
        mDeleteSize = deleteSize;
    }

    public int getDeleteSize()
    {
        return mDeleteSize;
    }
}
