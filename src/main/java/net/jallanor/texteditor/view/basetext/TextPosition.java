/*
 * Mutable line-and-char pair naming one spot in the text; BaseTextData keeps two of these as the
 * start and end of the marked range.
 */
package net.jallanor.texteditor.view.basetext;

public class TextPosition
{
    private int mLinePosition;
    private int mCharPosition;

    public TextPosition(int linePosition, int charPosition)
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

    public void setCharPosition(int charPosition)
    {
        this.mCharPosition = charPosition;
    }

    public void setLinePosition(int linePosition)
    {
        this.mLinePosition = linePosition;
    }
}
