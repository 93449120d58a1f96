/*
 * Draws multi-line text inside a UiView's rectangle, with an optional outline and left, right or
 * centred alignment, and measures the height that text needs. Text is kept as a list of hard lines
 * split on newlines. onDrawView walks those lines downward from a baseline taken from the cached
 * font metrics, and it wraps lines only in LEFT mode. The paint and its cached FontMetrics are
 * shared by measuring and drawing, so the setters for size and typeface refetch the metrics.
 */
package net.jallanor.util.uiview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Typeface;

import java.util.ArrayList;

public class UiTextView extends UiView
{
	Paint paint;
	Paint.FontMetrics fontMetrics;
	/**
	 * One entry per newline-separated piece; wrapping to the view width happens at draw and
	 * measure time and is never stored here.
	 */
	ArrayList<String> lines = new ArrayList<String>();
	
	int textColor;
	private int mStrokeWidth; // 縁取りの幅
	private int mStrokeColor; // 縁取りの色
	
	public enum POSITION{
		LEFT,
		CENTER,
		RIGHT,
	};
	POSITION position;
	/**
	 * Extra pixels added below each drawn row, on top of the font's top-to-bottom height.
	 */
	int lineSpacing = 2;

	public UiTextView() {
		super();
		
		this.paint = new Paint();
		this.fontMetrics = this.paint.getFontMetrics();
		this.textColor = Color.BLACK;
		this.mStrokeWidth = 0;
		this.mStrokeColor = 0;
		this.position = POSITION.LEFT;
	}

	private static final int TEXT_PADDING = 4;
	public void addText(String text)
	{
		// String.split drops trailing empty pieces, so "a\n" adds one line while "a\n\nb" adds
		// three, the middle one empty.
		String[] array = text.split("\n");
		for(int i = 0; i < array.length; ++i){
			lines.add(array[i]);
		}
	}
	
	public String getText()
	{
		String ret = "";
		for(int i = 0; i < lines.size(); ++i){
			ret += lines.get(i);
			if(i + 1 < lines.size()){
				ret += "\n";
			}
		}
		return ret;
	}
	
	/**
	 * 1文字の高さを取得
	 */
	public float getTextHeight(){
		return fontMetrics.bottom - fontMetrics.top;
	}
	
	public float getTextHeightDescentAscent(){
		return fontMetrics.descent - fontMetrics.ascent;
	}
	
	public float measureText(String text){
		return this.paint.measureText(text);
	}
	
	/**
	 * 全てのテキストを指定幅に収めるときに必要な高さを測る
	 * @param width 指定幅
	 * @return 必要な高さ(単位はpixel)
	 */
	public int measureTextHeight(int width){
		// 1文字の高さを取得
		int height = (int)(fontMetrics.bottom - fontMetrics.top);
		int textHeight = 0;
		
		// text
		for(int i = 0; i < lines.size(); ++i){
			String line_text = lines.get(i);
			
			int cutLen = Integer.MAX_VALUE;
			// Each pass takes the longest prefix of the remaining text that fits in width, and the
			// line ends when the remainder is empty and breakText returns 0. Example: a font
			// height of 20, lineSpacing 2 and a line split into three rows add 66. An empty line,
			// or a width too narrow for its first character, adds nothing.
			for(int cutIndex = 0; cutLen != 0; cutIndex += cutLen){
				String text = line_text.substring(cutIndex);

				cutLen = paint.breakText(text, true, width, null);
				if(cutLen == 0){
					break;
				}

				textHeight += height + this.lineSpacing;
			}
		}
		
		return textHeight;
	}

	@Override
	public void onDrawView(Canvas canvas)
	{
		super.onDrawView(canvas);
		
		getRect();
		// The clip cuts off rows running past the view's edges; restore removes it so views drawn
		// afterwards are unaffected.
		canvas.save();
		canvas.clipRect(getRect());
		
		// 1文字の高さを取得
		int line_height = (int)(fontMetrics.bottom - fontMetrics.top);
		int x = getX();
		// fontMetrics.top is negative, so the first baseline sits that far below the view's top;
		// top -18 with getY() 100 gives 118.
		int y = (int)(getY() - fontMetrics.top);
		int width = getWidth();
		// text
		for(int i = 0; i < lines.size(); ++i)
		{
			String line_text = lines.get(i);
			// Only LEFT wraps, with the same loop as measureTextHeight. RIGHT and CENTER draw each
			// hard line whole and advance one row even for an empty line.
			if(position == POSITION.LEFT){
				int cutLen = Integer.MAX_VALUE;
				for(int cutIndex = 0; cutLen != 0; cutIndex += cutLen){
					String text = line_text.substring(cutIndex);

					cutLen = paint.breakText(text, true, width, null);
					if(cutLen == 0){
						break;
					}

					int endIndex = cutIndex + cutLen;
					String line = line_text.substring(cutIndex, endIndex);
					// The outline is drawn first with STROKE so the fill drawn next covers its
					// inner half; a zero stroke width skips it.
					if(mStrokeWidth != 0){
						paint.setStrokeWidth(mStrokeWidth);
						paint.setStyle(Style.STROKE);
						paint.setColor(mStrokeColor);
						canvas.drawText(line,
								x,
								y,
								this.paint);
					}
					paint.setStrokeWidth(0);
					paint.setStyle(Style.FILL);
					paint.setColor(textColor);
					canvas.drawText(line,
							x,
							y,
							this.paint);
					y += line_height + this.lineSpacing;
				}
			}
			else if(position == POSITION.RIGHT){
				float text_width = paint.measureText(line_text);
				if(mStrokeWidth != 0){
					paint.setStrokeWidth(mStrokeWidth);
					paint.setStyle(Style.STROKE);
					paint.setColor(mStrokeColor);
					canvas.drawText(line_text,
							x + width - text_width,
							y,
							this.paint);
				}
				paint.setStrokeWidth(0);
				paint.setStyle(Style.FILL);
				paint.setColor(textColor);
				canvas.drawText(line_text,
						x + width - text_width,
						y,
						this.paint);
				y += line_height + this.lineSpacing;
			}
			else{
				// Free space is split evenly: width 200 and text width 120 start the line at x +
				// 40.
				float text_width = paint.measureText(line_text);
				int start_x = (int)(x + (width - text_width) / 2);
				if(mStrokeWidth != 0){
					paint.setStrokeWidth(mStrokeWidth);
					paint.setStyle(Style.STROKE);
					paint.setColor(mStrokeColor);
					canvas.drawText(line_text,
							start_x,
							y,
							this.paint);
				}
				paint.setStrokeWidth(0);
				paint.setStyle(Style.FILL);
				paint.setColor(textColor);
				canvas.drawText(line_text,
						start_x,
						y,
						this.paint);
				y += line_height + this.lineSpacing;
			}
		}
		
		canvas.restore();
	}
	
	public void setPosition(POSITION position){
		this.position = position;
	}

	public void setStrokeColor(int strokeColor) {
		mStrokeColor = strokeColor;
	}

	public void setStrokeWidth(int strokeWidth) {
		this.mStrokeWidth = strokeWidth;
	}

	/**
	 * onDrawView sets the style itself before each draw, so this value lasts only until the next
	 * draw.
	 */
	public void setStyle(Style style) {
		paint.setStyle(style);
	}

	/**
	 * staticテキストの設定
	 * @param context
	 * @param resId
	 */
	public void setText(Context context, int resId){
		setText(context.getString(resId));
	}
	
	public void setTextColor(int color){
		this.textColor = color;
		this.paint.setColor(color);
		this.fontMetrics = this.paint.getFontMetrics();
	}
	
	/**
	 * Row height and first baseline come from the cached metrics, so they must be refetched after
	 * the size changes.
	 */
	public void setTextSize(int textSize){
		this.paint.setTextSize(textSize);
		this.fontMetrics = this.paint.getFontMetrics();
	}

	public void setTypeface(Typeface typeface) {
		paint.setTypeface(typeface);
		this.fontMetrics = this.paint.getFontMetrics();
	}

	public void setText(String text) {
		lines.clear();
		addText(text);
	}
}
