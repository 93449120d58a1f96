/*
 * Image view that is clickable and focusable even in touch mode and takes focus on its first
 * touch, so both touch and key navigation can reach it. Every constructor runs the same setup.
 */
package net.jallanor.texteditor.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

public class FocusableImageView extends AppCompatImageView {
	public FocusableImageView(Context context) {
		super(context);
		onInit();
	}
	
	private void onInit() {
		// クリック可能に
		setClickable(true);
		
		// フォーカス可能に
		setFocusable(true);
		// タッチモードでのフォーカスを可能に
		setFocusableInTouchMode(true);
		
		setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Focus is requested before the touch is handled; returning false lets normal
				// click handling continue.
				if (!isFocused()) {
					requestFocus();
				}
				return false;
			}
		});
	}
	
	public FocusableImageView(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		onInit();
	}
	
	public FocusableImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		onInit();
	}
	
}
