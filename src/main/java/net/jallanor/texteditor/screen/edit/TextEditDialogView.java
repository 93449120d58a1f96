/*
 * Hosts a TextFileData's editor inside a ToolDialogView whose title is the file name.
 * createContentView caches the content container. addParent and removeParent move the file's root
 * view into and out of that container. show then makes the editor view visible and focuses it. The
 * key passed to the base class is built from the file name.
 */
package net.jallanor.texteditor.screen.edit;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.jallanor.texteditor.R;
import net.jallanor.texteditor.screen.TextFileData;

/**
 * Description: 文本编辑对话框对象
 */
public class TextEditDialogView extends ToolDialogView {
    private TextFileData mTextFileData;
    private LinearLayout mTextContentLinearLayout;

    public TextEditDialogView(Activity activity, TextFileData textFileData) {
        // textFileData must be non-null, because its name is read before the field is set.
        super(activity, "TextEdit" + textFileData.getFileName());
        mTextFileData = textFileData;
    }

    /**
     * Requires createContentView to have run first. ViewGroup.addView throws if the root view
     * still has another parent, so removeParent must be called on the old dialog before the view
     * moves here.
     */
    public void addParent() {
        View rootView = mTextFileData.getRootView();
        mTextContentLinearLayout.addView(rootView);
    }

    @Override
    protected View createContentView() {
        // The content container is cached for later addParent and removeParent calls.
        View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_text_edit, null);
        mTextContentLinearLayout = contentView.findViewById(R.id.window_text_edit_content);
        return contentView;
    }

    @Override
    protected View findDragImageView(View wholeView) {
        return (ImageView) wholeView.findViewById(R.id.window_text_edit_drag_button);
    }

    @Override
    protected LinearLayout createRootLinearLayout(View wholeView) {
        LinearLayout rootLinearLayout = wholeView.findViewById(R.id.window_text_edit_root);
        requestDefaultFocus();
        return rootLinearLayout;
    }

    @Override
    protected View findTitleBarView(View wholeView) {
        return wholeView.findViewById(R.id.window_text_edit_title_bar);
    }

    @Override
    protected View findTitleView(View wholeView) {
        TextView titleTextView = wholeView.findViewById(R.id.window_text_edit_title_textView);
        // Sets the file name as the title when the view is found; updateTitleView repeats this
        // later.
        titleTextView.setText(mTextFileData.getFileName());
        return titleTextView;
    }

    /**
     * Detaches the root view so another container can add it.
     */
    public void removeParent() {
        View rootView = mTextFileData.getRootView();
        mTextContentLinearLayout.removeView(rootView);
    }

    @Override
    protected void requestDefaultFocus() {
        // Two chained 100 ms posts: first the dialog view takes focus, and about 200 ms after the
        // call the editor view takes it.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                getView().requestFocus();
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mTextFileData.getHVTextEditView().requestFocus();
                    }
                }, 100L);
            }
        }, 100L);
    }

    @Override
    public void setOnCloseClickListener(View.OnClickListener onCloseClickListener) {
        getView().findViewById(R.id.window_text_edit_close_button).setOnClickListener(onCloseClickListener);
    }

    @Override
    public void show(View.OnClickListener onCloseClickListener) {
        // After the base show, the editor is made visible and focused at once, without waiting for
        // the delayed focus; invalidateUiView is then called on it.
        super.show(onCloseClickListener);
        requestFocus();
        mTextFileData.getHVTextEditView().setVisibility(View.VISIBLE);
        mTextFileData.getHVTextEditView().requestFocus();
        mTextFileData.getHVTextEditView().invalidateUiView();
    }

    /**
     * Re-reads the file name from mTextFileData on each call, so the title follows the name it
     * currently holds.
     */
    @Override
    protected void updateTitleView(View titleView) {
        ((TextView)titleView).setText(mTextFileData.getFileName());
    }
}
