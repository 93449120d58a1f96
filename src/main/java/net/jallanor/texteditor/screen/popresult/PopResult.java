/*
 * Holds a BaseScreen, set once in the constructor; the subclasses below add further values beside
 * it.
 */
package net.jallanor.texteditor.screen.popresult;

import net.jallanor.util.screen.BaseScreen;

public class PopResult {
    private BaseScreen mBaseScreen;

    public PopResult(BaseScreen baseScreen) {
        mBaseScreen = baseScreen;
    }

    public BaseScreen getBaseScreen() {
        return mBaseScreen;
    }
}
