/*
 * Adds an Android Uri, kept as the tree Uri, to PopResultFile, so one object carries the screen,
 * the FileMenuItem and that Uri.
 */
package net.jallanor.texteditor.screen.popresult;

import android.net.Uri;

import net.jallanor.texteditor.screen.common.FileMenuItem;
import net.jallanor.util.screen.BaseScreen;

public class PopResultUriFileOpen extends PopResultFile {
    private Uri mTreeUri;

    public PopResultUriFileOpen(BaseScreen baseScreen,FileMenuItem fileMenuItem,Uri treeUri) {
        super(baseScreen,fileMenuItem);

        mTreeUri = treeUri;
    }

    public Uri getTreeUri() {
        return mTreeUri;
    }
}
