/*
 * A settings-style row with a title, a summary and an image, built by inflating
 * view_preference_item_image and filled from XML attributes. init, the hook it overrides from
 * PreferenceItemView, binds the inherited title and summary views plus the image. setImage and
 * getImageView let callers change the picture later.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import net.jallanor.util.R;

public class PreferenceItemImageView extends PreferenceItemView {

    ImageView imageView;
    String mKey;

    private SharedPreferences mPrefs;
    private boolean mDetachingSwitchChecked;


    public PreferenceItemImageView(Context context) {
        super(context);
    }

    @Override
    protected void init(AttributeSet attrs) {
        mPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());

        setClickable(true);
        setFocusable(true);

        setOrientation(LinearLayout.VERTICAL);

        LayoutInflater inflater = LayoutInflater.from(getContext());

        View view;

        // Inflating with no parent drops the layout root's own layout parameters, so addView gives
        // it this LinearLayout's defaults.
        view = inflater.inflate(R.layout.view_preference_item_image, null);

        titleView = (TextView) view.findViewById(R.id.view_preference_item_image_title);
        summaryView = (TextView) view.findViewById(R.id.view_preference_item_image_summary);
        imageView = (ImageView) view.findViewById(R.id.view_preference_item_image_image);

        addView(view);

        // Without XML attributes, the row keeps the texts and image from the layout.
        if (attrs != null) {
            TypedArray ta = getContext().obtainStyledAttributes(attrs,
                    R.styleable.PreferenceItemImageView, 0, 0);

            setTitle(ta.getString(R.styleable.PreferenceItemImageView_title));
            setSummary(ta.getString(R.styleable.PreferenceItemImageView_summary));

            mKey = ta.getString(R.styleable.PreferenceItemSwitchView_key);

            // A resource id of 0 means no image attribute was given, so the layout's image stays.
            final int id = ta.getResourceId(R.styleable.PreferenceItemImageView_image, 0);

            if (id != 0) {
                imageView.setImageResource(id);
            }

            ta.recycle();
        }

        return;
    }

    public ImageView getImageView() {
        return imageView;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    public void setImage(int id) {
        imageView.setImageResource(id);
    }

    public PreferenceItemImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PreferenceItemImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PreferenceItemImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
}
