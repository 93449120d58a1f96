/*
 * Builds the color settings screen. onCreateView inflates the layout, registers one SettingData
 * for each color row, then calls setup on each entry. An entry pairs a row view ID with a stored
 * color type and a dialog title. Tapping a row opens a color picker that starts from the stored
 * color and saves the choice on OK; a long tap asks whether to reset that color. After any change,
 * update applies the color where its type needs it and repaints the swatch next to the row.
 * preferenceData and rootView come from the base class, and rootView must be inflated before any
 * setup call.
 */
package net.jallanor.texteditor.screen;

import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

import net.jallanor.texteditor.MainActivity;
import net.jallanor.texteditor.R;
import net.jallanor.texteditor.dialog.CustomUtilAlertDialog;
import net.jallanor.texteditor.util.PreferenceDataUtil;
import net.jallanor.util.dialog.ColorPickerDialog;
import net.jallanor.util.dialog.NonOnClickListener;
import net.jallanor.util.view.PreferenceItemImageView;

/**
 * ColorSettingScreen <br>
 */
public class ColorSettingScreen extends SettingCommonScreen {

    /**
     * The category container IDs of this layout, given to the base screen.
     */
    @Override
    protected int[] getCategoryIds() {
        return new int[]{R.id.screen_color_setting_view_category, R.id.screen_color_setting_menu_category, R.id.screen_color_setting_window_category};
    }

    /**
     * The row IDs, the same 21 IDs that onCreateView registers as SettingData entries, in the same
     * order.
     */
    @Override
    protected int[] getItemIds() {
        return new int[]{R.id.screen_setting_view_font_color,
                R.id.screen_setting_view_special_code_color,
                R.id.screen_setting_view_back_color,
                R.id.screen_setting_view_changing_back_color,
                R.id.screen_setting_view_changing_select_back_color,
                R.id.screen_setting_view_cursor_color,
                R.id.screen_setting_view_cursor_line_color,
                R.id.screen_setting_view_select_color,
                R.id.screen_setting_view_mark_color,
                R.id.screen_setting_view_line_number_color,
                R.id.screen_color_setting_menu_title_background,
                R.id.screen_color_setting_menu_title_category,
                R.id.screen_color_setting_menu_title_title,
                R.id.screen_color_setting_menu_title_summary,
                R.id.screen_color_setting_menu_bar_background,
                R.id.screen_color_setting_menu_bar_title,
                R.id.screen_color_setting_menu_focus,
                R.id.screen_color_setting_menu_select,
                R.id.screen_color_setting_menu_press,
                R.id.screen_color_setting_window_title_active_color,
                R.id.screen_color_setting_window_title_in_active_color
        };
    }

    /**
     * Holds one entry per color row, filled in onCreateView, so each row's listeners stay tied to
     * its color type and view.
     */
    private ArrayList<SettingData> mColorDataList = new ArrayList<>();

    /**
     * 設定データ
     */
    private class SettingData {
        /**
         * One row's binding: the view ID to look up, the color type used to read and write
         * preferenceData, and the title resource for its dialogs.
         */
        private int mItemID;
        private PreferenceDataUtil.ColorType mColorType;
        private int mDialogTitleResID;

        /**
         * 設定情報
         *
         * @param itemID          画面ID
         * @param colorType       色IDタイプ
         * @param dialogTitleResID ダイアログタイトルリソースID
         */
        public SettingData(final int itemID, final PreferenceDataUtil.ColorType colorType, final int dialogTitleResID) {
            mItemID = itemID;
            mColorType = colorType;
            this.mDialogTitleResID = dialogTitleResID;
        }

        /**
         * カラーアラートダイアログ<br>
         *
         * @param color          色
         * @param titleResId   タイトルリソースID
         * @param onButtonClickListener ボタン処理
         */
        private void showColorDialog(final int color, final int titleResId, final ColorPickerDialog.OnSelectColorListener onButtonClickListener) {
            // The picker opens with the given color as its starting value, and the result comes
            // back through the listener.
            new ColorPickerDialog(getActivity(), color, onButtonClickListener).show();
        }

        /**
         * 色を更新します
         */
        private void update() {
            // updateColor runs first and applies the stored color to the screen; updateSummary
            // then repaints the row's swatch from the same stored value.
            updateColor();
            updateSummary();
        }

        /**
         * 色を更新します
         */
        private void updateColor() {
            // Only the MENU_* types have cases here. For the TEXT_EDITOR_* and WINDOW_TITLE_*
            // types no branch matches, so update changes only the swatch.
            switch (mColorType) {
                // The menu background type goes on its own to setUpBackColor.
                case MENU_BACKGROUND:
                    setUpBackColor();
                    break;

                // These five types share one path, so a change to any of them runs the same
                // applyColors call.
                case MENU_TITLE:
                case MENU_SUMMARY:
                case MENU_CATEGORY:
                case MENU_BAR_BACKGROUND:
                case MENU_BAR_TITLE:
                    applyColors();
                    break;

                // The focus, press and select types all go through applySelectorBackgrounds.
                case MENU_FOCUS:
                case MENU_PRESS:
                case MENU_SELECT:
                    applySelectorBackgrounds();
                    break;
            }
        }

        /**
         * サマリー（設定の右に出てくる色）を更新します
         */
        private void updateSummary() {
            // The swatch color is read from storage each time rather than taken from the picker,
            // so after a reset it shows the reset value.
            int color = preferenceData.getColorData(mColorType).get();
            // The row view is fetched as a PreferenceItemImageView, and the color is painted as
            // the background of its image area.
            PreferenceItemImageView view = rootView.findViewById(mItemID);
            view.getImageView().setBackgroundColor(color);
        }

        /**
         * リスナーの設定を行います
         */
        public void setup() {
            // The same row ID is fetched here as a LinearLayout so that click and long-click
            // listeners can be attached to the whole row.
            LinearLayout layout = rootView.findViewById(mItemID);
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The picker starts from the color stored at the moment of the tap, read
                    // through the outer screen.
                    showColorDialog(getOuterScreen().preferenceData.getColorData(mColorType).get(),
                            mDialogTitleResID,
                            new ColorPickerDialog.OnSelectColorListener() {
                                // Cancel stores nothing; it only tells the activity that the
                                // dialog has closed.
                                @Override
                                public void onCancel(ColorPickerDialog dialog) {
                                    ((MainActivity) getActivity()).onCloseDialog();
                                }

                                @Override
                                public void onOk(ColorPickerDialog dialog, int color) {
                                    // The color is saved before update runs because update reads
                                    // it back from preferenceData; in the reverse order the screen
                                    // would show the previous color.
                                    getOuterScreen().preferenceData.getColorData(mColorType).set(color);
                                    SettingData.this.update();
                                    ((MainActivity) getActivity()).onCloseDialog();
                                }
                            });
                }
            });
            // A long tap asks for confirmation before a reset; returning true consumes the event,
            // so the click listener does not also open the picker.
            layout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    CustomUtilAlertDialog dialog = new CustomUtilAlertDialog(getActivity());
                    dialog.create(
                            mDialogTitleResID,
                            R.string.dialog_setting_reset_msg,
                            R.string.common_ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The reset happens only on OK, and update then repaints from
                                    // the reset value; Cancel is wired to NonOnClickListener.
                                    getOuterScreen().preferenceData.getColorData(mColorType).reset();
                                    SettingData.this.update();
                                }
                            },
                            R.string.common_cancel,
                            new NonOnClickListener());
                    dialog.show();
                    return true;
                }
            });

            // This first update shows each row's stored color as soon as the screen is built,
            // before the user touches anything.
            update();
        }

        /**
         * Gives the anonymous listeners nested inside SettingData a reference to the enclosing
         * screen, so they can reach its preferenceData.
         */
        final ColorSettingScreen getOuterScreen() {
            return ColorSettingScreen.this;
        }
    }

    @Override
    protected int getBarId() {
        // The bar view ID of this layout, given to the base screen.
        return R.id.screen_color_setting_bar;
    }

    @Override
    public View onCreateView(LayoutInflater inflater) {
        // The base class's view creation runs first, before this layout is inflated.
        super.onCreateView(inflater);

        // rootView must be set before any SettingData.setup call, because setup and updateSummary
        // look up their row views inside it.
        rootView = inflater.inflate(R.layout.screen_color_setting, null);

        //色設定
        mColorDataList.add(new SettingData(
                R.id.screen_setting_view_font_color,
                PreferenceDataUtil.ColorType.TEXT_EDITOR_FONT,
                R.string.screen_setting_view_font_color_title
        ));
        mColorDataList.add(new SettingData(
                R.id.screen_setting_view_special_code_color,
                PreferenceDataUtil.ColorType.TEXT_EDITOR_SPECIAL_CODE,
                R.string.screen_setting_view_special_code_color_title
        ));
        mColorDataList.add(new SettingData(
                R.id.screen_setting_view_back_color,
                PreferenceDataUtil.ColorType.TEXT_EDITOR_BACK_COLOR,
                R.string.screen_setting_view_back_color_title
        ));
        mColorDataList.add(new SettingData(
                R.id.screen_setting_view_changing_back_color,
                PreferenceDataUtil.ColorType.TEXT_EDITOR_CHANGING_BACK,
                R.string.screen_setting_view_changing_back_color_title
        ));
        mColorDataList.add(new SettingData(
                R.id.screen_setting_view_changing_select_back_color,
                PreferenceDataUtil.ColorType.TEXT_EDITOR_CHANGING_SELECT_BACK,
                R.string.screen_setting_view_changing_select_back_color_title
        ));
        mColorDataList.add(new SettingData(
                R.id.screen_setting_view_cursor_color,
                PreferenceDataUtil.ColorType.TEXT_EDITOR_CURSOR,
                R.string.screen_setting_view_cursor_color_title
        ));
        mColorDataList.add(new SettingData(
                R.id.screen_setting_view_cursor_line_color,
                PreferenceDataUtil.ColorType.TEXT_EDITOR_CURSOR_LINE,
                R.string.screen_setting_view_cursor_line_color_title
        ));
        mColorDataList.add(new SettingData(
                R.id.screen_setting_view_select_color,
                PreferenceDataUtil.ColorType.TEXT_EDITOR_SELECT,
                R.string.screen_setting_view_select_color_title
        ));
        mColorDataList.add(new SettingData(
                R.id.screen_setting_view_mark_color,
                PreferenceDataUtil.ColorType.TEXT_EDITOR_MARK,
                R.string.screen_setting_view_mark_color_title
        ));
        mColorDataList.add(new SettingData(
                R.id.screen_setting_view_line_number_color,
                PreferenceDataUtil.ColorType.TEXT_EDITOR_LINE_NUMBER,
                R.string.screen_setting_view_line_number_color_title
        ));

        //メニュー色
        mColorDataList.add(new SettingData(
                R.id.screen_color_setting_menu_title_background,
                PreferenceDataUtil.ColorType.MENU_BACKGROUND,
                R.string.screen_color_setting_menu_title_background
        ));
        mColorDataList.add(new SettingData(
                R.id.screen_color_setting_menu_title_category,
                PreferenceDataUtil.ColorType.MENU_CATEGORY,
                R.string.screen_color_setting_menu_title_category
        ));
        mColorDataList.add(new SettingData(
                R.id.screen_color_setting_menu_title_title,
                PreferenceDataUtil.ColorType.MENU_TITLE,
                R.string.screen_color_setting_menu_title_title
        ));
        mColorDataList.add(new SettingData(
                R.id.screen_color_setting_menu_title_summary,
                PreferenceDataUtil.ColorType.MENU_SUMMARY,
                R.string.screen_color_setting_menu_title_summary
        ));
        mColorDataList.add(new SettingData(
                R.id.screen_color_setting_menu_bar_background,
                PreferenceDataUtil.ColorType.MENU_BAR_BACKGROUND,
                R.string.screen_color_setting_menu_bar_background
        ));
        mColorDataList.add(new SettingData(
                R.id.screen_color_setting_menu_bar_title,
                PreferenceDataUtil.ColorType.MENU_BAR_TITLE,
                R.string.screen_color_setting_menu_bar_title
        ));
        mColorDataList.add(new SettingData(
                R.id.screen_color_setting_menu_focus,
                PreferenceDataUtil.ColorType.MENU_FOCUS,
                R.string.screen_color_setting_menu_focus
        ));
        mColorDataList.add(new SettingData(
                R.id.screen_color_setting_menu_select,
                PreferenceDataUtil.ColorType.MENU_SELECT,
                R.string.screen_color_setting_menu_select
        ));
        mColorDataList.add(new SettingData(
                R.id.screen_color_setting_menu_press,
                PreferenceDataUtil.ColorType.MENU_PRESS,
                R.string.screen_color_setting_menu_press
        ));

        //ウィンドウタイトル色
        mColorDataList.add(new SettingData(
                R.id.screen_color_setting_window_title_active_color,
                PreferenceDataUtil.ColorType.WINDOW_TITLE_ACTIVE,
                R.string.screen_color_setting_window_title_active_title
        ));
        mColorDataList.add(new SettingData(
                R.id.screen_color_setting_window_title_in_active_color,
                PreferenceDataUtil.ColorType.WINDOW_TITLE_IN_ACTIVE,
                R.string.screen_color_setting_window_title_in_active_title
        ));

        //各種セットアップ
        for (SettingData data : mColorDataList) {
            // setup runs only after every entry is registered; each call attaches the row's
            // listeners and paints its first swatch.
            data.setup();
        }

        return rootView;
    }
}
