/*
 * Fills a menu with the entries of the tool folder and pops a PopResultTool for the chosen one.
 * The folder comes from a document tree Uri stored in preferences, or from a plain path when no
 * Uri is stored.
 */
package net.jallanor.texteditor.screen;

import android.net.Uri;

import java.io.File;
import java.util.ArrayList;

import net.jallanor.texteditor.R;
import net.jallanor.texteditor.screen.popresult.PopResultTool;
import net.jallanor.texteditor.util.DocumentFileUtil;
import net.jallanor.texteditor.util.PreferenceDataUtil;

public class ToolListScreen extends BaseMenuScreen {

	@Override
	public void onItemSelect(int position, MenuItemData menuItemData) {
		Object extra = menuItemData.getExtra();
		// Items whose extra is not a PopResultTool are ignored.
		if(extra instanceof PopResultTool){
			pop((PopResultTool)extra);
		}
	}

	@Override
	public void onLoadItemList(ArrayList<MenuItemData> menuItemDataList) {
		PreferenceDataUtil preferenceDataUtil = getPreferenceDataUtil();
		Uri uriFolder  = preferenceDataUtil.getSettingFileUriFolder(PreferenceDataUtil.URI_KIND.TOOL_FOLDER);
		int i;
		if(uriFolder == null){
			String path = getPreferenceDataUtil().getToolFolderPathName();
			File folder = new File(path);
			// listFiles returns null when the path is not a readable directory, which leaves the
			// menu empty.
			File[] files = folder.listFiles();
			if(files != null){
				for (i = 0; i < files.length; i++) {
					// Each item's id is its array index; the tool result carries the File here and
					// the DocumentFileUtil in the other branch, with the other argument null.
					menuItemDataList.add(new MenuItemData(i,files[i].getName(),new PopResultTool(this, files[i],null)));
				}
			}
		}else{
			DocumentFileUtil documentFileUtil = new DocumentFileUtil(getActivity(), uriFolder);
			DocumentFileUtil[] files = documentFileUtil.getFileList();
			if(files != null){
				for (i = 0; i < files.length; i++) {
					menuItemDataList.add(new MenuItemData(i,files[i].getName(),new PopResultTool(this, null,files[i])));
				}
			}
		}
	}

	@Override
	public String onLoadTitle() {
		return getString(R.string.screen_tool_list_title);
	}

}
