/*
 * Lays out and draws text as vertical columns that start at the right edge of the text area and
 * run leftward, with optional line numbers stacked above each column. drawData holds the first
 * visible line and the top-right point that drawing starts from. drawView walks the lines from
 * there, records each drawn column's rect in allLines and sets the first and last visible
 * character positions, while scrollTo moves that line and point. computeSelectRect turns a line
 * and character into canvas coordinates, and the selection marks are placed from it.
 * setTextEditConfig and setCanvasSize must run before drawing; measureDrawLine splits lines into
 * print pages for onPrintDraw.
 */
package net.jallanor.texteditor.view.verticaltext;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayList;

import net.jallanor.texteditor.view.DrawLineData;
import net.jallanor.texteditor.view.HVCharData;
import net.jallanor.texteditor.view.HVCursor;
import net.jallanor.texteditor.view.HVLineData;
import net.jallanor.texteditor.view.HVOneLineData;
import net.jallanor.texteditor.view.HVTextData;
import net.jallanor.texteditor.view.HVTextEditConfig;
import net.jallanor.texteditor.view.basetext.BaseTextData;
import net.jallanor.texteditor.view.basetext.PrintTextPosition;
import net.jallanor.texteditor.view.basetext.SelectMarkUiView;
import net.jallanor.texteditor.view.basetext.TextPosition;
import net.jallanor.util.develop.Debug;
import net.jallanor.util.glview.sprite.textedit.CharSetting;

/**
 * 縦書きデータ。
 * @see HVTextData
 */
public class VTextData extends BaseTextData{
    /**
     * Editor settings shared with the rest of the view; drawView briefly changes its
     * mCharIndentation flag while drawing composing text and puts it back afterwards.
     */
    private HVTextEditConfig mTextEditConfig;

    /**
     * Padding around the text area; its left edge plus mCanvasWidth is the right boundary that
     * columns start from and that scrolling tests against.
     */
    private Rect mPaddingRect = new Rect();

    /**
     * One glyph per decimal digit, indexed by digit value and built by setTextEditConfig; the
     * line-number loops index it by each digit, so it must be filled before any drawing.
     */
    HVCharData digitChars[] = new HVCharData[10];

    /**
     * Text area size in pixels, set by setCanvasSize; every line is re-wrapped to it with
     * setCanvasSize before it is measured or drawn.
     */
    private int mCanvasWidth, mCanvasHeight;

    /**
     * 選択位置を維持、表示するようマークをスクロールする。
     * @param dx X軸移動量
     * @param dy Y軸移動量
     */
    private void scrollToSelectMark(float dx, float dy){
        // Moves both marks with the text so they stay on the same characters; the float distance
        // is truncated to int, and a mark that is null is skipped.
        if(startSelectView != null){
            startSelectView.addX((int)dx);
            startSelectView.addY((int)dy);
        }

        if(endSelectView != null){
            endSelectView.addX((int)dx);
            endSelectView.addY((int)dy);
        }
    }

    /**
     * 選択マークをセットする。
     * @param leftTopPosition 位置左上座標
     * @param rightBottomPosition 位置右下座標
     */
    private void setSelectPosition(RectF leftTopPosition,
                                   RectF rightBottomPosition){
        // The start mark sits against the right side of the first selected character and is
        // centred vertically on its top edge.
        startSelectView.setX((int)leftTopPosition.right);
        startSelectView.setY((int)(leftTopPosition.top - (startSelectView.getHeight() / 2)));

        // The end mark's right side meets the left side of the last selected character, and the
        // mark is centred vertically on that character's bottom edge. When one rect is passed for
        // both, as in startSelect, the two marks sit on opposite sides of the same character.
        endSelectView.setX((int)(rightBottomPosition.left - endSelectView.getWidth()));
        endSelectView.setY((int)rightBottomPosition.bottom - (endSelectView.getHeight()/2));
    }

    /**
     * 選択位置の描画矩形を計算する。
     *
     * @param lines    行データ。
     * @param allLines 表示中の行データ。
     * @param line     対象行位置。
     * @param x        対象文字位置。
     * @return 描画する矩形。求められない場合は null。
     */
    protected RectF computeSelectRect(ArrayList<HVLineData> lines,
                                      ArrayList<DrawLineData> allLines, int line, int x) {
        // Stays null only when line lies inside the drawn range yet no entry in allLines has that
        // line position. allLines must hold at least one entry, since its first and last entries
        // are read unconditionally.
        RectF selectRect = null;

        DrawLineData firstLineData = allLines.get(0);
        int firstPosition = firstLineData.getLinePosition();
        DrawLineData lastLineData = allLines.get(allLines.size() - 1);
        int lastPosition = lastLineData.getLinePosition();
        int betweenLineSize = mTextEditConfig.getBetweenLineSize();

        if(line < firstPosition){
            // A copy, so the drawn rect used for hit tests is left as it is. Off-screen columns
            // are wrapped to the current size first, as drawing will wrap them.
            RectF firstRect = new RectF(firstLineData.getRect());
            float lineHeight = 0;
            for(int pos = firstPosition - 1; pos > line; -- pos){
                lines.get(pos).setCanvasSize(mCanvasWidth, mCanvasHeight);
                lineHeight += lines.get(pos).getWidth() + betweenLineSize;
            }

            HVLineData selectLineData = lines.get(line);
            selectLineData.setCanvasSize(mCanvasWidth, mCanvasHeight);
            lineHeight += selectLineData.getWidth() + betweenLineSize;

            // Earlier lines lie to the right, so the line's right edge moves right.
            firstRect.right = firstRect.right + lineHeight;
            //画面外で先頭側

            /*行選択、文字選択開始位置を第一ライン設定*/
            selectRect = selectLineData.measurePosition(x);
            // measurePosition gives the character's rect relative to its column, so it is shifted
            // by the column's right edge and top to get canvas coordinates; the other two branches
            // do the same.
            selectRect.left += firstRect.right;
            selectRect.right += firstRect.right;
            selectRect.top += firstRect.top;
            selectRect.bottom += firstRect.top;
        }else if(line <= lastPosition){
            //画面内
            for(int pos = 0; pos < allLines.size(); ++ pos){
                DrawLineData ldata = allLines.get(pos);
                if(ldata.getLinePosition() == line){
                    selectRect = lines.get(line).measurePosition(x);

                    RectF rect = ldata.getRect();
                    selectRect.left += rect.right;
                    selectRect.right += rect.right;
                    selectRect.top += rect.top;
                    selectRect.bottom += rect.top;
                    return selectRect;
                }
            }
        }else{
            //画面外で後ろ側
            RectF currentRect = new RectF(lastLineData.getRect());
            float lineHeight = 0;
            // Adds the widths and gaps of the columns between the last drawn one and line; nothing
            // is added when line is the column right after it.
            for(int pos = lastPosition + 1; pos < line; ++ pos){
                lines.get(pos).setCanvasSize(mCanvasWidth, mCanvasHeight);
                lineHeight += lines.get(pos).getWidth() + betweenLineSize;
            }

            HVLineData selectLineData = lines.get(line);
            selectLineData.setCanvasSize(mCanvasWidth, mCanvasHeight);
            // Later lines lie to the left: the line's right edge is one gap left of the last
            // drawn line's left edge, less the lines in between.
            currentRect.right = currentRect.left - betweenLineSize - lineHeight;

            selectRect = selectLineData.measurePosition(x);
            selectRect.left += currentRect.right;
            selectRect.right += currentRect.right;
            selectRect.top += currentRect.top;
            selectRect.bottom += currentRect.top;
        }

        return selectRect;
    }

    @Override
    public boolean checkSelect() {
        // Valid only while a drag selection is active and the start mark is not after the end
        // mark, comparing line first and then character; equal positions count as valid, so an
        // empty selection passes.
        if(selecting){
            int startLineNo = startSelectView.getLinePosition();
            int endLineNo = endSelectView.getLinePosition();
            if(startLineNo < endLineNo
                    || (startLineNo == endLineNo
                    && startSelectView.getCharPosition() <= endSelectView.getCharPosition())){
                return true;
            }
        }
        return false;
    }

    @Override
    public void clearData(){
        // Resets to the document's first line, with drawing starting at the right edge of the text
        // area and at the top padding.
        clearMark();
        drawData.setLinePosition(0);
        drawData.setStartPosition(mCanvasWidth + mPaddingRect.left, mPaddingRect.top);
    }

    @Override
    public void drawView(Canvas canvas, Rect canvasSize, float offset, ArrayList<DrawLineData> allLines, ArrayList<HVLineData> lines, HVCursor currentCursor){
        // allLines is rebuilt on each draw, so hit tests and scroll calculations see only the
        // columns drawn this time.
        allLines.clear();

        canvas.drawColor(mTextEditConfig.mNoActiveLinePaint.getColor());

        DrawLineData drawLineData = new DrawLineData();

        // offset shifts only the vertical start; columns still begin at the stored x.
        PointF currentPosition = new PointF(drawData.getStartPosition().x, drawData.getStartPosition().y + offset);

        /*行選択、文字選択開始位置を第一ライン設定*/

        int selectStartLine = -1, selectEndLine = -1, selectStartChar = -1, selectEndChar = -1;
        Paint selectPaint = null;
        boolean ifSelect = false;
        // An active drag selection is shown with the select paint only when its marks are in
        // order; without a drag, the stored mark positions are shown with the mark paint when both
        // exist. If neither applies, ifSelect stays false and no line gets a paint.
        if(selecting){
            ifSelect = checkSelect();
            if(ifSelect){
                selectPaint = mTextEditConfig.mSelectPaint;
                selectStartLine = startSelectView.getLinePosition();
                selectStartChar = startSelectView.getCharPosition();
                selectEndLine = endSelectView.getLinePosition();
                selectEndChar = endSelectView.getCharPosition();
            }
        }else{
            TextPosition startPosition = getStartMarkPosition();
            TextPosition endPosition = getEndMarkPosition();

            if(startPosition != null && endPosition != null){
                selectPaint = mTextEditConfig.mMarkPaint;
                ifSelect = true;
                selectStartLine = startMarkPosition.getLinePosition();
                selectStartChar = startMarkPosition.getCharPosition();
                selectEndLine = endMarkPosition.getLinePosition();
                selectEndChar = endMarkPosition.getCharPosition();
            }
        }

        /*行番号表示*/
        int lineNumberDigit = mTextEditConfig.getNumberLineDigit();
        float lineNumberLineWidth = mTextEditConfig.getLineNumberLineWidth();
        // A horizontal band of height lineNumberLineWidth ends at the text's top, drawn only when
        // the digit count times the text height is positive; the numbers are stacked above it.
        if(lineNumberDigit * mTextEditConfig.getTextHeight() > 0){
            canvas.drawRect(new Rect(0, (int)(currentPosition.y - lineNumberLineWidth),
                                     canvasSize.left + canvasSize.right + mCanvasWidth, (int)currentPosition.y),
                            mTextEditConfig.getLineNumberPaint());
        }

        /*描画*/
        int betweenLineSize = mTextEditConfig.getBetweenLineSize();
        int currentLine = drawData.getLinePosition();
        // 選択範囲外の行では直前の値を引き継ぐ
        int offsetChar = -1, lengthChar = -1;
        HVLineData lastDrawLine = null;
        PointF cursorPosition = null;
        // Draws from the first visible line leftward until the next column would start past the
        // left padding or lines run out; on either exit currentLine is one past the last drawn
        // line.
        for(; currentLine < lines.size(); ++ currentLine){
            drawLineData.setLinePosition(currentLine);
            RectF rect = new RectF();
            rect.top = currentPosition.y;
            rect.right = currentPosition.x;

            HVLineData lineData = lines.get(currentLine);
            lastDrawLine = lineData;
            lineData.setCanvasSize(mCanvasWidth, mCanvasHeight);
            Paint paint = null;

            if(lineNumberDigit > 0){                        //行番号表示処理
                // Digits start one text width left of the column start and are stacked upward from
                // the band, ones digit first. For line index 122 the number is 123: 3 is drawn
                // lowest, 2 above it, then 1 on top, so it reads 123 from top to bottom.
                PointF point = new PointF(currentPosition.x - mTextEditConfig.getTextWidth(),
                        currentPosition.y - lineNumberLineWidth);
                int lineNo = currentLine + 1;

                do{
                    int quotient = lineNo / 10;
                    int mod      = lineNo - (quotient * 10);

                    point.y -= digitChars[mod].getHeight();
                    digitChars[mod].draw(canvas, point);
                    lineNo = quotient;
                }while(lineNo != 0);
            }

            if(ifSelect){
                if(currentLine == selectStartLine){
                    if(selectStartLine == selectEndLine){
                        offsetChar = selectStartChar;
                        lengthChar = selectEndChar;
                        paint = selectPaint;
                    }else{
                        offsetChar = selectStartChar;
                        lengthChar = -1;
                        paint = selectPaint;
                    }
                }else if(currentLine == selectEndLine){
                    offsetChar = 0;
                    lengthChar = selectEndChar;
                    paint = selectPaint;
                }else if((currentLine > selectStartLine) && (currentLine < selectEndLine)){
                    paint = selectPaint;
                    offsetChar = 0;
                    lengthChar = -1;
                }
            }

            // Only the cursor's line passes the cursor's character count, and the point that draw
            // returns for it is kept for the cursor line and composing text below.
            if(currentCursor.isSameLine(currentLine)){    //カーソル位置を描画したあとの位置を記録
                cursorPosition = lineData.draw(canvas,
                                                        currentPosition,
                                                        new int[]{currentCursor.getCharCount()},
                                                        paint,
                                                        offsetChar,
                                                        lengthChar);
            }else{
                lineData.draw(canvas,
                              currentPosition,
                              null,
                              paint,
                              offsetChar,
                              lengthChar);
            }

            // The recorded rect spans from the x before draw to the x after it and covers the full
            // canvas height; computeSelectRect, scrollTo and scrollToVisibleCursor read these
            // rects.
            rect.bottom = rect.top + mCanvasHeight;
            rect.left = currentPosition.x;
            drawLineData.setRect(rect);
            allLines.add(drawLineData);
            // A fresh DrawLineData is needed because allLines keeps a reference to the one just
            // added.
            drawLineData = new DrawLineData();
            currentPosition.x -= betweenLineSize;

            // For the first drawn line only, works out which character sits at the right edge, so
            // drawStartPositionInfo names the first visible character and not just the line.
            if(currentLine == drawData.getLinePosition()){
                ArrayList<HVOneLineData> oneLines = lineData.getOneLineDataList();
                int oneLineSize = oneLines.size();
                DrawLineData firstLine= allLines.get(allLines.size() - 1);
                RectF firstrect = firstLine.getRect();
                int maxChar;
                // Width per sub-column: the column's width plus one gap, divided by its sub-column
                // count. Example: 130 wide with a gap of 10 and two sub-columns gives 70.
                int totalCharWidth = (int)((rect.right - rect.left + betweenLineSize) / oneLineSize);
                // Only the sub-columns right of the canvas's right edge are counted, so the start
                // is the sub-column visible there. For example, a line reaching 300 past that edge
                // with a width of 70 gives 4.
                maxChar = (int)Math.max(0, firstrect.right - (mPaddingRect.left + mCanvasWidth)) / totalCharWidth;
                // Caps the count when it exceeds the number of sub-columns.
                if(oneLines.size() < maxChar){
                    maxChar = oneLines.size() - 1;
                }

                int total = 0;
                // Sums the characters in the sub-columns before the visible one; a sub-column
                // ending in EOF, and the line's final sub-column, each count one character less.
                for(int i = 0; i < maxChar; ++ i){
                    total += oneLines.get(i).getCharCount();

                    if(oneLines.get(i).getLastCharData().isEOF()
                            || (oneLineSize - 1 == i)){
                        total --;
                    }
                }

                drawStartPositionInfo.setPosition(currentLine, total);
            }

            // Stops once the next column would start left of the left padding; the column just
            // drawn is partly visible and stays in allLines.
            if(currentPosition.x < mPaddingRect.left){
                ++ currentLine;
                break;
            }
        } //end of for

        // Finds how far into the last drawn line the view reaches, for drawEndPositionInfo; with
        // nothing drawn the end is (0, 0).
        if(lastDrawLine != null){
            ArrayList<HVOneLineData> oneLines = lastDrawLine.getOneLineDataList();
            int oneLineSize = oneLines.size();
            int totalCharWidth;
            int maxChar;
            {
                DrawLineData lastLine= allLines.get(allLines.size() - 1);
                RectF lastLinerect = lastLine.getRect();
                totalCharWidth = (int)((lastLinerect.right - lastLinerect.left + betweenLineSize) / oneLineSize);
                // Clamped to 1 so the division below is never by zero when the column is narrower
                // than its sub-column count.
                if(totalCharWidth <= 0){
                    totalCharWidth = 1;
                }
                // If the column's left edge is on screen every sub-column counts; otherwise only
                // those right of x = 0. The count is then raised by one to take in the partly
                // visible sub-column and kept within the list size. Example: right edge 150 and
                // width 70 give 2, so 3 sub-columns are summed.
                if(lastLinerect.left >= 0){
                    maxChar = oneLineSize - 1;
                }else{
                    maxChar = (int)(lastLinerect.right - 0) / totalCharWidth;
                }
                maxChar = (oneLines.size() <= maxChar)? oneLines.size() : maxChar + 1;
            }

            int total = 0;
            for(int i = 0; i < maxChar; ++ i){
                total += oneLines.get(i).getCharCount();

                if(oneLines.get(i).getLastCharData().isEOF()
                        || (oneLineSize - 1 == i)){
                    total --;
                }
            }
            // currentLine - 1 is the last drawn line, since the loop leaves currentLine one past
            // it.
            drawEndPositionInfo.setPosition(currentLine - 1, total);
        }else{
            drawEndPositionInfo.setPosition(0, 0);
        }

        if(cursorPosition != null){
            // A vertical bar one text width left of the cursor point, running from the canvas top
            // down past the text height plus offset.
            if(mTextEditConfig.isCursorLineShow()){        //カーソルライン表示
                float linePos;
                linePos = cursorPosition.x - mTextEditConfig.getTextWidth();

                canvas.drawRect(new Rect((int)(linePos),
                        canvasSize.top,
                        (int)(linePos+mTextEditConfig.getCursorLineLineWidth()),
                        (int)(canvasSize.top + offset + mCanvasHeight)),
                        mTextEditConfig.getCursorLinePaint());
            }

            /* 変換可能 未確定文字列表示 */
            String composing = currentCursor.getComposingText();
            if(composing.length() > 0){
                // Indentation is switched off on the shared config while the composing text is
                // laid out and drawn, and restored at the end of this block.
                boolean checkCharIndentation = mTextEditConfig.mCharIndentation;
                mTextEditConfig.mCharIndentation = false;

                // The composing column's height is the canvas height less the distance from the
                // top of the text, below the line-number area, down to the cursor, so its first
                // sub-column wraps at the canvas bottom.
                HVLineData composingLineData = new HVLineData(mTextEditConfig,
                                               mCanvasWidth,
                                               (int)(mCanvasHeight - (cursorPosition.y - lineNumberDigit * mTextEditConfig.getTextHeight() - canvasSize.top)));
                composingLineData.setText(composing);

                //変換中の選択範囲とそれ以外で背景色を分ける
                int changingStartIndex = currentCursor.getSelectComposingStart();
                int changingEndIndex = currentCursor.getSelectComposingEnd();

                ArrayList<HVOneLineData> oneLineDataList = composingLineData.getOneLineDataList();
                int totalIndex = 0;
                // totalIndex counts characters across all sub-columns, so the converting range
                // [start, end) is matched by position in the whole composing string. For example,
                // start 2 and end 4 mark the third and fourth characters.
                for(int i = 0; i < oneLineDataList.size(); ++ i){
                    ArrayList<HVCharData> charDataList = oneLineDataList.get(i).getData();
                    for(int charIndex = 0; charIndex < charDataList.size(); ++ charIndex){
                        HVCharData charData = charDataList.get(charIndex);
                        if((changingStartIndex <= totalIndex) && (totalIndex < changingEndIndex)){
                            charData.setBackColor(mTextEditConfig.mChangingSelectPaint);
                        }else{
                            charData.setBackColor(mTextEditConfig.mChangingPaint);
                        }

                        totalIndex ++;
                    }
                }

                //first line以降の文字をまとめる
                ArrayList<HVCharData> otherChars = new ArrayList<>();
                // Characters that wrapped past the first sub-column are gathered to be laid out
                // again as a new column starting at the top.
                for(int i = 1; i < oneLineDataList.size(); ++ i){
                    otherChars.addAll(oneLineDataList.get(i).getData());
                }

                //first line はキャレット位置を補正
                HVOneLineData firstLineData = oneLineDataList.get(0);
                composingLineData.setText(firstLineData.getData());
                PointF firstCursorPosition;
                // The first sub-column is drawn from the cursor point, one text width further
                // left.
                firstCursorPosition = new PointF(cursorPosition.x - mTextEditConfig.getTextWidth(), cursorPosition.y);
                firstLineData.draw(canvas, firstCursorPosition, null, null, 0, -1, false);

                // The remaining characters start one gap left of the first sub-column and at the
                // top of the text area below the line numbers, with the full canvas height to wrap
                // in.
                cursorPosition.x = firstCursorPosition.x - betweenLineSize;
                cursorPosition.y = canvasSize.top + lineNumberDigit * mTextEditConfig.getTextHeight();
                if(otherChars.size() > 0){
                    HVLineData otherLine = new HVLineData(mTextEditConfig, mCanvasWidth, mCanvasHeight);
                    otherLine.setText(otherChars);
                    otherLine.draw(canvas, cursorPosition, null, null, 0, -1, false);
                }

                mTextEditConfig.mCharIndentation = checkCharIndentation;
            }
        } //end of 変換可能 未確定文字列表示
    }

    @Override
    public ArrayList<PrintTextPosition> measureDrawLine(Canvas canvas, Rect canvasSize, float offset,
                                        ArrayList<HVLineData> lines){
        // Splits the document into print pages: each sub-column takes one text width plus one gap
        // across the page, and a page is closed when the next one would not fit. Each entry ends
        // up holding the last sub-column placed on its page.
        ArrayList<PrintTextPosition> printTextPositionList = new ArrayList<PrintTextPosition>();
        PrintTextPosition printTextPosition = new PrintTextPosition(0, 0);

        DrawLineData drawLineData = new DrawLineData();

        PointF currentPosition = new PointF(drawData.getStartPosition().x, drawData.getStartPosition().y + offset);

        /*行番号表示*/
        int lineNumberDigit = mTextEditConfig.getNumberLineDigit();
        float lineNumberLineWidth = mTextEditConfig.getLineNumberLineWidth();
        // The line-number band and digits are drawn with the same steps as in drawView.
        if(lineNumberDigit * mTextEditConfig.getTextHeight() > 0){
            canvas.drawRect(new Rect(0, (int)(currentPosition.y - lineNumberLineWidth),
                                     canvasSize.left + canvasSize.right + mCanvasWidth, (int)currentPosition.y),
                            mTextEditConfig.getLineNumberPaint());
        }

        float drawPadding = 0.0f;
        int lastSubLine = 0;

        /*描画*/
        int betweenLineSize = mTextEditConfig.getBetweenLineSize();
        for(int lineIndex = 0; lineIndex < lines.size(); ++ lineIndex){
            RectF rect = new RectF();
            rect.top = currentPosition.y;
            rect.right = currentPosition.x;

            HVLineData lineData = lines.get(lineIndex);
            lineData.setCanvasSize(mCanvasWidth, mCanvasHeight);

            if(lineNumberDigit > 0){                        //行番号表示処理
                PointF point = new PointF(currentPosition.x - mTextEditConfig.getTextWidth(),
                                          currentPosition.y - lineNumberLineWidth);
                int lineNo = lineIndex + 1;

                do{
                    int quotient = lineNo / 10;
                    int mod      = lineNo - (quotient * 10);

                    point.y -= digitChars[mod].getHeight();
                    digitChars[mod].draw(canvas, point);
                    lineNo = quotient;
                }while(lineNo != 0);
            }

            ArrayList<HVOneLineData> twoLines = lineData.getOneLineDataList();
            for(int subLineIndex = 0; subLineIndex < twoLines.size(); ++ subLineIndex){
                // Example: canvas width 100, text width 20, gap 10. drawPadding goes 0, 30, 60,
                // 90; at 90 the test 110 < 100 fails, so the fourth sub-column starts a new page,
                // giving three per page. The first sub-column of a new page is stored by the
                // constructor and then overwritten while more fit.
                if(mTextEditConfig.getTextWidth() + drawPadding < mCanvasWidth){
                    drawPadding += mTextEditConfig.getTextWidth() + betweenLineSize;
                    printTextPosition.setLinePosition(lineIndex);
                    printTextPosition.setSubLinePosition(subLineIndex);
                }else{
                    printTextPositionList.add(printTextPosition);
                    printTextPosition = new PrintTextPosition(lineIndex, subLineIndex);
                    drawPadding = mTextEditConfig.getTextWidth() + betweenLineSize;
                }
            }

            lastSubLine = twoLines.size() - 1;
        }

        // Adds the last, unfinished page, ending at the final line's last sub-column; with no
        // lines drawPadding stays 0 and the list is empty.
        if(drawPadding > 0){
            printTextPosition.setLinePosition(lines.size() - 1);
            printTextPosition.setSubLinePosition(lastSubLine);
            printTextPositionList.add(printTextPosition);
        }

        return printTextPositionList;
    }

    @Override
    public void onPrintDraw(Canvas canvas, Rect canvasSize, float offset,
                    ArrayList<HVLineData> lines,
                    PrintTextPosition startPosition, PrintTextPosition endPosition){
        // Draws the lines from startPosition's line to endPosition's line, with sub-column limits
        // applied only on those two lines.
        PointF currentPosition = new PointF(drawData.getStartPosition().x, drawData.getStartPosition().y + offset);

        /*行番号表示*/
        int lineNumberDigit = mTextEditConfig.getNumberLineDigit();
        float lineNumberLineWidth = mTextEditConfig.getLineNumberLineWidth();
        if(lineNumberDigit * mTextEditConfig.getTextHeight() > 0){
            canvas.drawRect(new Rect(0, (int)(currentPosition.y - lineNumberLineWidth),
                                     canvasSize.left + canvasSize.right + mCanvasWidth, (int)currentPosition.y),
                            mTextEditConfig.getLineNumberPaint());
        }

        /*描画*/
        int betweenLineSize = mTextEditConfig.getBetweenLineSize();
        for(int lineIndex = startPosition.getLinePosition();
            lineIndex <= endPosition.getLinePosition(); ++ lineIndex){
            RectF rect = new RectF();
            rect.top = currentPosition.y;
            rect.right = currentPosition.x;

            HVLineData lineData = lines.get(lineIndex);
            lineData.setCanvasSize(mCanvasWidth, mCanvasHeight);

            if(lineNumberDigit > 0){                        //行番号表示処理
                PointF point = new PointF(currentPosition.x - mTextEditConfig.getTextWidth(),
                                          currentPosition.y - lineNumberLineWidth);
                int lineNo = lineIndex + 1;

                do{
                    int quotient = lineNo / 10;
                    int mod      = lineNo - (quotient * 10);

                    point.y -= digitChars[mod].getHeight();
                    digitChars[mod].draw(canvas, point);
                    lineNo = quotient;
                }while(lineNo != 0);
            }

            // On the start line drawing begins at the start sub-column and runs to the end
            // sub-column if the page ends on the same line, else to the line's last sub-column;
            // the end line runs from sub-column 0; lines between are drawn whole.
            if(lineIndex == startPosition.getLinePosition()){
                if(lineIndex == endPosition.getLinePosition()){
                    lineData.draw(canvas, currentPosition, null, null, 0, 0,
                                  startPosition.getSubLinePosition(), endPosition.getSubLinePosition());
                }else{
                    int length = lineData.getOneLineDataList().size();
                    lineData.draw(canvas, currentPosition, null, null, 0, 0,
                            startPosition.getSubLinePosition(), length - 1);
                }
            }else if(lineIndex == endPosition.getLinePosition()){
                lineData.draw(canvas, currentPosition, null, null, 0, 0,
                              0, endPosition.getSubLinePosition());
            }else{
                lineData.draw(canvas, currentPosition, null, null, 0, 0);
            }

            // As in drawView, only the gap between columns is subtracted here.
            currentPosition.x -= betweenLineSize;
        }
    }

    @Override
    public PointF scrollTo(int dx, int dy, ArrayList<HVLineData> lines,
                           ArrayList<DrawLineData> allLines){
        // A positive dx moves the text left by dx to bring earlier columns in from the right; a
        // negative one moves it right to bring later columns in from the left. The move is limited
        // to the text left off screen on that side, and the returned x is 0 when nothing moves.
        int betweenLineSize = mTextEditConfig.getBetweenLineSize();

        if(dx != 0){
            if(dx > 0){ //Left側 未表示領域 先頭
                DrawLineData currentDrawLineData = allLines.get(0);
                if( (currentDrawLineData.getLinePosition() != 0)
                        || !(mPaddingRect.left + mCanvasWidth >= currentDrawLineData.getRect().right) ){
                    boolean ifScroll = false;
                    float currentPos = currentDrawLineData.getRect().left;

                    int linePos = currentDrawLineData.getLinePosition();
                    // From the first drawn column's left edge, adds each earlier column's width
                    // and gap until the text past the right boundary covers dx.
                    for(; linePos >= 0; -- linePos){
                        currentPos += (lines.get(linePos).getWidth() + betweenLineSize);
                        if(currentPos - (mPaddingRect.left + mCanvasWidth) >= dx){
                            ifScroll = true;
                            break;
                        }
                    }

                    if(ifScroll || (linePos != -1)){
                        // nop
                    }else{
                        // Not enough text off screen, so dx is cut to what lies past the right
                        // boundary. For example, 50 past it with a request of 120 moves 50.
                        dx = (int)(currentPos - (mPaddingRect.left + mCanvasWidth));
                        ifScroll = true;
                    }

                    if(ifScroll){
                        scrollToSelectMark(-dx, 0);

                        float currentWidth = lines.get(drawData.getLinePosition()).getWidth();
                        currentPos = drawData.getStartPosition().x - currentWidth - dx;
                        linePos = drawData.getLinePosition();
                        for(; linePos >= 0; -- linePos){
                            float newPos = currentPos + lines.get(linePos).getWidth();
                            if((newPos > mPaddingRect.left + mCanvasWidth) || (linePos == 0)){
                                drawData.setLinePosition(linePos);
                                drawData.setStartPosition(newPos, drawData.getStartPosition().y);
                                break;
                            }else{
                                newPos += betweenLineSize;
                            }
                            currentPos = newPos;
                        }
                    }else{
                        dx = 0;
                    }
                }else{
                    //スクロール不要
                    dx = 0;
                }
            }else{  //Right側 未表示領域
                // From here dx holds the distance as a positive number, and that is the value
                // returned, so a fully allowed request of -40 returns 40.
                dx *= -1;
                DrawLineData currentDrawLineData = allLines.get(allLines.size() - 1);
                // No scroll is needed when the last drawn column is the document's last line and
                // its left edge is no further left than the left padding plus one text width.
                if( (currentDrawLineData.getLinePosition() != lines.size() - 1)
                        || !(mPaddingRect.left + mTextEditConfig.getTextWidth() <=
                                currentDrawLineData.getRect().left)){
                    float localDx = dx;
                    boolean ifScroll = false;
                    float currentPos = currentDrawLineData.getRect().right;

                    int linePos = currentDrawLineData.getLinePosition();
                    // From the last drawn column's right edge, subtracts each later column's width
                    // and gap until the text left of the left limit covers dx.
                    for(; linePos < lines.size(); ++ linePos){
                        currentPos -= (lines.get(linePos).getWidth() + betweenLineSize);
                        if(mPaddingRect.left + mTextEditConfig.getTextWidth() - currentPos >= localDx){
                            ifScroll = true;
                            break;
                        }
                    }

                    if(ifScroll || (linePos != lines.size())){
                        // nop
                    }else{
                        // Cut to the text lying left of the left limit when the document runs out
                        // first.
                        dx = (int)(mPaddingRect.left + mTextEditConfig.getTextWidth() - currentPos);
                        ifScroll = true;
                    }

                    if(ifScroll){
                        scrollToSelectMark(dx, 0);

                        // Moves the start right by dx, then drops leading columns that now lie
                        // wholly right of the right boundary, advancing the first line and moving
                        // the start left by each dropped column's width and gap.
                        drawData.setStartPosition(drawData.getStartPosition().x + dx,
                                drawData.getStartPosition().y);
                        linePos = drawData.getLinePosition();
                        for(; linePos < lines.size(); ++ linePos){
                            float lineWidth = lines.get(linePos).getWidth();

                            if(drawData.getStartPosition().x - lineWidth > mPaddingRect.left + mCanvasWidth){
                                drawData.setLinePosition(drawData.getLinePosition() + 1);
                                drawData.setStartPosition(drawData.getStartPosition().x - lineWidth - betweenLineSize,
                                        drawData.getStartPosition().y);
                            }else{
                                break;
                            }
                        }
                    }else{
                        dx = 0;
                    }
                }else{
                    //スクロール不要
                    dx = 0;
                }
            }
        }

        return new PointF(dx, 0);
    }

    @Override
    public PointF scrollToPageDown(ArrayList<HVLineData> lines, ArrayList<DrawLineData> allLines){
        // A negative canvas width brings later columns in from the left, one text-area width at a
        // time, within scrollTo's limits.
        return scrollTo(-mCanvasWidth, 0, lines, allLines);
    }

    @Override
    public PointF scrollToPageUp(ArrayList<HVLineData> lines, ArrayList<DrawLineData> allLines){
        // A positive canvas width brings earlier columns in from the right, one text-area width at
        // a time, within scrollTo's limits.
        return scrollTo(mCanvasWidth, 0, lines, allLines);
    }

    @Override
    public Point scrollToVisibleCursor(HVCursor cursor, ArrayList<HVLineData> lines,
                                       ArrayList<DrawLineData> allLines){
        // Returns the x scroll needed to bring the cursor into view: positive when it lies past
        // the right side, negative when past the left, and 0 when it is already visible or on a
        // drawn column between the first and last.
        Point scrollPoint = new Point();
        float scrollDistance = 0;

        int cursorLine = cursor.getLineCount();
        int cursorChar = cursor.getCharCount();
        int betweenLineSize = mTextEditConfig.getBetweenLineSize();


        DrawLineData firstDrawLine= allLines.get(0);
        DrawLineData lastDrawLine= allLines.get(allLines.size() - 1);

        if(cursorLine == firstDrawLine.getLinePosition()){
            RectF line = lines.get(cursorLine).measurePosition(cursorChar);
            // Example: a first-column right edge of 500 and a cursor rect right of -10 give 490;
            // with a canvas width of 480 the result is 10. Otherwise a left edge below 0 gives
            // that negative amount.
            float startPos = firstDrawLine.getRect().right + line.right;
            if(startPos > mCanvasWidth){
                scrollDistance = startPos - mCanvasWidth;
            }else{
                startPos = firstDrawLine.getRect().right + line.left;
                if(startPos < 0){
                    scrollDistance = startPos;
                }
            }
        }else if(cursorLine == lastDrawLine.getLinePosition()){
            RectF line = lines.get(cursorLine).measurePosition(cursorChar);
            // On the last drawn column only overflow past x = 0 on the left is checked.
            float startPos =lastDrawLine.getRect().right + line.left;
            if(startPos < 0){
                scrollDistance = startPos;
            }
        }else if(cursorLine < firstDrawLine.getLinePosition()){   //first より前にカーソル位置がある。
            // Estimates the cursor column's position by adding, for each column from the one
            // before the first drawn down through the cursor's own, its sub-column count times
            // text width plus gap; only a positive overshoot past the right boundary is kept.
            float startPos = firstDrawLine.getRect().right;
            for(int lineIndex = firstDrawLine.getLinePosition() - 1;lineIndex >= cursorLine; -- lineIndex){
                HVLineData lineData = lines.get(lineIndex);
                lineData.setCanvasSize(mCanvasWidth, mCanvasHeight);
                startPos += lineData.getOneLineDataList().size()
                        * (mTextEditConfig.getTextWidth() + betweenLineSize);
            }
            RectF cursorPosition = lines.get(cursorLine).measurePosition(cursorChar);
            float margin = cursorPosition.right + startPos - (mPaddingRect.left + mCanvasWidth);

            if(margin < 0){
                margin = 0;
            }

            scrollDistance = margin;
        }else if(cursorLine > lastDrawLine.getLinePosition()){    //last より後にカーソル位置がある。
            // Mirrors the case above leftward: subtracts the same amount for each column from the
            // last drawn up to but not including the cursor's, and keeps only a negative amount
            // past the left padding.
            float startPos = (lastDrawLine.getRect().right);
            for(int lineIndex = lastDrawLine.getLinePosition(); lineIndex < cursorLine; ++ lineIndex){
                HVLineData lineData = lines.get(lineIndex);
                lineData.setCanvasSize(mCanvasWidth, mCanvasHeight);
                startPos -= lineData.getOneLineDataList().size()
                        * (mTextEditConfig.getTextWidth() + betweenLineSize);
            }
            RectF cursorPosition = lines.get(cursorLine).measurePosition(cursorChar);
            float margin = cursorPosition.left + startPos - mPaddingRect.left;

            if(margin > 0){
                margin = 0;
            }

            scrollDistance = margin;
        }

        // The distance is truncated to int, so a fraction of a pixel is dropped.
        scrollPoint.set((int)scrollDistance, 0);
        return scrollPoint;
    }

    @Override
    public void setCanvasSize(Rect padding, int width, int height){
        // The start point is reset to the right edge and top of the new text area, but the first
        // visible line is kept.
        mPaddingRect = new Rect(padding);
        drawData.setStartPosition(mPaddingRect.left + width, mPaddingRect.top);
        mCanvasWidth = width;
        mCanvasHeight = height;
    }

    @Override
    public void setTextEditConfig(HVTextEditConfig config){
        mTextEditConfig = config;
        // The digit glyphs take their settings from a clone, and each digit's CharSetting below is
        // added through that clone's setting manager.
        HVTextEditConfig digitConfig = mTextEditConfig.clone();

        /*行番号用*/
        for(int index = 0; index < digitChars.length; ++ index){
            // Builds the digit character from its index, so digitChars[3] holds '3', drawn with
            // the line-number paint.
            char c[] = {(char)('0' + index)};
            String str = new String(c);
            CharSetting charSetting = new CharSetting(str, 90, 0f, 0f);

            //新たにCharSettingを追加
            digitConfig.getCharSettingManager().addSetting(str, charSetting);
            digitChars[index] = new HVCharData(digitConfig);
            digitChars[index].setChar(c);
            digitChars[index].setTextPaint(mTextEditConfig.getLineNumberPaint());
        }

        // Sets a start point that setCanvasSize or clearData later replaces; if this runs after
        // setCanvasSize, the start stays here until one of those runs again.
        drawData.setStartPosition(-mTextEditConfig.getTextWidth(), 0);
    }

    /**
     * 指定開始位置からの選択モードを開始する。
     * @param view 親Ui View
     * @param allLines 表示されている全Line。
     * @param lines 全Line。
     * @param line 対象行位置。
     * @param x 位置。
     */
    @Override
    public void startSelect(HVTextData view,
                            ArrayList<HVLineData> lines,
                            ArrayList<DrawLineData> allLines,
                            int line, int x){
        // Calls the base class first; the marks are created only when no selection is active, and
        // both are placed on the same character's rect so the range starts empty.
        super.startSelect(view, lines, allLines, line, x);

        //選択中でない場合に限り選択開始
        if(!selecting){
            //選択ポジションの計算
            RectF selectPosition = computeSelectRect(lines, allLines, line, x);
            // If no rect is found, an error is logged and selecting stays false, so no marks are
            // added.
            if(selectPosition != null){
                selecting = true;

                //開始位置から選択モード
                startSelectView = new SelectMarkUiView(view, line, x);
                startSelectView.setBitmap(mTextEditConfig.mBitmapSelectStart);
                // These offsets match setSelectPosition: the start mark is anchored at its
                // vertical centre, the end mark at its right side and vertical centre.
                startSelectView.setOffset(new PointF(0, startSelectView.getHeight() / 2));
                view.addChild(startSelectView);

                endSelectView = new SelectMarkUiView(view, line, x);
                endSelectView.setBitmap(mTextEditConfig.mBitmapSelectEnd);
                endSelectView.setOffset(new PointF(endSelectView.getWidth(), endSelectView.getHeight() / 2));
                view.addChild(endSelectView);

                setSelectPosition(selectPosition, selectPosition);
            }else{
                Debug.Error("選択文字の描画位置がとれないのはおかしい");
            }
        }
    }

    @Override
    public void stopSelect(HVTextData view){
        if(selecting){
            // Does nothing when no selection is active; otherwise both marks leave the view and
            // the fields are cleared, so checkSelect and drawView stop showing the selection.
            view.removeChild(startSelectView);
            view.removeChild(endSelectView);
            startSelectView = null;
            endSelectView = null;
            selecting = false;
        }
    }

    @Override
    public void updateSelect(ArrayList<HVLineData> lines,
                             ArrayList<DrawLineData> allLines,
                             int line, int x){
        RectF leftTop, rightBottom;

        // Both rects are recomputed from the line and character stored in each mark, so this must
        // only run while selecting, when both marks exist.
        leftTop = computeSelectRect(lines, allLines,
                                    startSelectView.getLinePosition(), startSelectView.getCharPosition());
        rightBottom = computeSelectRect(lines, allLines,
                                        endSelectView.getLinePosition(), endSelectView.getCharPosition());

        setSelectPosition(leftTop, rightBottom);
    }
}
