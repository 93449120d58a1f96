package net.jallanor.texteditor.screen.fileexplore;

import org.json.JSONObject;

/**
 * The signed-in user, from the JSON of Graph's /me.
 */
public class OneDriveUserInfo {
	private JSONObject mJsonObject;

	public OneDriveUserInfo(JSONObject json) {
		mJsonObject = json;
	}

	public String getUserPrincipalName() {
		return mJsonObject.optString("userPrincipalName", null);
	}
}
