package net.jallanor.util.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Field reads from a JSONObject. A missing or mistyped field throws JSONException.
 */
public class JSONUtil {
	public static String getJSONString(JSONObject object, String key) throws JSONException {
		return object.getString(key);
	}

	public static float getJSONFloat(JSONObject object, String key) throws JSONException {
		return (float) object.getDouble(key);
	}
}
