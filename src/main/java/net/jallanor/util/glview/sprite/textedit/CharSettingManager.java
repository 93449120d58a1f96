/*
 * Stores CharSetting entries keyed by character string, which CharData looks up by its text to
 * offset and rotate glyphs. Entries come from addSetting or from a versioned JSON object read by
 * readCharaSetting, and clone gives another manager its own map.
 */
package net.jallanor.util.glview.sprite.textedit;

import java.util.HashMap;

import net.jallanor.util.util.JSONUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CharSettingManager implements Cloneable{
    /**
     * Keys are whole character strings; a later put with the same key replaces the earlier
     * setting.
     */
    private HashMap<String, CharSetting> mCharSettingMap = new HashMap<String, CharSetting>();

    private static String KEY_CHARA = "char";
    private static String KEY_ANGLE = "angle";
    private static String KEY_X = "x";
    private static String KEY_Y = "y";
    private static int VERSION = 1;
    private static String KEY_VERSION = "version";
    private static String KEY_DATA = "data";

    public void addSetting(String c, CharSetting setting) {
        mCharSettingMap.put(c, setting);
    }

    public CharSetting getSetting(String key) {
        return mCharSettingMap.get(key);
    }

    public void readCharaSetting(JSONObject jo) {
        try {
            int version = jo.getInt(KEY_VERSION);
            // A different version is skipped silently. If a JSONException occurs partway through,
            // entries already read stay in the map.
            if(version == VERSION) {
                JSONArray ja = jo.getJSONArray(KEY_DATA);
                for(int index = 0; index < ja.length(); index ++) {
                    JSONObject entry = ja.getJSONObject(index);
                    String character = JSONUtil.getJSONString(entry, KEY_CHARA);
                    float angle = JSONUtil.getJSONFloat(entry, KEY_ANGLE);
                    float x = JSONUtil.getJSONFloat(entry, KEY_X);
                    float y = JSONUtil.getJSONFloat(entry, KEY_Y);
                    CharSetting setting = new CharSetting(character, angle, x, y);
                    mCharSettingMap.put(character, setting);
                }
            }
        } catch (JSONException jE) {
            jE.printStackTrace();
        }
    }

    @Override
    public CharSettingManager clone() {
        CharSettingManager manager = null;
        try {
            manager = (CharSettingManager) super.clone();
            // HashMap.clone is shallow, so both managers share the same CharSetting objects. If
            // cloning throws, null is returned.
            manager.mCharSettingMap = (HashMap<String, CharSetting>) mCharSettingMap.clone();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return manager;
    }
}
