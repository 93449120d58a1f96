/*
 * Shows a titled integer setting with up and down image buttons. A tap changes the value by one. A
 * long press starts a runnable that keeps stepping every REPEAT_TIME milliseconds until the finger
 * lifts, the touch is cancelled or the view leaves the window. addValue ignores a step that would
 * leave min..max, and setValue clamps instead. Both write the value to the default shared
 * preferences when a key is set, refresh the summary text and notify the listener. The overridden
 * init builds its own layout in place of the base one and reads title, key, starting count and
 * bounds from XML attributes.
 */
package net.jallanor.util.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import net.jallanor.util.R;

public class PreferenceItemUpDownView extends PreferenceItemView {

    //region メンバ変数
    OnChangeValueListener onChangeValueListener;

    /**
     * Each button gets its own copy of the view's background drawable in init and setBackground,
     * and both are tinted with the title colour.
     */
    ImageView upButton;
    ImageView downButton;

    /**
     * Current setting; changed only through addValue and setValue, and read from preferences in
     * init when a key is given.
     */
    int value;

    /**
     * Inclusive bounds from the max and min attributes, each 0 when absent, so with no attributes
     * every step is refused and setValue pins the value to 0.
     */
    int max;
    int min;

    /**
     * Main-thread handler shared by both buttons; it and the runnable below are assigned after
     * init has already run, which works because they are only used once a touch arrives.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One runnable serves both buttons; the long-click listeners set its step to +1 or -1 before
     * posting it.
     */
    LongTouchRunnable longTouchRunnable = new LongTouchRunnable();
    /**
     * Delay in milliseconds before the first repeat and between later repeats, so a held button
     * moves about ten steps per second.
     */
    private int REPEAT_TIME = 100;

    private SharedPreferences mPrefs;
    /**
     * Preference key from XML; when null nothing is read from or written to preferences.
     */
    String mKey;
    //endregion

    public interface OnChangeValueListener {
        void onChangeValue(int value);
    }

    public PreferenceItemUpDownView(Context context) {
        super(context);
    }

    public PreferenceItemUpDownView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PreferenceItemUpDownView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(21)
    public PreferenceItemUpDownView(Context context, AttributeSet attrs, int defStyleAttr, int
            defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Replaces the base init entirely: it inflates the up/down layout instead of the plain one and
     * points the inherited titleView and summaryView at its views. init is called from the base
     * constructor, before this class's field initializers run, so fields assigned here (buttons,
     * value, bounds, key, prefs) must have no initializers, or those would wipe what init stored.
     */
    @Override
    protected void init(AttributeSet attrs) {
        mPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        setOrientation(VERTICAL);
        View layout = LayoutInflater.from(getContext()).inflate(R.layout.view_preference_item_up_down, null);

        titleView = (TextView) layout.findViewById(R.id.view_preference_item_up_down_title);
        summaryView = (TextView) layout.findViewById(R.id.view_preference_item_up_down_summary);

        //region 上
        upButton = (ImageView) layout.findViewById(R.id.view_preference_item_up_down_up_button);
        upButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addValue(1);
            }
        });
        upButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // ACTION_UP or ACTION_CANCEL stops the repeat started by a long click. Returning
                // false lets the normal click and long-click handling still run.
                if(event.getAction() == MotionEvent.ACTION_UP
                        || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    handler.removeCallbacks(longTouchRunnable);
                }
                return false;
            }
        });
        // A long press posts the runnable after REPEAT_TIME rather than stepping at once;
        // returning true marks the long click as handled, so no click step is added on release.
        upButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                longTouchRunnable.setValue(1);
                handler.postDelayed(longTouchRunnable, REPEAT_TIME);
                return true;
            }
        });
        upButton.setFocusable(true);
        //endregion

        //region 下
        downButton = (ImageView) layout.findViewById(R.id.view_preference_item_up_down_down_button);
        downButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addValue(-1);
            }
        });
        downButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_UP
                        || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    handler.removeCallbacks(longTouchRunnable);
                }
                return false;
            }
        });
        // Same as the up button with a step of -1; whichever button was long-pressed last sets the
        // shared runnable's direction.
        downButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                longTouchRunnable.setValue(-1);
                handler.postDelayed(longTouchRunnable, REPEAT_TIME);
                return true;
            }
        });
        downButton.setFocusable(true);
        //endregion

        addView(layout);

        Drawable background;

        //region 背景色
        background = getBackground();
        // newDrawable builds a separate drawable from the shared constant state, so the two
        // buttons do not share one drawable instance and its state.
        Drawable upDrawable = background.getConstantState().newDrawable();
        upButton.setBackgroundDrawable(upDrawable);
        Drawable downDrawable = background.getConstantState().newDrawable();
        downButton.setBackgroundDrawable(downDrawable);
        //endregion

        if(attrs != null) {
            // Attributes come from the PreferenceItemUpDownView styleable, not the base one, since
            // the base init is not run.
            TypedArray typedArray = getContext().obtainStyledAttributes(
                    attrs,
                    R.styleable.PreferenceItemUpDownView,
                    0, 0
            );

            //region タイトル
            setTitle(
                    typedArray.getString(R.styleable.PreferenceItemUpDownView_title)
            );
            //endregion

            //region キー
            mKey = typedArray.getString(R.styleable.PreferenceItemUpDownView_key);
            //endregion

            //region 値
            int count = typedArray.getInteger(R.styleable.PreferenceItemUpDownView_count, 0);
            // The count attribute is the starting value; with a key, a stored preference wins and
            // count is only the fallback, e.g. count 3 with stored 7 gives 7, and with no stored
            // entry gives 3.
            value = count;

            if(mKey != null) {
                value = mPrefs.getInt(mKey, count);
            }
            //endregion

            //region 最大・最小値
            max = typedArray.getInteger(R.styleable.PreferenceItemUpDownView_max, 0);
            min = typedArray.getInteger(R.styleable.PreferenceItemUpDownView_min, 0);
            //endregion

            setSummary("" + value);

            typedArray.recycle();
        }
    }

    /**
     * Forwards a new background to both buttons as separate drawables, or clears theirs when given
     * null; the null checks guard calls that arrive while the buttons are still unset.
     */
    @Override
    public void setBackground(Drawable background) {
        super.setBackground(background);

        if(upButton != null){
            Drawable upDrawable = background != null ? background.getConstantState().newDrawable() : null;
            upButton.setBackgroundDrawable(upDrawable);
        }

        if(downButton != null) {
            Drawable downDrawable = background != null ? background.getConstantState().newDrawable() : null;
            downButton.setBackgroundDrawable(downDrawable);
        }
    }

    /**
     * Cancels a pending repeat so the runnable does not keep posting itself and stepping the value
     * after the view is gone.
     */
    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(longTouchRunnable);
        super.onDetachedFromWindow();
    }

    /**
     * Applies one step only if the result stays within min..max inclusive; e.g. with min 0, max 10
     * and value 10, a step of +1 gives 11, so the value stays 10. A refused step still saves,
     * refreshes the summary and calls the listener, so a held button at a bound keeps reporting
     * the same value.
     */
    private void addValue(int v) {
        if(min <= (value + v) && (value + v) <= max) {
            value += v;
        }
        if(mKey != null) {
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putInt(mKey, value);
            // commit writes synchronously on the calling thread.
            editor.commit();
        }
        setSummary("" + value);

        if(onChangeValueListener != null)
            onChangeValueListener.onChangeValue(value);
    }

    public void setOnChangeValueListener(OnChangeValueListener listener) {
        onChangeValueListener = listener;
    }

    /**
     * Besides the title text, tints both button images with the same colour; the buttons must
     * already exist, so this needs init to have run.
     */
    @Override
    public void setTitleColor(int color) {
        super.setTitleColor(color);

        upButton.setColorFilter(color);
        downButton.setColorFilter(color);
    }

    /**
     * Clamps instead of rejecting: with min 0 and max 10, 15 becomes 10 and -3 becomes 0. Then
     * saves, updates the summary and notifies exactly as addValue does.
     */
    public void setValue(int value) {
        if(min <= value && value <= max) {
            this.value = value;
        } else if(value < min) {
            this.value = min;
        } else {
            this.value = max;
        }

        if(mKey != null) {
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putInt(mKey, this.value);
            editor.commit();
        }
        setSummary("" + this.value);

        if(onChangeValueListener != null)
            onChangeValueListener.onChangeValue(this.value);
    }

    /**
     * Repeat step for long presses: each run applies value through addValue and re-posts itself
     * after REPEAT_TIME, so it keeps going until a touch up, a cancel or detaching removes it.
     */
    class LongTouchRunnable implements Runnable {
        int value = 0;

        @Override
        public void run() {
            addValue(value);
            handler.postDelayed(longTouchRunnable, REPEAT_TIME);
        }

        public void setValue(int v) {
            value = v;
        }
    }
}
