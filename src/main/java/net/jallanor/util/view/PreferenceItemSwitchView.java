/*
 * A settings row whose Switch keeps a boolean in the default SharedPreferences. init reads the
 * stored value, falling back to the XML value attribute, and sets the switch before attaching
 * checkedListener. From then on, that listener saves each change, swaps the summary and tells
 * changeListener. Detaching removes the listener and remembers the checked state; attaching
 * restores that state and adds the listener back.
 */
package net.jallanor.util.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import net.jallanor.util.R;

/**
 * Row with a Switch bound to a boolean preference under mKey, showing summaryOn or summaryOff to
 * match the state.
 */
public class PreferenceItemSwitchView extends PreferenceItemView {
    Switch switchView;
    String mKey;
    String summaryOn;
    String summaryOff;
    /**
     * A single listener instance, removed and re-added across detach and attach.
     */
    CustomOnCheckedChangeListener checkedListener = new CustomOnCheckedChangeListener();
    OnChangeSwitchListener changeListener;
    private SharedPreferences mPrefs;
    /**
     * Checked state to restore on the next attach; init, setCheck and onDetachedFromWindow keep it
     * equal to the switch.
     */
    private boolean mDetachingSwitchChecked;

    public PreferenceItemSwitchView(Context context) {
        super(context);
    }

    @Override
    protected void init(AttributeSet attrs) {
        mPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());

        setOrientation(LinearLayout.VERTICAL);

        LayoutInflater inflater = LayoutInflater.from(getContext());

        View view;

        view = inflater.inflate(R.layout.view_preference_item_switch, null);

        titleView = (TextView) view.findViewById(R.id.view_preference_item_switch_title);
        summaryView = (TextView) view.findViewById(R.id.view_preference_item_switch_summary);
        switchView = (Switch) view.findViewById(R.id.view_preference_item_switch_switch);

        addView(view);

        // Setup runs with no listener, so loading the stored value neither writes it back nor
        // notifies anyone.
        switchView.setOnCheckedChangeListener(null);

        // The switch gets its own drawable built from the row background's shared state, so it
        // draws the same background with separate bounds and state; the row must already have a
        // background here.
        Drawable d = getBackground().getConstantState().newDrawable();
        switchView.setBackgroundDrawable(d);

        if (attrs != null) {
            TypedArray ta = getContext().obtainStyledAttributes(attrs,
                    R.styleable.PreferenceItemSwitchView, 0, 0);

            setTitle(ta.getString(R.styleable.PreferenceItemSwitchView_title));

            mKey = ta.getString(R.styleable.PreferenceItemSwitchView_key);

            if (mKey != null) {
                // Without a key, the switch keeps its state from the layout.
                boolean defValue = ta.getBoolean(R.styleable.PreferenceItemSwitchView_value, false);
                boolean value = mPrefs.getBoolean(mKey, defValue);
                switchView.setChecked(value);
            }

            mDetachingSwitchChecked = switchView.isChecked();

            summaryOn = ta.getString(R.styleable.PreferenceItemSwitchView_summary_on);
            summaryOff = ta.getString(R.styleable.PreferenceItemSwitchView_summary_off);

            if (switchView.isChecked()) {
                setSummary(summaryOn);
            } else {
                setSummary(summaryOff);
            }

            ta.recycle();
        }

        switchView.setOnCheckedChangeListener(checkedListener);

        return;
    }

    public void enableSwitch(boolean enabled) {
        // Only the switch is enabled or disabled, not the row.
        switchView.setEnabled(enabled);
    }

    public boolean isCheck() {
        return switchView.isChecked();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The state is restored before the listener comes back, so the restore itself is neither
        // saved nor reported.
        switchView.setChecked(mDetachingSwitchChecked);
        switchView.setOnCheckedChangeListener(checkedListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // With the listener removed, changes while detached neither save nor notify; on reattach
        // the state saved here, or the last setCheck value, is restored.
        mDetachingSwitchChecked = switchView.isChecked();
        switchView.setOnCheckedChangeListener(null);
    }


    @Override
    public void setBackground(Drawable d) {
        super.setBackground(d);
        // switchView is null until init runs, so a background set before then reaches only the
        // row.
        if (switchView != null && d != null) {
            Drawable bg = d.getConstantState().newDrawable();
            switchView.setBackgroundDrawable(bg);
        }
    }

    public void setCheck(boolean val) {
        switchView.setChecked(val);
        // Keeps the remembered state equal to val, so the next attach does not reset the switch to
        // an older value.
        mDetachingSwitchChecked = val;
        // Before the row is attached no listener runs, so the summary follows the value here.
        setSummary(val ? summaryOn : summaryOff);
    }

    public void setOnChangeSwitchListener(OnChangeSwitchListener l) {
        changeListener = l;
    }

    /**
     * onChangeSwitcher receives the switch's new checked state.
     */
    public interface OnChangeSwitchListener {
        void onChangeSwitcher(boolean isChanged);
    }

    class CustomOnCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // With a key, the new state is committed synchronously before the summary changes and
            // changeListener hears of it.
            if (mKey != null) {
                SharedPreferences.Editor editor = mPrefs.edit();
                editor.putBoolean(mKey, isChecked);
                editor.commit();
            }
            if (isChecked) {
                setSummary(summaryOn);
            } else {
                setSummary(summaryOff);
            }
            if (changeListener != null) {
                changeListener.onChangeSwitcher(isChecked);
            }
        }
    }

    public PreferenceItemSwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PreferenceItemSwitchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PreferenceItemSwitchView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
}
