/*
 * Static helpers that turn a String into a list of HVCharData and back, keeping each surrogate
 * pair as one element, and split such lists at a given character. Two factories build
 * single-element data holding HVCharData.CHAR_CR or CHAR_LF. Clipboard copy and read use plain
 * text through a ClipboardManager that is looked up once and cached in a static field; init can
 * fetch it ahead of time.
 */
package net.jallanor.texteditor.view;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;

import java.util.ArrayList;

public class HVTextUtil {
    /**
     * Filled from the first Context passed in. Later calls reuse it whatever context they receive.
     */
    static ClipboardManager clipboardManager;

    /**
     * 空文字のデータ生成
     *
     * @return
     */
    static HVCharData createEmptyCharData(HVTextEditConfig config) {
        HVCharData ret;

        ret = new HVCharData(config);
        ret.setChar(new char[]{HVCharData.CHAR_CR});

        return ret;
    }

    static HVCharData createPlaceholderCharData(HVTextEditConfig config) {
        HVCharData ret;

        ret = new HVCharData(config);
        ret.setChar(new char[]{HVCharData.CHAR_LF});

        return ret;
    }

    /**
     * 分割
     *
     * @param charlist
     * @param splitChar
     * @return
     */
    static ArrayList<ArrayList<HVCharData>> splitByChar(ArrayList<HVCharData> charlist,
                                                        HVCharData splitChar) {
        // Each match stays as the last element of its segment, and a trailing remainder is kept
        // only if non-empty. For example, [a, X, b] split on X gives [[a, X], [b]], [a, X] gives
        // [[a, X]], and an empty list gives an empty result.
        int i = 0;
        HVCharData tempChar;
        ArrayList<ArrayList<HVCharData>> ret = new ArrayList<ArrayList<HVCharData>>();
        ArrayList<HVCharData> tempHVLine = new ArrayList<HVCharData>();

        for (i = 0; i < charlist.size(); i++) {
            tempChar = charlist.get(i);
            tempHVLine.add(tempChar);
            //目的の文字の場合
            if (tempChar.isSame(splitChar)) {
                ret.add(tempHVLine);
                tempHVLine = new ArrayList<HVCharData>();
            }
        }

        if (tempHVLine.size() > 0) {
            ret.add(tempHVLine);
        }

        return ret;
    }

    /**
     * stringとHVCharDataリストの相互換
     *
     * @param str
     * @return
     */
    public static ArrayList<HVCharData> convertToHVCharData(HVTextEditConfig config, String str) {
        char c;
        char c2;
        char[] tempChar;

        ArrayList<HVCharData> ret = new ArrayList<HVCharData>();

        HVCharData tempHVchar;

        for (int i = 0; i < str.length(); i++) {
            c = str.charAt(i);

            //サロゲートペアの場合
            if (i + 1 < str.length()) {
                c2 = str.charAt(i + 1);
                if (Character.isSurrogatePair(c, c2)) {
                    i++;
                    tempChar = new char[]{c, c2};
                } else {
                    tempChar = new char[]{c};
                }
            } else {
                tempChar = new char[]{c};
            }

            tempHVchar = new HVCharData(config);
            tempHVchar.setChar(tempChar);
            ret.add(tempHVchar);
        }

        return ret;
    }

    /**
     * @param list
     * @return
     */
    public static String convertToString(ArrayList<HVCharData> list) {
        // Joins each element's characters in order, reversing convertToHVCharData.
        StringBuilder ret = new StringBuilder();

        for (int i = 0; i < list.size(); i++) {
            ret.append(list.get(i).getChar());
        }

        return ret.toString();
    }

    /**
     * コピー
     *
     * @param inString
     */
    public static void copyToClipboard(Context context, String inString) {
        ClipData data;
        ClipData.Item item;
        String[] mimeType;
        // Replaces the primary clip with one plain-text item labelled "text_data".
        item = new ClipData.Item(inString);
        mimeType = new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN};
        data = new ClipData(new ClipDescription("text_data", mimeType), item);
        getClipboardManager(context).setPrimaryClip(data);
    }

    /**
     * クリップボードマネージャーの取得
     *
     * @param context
     * @return
     */
    private static ClipboardManager getClipboardManager(Context context) {
        if (clipboardManager == null) {
            clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        }

        return clipboardManager;
    }

    /**
     * クリップボードの文字列を取得
     *
     * @param context
     * @return
     */
    public static String getClipboardText(Context context) {
        String ret = "";
        CharSequence cs = null;

        // Only the first item is read, and coerceToText turns non-text items into text. With no
        // primary clip, or a null result, it returns an empty string.
        ClipData data = getClipboardManager(context).getPrimaryClip();
        if (data != null) {
            cs = data.getItemAt(0).coerceToText(context);
        }

        if (cs != null) {
            ret = cs.toString();
        }

        return ret;
    }

    /**
     * @param context
     */
    public static void init(Context context){
        getClipboardManager(context);
    }
}
