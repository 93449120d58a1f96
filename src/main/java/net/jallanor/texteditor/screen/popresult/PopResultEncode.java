/*
 * Adds an encode string and an untyped extra to PopResultFile, so one object carries the screen, a
 * FileMenuItem, the string and the extra.
 */
package net.jallanor.texteditor.screen.popresult;

import net.jallanor.texteditor.screen.common.FileMenuItem;
import net.jallanor.util.screen.BaseScreen;

public class PopResultEncode extends PopResultFile {
    private String mEncode;
    /**
     * Typed as Object, so readers of getExtra must cast it to whatever type the creator stored.
     */
    private Object mExtra;

    public PopResultEncode(BaseScreen baseScreen,FileMenuItem fileMenuItem,String encode,Object extra) {
        super(baseScreen,fileMenuItem);
        mEncode = encode;
        mExtra = extra;
    }

    public String getEncode() {
        return mEncode;
    }
    public Object getExtra() {
        return mExtra;
    }
}
