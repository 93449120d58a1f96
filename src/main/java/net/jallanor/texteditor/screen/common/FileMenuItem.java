/*
 * Lists the nine file-menu actions, from creating and opening files to closing.
 */
package net.jallanor.texteditor.screen.common;

/**
 * Description: 文件菜单枚举
 */
public enum FileMenuItem {
    NEW,
    EDIT_FOLDER,
    OPEN_FILE,
    OPEN_FILE_ENCODE,
    RE_OPEN_FILE,
    SAVE,
    SAVE_AD_NAME,
    PRINT,
    CLOSE,
    ;
}
