/*
 * Renders a multi-line string onto the sprite's canvas. Each newline-separated line is wrapped to
 * the canvas width and aligned left, right or centered, with an optional outline pass drawn under
 * the fill. Each setter stores its value and redraws the canvas, which clears flashed. The next
 * draw then uploads the canvas once through flash before the base draw.
 */
package net.jallanor.util.glview.sprite;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import javax.microedition.khronos.opengles.GL10;

public class TextSprite extends CanvasSprite {
	private Paint mTextPaint = new Paint();
	private Paint mBackPaint = new Paint();
	private String mText = "";
	
	float strokeWidth = 0;
	int strokeColor = Color.WHITE;
	
	public enum POSITION { LEFT, CENTER, RIGHT };
	POSITION position = POSITION.LEFT;
	
	RectF padding = new RectF(0, 0, 0, 0);
	
	int textColor = Color.WHITE;
	
	public TextSprite(GL10 gl) {
		super(gl);
		
		setBackColor(gl, Color.TRANSPARENT);
		
		mTextPaint.setAntiAlias(true);
	}
	
	private void drawCanvas(GL10 gl) {
		Rect rect = getCanvasSize();
		Canvas canvas = getCanvas();
		
		// Clears to fully transparent first, so text from the previous draw does not show through
		// a transparent back color.
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		
		canvas.drawRect(getCanvasSize(), mBackPaint);
		FontMetrics fontMetrics = mTextPaint.getFontMetrics();
		
		mTextPaint.setAntiAlias(true);
		
		String[] mTexts = mText.split("\n");
		
		// The first baseline sits one ascent below the top padding, and each following line moves
		// down by descent minus ascent.
		float y = Math.abs(fontMetrics.ascent) + padding.top;
		
		float lineHeight = fontMetrics.descent - fontMetrics.ascent;
		
		for (int j=0; j<mTexts.length; j++) {
			String text = mTexts[j];
			int start = 0;
			int end = 0;
			for (boolean flag = true; flag;) {
				float textWidth = mTextPaint.measureText(text, start, end);
				// Extends the run one character at a time while it fits between the paddings, then
				// steps back one on overflow. With a 100 pixel limit and 30 pixel characters, end
				// reaches 4 at 120 pixels and drops back to 3.
				while (textWidth + 0 + padding.left < rect.right - padding.right && end < text.length()) {
					end++;
					textWidth = mTextPaint.measureText(text, start, end);
				}
				
				if (!(textWidth + 0 + padding.left < rect.right - padding.right)) {
					end--;
					// If not even one character fits, drawing stops for all of the remaining text.
					if (end == start) {
						return;
					}
				}
				
				// The outline is drawn before the fill so the fill sits on top of it.
				if (strokeWidth > 0) {
					mTextPaint.setStrokeWidth(strokeWidth);
					mTextPaint.setColor(strokeColor);
					mTextPaint.setStyle(Paint.Style.STROKE);
					if (position == POSITION.LEFT) {
						canvas.drawText(text, start, end, 0, y, mTextPaint);
					} else if (position == POSITION.RIGHT) {
						float width = mTextPaint.measureText(text, start, end);
						canvas.drawText(text, start, end, rect.right - width, y, mTextPaint);
					} else {
						// Centered lines start at half the canvas width minus half the run width.
						float width = mTextPaint.measureText(text, start, end) / 2;
						canvas.drawText(text, start, end, rect.right / 2 - width, y, mTextPaint);
					}
				}
				
				mTextPaint.setStrokeWidth(0);
				mTextPaint.setColor(textColor);
				mTextPaint.setStyle(Paint.Style.FILL);
				if (position == POSITION.LEFT) {
					canvas.drawText(text, start, end, 0, y, mTextPaint);
				} else if (position == POSITION.RIGHT) {
					float width = mTextPaint.measureText(text, start, end);
					canvas.drawText(text, start, end, rect.right - width, y, mTextPaint);
				} else {
					float width = mTextPaint.measureText(text, start, end) / 2;
					canvas.drawText(text, start, end, rect.right / 2 - width, y, mTextPaint);
				}
				
				y += lineHeight;
				
				if (end < text.length()) {
					// The next run begins where this one ended, and end moves one past it so the
					// grow loop starts with one character.
					start = end++;
				} else {
					break;
				}
			}
		}
		
		flashed = false;
	}
	
	boolean flashed = false;
	
	@Override
	public void draw(GL10 gl) {
		// Uploads only after drawCanvas has cleared the flag, so unchanged text is not uploaded
		// again every frame.
		if (!flashed) {
			flash(gl);
			flashed = true;
		}
		super.draw(gl);
	}
	
	public float getTextSize() {
		return mTextPaint.getTextSize();
	}
	
	public void setBackColor(GL10 gl, int color) {
		mBackPaint.setColor(color);
		drawCanvas(gl);
	}
	
	public void setPadding(GL10 gl, RectF rect) {
		padding = rect;
		drawCanvas(gl);
	}
	
	public void setPosition(GL10 gl, POSITION pos) {
		position = pos;
		drawCanvas(gl);
	}
	
	/**
	 * The stroke and typeface setters do not redraw; they take effect at the next redraw caused by
	 * another setter.
	 */
	public void setStrokeColor(int color) {
		strokeColor = color;
	}
	
	public void setStrokeWidth(float width) {
		strokeWidth = width;
	}
	
	public void setText(GL10 gl, String string) {
		mText = string;
		drawCanvas(gl);
	}
	
	public void setTextColor(GL10 gl, int color) {
		textColor = color;
		drawCanvas(gl);
	}
	
	public void setTextSize(GL10 gl, float size) {
		mTextPaint.setTextSize(size);
		drawCanvas(gl);
	}
	
	public void setTypeface(Typeface tf) {
		mTextPaint.setTypeface(tf);
	}
}
