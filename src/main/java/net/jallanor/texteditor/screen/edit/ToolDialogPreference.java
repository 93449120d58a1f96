/*
 * Stores one tool dialog's window position and size, plus a used flag, in the default shared
 * preferences. Every key is prefixed by mPrefix, so dialogs with different prefixes keep separate
 * values. getToolWindowSize falls back to a centred window of half the screen when nothing is
 * stored. setToolWindowSize and setUsed write values, and reset removes all five keys so the
 * defaults return.
 */
package net.jallanor.texteditor.screen.edit;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.DisplayMetrics;

import androidx.preference.PreferenceManager;

public class ToolDialogPreference {

    private Context mContext;

    private SharedPreferences mPrefs;
    private String mPrefix;

    public static final String DIALOG_SETTING_TOOL_WINDOW_ONE_USE_KEY = "dialog_setting_tool_window_one_use_key";
    public static final String DIALOG_SETTING_TOOL_WINDOW_X_KEY = "dialog_setting_tool_window_x_key";
    public static final String DIALOG_SETTING_TOOL_WINDOW_Y_KEY = "dialog_setting_tool_window_y_key";
    public static final String DIALOG_SETTING_TOOL_WINDOW_W_KEY = "dialog_setting_tool_window_w_key";
    public static final String DIALOG_SETTING_TOOL_WINDOW_H_KEY = "dialog_setting_tool_window_h_key";

    public ToolDialogPreference(Context context, String prefix) {
        mContext = context;

        mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        mPrefix = prefix;
    }

    public Rect getToolWindowSize() {
        Resources lResources = mContext.getResources();
        DisplayMetrics lDisplayMetrics = lResources.getDisplayMetrics();

        // The default size is half the display in each direction; a 1080 by 1920 screen gives 540
        // by 960, placed at 270, 480 to centre it.
        int lViewWidth = (int)(lDisplayMetrics.widthPixels * 0.5f);
        int lViewHeight = (int)(lDisplayMetrics.heightPixels * 0.5f);

        int lViewXS = (lDisplayMetrics.widthPixels - lViewWidth) / 2;
        int lViewYS = (lDisplayMetrics.heightPixels - lViewHeight) / 2;

        // Each of the four values falls back on its own, so a partial set of stored keys mixes
        // stored and default numbers.
        int lViewX = mPrefs.getInt(mPrefix + DIALOG_SETTING_TOOL_WINDOW_X_KEY, lViewXS);
        int lViewY = mPrefs.getInt(mPrefix + DIALOG_SETTING_TOOL_WINDOW_Y_KEY, lViewYS);
        lViewWidth = mPrefs.getInt(mPrefix + DIALOG_SETTING_TOOL_WINDOW_W_KEY, lViewWidth);
        lViewHeight = mPrefs.getInt(mPrefix + DIALOG_SETTING_TOOL_WINDOW_H_KEY, lViewHeight);

        // The Rect carries x and y in left and top but width and height in right and bottom, the
        // same layout setToolWindowSize stores; read right and bottom as sizes, not edges.
        Rect lDialogScale = new Rect(lViewX, lViewY, lViewWidth, lViewHeight);

        return lDialogScale;
    }

    public boolean isUsed() {
        boolean lIsUsed = mPrefs.getBoolean(mPrefix + DIALOG_SETTING_TOOL_WINDOW_ONE_USE_KEY, false);

        return lIsUsed;
    }

    public void reset() {
        Editor lEditor = mPrefs.edit();
        lEditor.remove(mPrefix + DIALOG_SETTING_TOOL_WINDOW_X_KEY);
        lEditor.remove(mPrefix + DIALOG_SETTING_TOOL_WINDOW_Y_KEY);
        lEditor.remove(mPrefix + DIALOG_SETTING_TOOL_WINDOW_W_KEY);
        lEditor.remove(mPrefix + DIALOG_SETTING_TOOL_WINDOW_H_KEY);
        lEditor.remove(mPrefix + DIALOG_SETTING_TOOL_WINDOW_ONE_USE_KEY);
        // commit writes synchronously, so the removal is saved before reset returns.
        lEditor.commit();
    }

    public void setToolWindowSize(Rect windowSize) {
        Editor lEditor = mPrefs.edit();

        lEditor.putInt(mPrefix + DIALOG_SETTING_TOOL_WINDOW_X_KEY, windowSize.left);
        lEditor.putInt(mPrefix + DIALOG_SETTING_TOOL_WINDOW_Y_KEY, windowSize.top);
        // right and bottom are stored as width and height, the form getToolWindowSize reads back.
        lEditor.putInt(mPrefix + DIALOG_SETTING_TOOL_WINDOW_W_KEY, windowSize.right);
        lEditor.putInt(mPrefix + DIALOG_SETTING_TOOL_WINDOW_H_KEY, windowSize.bottom);
        lEditor.commit();
    }

    public void setUsed(boolean isUsed) {
        Editor lEditor = mPrefs.edit();

        lEditor.putBoolean(mPrefix + DIALOG_SETTING_TOOL_WINDOW_ONE_USE_KEY, isUsed);
        lEditor.commit();
    }
}
