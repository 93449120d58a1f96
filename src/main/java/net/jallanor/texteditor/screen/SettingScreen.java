/*
 * Builds the main settings screen: onCreateView inflates the screen_setting layout into rootView,
 * gives each preference row a listener that writes the new value into the inherited
 * preferenceData, and then fills the row's value or summary back from preferenceData. Because
 * every set*Summary helper looks its row up in rootView, those helpers work only after
 * onCreateView has assigned rootView. Folder switches ask MainActivity for a document-tree URI,
 * keep a persistable read/write grant on it and store it, and a cancelled pick turns the switch
 * back off. Font and special-character file choices come from list dialogs; a chosen font is
 * test-loaded before its name is stored. Several rows only push another screen id, and the
 * category and item id arrays plus the bar id are handed to the base class through overrides.
 */
package net.jallanor.texteditor.screen;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;

import java.io.File;

import net.jallanor.texteditor.MainActivity;
import net.jallanor.texteditor.PickUpActivity;
import net.jallanor.texteditor.R;
import net.jallanor.texteditor.dialog.CharSettingSelectDialog;
import net.jallanor.texteditor.dialog.CommonDialog;
import net.jallanor.texteditor.dialog.CommonListDialog;
import net.jallanor.texteditor.dialog.CustomUtilAlertDialog;
import net.jallanor.texteditor.dialog.FontSelectDialog;
import net.jallanor.texteditor.screen.popresult.PopResult;
import net.jallanor.texteditor.util.AdsPreferenceUtil;
import net.jallanor.texteditor.util.DocumentFileUtil;
import net.jallanor.texteditor.util.PreferenceDataUtil;
import net.jallanor.texteditor.util.TypefaceUtil;
import net.jallanor.util.dialog.NonOnClickListener;
import net.jallanor.util.util.Functions;
import net.jallanor.util.view.PreferenceItemImageView;
import net.jallanor.util.view.PreferenceItemListView;
import net.jallanor.util.view.PreferenceItemSwitchView;
import net.jallanor.util.view.PreferenceItemUpDownView;
import net.jallanor.util.view.PreferenceItemView;

/**
 * Settings screen on top of SettingCommonScreen; it supplies the layout ids the base class asks
 * for and wires every row of the screen_setting layout.
 */
public class SettingScreen extends SettingCommonScreen {
    @Override
    protected void onImagePicked(boolean isSuccess, Uri imageUri) {
        // Only a successful pick changes the activity background; on failure the current
        // background stays as it is.
        if (isSuccess) {
            ((MainActivity) getActivity()).setBackgroundImage(imageUri);
        }
    }

    @Override
    protected int[] getCategoryIds() {
        // A new array is built on each call, listing the category header ids of the layout in
        // on-screen order.
        return new int[]{
                R.id.screen_setting_view_category,
                R.id.screen_setting_view_common_category,
                R.id.screen_setting_print_category,
                R.id.screen_setting_file_setting_category,
                R.id.screen_setting_background_category,
                R.id.screen_setting_function_category,
                R.id.screen_setting_other_category,
        };
    }

    @Override
    protected int[] getItemIds() {
        // Row ids handed to the base class. Some of them, such as the print toggles, the undo size
        // and the window mode, get no listener in onCreateView; only the rows looked up there are
        // wired by this class.
        return new int[]{
                R.id.screen_setting_view_direction,
                R.id.screen_setting_view_up_down,
                R.id.screen_setting_view_between_line_size,
                R.id.screen_setting_view_indentation,
                R.id.screen_setting_view_common_color,
                R.id.screen_setting_view_common_show_line_number_id,
                R.id.screen_setting_view_common_show_cursor_line_id,
                R.id.screen_setting_view_common_show_tab_id,
                R.id.screen_setting_view_common_show_cr_id,
                R.id.screen_setting_view_common_show_lf_id,
                R.id.screen_setting_view_common_show_eof_id,
                R.id.screen_setting_view_common_cursor_size,
                R.id.screen_setting_print_show_tab_id,
                R.id.screen_setting_print_show_cr_id,
                R.id.screen_setting_print_show_lf_id,
                R.id.screen_setting_print_show_eof_id,
                R.id.screen_setting_file_setting_chara_file_folder,
                R.id.screen_setting_file_setting_char_setting_file_v,
                R.id.screen_setting_file_setting_char_setting_file_h,
                R.id.screen_setting_file_setting_font_file_folder,
                R.id.screen_setting_file_setting_font_file_v,
                R.id.screen_setting_file_setting_font_file_h,
                R.id.screen_setting_file_setting_tool_file_folder,
                R.id.screen_setting_other_undo_size,
                R.id.screen_setting_other_short_cut_show,
                R.id.screen_setting_other_speech,
                R.id.screen_setting_other_reset,
                R.id.screen_setting_other_hide_status_bars,
                R.id.screen_setting_other_window_mode,
                R.id.screen_setting_other_apply_setting_mode,
                R.id.screen_setting_other_follow_hard_key_bord,
                R.id.screen_setting_other_view_folder,
                R.id.screen_setting_other_view_background,
                R.id.screen_setting_other_view_alpha,
                R.id.screen_setting_other_auto_save_time,
                R.id.screen_setting_other_pause_save,
                R.id.screen_setting_other_menu_size	,
                R.id.screen_setting_other_enable_soft_key_show	,
                R.id.screen_setting_other_find_replace_take_over_key,
                R.id.screen_setting_other_js_debug_id,
                R.id.screen_setting_other_ads_hide,
                R.id.screen_setting_other_oss,
                R.id.screen_setting_other_term_of_service,
                R.id.screen_setting_other_help,
        };
    }

    @Override
    public boolean onBackPressed() {
        // Pops this screen, passing itself in the PopResult, and returns true to report the back
        // press as handled.
        pop(new PopResult(this));
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater) {
        // The base view setup runs first; rootView is then replaced by the inflated layout with no
        // parent, and every findViewById below depends on that assignment.
        super.onCreateView(inflater);
        this.rootView = inflater.inflate(R.layout.screen_setting, null);

        ((PreferenceItemSwitchView) this.rootView.findViewById(R.id.screen_setting_view_direction)).setOnChangeSwitchListener(new PreferenceItemSwitchView.OnChangeSwitchListener() {
            @Override
            public void onChangeSwitcher(boolean isChecked) {
                // The direction is stored before the refresh calls because they read font size,
                // line spacing and indentation back from preferenceData, so the rows show what is
                // stored after the switch.
                preferenceData.setVertical(isChecked);

                // フォントサイズ変更
                changeFontSize();

                // Despite its name, this pushes the stored line spacing into the row's up/down
                // value; the next call likewise sets the indentation switch's checked state.
                setBetweenLineSizeSummary();
                setIndentationEnableSummary();
            }
        });

        ((PreferenceItemSwitchView) this.rootView.findViewById(R.id.screen_setting_other_view_folder)).setOnChangeSwitchListener(new PreferenceItemSwitchView.OnChangeSwitchListener() {
            @Override
            public void onChangeSwitcher(boolean isChecked) {
                if (isChecked) {
                    // Picking a folder needs Lollipop or later; on older releases the switch is
                    // turned back off at once and a dialog explains why.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        ((MainActivity) getActivity()).requestSelectUriFolder(new MainActivity.OnUriFile() {
                            @Override
                            public void onSelectUriFile(Uri uri) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                    // A persistable read and write grant keeps the picked tree
                                    // usable after the app restarts, so the stored URI can still
                                    // be opened later.
                                    getActivity().getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                }
                                // The URI is stored only after the grant has been taken.
                                preferenceData.setUriFolder(uri);
                            }

                            // A cancelled pick turns the switch back off, so it does not stay on
                            // while no folder is stored.
                            @Override
                            public void onSelectCancelFile() {
                                ((PreferenceItemSwitchView) rootView.findViewById(R.id.screen_setting_other_view_folder)).setCheck(false);
                            }
                        });
                    } else {
                        ((PreferenceItemSwitchView) rootView.findViewById(R.id.screen_setting_other_view_folder)).setCheck(false);
                        showDialogByRes(R.string.util_common_folder_version_title, R.string.util_common_folder_version_msg);
                    }
                } else {
                    // Turning the switch off clears the stored folder by storing null.
                    preferenceData.setUriFolder(null);
                }
            }
        });

        ((PreferenceItemUpDownView) this.rootView.findViewById(R.id.screen_setting_view_up_down)).setOnChangeValueListener(new PreferenceItemUpDownView.OnChangeValueListener() {
            @Override
            public void onChangeValue(int value) {
                // The new size is stored first, and the summary is then rebuilt from
                // preferenceData rather than from the value passed in.
                preferenceData.setFontSize(value);
                setFontSizeSummary();
            }
        });
        // The row starts from the stored size of the current direction (value and summary), so the
        // steps count from it; after that, the listener refreshes the summary after storing.
        changeFontSize();

        // 縦文字フォントファイル
        ((PreferenceItemView) this.rootView.findViewById(R.id.screen_setting_file_setting_font_file_v)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The vertical row passes true; the horizontal row below passes false to the same
                // dialog helper.
                showFontSelectDialog(R.string.screen_setting_file_setting_font_file_v_title, true);
            }
        });
        // Fills the summary with the stored vertical font name, or the no-font text when nothing
        // is stored.
        setFontFileSummary(true);

        // 横文字フォントファイル
        ((PreferenceItemView) this.rootView.findViewById(R.id.screen_setting_file_setting_font_file_h)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFontSelectDialog(R.string.screen_setting_file_setting_font_file_h_title, false);
            }
        });
        setFontFileSummary(false);

        // 段落パディング
        ((PreferenceItemUpDownView) this.rootView.findViewById(R.id.screen_setting_view_between_line_size)).setOnChangeValueListener(new PreferenceItemUpDownView.OnChangeValueListener() {
            @Override
            public void onChangeValue(int value) {
                // Only the stored value changes here; the row needs no summary refresh.
                preferenceData.setBetweenLineSize(value);
            }
        });
        // Sets the row's starting value from the stored line spacing.
        setBetweenLineSizeSummary();

        // インデント
        ((PreferenceItemSwitchView) this.rootView.findViewById(R.id.screen_setting_view_indentation)).setOnChangeSwitchListener(new PreferenceItemSwitchView.OnChangeSwitchListener() {
            @Override
            public void onChangeSwitcher(boolean isChecked) {
                // The switch only stores the flag; setIndentationEnableSummary below sets its
                // starting state.
                preferenceData.setIndentationEnable(isChecked);
            }
        });
        setIndentationEnableSummary();

        // 特殊文字記号設定ファイル（縦文字）
        ((PreferenceItemView) this.rootView.findViewById(R.id.screen_setting_file_setting_char_setting_file_v)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the special-character setting-file list for vertical text; the summary is
                // refreshed when an item is picked.
                showCharSettingDialog(R.string.screen_setting_file_setting_char_setting_file_v_title, true);
            }
        });
        // Shows the stored vertical setting-file name, falling back to the no-font text when none
        // is set.
        setCharSettingFileSummary(true);

        // 特殊文字記号設定ファイル（横文字）
        ((PreferenceItemView) this.rootView.findViewById(R.id.screen_setting_file_setting_char_setting_file_h)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCharSettingDialog(R.string.screen_setting_file_setting_char_setting_file_h_title, false);
            }
        });
        setCharSettingFileSummary(false);

        // 背景写真
        PreferenceItemView itemView = ((PreferenceItemView) this.rootView.findViewById(R.id.screen_setting_other_view_background));
        // A tap starts the image pick through the override of startPickUpImage below, which
        // branches on the Android version.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startPickUpImage();
            }
        });
        // A long press asks for confirmation before the background image is removed.
        itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                CustomUtilAlertDialog alertDialog = new CustomUtilAlertDialog(getActivity());
                // OK clears both the stored image and the image the activity is showing; Cancel
                // uses NonOnClickListener, so nothing changes.
                alertDialog.create(R.string.screen_background_delete_title, R.string.screen_background_delete_msg, R.string.common_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        preferenceData.setBackGroundImage(null);
                        ((MainActivity) getActivity()).setBackgroundImage(null);
                    }
                }, R.string.common_cancel, new NonOnClickListener());
                alertDialog.show();

                // Returning true consumes the long press, so the plain click listener does not
                // also start an image pick.
                return true;
            }
        });

        // 背景写真の透過率
        ((PreferenceItemUpDownView) this.rootView.findViewById(R.id.screen_setting_other_view_alpha)).setOnChangeValueListener(new PreferenceItemUpDownView.OnChangeValueListener() {
            @Override
            public void onChangeValue(int value) {
                // The alpha is stored before the summary and setUpBackColor run, so both see the
                // new value.
                preferenceData.setAlpha(value);
                setAlphaSizeSummary();
                setUpBackColor();
            }
        });
        // The starting summary shows the stored alpha as a plain number.
        setAlphaSizeSummary();

        // 一時保存
        ((PreferenceItemUpDownView) this.rootView.findViewById(R.id.screen_setting_other_auto_save_time)).setOnChangeValueListener(new PreferenceItemUpDownView.OnChangeValueListener() {
            @Override
            public void onChangeValue(int value) {
                // Storing then refreshing the summary; a value of 0 is shown as the no-save text
                // rather than as a number.
                preferenceData.setAutoSaveTime(value);
                setAutoSaveSummary();
            }
        });
        setAutoSaveSummary();

        // メニューサイズ
        ((PreferenceItemUpDownView) this.rootView.findViewById(R.id.screen_setting_other_menu_size)).setOnChangeValueListener(new PreferenceItemUpDownView.OnChangeValueListener() {
            @Override
            public void onChangeValue(int value) {
                // The summary is built from the stored size followed by the unit text.
                preferenceData.setMenuSize(value);
                setMenuSizeSummary();
            }
        });
        setMenuSizeSummary();

        // ショートカット表示
        ((PreferenceItemView) this.rootView.findViewById(R.id.screen_setting_other_short_cut_show)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the shortcut settings screen by pushing its screen id; the other push rows
                // below work the same way.
                push(MainActivity.SCREEN_ID_SETTING_SHORT_CUT);
            }
        });

        // 色設定
        ((PreferenceItemView) this.rootView.findViewById(R.id.screen_setting_view_common_color)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pushes the color settings screen.
                push(MainActivity.SCREEN_ID_SETTING_COLOR);
            }
        });

        // 音声設定
        ((PreferenceItemView) this.rootView.findViewById(R.id.screen_setting_other_speech)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pushes the speech settings screen.
                push(MainActivity.SCREEN_ID_SETTING_SPEECH);
            }
        });

        // 設定の適用
        class CustomOnClickListener implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).onCloseDialog();
            }
        }
        // One instance serves as both the click and the cancel listener, so picking an item and
        // cancelling the list both end in MainActivity.onCloseDialog.
        CustomOnClickListener customOnClickListener = new CustomOnClickListener();
        PreferenceItemListView preferenceItemListView = ((PreferenceItemListView) this.rootView.findViewById(R.id.screen_setting_other_apply_setting_mode));
        preferenceItemListView.setOnClickListener(customOnClickListener);
        preferenceItemListView.setOnCancelListener(customOnClickListener);

        // ハードキーボードに追従する
        ((PreferenceItemSwitchView) this.rootView.findViewById(R.id.screen_setting_other_follow_hard_key_bord)).setOnChangeSwitchListener(new PreferenceItemSwitchView.OnChangeSwitchListener() {
            @Override
            public void onChangeSwitcher(boolean isChecked) {
                // Stores the flag only; setFollowHardKeyBord below sets the switch's starting
                // state from preferenceData.
                preferenceData.setFollowHardKeyBord(isChecked);
            }
        });
        setFollowHardKeyBord();

        // ステータスバーを隠す
        ((PreferenceItemSwitchView) this.rootView.findViewById(R.id.screen_setting_other_hide_status_bars)).setOnChangeSwitchListener(new PreferenceItemSwitchView.OnChangeSwitchListener() {
            // Unlike the other switches, this one writes nothing to preferenceData here and gets
            // no starting state in this method; the flag is passed straight to
            // MainActivity.hideStatusBar.
            @Override
            public void onChangeSwitcher(boolean isChecked) {
                ((MainActivity) getActivity()).hideStatusBar(isChecked);
            }
        });

        // 広告非表示
        ((PreferenceItemView) this.rootView.findViewById(R.id.screen_setting_other_ads_hide)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pushes the ads hide screen; its summary is refreshed in onResume.
                push(MainActivity.SCREEN_ID_ADS_HIDE);
            }
        });

        ((PreferenceItemSwitchView) this.rootView.findViewById(R.id.screen_setting_file_setting_chara_file_folder)).setOnChangeSwitchListener(new CustomSelectUriFolder(R.id.screen_setting_file_setting_chara_file_folder, PreferenceDataUtil.URI_KIND.CHARA_FOLDER));

        // The character, font and tool folder switches share CustomSelectUriFolder, each bound to
        // its own row id and URI_KIND, so a picked tree is stored under that kind.
        PreferenceItemSwitchView preferenceItemSwitchView = (PreferenceItemSwitchView) this.rootView.findViewById(R.id.screen_setting_file_setting_font_file_folder);
        preferenceItemSwitchView.setOnChangeSwitchListener(new CustomSelectUriFolder(R.id.screen_setting_file_setting_font_file_folder, PreferenceDataUtil.URI_KIND.FONT_FOLDER));
        // Below Android O (API 26) the font-folder switch is disabled and its summary is replaced
        // with the explanation text, so a font folder can only be picked on O and later.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            preferenceItemSwitchView.enableSwitch(false);
            preferenceItemSwitchView.setSummary(this.getString(R.string.screen_setting_file_setting_font_file_folder_summary_disable));
        }

        ((PreferenceItemSwitchView) this.rootView.findViewById(R.id.screen_setting_file_setting_tool_file_folder)).setOnChangeSwitchListener(new CustomSelectUriFolder(R.id.screen_setting_file_setting_tool_file_folder, PreferenceDataUtil.URI_KIND.TOOL_FOLDER));

        ((PreferenceItemView) this.rootView.findViewById(R.id.screen_setting_other_oss)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pushes the OSS screen.
                push(MainActivity.SCREEN_ID_OSS);
            }
        });

        ((PreferenceItemView) this.rootView.findViewById(R.id.screen_setting_other_help)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The help row opens the URL held in the string resource through
                // Functions.startUrl.
                Functions functions = new Functions(getActivity());
                functions.startUrl(getString(R.string.screen_setting_other_how_to_used_url));
            }
        });

        ((PreferenceItemView) this.rootView.findViewById(R.id.screen_setting_other_reset)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pushes the reset screen.
                push(MainActivity.SCREEN_ID_SETTING_RESET);
            }
        });

        ((PreferenceItemView) this.rootView.findViewById(R.id.screen_setting_other_term_of_service)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pushes the terms of service screen.
                push(MainActivity.SCREEN_ID_SETTING_TERM_OF_SERVICE);
            }
        });

        // The caller receives the fully wired view; the listeners above capture this screen and
        // read rootView on later events.
        return this.rootView;
    }

    @Override
    protected int getBarId() {
        // Tells the base class which view in this layout is the screen bar.
        return R.id.screen_setting_bar;
    }

    /**
     * フォントサイズ変更
     */
    private void changeFontSize() {
        ((PreferenceItemUpDownView) this.rootView.findViewById(R.id.screen_setting_view_up_down)).setValue(this.preferenceData.getFontSize());
    }

    /**
     * Sets the switch from the stored value; the switch listener above is what writes changes
     * back.
     */
    private void setFollowHardKeyBord() {
        ((PreferenceItemSwitchView) this.rootView.findViewById(R.id.screen_setting_other_follow_hard_key_bord)).setCheck(this.preferenceData.getFollowHardKeyBord());
    }

    /**
     * The summary is the stored alpha turned into text by string concatenation, for example 80
     * becomes "80".
     */
    private void setAlphaSizeSummary() {
        ((PreferenceItemUpDownView) this.rootView.findViewById(R.id.screen_setting_other_view_alpha)).setSummary("" +this.preferenceData.getAlpha());
    }
    /**
     * The value read from preferenceData, not the row's current value, drives the text; for
     * example 5 gives "5 " plus the unit text, while 0 gives the no-save text.
     */
    private void setAutoSaveSummary() {
        // The view is cast to the up/down type but only PreferenceItemView.setSummary is used.
        PreferenceItemView preferenceItemView = ((PreferenceItemUpDownView) this.rootView.findViewById(R.id.screen_setting_other_auto_save_time));
        int autoSaveTime = this.preferenceData.getAutoSaveTime();
        String summary = "";
        // Zero is the only value shown with the no-save text; any other value, negative ones
        // included, is printed as a number with the unit.
        if (autoSaveTime == 0) {
            summary = this.getString(R.string.screen_setting_common_auto_save_time_no_save);
        } else {
            summary = autoSaveTime + " " + this.getString(R.string.screen_setting_common_auto_save_time_save_unit);
        }
        preferenceItemView.setSummary(summary);
    }

    /**
     * The unit is appended with no space, for example 3 gives "3" followed by the unit text.
     */
    private void setMenuSizeSummary() {
        PreferenceItemView preferenceItemView = ((PreferenceItemUpDownView) this.rootView.findViewById(R.id.screen_setting_other_menu_size));
        preferenceItemView.setSummary(this.preferenceData.getMenuSize() + this.getString(R.string.screen_setting_common_menu_size_unit));
    }

    private void setCharSettingFileSummary(boolean isVertical) {
        // Maps the flag to an index into the array below: true gives 1 and picks the _v row, false
        // gives 0 and picks the _h row, so the array order must stay horizontal then vertical.
        int resourceId = isVertical ? 1 : 0;
        int[] preferenceID = new int[]{
            R.id.screen_setting_file_setting_char_setting_file_h,
            R.id.screen_setting_file_setting_char_setting_file_v
        };

        PreferenceItemView preferenceItemView = ((PreferenceItemView) this.rootView.findViewById(preferenceID[resourceId]));
        String fontFileName = this.preferenceData.getCharSettingFileName(isVertical);
        // A null or empty stored name shows the no-font string, which this method shares with the
        // font rows.
        if (fontFileName == null || fontFileName.length() <= 0) {
            fontFileName = this.getActivity().getString(R.string.screen_setting_file_setting_font_file_no_font);
        }
        preferenceItemView.setSummary(fontFileName);
    }

    /**
     * Builds the setting-file list for one direction; closing the dialog calls
     * MainActivity.onCloseDialog, and picking an item stores the chosen name.
     */
    private void showCharSettingDialog(int title, final boolean isVertical) {
        final CharSettingSelectDialog dialog = new CharSettingSelectDialog(
                this.getActivity(),
                this.preferenceData,
                title,
                isVertical
        );
        dialog.setOnDialogCloseListener(new CommonDialog.OnDialogCloseListener() {
            @Override
            public void onDialogClose() {
                ((MainActivity) getActivity()).onCloseDialog();
            }
        });

        dialog.show(new CommonListDialog.OnItemSelectListener() {
            @Override
            public void onItemSelect(int index, CommonListDialog.ItemData selectedItem) {
                String title = selectedItem.getTitle();

                // An item with ID -1 clears the choice: an empty name is stored, and the summary
                // then falls back to the no-font text.
                if (selectedItem.getID() == -1) {
                    title = "";
                }
                // タイトルを保存
                preferenceData.setCharSettingFileName(title, isVertical);
                // The summary is rebuilt from preferenceData, so it shows the name that was
                // actually stored.
                setCharSettingFileSummary(isVertical);
            }
        });
    }

    /**
     * Same index mapping as setCharSettingFileSummary: true gives 1 for the _v font row, false
     * gives 0 for the _h row.
     */
    private void setFontFileSummary(boolean isVertical) {
        int resourceId = isVertical ? 1 : 0;
        int[] preferenceID = new int[] {
                R.id.screen_setting_file_setting_font_file_h,
                R.id.screen_setting_file_setting_font_file_v
        };

        PreferenceItemView preferenceItemView = ((PreferenceItemView) this.rootView.findViewById(preferenceID[resourceId]));
        String fontFileName = this.preferenceData.getFontFileName(isVertical);
        // A null or empty font name is shown as the no-font text.
        if (fontFileName == null || fontFileName.length() <= 0) {
            fontFileName = this.getActivity().getString(R.string.screen_setting_file_setting_font_file_no_font);
        }
        preferenceItemView.setSummary(fontFileName);
    }

    /**
     * Shows the font list for one direction; a chosen font is loaded once as a check before its
     * name is stored, and a load failure keeps the old name.
     */
    private void showFontSelectDialog(int title, final boolean isVertical) {
        final FontSelectDialog dialog = new FontSelectDialog(
                this.getActivity(),
                this.preferenceData,
                title,
                isVertical
        );
        dialog.show(new CommonListDialog.OnItemSelectListener() {
            @Override
            public void onItemSelect(int index, CommonListDialog.ItemData selectedItem) {
                // ファイル存在チェック
                try {
                    String title = selectedItem.getTitle();

                    // ID -1 clears the font choice; no load is attempted for it.
                    if (selectedItem.getID() == -1) {
                        title = "";
                    } else {
                        // For a plain folder the file path is the folder path plus the separator
                        // plus the item title; Typeface.createFromFile throws when the font cannot
                        // be made, and the loaded typeface is dropped, since it serves only as the
                        // check.
                        if(!dialog.isUri()) {
                            Typeface.createFromFile(preferenceData.getFontFolderPathName() + File.separator + title);
                        } else {
                            // In URI mode the tree stored under FONT_FOLDER is opened and the file
                            // is looked up by its title; when the folder or the file is not found,
                            // no load is attempted and the name is still stored.
                            Uri uri = preferenceData.getSettingFileUriFolder(PreferenceDataUtil.URI_KIND.FONT_FOLDER);
                            DocumentFileUtil documentFileUtil = new DocumentFileUtil(getActivity(), uri);
                            if (documentFileUtil.exists()) {
                                documentFileUtil = documentFileUtil.findFile(title);
                                if (documentFileUtil.exists()) {
                                    TypefaceUtil.getTypeface(documentFileUtil.getFileDescriptor());
                                }
                            }
                        }
                    }
                    // タイトルを保存
                    preferenceData.setFontFileName(title, isVertical);
                    setFontFileSummary(isVertical);
                } catch (Exception e) {
                    // Any exception from the lookup or the load shows the font-read error dialog
                    // and prints the stack trace; the stored name and the summary stay unchanged.
                    showDialogByRes(R.string.error_dialog_title, R.string.error_dialog_font_read_error_msg);
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Despite its name, this sets the indentation switch's checked state from preferenceData.
     */
    private void setIndentationEnableSummary() {
        ((PreferenceItemSwitchView) this.rootView.findViewById(R.id.screen_setting_view_indentation)).setCheck(this.preferenceData.getIndentationEnable());
    }

    /**
     * Despite its name, this sets the line-spacing up/down value rather than a summary.
     */
    private void setBetweenLineSizeSummary() {
        ((PreferenceItemUpDownView) this.rootView.findViewById(R.id.screen_setting_view_between_line_size)).setValue(this.preferenceData.getBetweenLineSize());
    }

    /**
     * Writes the stored font size as the summary text, for example 14 becomes "14".
     */
    private void setFontSizeSummary() {
        ((PreferenceItemUpDownView) this.rootView.findViewById(R.id.screen_setting_view_up_down)).setSummary(this.preferenceData.getFontSize() + "");
    }

    /**
     * 背景色を更新
     */
    private void updateColorImage(int resourceID, int color) {
        ((PreferenceItemImageView) this.rootView.findViewById(resourceID)).getImageView().setBackgroundColor(color);
    }

    @Override
    public void onResume() {
        // Runs the base resume first, then rebuilds the ads hide summary on every resume rather
        // than once at creation.
        super.onResume();

        this.setAdsHideSummary();
    }

    /**
     * A hide time of 0 leaves the summary empty; any other value shows the text AdsPreferenceUtil
     * formats for it.
     */
    private void setAdsHideSummary() {
        AdsPreferenceUtil adsPreferenceUtil = new AdsPreferenceUtil(this.getActivity());

        String summary = "";
        if (adsPreferenceUtil.getHideTime() != 0) {
            summary = adsPreferenceUtil.getHideTimeText();
        }

        PreferenceItemView preferenceItemView = ((PreferenceItemView) this.rootView.findViewById(R.id.screen_setting_other_ads_hide));
        preferenceItemView.setSummary(summary);
    }

    @Override
    public void startPickUpImage(){
        // On KitKat and older the pick is done by launching PickUpActivity with
        // FLAG_ACTIVITY_NEW_TASK; newer releases use the base class's image pick.
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT){
            Intent intent = new Intent(this.getActivity(), PickUpActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.getActivity().startActivity(intent);

        } else {
            super.startPickUpImage();
        }
    }

    /**
     * A switch listener shared by the folder rows; it stores the picked tree under its URI_KIND
     * and turns its own row off when the pick fails.
     */
    private class CustomSelectUriFolder implements PreferenceItemSwitchView.OnChangeSwitchListener {
        /**
         * Id of the switch row this listener turns off when a pick is cancelled or the Android
         * version is too old.
         */
        private int mPreferenceID;
        /**
         * The key under which the picked tree URI is stored and cleared.
         */
        private PreferenceDataUtil.URI_KIND mUriKind;
        public CustomSelectUriFolder(int preferenceID, PreferenceDataUtil.URI_KIND uriKind) {
            this.mUriKind = uriKind;
            this.mPreferenceID = preferenceID;
        }

        @Override
        public void onChangeSwitcher(boolean isChecked) {
            // Follows the same rules as the view-folder switch in onCreateView, but stores through
            // setSettingFileUriFolder under mUriKind instead of setUriFolder.
            if (isChecked) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    ((MainActivity) getActivity()).requestSelectUriFolder(new MainActivity.OnUriFile() {
                        @Override
                        public void onSelectUriFile(Uri uri) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                // The persistable grant is taken before the URI is stored, so the
                                // stored tree stays readable and writable after a restart.
                                getActivity().getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            }
                            preferenceData.setSettingFileUriFolder(mUriKind, uri);
                        }

                        @Override
                        public void onSelectCancelFile() {
                            ((PreferenceItemSwitchView) rootView.findViewById(mPreferenceID)).setCheck(false);
                        }
                    });
                } else {
                    ((PreferenceItemSwitchView) rootView.findViewById(mPreferenceID)).setCheck(false);
                    // Below Lollipop the row is turned off and the version dialog is shown;
                    // nothing is stored.
                    showDialogByRes(R.string.util_common_folder_version_title, R.string.util_common_folder_version_msg);
                }
            } else {
                // Turning the switch off stores null for this kind only; the other folder kinds
                // keep their URIs.
                preferenceData.setSettingFileUriFolder(this.mUriKind, null);
            }
        }
    }
}
