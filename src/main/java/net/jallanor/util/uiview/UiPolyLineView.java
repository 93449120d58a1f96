/*
 * Draws an open polyline: a filled circle of circleRadius at each point and a line segment between
 * each consecutive pair, both red. The points are held as parallel x and y arrays copied from the
 * caller.
 */
package net.jallanor.util.uiview;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

public class UiPolyLineView extends  UiView{

	int[]xs;
	int[]ys;
	int circleRadius = 10;
	Paint linePaint;
	Paint pointPaint;
	
	public UiPolyLineView(){
		linePaint = new Paint();
		linePaint.setColor(Color.RED);
		linePaint.setStrokeWidth(5);
		pointPaint = new Paint();
		pointPaint.setColor(Color.RED);
	}
	
	@Override
	public void onDrawView(Canvas canvas) {
		if(xs != null){
			for(int i=0;i<xs.length;i++){
				canvas.drawCircle(xs[i], ys[i], circleRadius, pointPaint);
			}
			// n points give n - 1 segments, so a single point draws only its circle.
			for(int i=0;i<xs.length-1;i++){
				canvas.drawLine(xs[i], ys[i], xs[i+1], ys[i+1], linePaint);
			}
		}   
	}
	
	public void setCircleRadius(int r){
		circleRadius = r;
	}

	public void setPolyLines(Point[]ps){
		xs = new int[ps.length];
		ys = new int[ps.length];
		for(int i=0;i<xs.length;i++){
			xs[i] = ps[i].x;
			ys[i] = ps[i].y;
		}
	}
	
	public void setStrokeWidth(int width) {
		linePaint.setStrokeWidth(width);
	}

	public void setPolyLines(int[]x, int[]y){
		// Arrays of unequal length are ignored, and the previous points stay in place.
		if(x.length == y.length){
			xs = new int[x.length];
			ys = new int[x.length];
			for(int i=0;i<xs.length;i++){
				xs[i] = x[i];
				ys[i] = y[i];
			}
		}
	}
}
