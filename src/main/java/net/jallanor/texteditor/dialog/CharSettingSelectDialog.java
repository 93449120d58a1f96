/*
 * Picks a character-setting file. It gives CommonFileSelectDialog the folder path, the file
 * currently chosen for the given orientation, the label of the leading no-file row and a title
 * fixed at construction, and the base class builds and marks the rows.
 */
package net.jallanor.texteditor.dialog;

import android.app.Activity;

import net.jallanor.texteditor.R;
import net.jallanor.texteditor.util.PreferenceDataUtil;

public class CharSettingSelectDialog extends CommonFileSelectDialog {

    private int mTitleResID;

    //---------------------------------------------------------------------------------------------
    //Constructor
    //---------------------------------------------------------------------------------------------
    public CharSettingSelectDialog(Activity activity, PreferenceDataUtil preferenceDataUtil,
                                   int titleResID, boolean isVertical){
        // The CHARA_FOLDER kind decides which stored document-tree URI, if any, is listed instead
        // of the plain folder path.
        super(activity, preferenceDataUtil, PreferenceDataUtil.URI_KIND.CHARA_FOLDER, isVertical);
        mTitleResID = titleResID;
    }

    //---------------------------------------------------------------------------------------------
    //off: CommonFileSelectDialog
    //---------------------------------------------------------------------------------------------
    @Override
    protected String getFolderPath() {
        return getPreferenceDataUtil().getCharSettingFolderPathName();
    }

    @Override
    protected String getFileName(boolean isVertical) {
        return getPreferenceDataUtil().getCharSettingFileName(isVertical);
    }

    @Override
    public  void show(OnItemSelectListener listener) {
        // Uses the title resource fixed at construction.
        super.show(mTitleResID, listener);
    }

    @Override
    protected int getEmptyMessageResId() {
        // Label of the first row, with id -1, which stands for no file chosen.
        return R.string.screen_setting_file_setting_char_setting_file_no_font;
    }
}
