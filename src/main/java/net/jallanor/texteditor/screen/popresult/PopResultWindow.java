/*
 * Pairs a BaseScreen with an int position; the int is stored and returned unchanged, with no range
 * check.
 */
package net.jallanor.texteditor.screen.popresult;

import net.jallanor.util.screen.BaseScreen;

public class PopResultWindow extends PopResult {
    private int mPosition;

    public PopResultWindow(BaseScreen baseScreen,int position) {
        super(baseScreen);
        mPosition = position;
    }

    public int getPosition() {
        return mPosition;
    }
}
