/*
 * Picks a font file. It gives CommonFileSelectDialog the folder path, the font currently chosen
 * for the given orientation, the label of the leading no-font row and a title fixed at
 * construction, and the base class builds and marks the rows.
 */
package net.jallanor.texteditor.dialog;

import android.app.Activity;

import net.jallanor.texteditor.R;
import net.jallanor.texteditor.util.PreferenceDataUtil;

public class FontSelectDialog extends CommonFileSelectDialog {

    private int mTitleResID;

    //---------------------------------------------------------------------------------------------
    //Constructor
    //---------------------------------------------------------------------------------------------
    public FontSelectDialog(Activity activity, PreferenceDataUtil preferenceDataUtil, int titleResID,
                            boolean isVertical){
        // The FONT_FOLDER kind decides which stored document-tree URI, if any, is listed instead
        // of the plain folder path.
        super(activity, preferenceDataUtil, PreferenceDataUtil.URI_KIND.FONT_FOLDER, isVertical);
        mTitleResID = titleResID;
    }

    //---------------------------------------------------------------------------------------------
    //off: CommonFileSelectDialog
    //---------------------------------------------------------------------------------------------
    @Override
    protected String getFolderPath() {
        return getPreferenceDataUtil().getFontFolderPathName();
    }

    @Override
    protected String getFileName(boolean isVertical) {
        return getPreferenceDataUtil().getFontFileName(isVertical);
    }

    @Override
    public  void show(OnItemSelectListener listener) {
        super.show(mTitleResID, listener);
    }

    @Override
    protected int getEmptyMessageResId() {
        // Label of the first row, with id -1, which stands for no font chosen.
        return R.string.screen_setting_file_setting_font_file_no_font;
    }

}
