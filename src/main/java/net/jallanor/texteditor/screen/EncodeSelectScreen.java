/*
 * Lists four fixed encodings. Each item carries a ready-made PopResultEncode that holds the
 * encoding name plus the file menu action and extra taken from the ArgsEncode; selecting the item
 * pops that result.
 */
package net.jallanor.texteditor.screen;

import java.util.ArrayList;

import net.jallanor.texteditor.R;
import net.jallanor.texteditor.screen.args.ArgsEncode;
import net.jallanor.texteditor.screen.common.FileMenuItem;
import net.jallanor.texteditor.screen.popresult.PopResultEncode;

public class EncodeSelectScreen extends BaseMenuScreen {
    /**
     * Used when onCreate receives no ArgsEncode: the action is RE_OPEN_FILE and the extra is null.
     */
    ArgsEncode argsEncode = new ArgsEncode(FileMenuItem.RE_OPEN_FILE, null);

    public static final String[] ENCODE_LIST = new String[]{
            "UTF-8",
            "UTF-16",
            "EUC_JP",
            "SHIFT_JIS",
    };

    @Override
    public void onCreate(final Object args) {
        super.onCreate(args);
        if (args instanceof ArgsEncode) {
            this.argsEncode = (ArgsEncode) args;
        }
    }

    @Override
    public void onItemSelect(final int position, final MenuItemData item) {
        // Each result was built when the list loaded, so selecting an item only pops it; an extra
        // of any other type pops nothing.
        Object obj = item.getExtra();
        if (obj instanceof PopResultEncode) {
            pop((PopResultEncode) obj);
        }
    }

    @Override
    public void onLoadItemList(final ArrayList<MenuItemData> menuItems) {
        // Each item's ID equals its index in ENCODE_LIST.
        for (int i = 0; i < ENCODE_LIST.length; ++i) {
            MenuItemData menuItemData = new MenuItemData(
                    i,
                    ENCODE_LIST[i],
                    new PopResultEncode(this, argsEncode.getFileMenuItem(), ENCODE_LIST[i], argsEncode.getExtra())
            );
            menuItems.add(menuItemData);
        }
    }

    @Override
    public String onLoadTitle() {
        return getString(R.string.dialog_tool_title);
    }
}
