/*
 * Copies the key code and the Alt and Ctrl flags from an existing ShortCutKeyData, leaving
 * onAction to subclasses.
 */
package net.jallanor.texteditor.screen.shortcut;

import net.jallanor.texteditor.util.ShortCutKeyData;

public abstract class ShortCutKeyAction extends ShortCutKeyData {
    public ShortCutKeyAction(ShortCutKeyData shortCutKeyData) {
        super(shortCutKeyData.getKeyCode() , shortCutKeyData.isAltPress() , shortCutKeyData.isCtrlPress());
    }

    abstract public void onAction();
}
