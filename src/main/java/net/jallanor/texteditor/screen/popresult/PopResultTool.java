/*
 * Extends PopResult with a java.io.File and a DocumentFileUtil, stored as passed and returned by
 * getters; it does not extend PopResultFile, so it carries no FileMenuItem.
 */
package net.jallanor.texteditor.screen.popresult;

import java.io.File;

import net.jallanor.texteditor.util.DocumentFileUtil;
import net.jallanor.util.screen.BaseScreen;

public class PopResultTool extends PopResult {
    private File mFile;
    private DocumentFileUtil mDocumentFileUtil;

    public PopResultTool(BaseScreen baseScreen,File file,DocumentFileUtil documentFileUtil) {
        super(baseScreen);

        mFile = file;
        mDocumentFileUtil = documentFileUtil;
    }

    public DocumentFileUtil getDocumentFileUtil() {
        return mDocumentFileUtil;
    }
    public File getFile() {
        return mFile;
    }
}
