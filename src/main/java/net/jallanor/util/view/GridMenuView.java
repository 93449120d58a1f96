/*
 * Lays out CellData objects as a grid of equal-width columns inside one view and passes drawing
 * and touch input to them. onMeasure gives each cell the column width and grows the height to fit
 * the summed row heights. onLayout then places the cells row by row, and onDraw asks each one to
 * paint itself. Touches are hit-tested against each cell's getRect, and activeCell remembers the
 * last cell hit so it can be cancelled when the finger leaves it.
 */
package net.jallanor.util.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

import net.jallanor.util.develop.Debug;

public class GridMenuView extends View {

    private final int wrapContent = -2;

    private Rect mRect;
    /**
     * Columns per row; every width is divided by it, so it must be at least 1.
     */
    private int mColumnSize = 1;
    private ArrayList<CellData> mCellDataList;

    public GridMenuView(Context context) {
        super(context);

        mRect = new Rect();
        mCellDataList = new ArrayList<>();

    }

    public GridMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mRect = new Rect();
        mCellDataList = new ArrayList<>();
    }

    public GridMenuView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        mRect = new Rect();
        mCellDataList = new ArrayList<>();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public GridMenuView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        mRect = new Rect();
        mCellDataList = new ArrayList<>();

    }

    private void initView(Context context) {

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        for (int i = 0; i < mCellDataList.size(); i++) {
            CellData item = mCellDataList.get(i);

            item.onDraw(canvas);
        }

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        mRect = new Rect(left, top, right, bottom);
        // Cells are placed from zero in this view's own coordinates, so left and right serve only
        // to give the width.
        int width = right - left;

        int colSize = mColumnSize;
        // Integer division leaves any remainder unused at the right: width 301 over 3 columns
        // gives cells 100 wide, ending at 300.
        int cellWidth = width / colSize;
        int rowSize = -1;

        int itemHeight = 0;
        int rowTop = 0;
        boolean isRun = true;
        // start "full" so the first item opens the first row
        int col = colSize;
        for (int i = 0; isRun; ) {
            if (i >= mCellDataList.size()) {
                isRun = false;
                continue;
            }
            CellData item = mCellDataList.get(i);
            // A full row starts a new one, whose height comes from its first item; every cell in
            // the row shares that top and bottom.
            if (col >= colSize) {
                col = 0;
                rowSize++;
                rowTop += itemHeight;
                itemHeight = item.getHeight();
            }
            int l = col * cellWidth;
            col++;
            // The row's top is the sum of the heights of the rows above it. Example: rows of
            // height 40 and 60 put row 2 at 100.
            int t = rowTop;
            int r = col * cellWidth;
            int b = rowTop + itemHeight;

            item.onLayout(changed, l, t, r, b);

            i++;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        int customWidth = widthSize;
        int customHeight = heightSize;

        // Each cell is measured first at the column width, for example 300 over 3 columns gives
        // 100, so its height is ready below.
        int childWidth = customWidth / mColumnSize;

        for (int i = 0; i < mCellDataList.size(); i++) {
            CellData item = mCellDataList.get(i);
            item.onMeasure(childWidth);
        }

        int colSize = mColumnSize;
        int rowSize = 0;

        int rowHeight = 0;

        // As in onLayout, only each row's first item sets the row height: five items in 2 columns
        // sum the heights of items 0, 2 and 4.
        for (int i = 0; i < mCellDataList.size(); i += colSize) {
            CellData item = mCellDataList.get(i);
            rowHeight = item.getHeight();
            rowSize += rowHeight;
        }
        // Width is always the spec size whatever its mode; height is the larger of the spec size
        // and the summed rows.
        if (rowSize > customHeight) {
            customHeight = rowSize;
        }

        setMeasuredDimension(customWidth, customHeight);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        float x = event.getX();
        float y = event.getY();
        CellData item = null;
        int i = 0;
        // The first cell in list order wins; the comparisons are strict, so a point exactly on an
        // edge, such as x equal to rect.left, misses.
        for (; i < mCellDataList.size(); i++) {
            item = mCellDataList.get(i);
            Rect rect = item.getRect();
            boolean left = rect.left < x;
            boolean right = x < rect.right;
            boolean top = rect.top < y;
            boolean bottom = y < rect.bottom;

            if (left && right) {
                if (top && bottom) {
                    break;
                }
            }
        }
        if (i == mCellDataList.size()) {
            item = null;
        }
        Debug.Develop("onTouchEvent action=" + event.getAction() + " i=" + i);
        //前回イベント該当セルとことなるなら、キャンセルを飛ばす
        if (activeCell != null
                && activeCell != item) {
            // A copy carries the cancel so the caller's event keeps its own action; recycle
            // returns the copy to the pool.
            MotionEvent dummyEvent = MotionEvent.obtain(event);
            dummyEvent.setAction(MotionEvent.ACTION_CANCEL);
            activeCell.onTouchEvent(dummyEvent);
            dummyEvent.recycle();
        }

        boolean result;
        if (i == mCellDataList.size()) {
            Debug.Develop("onTouchEvent NO action=" + event.getAction() + " i=" + i);
            result = false;
            activeCell = null;
        } else {
            Debug.Develop("onTouchEvent HIT action=" + event.getAction() + " i=" + i);
            result = item.onTouchEvent(event);
            activeCell = item;
        }

        // With no hit, or a cell that declined, the base View handles the event.
        if (!result) {
            result = super.onTouchEvent(event);
        }
        return result;
    }

    CellData activeCell = null;

    public void setCellData(ArrayList<CellData> list) {
        mCellDataList = list;
    }

    /**
     * Only cells in the list at this moment get the listener; a list given later to setCellData
     * does not.
     */
    public void setCellDataListener(CellData.CellDataListener listener) {

        for (int i = 0; i < mCellDataList.size(); i++) {
            CellData item = mCellDataList.get(i);
            item.setCellDataListener(listener);
        }
    }

    public void setColumnSize(int size) {
        mColumnSize = size;
    }
}
