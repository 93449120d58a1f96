/*
 * Adds a FileEx to PopResultFile, so one object carries a screen, a FileMenuItem and a FileEx; all
 * three are set in the constructor and only read afterwards.
 */
package net.jallanor.texteditor.screen.popresult;

import net.jallanor.texteditor.screen.common.FileMenuItem;
import net.jallanor.texteditor.screen.fileexplore.FileEx;
import net.jallanor.util.screen.BaseScreen;

public class PopResultSelectFile extends PopResultFile {
    private FileEx mFileEx;

    public PopResultSelectFile(BaseScreen baseScreen,FileMenuItem fileMenuItem,FileEx fileEx) {
        super(baseScreen,fileMenuItem);

        mFileEx = fileEx;
    }

    public FileEx getFileEx() {
        return mFileEx;
    }
}
