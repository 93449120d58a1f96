/*
 * A settings row that shows a title and the currently chosen entry, and on tap opens a
 * ListPickerDialog to choose another. Entries and entryValues from XML are parallel arrays: the
 * picked index selects the text shown as summary and the value stored as a string under key in the
 * default SharedPreferences. init finds the starting index from the stored value, onClick runs the
 * picker, and callers learn of a pick or a cancel through their own listeners.
 */
package net.jallanor.util.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import net.jallanor.util.R;
import net.jallanor.util.picker.ListPickerDialog;

public class PreferenceItemListView extends PreferenceItemView implements View.OnClickListener {

    private SharedPreferences mPrefs;
    private String mKey;
    /**
     * Parallel arrays: index i of mEntries is the text shown for value i of mEntryValues.
     */
    private CharSequence[] mEntries;
    private CharSequence[] mEntryValues;

    private View.OnClickListener mOnClickListener;
    private View.OnClickListener mOnCancelListener;

    /**
     * Index of the current choice into both arrays, also passed to the picker when it opens.
     */
    private int mIndex;

    public PreferenceItemListView(Context context) {
        super(context);
    }

    @Override
    protected void init(AttributeSet attrs) {
        mPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());

        setOrientation(LinearLayout.VERTICAL);

        setClickable(true);
        setFocusable(true);

        // The base listener is set to this row because setOnClickListener is overridden to store a
        // caller's listener instead of replacing the tap handling.
        super.setOnClickListener(this);

        LayoutInflater inflater = LayoutInflater.from(getContext());

        View view;

        view = inflater.inflate(R.layout.view_preference_item, null);

        titleView = (TextView) view.findViewById(R.id.view_preference_item_title);
        summaryView = (TextView) view.findViewById(R.id.view_preference_item_summary);

        addView(view);

        if (attrs != null) {
            TypedArray ta = getContext().obtainStyledAttributes(attrs,
                    R.styleable.PreferenceItemListView, 0, 0);

            setTitle(ta.getString(R.styleable.PreferenceItemListView_title));
            setSummary(ta.getString(R.styleable.PreferenceItemListView_summary));

            mKey = ta.getString(R.styleable.PreferenceItemListView_key);

            mEntries = ta.getTextArray(R.styleable.PreferenceItemListView_entries);
            mEntryValues = ta.getTextArray(R.styleable.PreferenceItemListView_entryValues);

            String defaultEntry = ta.getString(R.styleable.PreferenceItemListView_defaultEntry);

            // Index 0 is used when the stored value, or defaultEntry when none is stored, matches no
            // entryValue.
            mIndex = 0;

            if (defaultEntry != null || mKey != null) {
                // Example: entryValues s and l, entries Small and Large, and a stored l give
                // mIndex 1 and the summary Large.
                String key = mPrefs.getString(mKey, defaultEntry);

                for (int i = 0; i < mEntryValues.length; i++) {
                    if (mEntryValues[i].equals(key)) {
                        mIndex = i;
                        break;
                    }
                }
            }

            // Both arrays are read here, so whenever attributes are given they must include
            // entries and entryValues.
            setSummary(mEntries[mIndex].toString());

            ta.recycle();
        }

        return;
    }

    @Override
    public void onClick(View v) {
        final ListPickerDialog dialog = new ListPickerDialog(getContext());

        dialog.setTitle(titleView.getText().toString());
        dialog.setEntries(mEntries);

        ListPickerDialog.CallBack callBack;
        callBack = new ListPickerDialog.CallBack() {

            @Override
            public void OnClickListener(final int which) {
                // With no key, the choice changes only the index and summary and nothing is
                // stored; commit writes synchronously before the caller's listener runs.
                if (mKey != null) {
                    String value = mEntryValues[which].toString();
                    SharedPreferences.Editor editor = mPrefs.edit();
                    editor.putString(mKey, value);
                    editor.commit();
                }
                mIndex = which;

                setSummary(mEntries[mIndex].toString());

                dialog.dismiss();
                // The caller's listener fires only after a pick, not on the tap that opened the
                // dialog.
                if (mOnClickListener != null) {
                    mOnClickListener.onClick(PreferenceItemListView.this);
                }
            }

            @Override
            public void OnCancelListener() {
                // Cancelling keeps the previous index and summary.
                if (mOnCancelListener != null) {
                    mOnCancelListener.onClick(PreferenceItemListView.this);
                }
            }
        };
        dialog.setOnClickListener(callBack);
        dialog.show(mIndex);
    }

    @Override
    public void setOnClickListener(final OnClickListener l) {
        mOnClickListener =l;
    }

    
    public void setOnCancelListener(final OnClickListener l) {
        mOnCancelListener =l;
    }

    public PreferenceItemListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PreferenceItemListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PreferenceItemListView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
}
