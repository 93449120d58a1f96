/*
 * Lists the open editor windows passed in through ArgsWindow, marks the one at the check position,
 * and pops a PopResultWindow holding the chosen window's index.
 */
package net.jallanor.texteditor.screen;

import java.util.ArrayList;

import net.jallanor.texteditor.R;
import net.jallanor.texteditor.screen.args.ArgsWindow;
import net.jallanor.texteditor.screen.common.FileInfo;
import net.jallanor.texteditor.screen.fileexplore.FileEx;
import net.jallanor.texteditor.screen.popresult.PopResultWindow;

public class WindowListScreen extends BaseMenuScreen {
	private ArgsWindow mArgsWindow;
	
	@Override
	public void onCreate(Object args) {
		super.onCreate(args);
		// The args must be an ArgsWindow or the cast throws ClassCastException; onLoadItemList
		// reads this field, so it relies on onCreate having stored it.
		mArgsWindow  = (ArgsWindow)args;
	}

	@Override
	public void onItemSelect(int position, MenuItemData menuItemData) {
		Object extra = menuItemData.getExtra();
		if(extra instanceof PopResultWindow){
			pop((PopResultWindow)extra);
		}
	}

	@Override
	public void onLoadItemList(ArrayList<MenuItemData> menuItemDataList) {
		int checkPosition = mArgsWindow.getCheckPosition();
		ArrayList<TextFileManager.TextFileControl> textFileDataList = mArgsWindow.getTextFileDataList();
		
		for(int i = 0; i < textFileDataList.size();i++){
			FileInfo fileInfo = textFileDataList.get(i).getTextFileData().getFileInfo();
			FileEx fileEx = fileInfo.getFileEx();
			String subTitle;
			String title;
			// Windows whose FileInfo has no FileEx get the no-name title and no subtitle.
			if(fileEx != null){
				title = fileEx.getName();
				subTitle = fileEx.getFullPath();
			}else{
				title = getActivity().getString(R.string.dialog_window_no_name);
				subTitle = null;
			}
			
			// The item id and the result index both equal the position in the list from
			// ArgsWindow; for example, with checkPosition 1 only the second item is checked.
			MenuItemData menuItemData = new MenuItemData(i,R.mipmap.checked,i == checkPosition,title,subTitle,new PopResultWindow(this, i));						
			menuItemDataList.add(menuItemData);
		}
		
	}

	@Override
	public String onLoadTitle() {
		return getString(R.string.screen_window_list_title);
	}
	
}
