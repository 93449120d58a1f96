/*
 * Assembles a bar graph out of child views: one bar and one caption per slot, horizontal grid
 * lines with labels, a polyline and a draggable value slider. Each setter stores its input and
 * then reruns graphViewLayout, which rebuilds the grid views, re-adds the slider and recomputes
 * every rectangle from the current size, so callers never position children themselves. Bars,
 * captions and the polyline are created only in setGraphCount. Sizes given in dp are converted to
 * pixels once during construction.
 */
package net.jallanor.util.uiview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;

import net.jallanor.util.util.DpDx;

public class UiBarGraphView extends UiView {

  DpDx dpConverter;
  int counts = 24;
  /**
   * Sizes in dp; the pixel fields on the next line hold their converted values and are the ones
   * layout reads.
   */
  int textSizeDp = 10, textGapDp = 2, sliderHeightDp = 30, lineHeightDp = 3;
  int textSize, textGap, sliderHeight, lineHeight;
  /**
   * Height in pixels reserved below the bars for the captions.
   */
  int underTextHeight = 24;

  /**
   * One bar per graph slot; after setGraphCount its length always matches graphTexts.
   */
  UiBarView[] bars;
  UiTextView[] graphTexts;
  UiPolyLineView polyLineView;
  UiBarSliderView slider = new UiBarSliderView();

  /** 縞々となるGrid. 上下端から1つずつ含む */
  UiBarView[] gridLines ;
  /**
   * Label views paired index by index with gridLines and verticalTexts; both arrays are discarded
   * and recreated on every layout pass.
   */
  UiTextView[] verticalTextViews;
  String[] verticalTexts;

  public UiBarGraphView (Context context) {
    onInit (context);
  }

  private void onInit (Context context) {

    // Pixel sizes must be ready before the calls below, because setGraphCount and the layout pass
    // read textSize, textGap, sliderHeight and lineHeight.
    dpConverter = new DpDx (context);
    textSize = dpConverter.dpToDx (textSizeDp);
    textGap = dpConverter.dpToDx (textGapDp);
    sliderHeight = dpConverter.dpToDx (sliderHeightDp);
    lineHeight = dpConverter.dpToDx (lineHeightDp);

    // Runs a layout while bars is still null, so only the grid is built here; the default three
    // labels give two equal gaps between the top and bottom lines.
    setVerticalTexts(new String[]{"100","50",""});

    // Creates 24 bars, captions and the polyline, then lays them out.
    setGraphCount(24);
    setBackGroundColor(Color.WHITE);

    for(int i = 0 ; i < counts ; i ++){
      setGraphText(i, "");
      setGraphTextSize(textSize);
    }
    slider.setLineHeight(lineHeight);
    slider.setTextSize(textSize);
    // Pushes the default value of 50 into the slider and lays everything out again with it.
    setCurrentCount(currentCount);
  }

  /**
   * Expects at least two labels, because layout spaces the grid lines by dividing by length minus
   * one; label 0 sits on the top line.
   */
  public void setVerticalTexts(String[] verticalTexts) {
    this.verticalTexts = verticalTexts;
    graphViewLayout(getX(), getY(), getWidth(), getHeight());
  }

  /**
   * Each padding is a tenth of the view height, e.g. 30 px for a 300 px view.
   */
  public int getTopPaddingSize(){
    return getHeight()/10;
  }

  public int getBottomPaddingSize(){
    return getHeight()/10;
  }

  public void setGraphTextSize(int size) {
    for(int i = 0 ; i < graphTexts.length ; i ++){
      graphTexts[i].setTextSize(size);
    }
  }


  public void setBackGroundColor(int color){
    setColor(color);
  }

  /**
   * Removes the old bars, captions and polyline from the children before building count new ones,
   * so repeated calls do not pile up views. New bars start at 0 and keep UiBarView's default max
   * of 100 until setMaxCount is called again. The polyline's draw-enable flag is carried over from
   * the previous instance and starts out true.
   */
  public void setGraphCount(int count){
    counts = count;

    if(bars != null){
      for(int i = 0 ; i < bars.length ; i ++){
        removeChild(bars[i]);
      }
    }

    if(graphTexts != null){
      for(int i = 0 ; i < graphTexts.length ; i ++){
        removeChild(graphTexts[i]);
      }
    }

    if(polyLineView != null){
      removeChild(polyLineView);
    }

    bars = new UiBarView[count];
    for(int i = 0 ; i < bars.length ; i ++){
      bars[i] = new UiBarView();
      bars[i].setColor(Color.rgb(39, 93, 144));
      bars[i].setCount(0);
      addChild(bars[i]);
    }

    graphTexts = new UiTextView[count];
    for(int i = 0 ; i < graphTexts.length ; i ++){
      graphTexts[i] = new UiTextView();
      graphTexts[i].setTextColor(Color.BLACK);
      graphTexts[i].setPosition(UiTextView.POSITION.CENTER);
      addChild(graphTexts[i]);
    }
    setGraphTextSize(textSize);

    boolean isDrawEnablePoly = true;
    if(polyLineView != null){
      isDrawEnablePoly = polyLineView.getDrawEnable();
    }
    polyLineView = new UiPolyLineView();
    polyLineView.setDrawEnable(isDrawEnablePoly);
    addChild(polyLineView);
    graphViewLayout(getX(), getY(), getWidth(), getHeight());
  }

  public int getGraphCount() {
    return counts;
  }

  public void setGraphText(int i, String text){
    // Indexes past the end are ignored.
    if(i < graphTexts.length) {
      graphTexts[i].setText(text);
    }
  }

  /**
   * High out-of-range indexes are ignored; the bar clamps the count to its own max, and a full
   * layout follows so the polyline picks up the change.
   */
  public void setCount(int index, int count) {
    if(index < bars.length) {
      bars[index].setCount(count);
      graphViewLayout(getX(), getY(), getWidth(), getHeight());
    }
  }

  int maxCount = 100;
  /**
   * Stored for the slider's scale and pushed to every existing bar; the slider only sees it on the
   * next layout pass.
   */
  public void setMaxCount(int max){
    maxCount = max;
    for(int i = 0 ; i < bars.length ; i ++){
      bars[i].setMax(max);
    }
  }

  @Override
  public void setRect(int x, int y, int width, int height) {
    super.setRect(x, y, width, height);
    // Every resize reruns layout against the new rectangle.
    graphViewLayout(x, y, width, height);
  }

  /**
   * Lays out in order the grid lines with labels, then bars, captions, polyline points and slider,
   * then the polyline itself. The grid part combines the passed origin with getWidth and
   * getHeight, while the bar part uses the passed size.
   */
  void graphViewLayout(int viewX, int viewY, int viewWidth, int viewHeight){
    int offsetX = 0;
    int spaceX = 0;
    // offsetX and spaceX are both zero, so fullWidth equals viewWidth.
    int fullWidth = viewWidth+offsetX-spaceX;


    int topPadding = getTopPaddingSize();
    int bottomPadding = getBottomPaddingSize();
    int underTextHeight = getUnderTextHeight();

    /** 縞々の表示*/
    if (verticalTexts != null) {
      int length = verticalTexts.length;

      // 一度すべて削除
      if(verticalTextViews != null){
        for(int i = 0 ; i < verticalTextViews.length ; i ++) {
          UiTextView view = verticalTextViews[i];
          removeChild(view);
          verticalTextViews[i] = null;
        }
      }
      if(gridLines != null){
        for(int i = 0 ; i < gridLines.length ; i ++) {
          UiBarView view = gridLines[i];
          removeChild(view);
          gridLines[i] = null;
        }
      }

      verticalTextViews = new UiTextView[length];
      gridLines = new UiBarView[length];
      // Example: height 300 gives 30 px paddings and 24 px for captions, and three labels give
      // (300 - 30 - 30 - 24) / 2 = 108 px between lines.
      int spaceHeight = (getHeight() - topPadding - bottomPadding - underTextHeight)/(length-1);

      for (int i = 0; i < length; i++) {
        gridLines[i] = new UiBarView();
        gridLines[i].setRect(viewX, viewY + spaceHeight * i + topPadding, getWidth(), 2);
        gridLines[i].setColor(Color.rgb(179, 205, 255));
        addChild(0, gridLines[i]);

        verticalTextViews[i] = new UiTextView();
        verticalTextViews[i].setTextSize(textSize);
        int textHeight = (int) verticalTextViews[i].getTextHeight();/*Text Height取得のため*/
        // The label's top sits textSize plus textGap above its grid line, so the text stands just
        // over the line.
        verticalTextViews[i].setRect(viewX, viewY + spaceHeight * i + topPadding - textSize - textGap, getWidth(), textHeight);
        verticalTextViews[i].setText(verticalTexts[i]);
        addChild(1, verticalTextViews[i]);
      }
    }


    /** バーグラフ表示*/
    int[] polyX;
    int[] polyY;
    if(bars != null && graphTexts != null) {

      int top = viewY + topPadding;
      // Each slot gets the integer share of the width and the remainder is split to both sides:
      // width 500 with 24 slots gives 20 px slots, 20 px left over and a 10 px left margin.
      int barSpaceX = (fullWidth) / counts;
      int adjSpaceX = (fullWidth - barSpaceX * counts);
      int left = viewX + offsetX + adjSpaceX / 2;
      // 隣のバーとの間を2px空ける
      int barWidth = barSpaceX - 2;
      // What remains after both paddings and the caption band, 216 px in the 300 px example.
      int barHeight = viewHeight - topPadding - bottomPadding - underTextHeight;

      polyX = new int[bars.length];
      polyY = new int[bars.length];
      // totalCount accumulates counts, so polyline point i reflects the sum of bars 0 through i,
      // not bar i alone.
      int totalCount = 0;
      for (int i = 0; i < bars.length; i++) {
        bars[i].setRect(left + i * barSpaceX, top, barWidth, barHeight);

        totalCount += bars[i].getCount();
        int max = bars[i].getMax();

        // Each point's X is the horizontal centre of its bar.
        polyX[i] = left + i * barSpaceX + barWidth / 2;

        //////////// グラフ１：バーの高さ 逆転層
        int posY = top + barHeight - (barHeight * totalCount / max);
        // Screen Y grows downward, so the point is measured up from the bar bottom: running total
        // 50 with max 100 and bar height 216 gives top + 108.
        polyY[i] = posY;
      }

      for (int i = 0; i < graphTexts.length; i++) {
        int textHeight = (int) graphTexts[i].getTextHeight();/*Text Height取得のため*/
        // Each caption is two slots wide and starts half a slot left of its slot, so its centre
        // falls on the slot centre; it sits textGap below the bar bottom.
        graphTexts[i].setRect(left + barSpaceX * i - barSpaceX / 2, top + barHeight + textGap, barSpaceX * 2, textHeight);
      }

      // Removing before adding keeps a single slider instance among the children across passes.
      removeChild(slider);
      // Maps the bar top to value 0 and the bar bottom to maxCount; the slider inverts this when
      // dragged, so higher positions give larger values.
      slider.setMinY(top, 0);
      slider.setMaxY(top + barHeight, maxCount);
      slider.setX(left);
      // Puts the slider's bottom edge, where its line is drawn, at the value's height: value 50 of
      // 100 over 216 px puts the bottom at top + 108.
      slider.setY(top + (barHeight-(barHeight*slider.getCurrentValue()/maxCount)-sliderHeight));

      // Spans all slots, leaving out the leftover margin.
      slider.setWidth(fullWidth-adjSpaceX);
      slider.setHeight(sliderHeight);

      //スライダーの着く場所
      addChild(slider);
    }
    else {
      // Without bars the polyline gets null point arrays.
      polyX = null;
      polyY = null;
    }

    /** 折れ線の表示 */
    if(polyLineView != null) {
      // Covers the whole view because the points were computed with the view origin included.
      polyLineView.setRect(viewX, viewY, viewWidth, viewHeight);
      polyLineView.setPolyLines(polyX,polyY);
    }
  }

  public int getUnderTextHeight(){
    return underTextHeight;
  }

  @Override
  public void onDrawView(Canvas canvas) {
    super.onDrawView (canvas);
  }

  public int getGraphLineCount() {
    return bars.length;
  }

  public void setPolyLineVisible(boolean visible) {
    // Changes only the current polyline; setGraphCount carries this flag over to its replacement.
    polyLineView.setDrawEnable(visible);
  }

  int currentCount = 50;

  /**
   * Stores the value, hands it to the slider, then relayouts so the slider moves to the matching
   * height.
   */
  public void setCurrentCount(int current) {
    currentCount = current;
    slider.setCurrentValue(currentCount);
    this.graphViewLayout(getX(), getY(), getWidth(), getHeight());
  }

  public int getCurrentCount(){
    // Reads from the slider rather than currentCount, so a value set by dragging is returned.
    return slider.getCurrentValue();
  }

}
