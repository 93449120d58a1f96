/*
 * Builds the edit menu from the ArgsEdit given to onCreate. Undo and redo appear only when their
 * counts are above zero, copy and cut only while something is selected, and paste, go-to-line,
 * find and speech always appear. Picking an item pops a PopResultEdit carrying the chosen
 * EditMenuItem back to the caller.
 */
package net.jallanor.texteditor.screen;

import java.util.ArrayList;

import net.jallanor.texteditor.R;
import net.jallanor.texteditor.screen.args.ArgsEdit;
import net.jallanor.texteditor.screen.common.EditMenuItem;
import net.jallanor.texteditor.screen.popresult.PopResultEdit;

/**
 * EditMenuScreen <br>
 */
public class EditMenuScreen extends BaseMenuScreen {
    private ArgsEdit mArgsEdit;

    @Override
    public void onCreate(final Object args) {
        super.onCreate(args);
        // Arguments of any other type are ignored and leave mArgsEdit unset.
        if (args instanceof ArgsEdit) {
            mArgsEdit = (ArgsEdit) args;
        }
    }

    @Override
    public void onItemSelect(final int position, final MenuItemData item) {
        // Item IDs are EditMenuItem ordinals, so indexing values() maps an ID back to its item;
        // for example, the ID UNDO.ordinal() yields UNDO.
        EditMenuItem sel = EditMenuItem.values()[item.getID()];
        pop(new PopResultEdit(this, sel));
    }

    @Override
    public void onLoadItemList(final ArrayList<MenuItemData> menuItems) {
        // For example, with an undo count of 0 and a redo count of 2, only REDO is added of these
        // two items.
        if (mArgsEdit.getUndoCount() > 0) {
            menuItems.add(new MenuItemData(EditMenuItem.UNDO.ordinal(), getString(R.string.menu_edit_undo)));
        }
        if (mArgsEdit.getRedoCount() > 0) {
            menuItems.add(new MenuItemData(EditMenuItem.REDO.ordinal(), getString(R.string.menu_edit_redo)));
        }
        menuItems.add(new MenuItemData(EditMenuItem.PASTE.ordinal(), getString(R.string.menu_edit_paste)));
        if (mArgsEdit.isSelect()) {
            menuItems.add(new MenuItemData(EditMenuItem.COPY.ordinal(), getString(R.string.menu_edit_copy)));
            menuItems.add(new MenuItemData(EditMenuItem.CUT.ordinal(), getString(R.string.menu_edit_cut)));
        }
        menuItems.add(new MenuItemData(EditMenuItem.GO_LINE.ordinal(), getString(R.string.menu_edit_go_line)));
        menuItems.add(new MenuItemData(EditMenuItem.FIND_REPLACE.ordinal(), getString(R.string.menu_edit_find)));
        menuItems.add(new MenuItemData(EditMenuItem.SPEECH.ordinal(), getString(R.string.menu_edit_speech)));
    }

    @Override
    public String onLoadTitle() {
        return getString(R.string.screen_edit_title);
    }
}
