/*
 * Builds the shortcut-key settings page. After inflating its layout, it pairs each of 35
 * preference items with a shortcut kind and a dialog title, then wires every item so that a click
 * opens a key-selection dialog and a long click offers a reset. Chosen or reset keys are written
 * to the screen's preference data, and the item's summary is redrawn from that data. The
 * overridden getters give the category ids, the bar id and the item ids; item ids come from the
 * same list, so they stay empty until onCreateView has filled it.
 */
package net.jallanor.texteditor.screen;

import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;

import java.util.ArrayList;

import net.jallanor.texteditor.R;
import net.jallanor.texteditor.dialog.CustomUtilAlertDialog;
import net.jallanor.texteditor.dialog.ShortCutKeySelectDialog;
import net.jallanor.texteditor.screen.shortcut.SHORT_CUT_KEY_KIND;
import net.jallanor.texteditor.screen.util.HKKeyCodeMap;
import net.jallanor.texteditor.util.ShortCutKeyData;
import net.jallanor.util.dialog.NonOnClickListener;
import net.jallanor.util.view.PreferenceItemView;

public class ShortCutSettingScreen extends SettingCommonScreen {
	/**
	 * The instance initializer creates the list once per screen object, before any constructor
	 * body runs; onCreateView then appends to it.
	 */
	private ArrayList<SettingData> mSettingDataList;{
		mSettingDataList = new ArrayList<SettingData>();
	}
	
	/**
	 * An inner (non-static) class, so it reads the enclosing screen's preferenceData, rootView and
	 * activity directly. That means it only works once rootView has been inflated.
	 */
	private class SettingData{
		/**
		 * View id of the preference row in the inflated layout; getItemIds also reports it.
		 */
		private int mItemResID;
		/**
		 * Selects which stored shortcut setting this row reads, writes and resets.
		 */
		private SHORT_CUT_KEY_KIND mShortCutKeyKind;
		/**
		 * String resource used as the title of both the selection dialog and the reset
		 * confirmation.
		 */
		private int mDialogTitleResID;
		
		public SettingData(int itemResID, SHORT_CUT_KEY_KIND shortCutKeyKind, int dialogTitleResID){
			mItemResID = itemResID;
			mShortCutKeyKind = shortCutKeyKind;
			mDialogTitleResID = dialogTitleResID;
		}
		
		/**
		 * Rebuilds the row summary from the stored setting, so it always shows what is saved, not
		 * what a dialog last returned.
		 */
		private void updateSummary(){
			ShortCutKeyData data = preferenceData.getShortCutSettingData(mShortCutKeyKind).get();
			PreferenceItemView itemView = (PreferenceItemView)rootView.findViewById(mItemResID);

			// Modifiers are prefixed in a fixed order. With Ctrl and Alt both set, the summary is
			// "Ctrl + Alt + " followed by the key name; with neither set, it is the key name
			// alone.
			String summary = "";
			if(data.isCtrlPress()){
				summary += "Ctrl + ";
			}
			
			if(data.isAltPress()){
				summary += "Alt + ";
			}
			
			// The key code is turned into display text by HKKeyCodeMap.nameOf.
			itemView.setSummary(summary + HKKeyCodeMap.nameOf(data.getKeyCode()));
		}
		
		/**
		 * Attaches the click and long-click handlers to this row and shows the current value. Call
		 * it only after rootView is set.
		 */
		public void setUp(){
			PreferenceItemView itemView = (PreferenceItemView)rootView.findViewById(mItemResID);
			itemView.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// The stored value is read at click time, not at setUp time, so the dialog
					// opens on the latest saved key.
					ShortCutKeyData data = preferenceData.getShortCutSettingData(mShortCutKeyKind).get();
					ShortCutKeySelectDialog dialog = new ShortCutKeySelectDialog(getActivity(), preferenceData);
					// Presets the dialog with the saved key so the user edits from the current
					// binding.
					dialog.setShortCutKey(data);
					dialog.show(mDialogTitleResID, new ShortCutKeySelectDialog.OnShortCutKeyListener() {						
						@Override
						public void onShortCutKey(ShortCutKeyData newData) {
							// A new key is saved as soon as the dialog reports it, and the summary
							// is refreshed from that saved value.
							preferenceData.getShortCutSettingData(mShortCutKeyKind).set(newData);
							updateSummary();
						}
					});
				}
			});		
			itemView.setOnLongClickListener(new View.OnLongClickListener(){
				@Override
				public boolean onLongClick(View v) {
					// A long click asks for confirmation before restoring the setting through
					// reset().
					CustomUtilAlertDialog dialog = new CustomUtilAlertDialog(getActivity());						
					dialog.create(
							mDialogTitleResID,
							R.string.dialog_setting_reset_msg,
							R.string.common_ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,	int which) {
									// Only the OK button resets the setting; the cancel button
									// gets a NonOnClickListener.
									preferenceData.getShortCutSettingData(mShortCutKeyKind).reset();
									updateSummary();
								}
							}, 
							R.string.common_cancel, new NonOnClickListener());
					dialog.show();
					// Returning true consumes the long press, so Android does not also deliver a
					// normal click that would open the selection dialog.
					return true;
				}
			});
			// Fills the summary right away so the row shows its saved key before any interaction.
			updateSummary();
		}
	}
	
	@Override
	protected int[] getCategoryIds() {
		// Six category view ids for the base setting screen; these are fixed and do not depend on
		// the item list.
		return new int[]{
				R.id.screen_setting_short_cut_key_move_category,
				R.id.screen_setting_short_cut_key_show_category,
				R.id.screen_setting_short_cut_key_function_category,
				R.id.screen_setting_short_cut_key_view_category,
				R.id.screen_setting_short_cut_key_special_category,
				R.id.screen_setting_short_cut_key_window_category,
		};
	}

	@Override
	protected int[] getItemIds() {
		// Derived from mSettingDataList in list order, so it returns an empty array if called
		// before onCreateView has added the rows.
		int size = mSettingDataList.size();
		int[] resIds = new int[size];
		for(int i = 0; i < size; i++){
			resIds[i] = mSettingDataList.get(i).mItemResID;
		}
		return resIds;
	}

	@Override
	public View onCreateView(LayoutInflater inflater) {
		super.onCreateView(inflater);
		// rootView has to be assigned before setUp runs below, since each row looks itself up in
		// rootView.
		rootView = inflater.inflate(R.layout.screen_short_cut_setting, null);
		// Each entry ties a layout row id to a shortcut kind and a dialog title; a row id that is
		// missing from screen_short_cut_setting would make setUp fail when it looks the row up.
		mSettingDataList.add(new SettingData(R.id.screen_setting_short_cut_key_move_page_up, SHORT_CUT_KEY_KIND.MOVE_PAGE_UP,
				R.string.screen_setting_short_cut_key_move_page_up_title));
		mSettingDataList.add(new SettingData(R.id.screen_setting_short_cut_key_move_page_down, SHORT_CUT_KEY_KIND.MOVE_PAGE_DOWN,
				R.string.screen_setting_short_cut_key_move_page_down_title));
		mSettingDataList.add(new SettingData(R.id.screen_setting_short_cut_key_move_begin_of_line, SHORT_CUT_KEY_KIND.MOVE_BEGIN_OF_LINE,
				R.string.screen_setting_short_cut_key_move_begin_of_line_title));
		mSettingDataList.add(new SettingData(R.id.screen_setting_short_cut_key_move_end_of_line, SHORT_CUT_KEY_KIND.MOVE_END_OF_LINE,
				R.string.screen_setting_short_cut_key_move_end_of_line_title));
		mSettingDataList.add(new SettingData(R.id.screen_setting_short_cut_key_move_begin_of_file, SHORT_CUT_KEY_KIND.MOVE_BEGIN_OF_FILE,
				R.string.screen_setting_short_cut_key_move_begin_of_file_title));
		mSettingDataList.add(new SettingData(R.id.screen_setting_short_cut_key_move_end_of_file, SHORT_CUT_KEY_KIND.MOVE_END_OF_FILE,
				R.string.screen_setting_short_cut_key_move_end_of_file_title));
		mSettingDataList.add(new SettingData(R.id.screen_setting_short_cut_key_menu_of_file, SHORT_CUT_KEY_KIND.MENU_OF_FILE,
				R.string.screen_setting_short_cut_key_menu_of_file_title));
		mSettingDataList.add(new SettingData(R.id.screen_setting_short_cut_key_menu_of_edit, SHORT_CUT_KEY_KIND.MENU_OF_EDIT,
				R.string.screen_setting_short_cut_key_menu_of_edit_title));
		mSettingDataList.add(new SettingData(R.id.screen_setting_short_cut_key_menu_of_tool, SHORT_CUT_KEY_KIND.MENU_OF_TOOL,
				R.string.screen_setting_short_cut_key_menu_of_tool_title));
		mSettingDataList.add(new SettingData(R.id.screen_setting_short_cut_key_menu_of_window, SHORT_CUT_KEY_KIND.MENU_OF_WINDOW,
				R.string.screen_setting_short_cut_key_menu_of_window_title));
		mSettingDataList.add(new SettingData(R.id.screen_setting_short_cut_key_menu_of_setting, SHORT_CUT_KEY_KIND.MENU_OF_SETTING,
				R.string.screen_setting_short_cut_key_menu_of_setting_title));
		mSettingDataList.add(new SettingData(R.id.screen_setting_short_cut_key_menu_of_pin, SHORT_CUT_KEY_KIND.MENU_OF_PIN,
				R.string.screen_setting_short_cut_key_menu_of_pin_title));
		mSettingDataList.add(new SettingData(R.id.screen_setting_short_cut_key_menu_of_imm, SHORT_CUT_KEY_KIND.MENU_OF_IMM,
				R.string.screen_setting_short_cut_key_menu_of_imm_title));
		mSettingDataList.add(new SettingData(R.id.screen_setting_short_cut_key_function_save, SHORT_CUT_KEY_KIND.FUNCTION_OF_SAVE,
				R.string.screen_setting_short_cut_key_function_save_title));
		mSettingDataList.add(new SettingData(R.id.screen_setting_short_cut_key_function_copy, SHORT_CUT_KEY_KIND.FUNCTION_OF_COPY,
				R.string.screen_setting_short_cut_key_function_copy_title));
		mSettingDataList.add(new SettingData(R.id.screen_setting_short_cut_key_function_paste, SHORT_CUT_KEY_KIND.FUNCTION_OF_PASTE,
				R.string.screen_setting_short_cut_key_function_paste_title));
		mSettingDataList.add(new SettingData(R.id.screen_setting_short_cut_key_function_cut, SHORT_CUT_KEY_KIND.FUNCTION_OF_CUT,
				R.string.screen_setting_short_cut_key_function_cut_title));
		mSettingDataList.add(new SettingData(R.id.screen_setting_short_cut_key_function_undo, SHORT_CUT_KEY_KIND.FUNCTION_OF_UNDO,
				R.string.screen_setting_short_cut_key_function_undo_title));
		mSettingDataList.add(new SettingData(R.id.screen_setting_short_cut_key_function_redo, SHORT_CUT_KEY_KIND.FUNCTION_OF_REDO,
				R.string.screen_setting_short_cut_key_function_redo_title));
		mSettingDataList.add(new SettingData(R.id.screen_setting_short_cut_key_function_all_select, SHORT_CUT_KEY_KIND.FUNCTION_OF_ALL_SELECT,
				R.string.screen_setting_short_cut_key_function_all_select_title));
		mSettingDataList.add(new SettingData(R.id.screen_setting_short_cut_key_function_go_line, SHORT_CUT_KEY_KIND.FUNCTION_OF_GO_LINE,
				R.string.screen_setting_short_cut_key_function_go_line_title));
		mSettingDataList.add(new SettingData(R.id.screen_setting_short_cut_key_function_find, SHORT_CUT_KEY_KIND.FUNCTION_OF_FIND_REPLACE_DIALOG_SHOW,
				R.string.screen_setting_short_cut_key_function_find_dialog_show_title));
		mSettingDataList.add(new SettingData(R.id.screen_setting_short_cut_key_function_find_forward, SHORT_CUT_KEY_KIND.FUNCTION_OF_FIND_FORWARD,
				R.string.screen_setting_short_cut_key_function_find_forward_title));
		mSettingDataList.add(new SettingData(R.id.screen_setting_short_cut_key_function_find_next, SHORT_CUT_KEY_KIND.FUNCTION_OF_FIND_NEXT,
				R.string.screen_setting_short_cut_key_function_find_next_title));
		mSettingDataList.add(new SettingData(R.id.screen_setting_short_cut_key_function_replace, SHORT_CUT_KEY_KIND.FUNCTION_OF_REPLACE,
				R.string.screen_setting_short_cut_key_function_replace_title));
		mSettingDataList.add(new SettingData(R.id.screen_setting_short_cut_key_function_speech_record_dialog_show, SHORT_CUT_KEY_KIND.FUNCTION_OF_SPEECH_RECORD_DIALOG_SHOW,
				R.string.screen_setting_short_cut_key_function_speech_record_dialog_show_title));
		mSettingDataList.add(new SettingData(R.id.screen_setting_short_cut_key_view_text_size_up, SHORT_CUT_KEY_KIND.VIEW_OF_TEXT_SIZE_UP,
				R.string.screen_setting_short_cut_key_view_text_size_up_title));
		mSettingDataList.add(new SettingData(R.id.screen_setting_short_cut_key_view_text_size_down, SHORT_CUT_KEY_KIND.VIEW_OF_TEXT_SIZE_DOWN,
				R.string.screen_setting_short_cut_key_view_text_size_down_title));
		mSettingDataList.add(new SettingData(R.id.screen_setting_short_cut_key_view_line_number_show, SHORT_CUT_KEY_KIND.VIEW_OF_LINE_NUMBER_SHOW,
				R.string.screen_setting_short_cut_key_view_line_number_show_title));
		mSettingDataList.add(new SettingData(R.id.screen_setting_short_cut_key_view_cursor_line_show, SHORT_CUT_KEY_KIND.VIEW_OF_CURSOR_LINE_SHOW,
				R.string.screen_setting_short_cut_key_view_cursor_line_show_title));
		mSettingDataList.add(new SettingData(R.id.screen_setting_short_cut_key_view_direction, SHORT_CUT_KEY_KIND.VIEW_OF_DIRECTION,
				R.string.screen_setting_short_cut_key_view_direction_title));
		mSettingDataList.add(new SettingData(R.id.screen_setting_short_cut_key_special_code_cr, SHORT_CUT_KEY_KIND.SPECIAL_CODE_OF_CR,
				R.string.screen_setting_short_cut_key_special_code_cr_title));
		mSettingDataList.add(new SettingData(R.id.screen_setting_short_cut_key_window_text_focus_forward, SHORT_CUT_KEY_KIND.WINDOW_TEXT_FOCUS_FORWARD,
				R.string.screen_setting_short_cut_key_window_text_focus_forward_title));
		mSettingDataList.add(new SettingData(R.id.screen_setting_short_cut_key_window_focus_forward, SHORT_CUT_KEY_KIND.WINDOW_FOCUS_FORWARD,
				R.string.screen_setting_short_cut_key_window_focus_forward_title));
		mSettingDataList.add(new SettingData(R.id.screen_setting_short_cut_key_window_mode, SHORT_CUT_KEY_KIND.WINDOW_MODE,
				R.string.screen_setting_short_cut_key_window_mode_title));
				
		// Wiring happens only after all rows are added and the layout is inflated, so every row's
		// view can be found.
		for(SettingData settingData : mSettingDataList){
			settingData.setUp();
		}

		return rootView;
	}

	@Override
	protected int getBarId() {
		// View id of this page's bar, given to the base setting screen.
		return R.id.screen_setting_short_cut_key_bar;
	}
}
