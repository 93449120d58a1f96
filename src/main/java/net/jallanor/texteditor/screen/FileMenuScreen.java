/*
 * Builds the file menu and routes each choice. New, save, save-as, print and close pop a
 * PopResultFile back to the caller. Open, open-with-encoding and folder edit replace this screen
 * with a selection screen, and re-open replaces it with the encoding screen. The items after the
 * first four appear only when the ArgsFileMenu given to onCreate holds a FileInfo.
 */
package net.jallanor.texteditor.screen;

import android.os.Build;

import androidx.print.PrintHelper;

import java.util.ArrayList;

import net.jallanor.texteditor.MainActivity;
import net.jallanor.texteditor.R;
import net.jallanor.texteditor.screen.args.ArgsFileMenu;
import net.jallanor.texteditor.screen.args.ArgsFileSelect;
import net.jallanor.texteditor.screen.common.FileInfo;
import net.jallanor.texteditor.screen.common.FileMenuItem;
import net.jallanor.texteditor.screen.popresult.PopResultFile;

/**
 * ファイルメニュー画面
 * <p>
 */
public class FileMenuScreen extends BaseMenuScreen {
    private ArgsFileMenu mArgsFileMenu = null;

    @Override
    public void onCreate(final Object args) {
        super.onCreate(args);
        if (args instanceof ArgsFileMenu) {
            this.mArgsFileMenu = (ArgsFileMenu) args;
        }
    }

    @Override
    public void onItemSelect(final int position, final MenuItemData item) {
        // IDs are the FileMenuItem ordinals set in onLoadItemList, so indexing values() maps an ID
        // back to its item.
        FileMenuItem sel = FileMenuItem.values()[item.getID()];

        switch (sel) {
            // Every case that pops sends a PopResultFile with the selected item and leaves any
            // further handling to the caller.
            case NEW:
                pop(new PopResultFile(this, sel));
                break;
            case SAVE:
                pop(new PopResultFile(this, sel));
                break;
            case SAVE_AD_NAME:
                pop(new PopResultFile(this, sel));
                break;
            case OPEN_FILE:
                // replace swaps this menu for the file picker. The flag in ArgsFileSelect is false
                // here and true for OPEN_FILE_ENCODE.
                replace(MainActivity.SCREEN_ID_MENU_SELECT_FILE, new ArgsFileSelect(FileMenuItem.OPEN_FILE, false));
                break;
            case OPEN_FILE_ENCODE:
                replace(MainActivity.SCREEN_ID_MENU_SELECT_FILE, new ArgsFileSelect(FileMenuItem.OPEN_FILE_ENCODE, true));
                break;
            case RE_OPEN_FILE:
                // This route passes no arguments to the next screen.
                replace(MainActivity.SCREEN_ID_MENU_SELECT_ENCODE);
                break;
            case EDIT_FOLDER:
                replace(MainActivity.SCREEN_ID_MENU_SELECT_FOLDER, new ArgsFileSelect(FileMenuItem.EDIT_FOLDER, false));
                break;
            case PRINT:
                pop(new PopResultFile(this, sel));
                break;
            case CLOSE:
                pop(new PopResultFile(this, sel));
                break;
            // Any item not listed above does nothing.
            default:
                break;
        }
    }

    @Override
    public void onLoadItemList(final ArrayList<MenuItemData> menuItems) {
        menuItems.add(new MenuItemData(FileMenuItem.NEW.ordinal(), getString(R.string.menu_file_new)));
        menuItems.add(new MenuItemData(FileMenuItem.EDIT_FOLDER.ordinal(), getString(R.string.menu_file_edit_folder)));
        menuItems.add(new MenuItemData(FileMenuItem.OPEN_FILE.ordinal(), getString(R.string.menu_file_open)));
        menuItems.add(new MenuItemData(FileMenuItem.OPEN_FILE_ENCODE.ordinal(), getString(R.string.menu_file_open_encode)));
        // With no FileInfo, only new, folder edit, open and open-with-encoding are listed.
        FileInfo fi = mArgsFileMenu.getFileInfo();
        if (fi != null) {
            // Re-open appears only when the file's isCreated returns true.
            if (fi.isCreated()) {
                menuItems.add(new MenuItemData(FileMenuItem.RE_OPEN_FILE.ordinal(), getString(R.string.menu_file_open_re_encode)));
            }
            menuItems.add(new MenuItemData(FileMenuItem.SAVE.ordinal(), getString(R.string.menu_file_save)));
            menuItems.add(new MenuItemData(FileMenuItem.SAVE_AD_NAME.ordinal(), getString(R.string.menu_file_save_as_name)));
            // Both conditions must hold: API level 19 (KITKAT) or higher, and print support
            // reported by PrintHelper.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && PrintHelper.systemSupportsPrint()) {
                menuItems.add(new MenuItemData(FileMenuItem.PRINT.ordinal(), getString(R.string.menu_file_print)));
            }
            menuItems.add(new MenuItemData(FileMenuItem.CLOSE.ordinal(), getString(R.string.menu_file_close)));
        }
    }

    @Override
    public String onLoadTitle() {
        return getString(R.string.screen_file_select_title);
    }
}
