/*
 * Mutable pair of a line index and a sub-line index that bounds printing:
 * BaseTextData.measureDrawLine returns a list of these, and onPrintDraw takes two as its start and
 * end.
 */
package net.jallanor.texteditor.view.basetext;

public class PrintTextPosition
{
    private int mLinePosition;
    private int mSubLinePosition;

    public PrintTextPosition(int linePosition, int subLinePosition)
    {
        mLinePosition = linePosition;
        mSubLinePosition = subLinePosition;
    }

    public int getLinePosition()
    {
        return mLinePosition;
    }

    public int getSubLinePosition()
    {
        return mSubLinePosition;
    }

    public void setLinePosition(int linePosition)
    {
        this.mLinePosition = linePosition;
    }

    public void setSubLinePosition(int subLinePosition)
    {
        this.mSubLinePosition = subLinePosition;
    }
}
