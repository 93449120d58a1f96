/*
 * Lists the eight edit-menu actions, from undo and redo to speech.
 */
package net.jallanor.texteditor.screen.common;

/**
 * Description: 编辑菜单枚举
 */
public enum EditMenuItem {
    UNDO,
    REDO,
    PASTE,
    COPY,
    CUT,
    GO_LINE,
    FIND_REPLACE,
    SPEECH,
}
