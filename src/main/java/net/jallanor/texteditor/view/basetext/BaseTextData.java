/*
 * Keeps the state that concrete text renderers share and leaves the rendering itself abstract. A
 * subclass lays out and draws lines, measures them for printing, scrolls and tracks selection. The
 * base class only stores values: the first and last drawn positions, the selection start, two
 * selection handle views and a marked start/end range. These are exposed through getters and plain
 * setters. Both DrawPositionInfo objects are created once and returned by reference, so callers
 * holding one see later updates in place.
 */
package net.jallanor.texteditor.view.basetext;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;

import java.util.ArrayList;

import net.jallanor.texteditor.view.DrawData;
import net.jallanor.texteditor.view.DrawLineData;
import net.jallanor.texteditor.view.HVCursor;
import net.jallanor.texteditor.view.HVLineData;
import net.jallanor.texteditor.view.HVTextData;
import net.jallanor.texteditor.view.HVTextEditConfig;

public abstract class BaseTextData
{
    /**
     * Created once per instance and never replaced in this class; subclasses reach it through the
     * protected field.
     */
    protected DrawData drawData = new DrawData();
    protected DrawPositionInfo drawStartPositionInfo = new DrawPositionInfo();
    protected DrawPositionInfo drawEndPositionInfo = new DrawPositionInfo();

    /**
     * Only declared here; the base class neither reads nor writes it.
     */
    protected boolean selecting = false;
    /**
     * Selection start, written only through the protected setters below; startSelect is the one
     * base-class method that writes it.
     */
    private int mSelectStartLinePosition;
    private int mSelectStartCharPosition;

    /**
     * Both handles start null and are not created in this class, so getStartSelect and
     * getEndSelect can return null.
     */
    protected SelectMarkUiView startSelectView = null;
    protected SelectMarkUiView endSelectView = null;

    /**
     * The marked range; either end can be null, before setMark is first called or after clearMark.
     */
    protected TextPosition startMarkPosition = null;
    protected TextPosition endMarkPosition = null;

    public abstract void clearData();
    public abstract void setCanvasSize(Rect rect, int w, int h);
    public abstract void setTextEditConfig(HVTextEditConfig config);

    public abstract void drawView(Canvas canvas, Rect rect, float scale,
                                  ArrayList<DrawLineData> drawLineDataList, ArrayList<HVLineData> lineDataList,
                                  HVCursor cursor);

    /**
     * Returns a list of PrintTextPosition values, each a line index plus a sub-line index, and
     * onPrintDraw takes two of them as the start and end of what to draw.
     */
    public abstract ArrayList<PrintTextPosition> measureDrawLine(Canvas canvas, Rect rect, float scale,
                                                                 ArrayList<HVLineData> lineDataList);

    public abstract void onPrintDraw(Canvas canvas, Rect pageRect, float printMagnifyingPower,
                                     ArrayList<HVLineData> lineDataList,
                                     PrintTextPosition startPrintPosition, PrintTextPosition endPrintPosition);
    /**
     * Every scroll method takes both the logical line list and the draw line list. All but
     * scrollToVisibleCursor return a float PointF; that one returns an integer Point.
     */
    public abstract PointF scrollTo(int x, int y,
                                    ArrayList<HVLineData> lineDataList, ArrayList<DrawLineData> drawLineDataList);
    public abstract PointF scrollToPageDown(ArrayList<HVLineData> lineDataList,
                                            ArrayList<DrawLineData> drawLineDataList);

    public abstract PointF scrollToPageUp(ArrayList<HVLineData> lineDataList,
                                          ArrayList<DrawLineData> drawLineDataList);
    public abstract Point scrollToVisibleCursor(HVCursor cursor,
                                                ArrayList<HVLineData> lineDataList,
                                                ArrayList<DrawLineData> drawLineDataList);
    public abstract boolean checkSelect();
    /**
     * The base version ignores textData and both lists. It only records x as the select-start line
     * position and y as the select-start char position, so an override that calls super keeps the
     * start getters in step.
     */
    public void startSelect(HVTextData textData,
                            ArrayList<HVLineData> lineDataList, ArrayList<DrawLineData> drawLineDataList,
                            int x, int y) {
        setSelectStartLinePosition(x);
        setSelectStartCharPosition(y);
    }
    public abstract void updateSelect(ArrayList<HVLineData> lineDataList, ArrayList<DrawLineData> drawLineDataList,
                                      int x, int y);
    public abstract void stopSelect(HVTextData textData);

    /**
     * Drops both references; getStartMarkPosition and getEndMarkPosition then return null.
     */
    public void clearMark() {
        startMarkPosition = null;
        endMarkPosition = null;
    }

    public DrawPositionInfo getDrawEndPositionInfo() {
        return drawEndPositionInfo;
    }

    public DrawPositionInfo getDrawStartPositionInfo() {
        return drawStartPositionInfo;
    }

    public TextPosition getEndMarkPosition() {
        return endMarkPosition;
    }

    public SelectMarkUiView getEndSelect() {
        return endSelectView;
    }

    protected void setSelectStartCharPosition(int mSelectStartCharPosition) {
        this.mSelectStartCharPosition = mSelectStartCharPosition;
    }

    protected void setSelectStartLinePosition(int mSelectStartLinePosition) {
        this.mSelectStartLinePosition = mSelectStartLinePosition;
    }

    public int getSelectStartCharPosition() {
        return mSelectStartCharPosition;
    }

    public int getSelectStartLinePosition() {
        return mSelectStartLinePosition;
    }

    public TextPosition getStartMarkPosition() {
        return startMarkPosition;
    }

    public SelectMarkUiView getStartSelect() {
        return startSelectView;
    }

    /**
     * Stores both references as given, with no check that start comes before end or that either is
     * non-null.
     */
    public void setMark(TextPosition start, TextPosition end) {
        startMarkPosition = start;
        endMarkPosition = end;
    }

    /**
     * A non-static inner class, so each instance belongs to one BaseTextData. The fields are
     * package-private, so this package can set them directly; getCharPosition returns charPosition.
     */
    public class DrawPositionInfo
    {
        int linePosition;
        int charPosition;

        public int getCharPosition() {
            return charPosition;
        }

        public int getLinePosition() {
            return linePosition;
        }

        /**
         * Sets line and char in one call; these objects have no separate setter for either field.
         */
        public void setPosition(int linePosition, int charPosition) {
            this.linePosition = linePosition;
            this.charPosition = charPosition;
        }
    }
}
