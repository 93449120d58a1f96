/*
 * Provides a vertical, clickable setting row made of a title and a summary text inflated from a
 * layout, with title, summary and key taken from XML attributes. Every constructor ends by calling
 * init, which subclasses can override to build a different layout. The setters only assume that
 * titleView and summaryView were set by whichever init ran.
 */
package net.jallanor.util.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import net.jallanor.util.R;

public class PreferenceItemView extends LinearLayout {

    protected TextView titleView;
    protected TextView summaryView;

    private SharedPreferences mPrefs;
    String key;

    public PreferenceItemView(Context context) {
        super(context);
        init(null);
    }

    public PreferenceItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public PreferenceItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    @TargetApi(21)
    public PreferenceItemView(Context context, AttributeSet attrs, int defStyleAttr, int
            defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    /**
     * Called from every constructor, with attrs null for views made in code; an override runs
     * before its own class's field initializers.
     */
    protected void init(AttributeSet attrs) {
        mPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        setOrientation(VERTICAL);
        setClickable(true);
        setFocusable(true);
        // Inflated with a null parent and then added, so the inflated root becomes the single
        // child of this layout.
        View layout = LayoutInflater.from(getContext()).inflate(R.layout.view_preference_item, null);

        titleView = (TextView) layout.findViewById(R.id.view_preference_item_title);
        summaryView = (TextView) layout.findViewById(R.id.view_preference_item_summary);

        addView(layout);

        // Without attributes the title, summary and key stay unset.
        if(attrs != null) {
            TypedArray typedArray = getContext().obtainStyledAttributes(
                    attrs,
                    R.styleable.PreferenceItemView,
                    0, 0
            );

            setTitle(
                    typedArray.getString(R.styleable.PreferenceItemView_title)
            );
            setSummary(
                    typedArray.getString(R.styleable.PreferenceItemView_summary)
            );

            key = typedArray.getString(R.styleable.PreferenceItemView_key);

            typedArray.recycle();
        }
    }

    public void setSummary(String summary) {
        summaryView.setText(summary);
    }

    public void setSummaryColor(int color) {
        summaryView.setTextColor(color);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setTitleColor(int color) {
        titleView.setTextColor(color);
    }
}
