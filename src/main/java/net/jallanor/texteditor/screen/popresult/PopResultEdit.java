/*
 * Extends PopResult by also carrying an EditMenuItem, so one object hands over both the screen and
 * that item; both are fixed at construction.
 */
package net.jallanor.texteditor.screen.popresult;

import net.jallanor.texteditor.screen.common.EditMenuItem;
import net.jallanor.util.screen.BaseScreen;

public class PopResultEdit extends PopResult {
    private EditMenuItem mEditMenuItem;

    public PopResultEdit(BaseScreen baseScreen,EditMenuItem editMenuItem) {
        super(baseScreen);

        mEditMenuItem = editMenuItem;
    }

    public EditMenuItem getEditMenuItem() {
        return mEditMenuItem;
    }
}
