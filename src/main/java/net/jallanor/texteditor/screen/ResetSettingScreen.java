/*
 * Builds a settings screen listing six reset entries, each of which, when tapped, opens a
 * confirmation dialog. The OK handler of each dialog resets one group of stored settings through
 * the inherited preferenceData, and for some groups also refreshes what is on screen. The three id
 * hooks feed the base class, which colors the bar, category label and items and sets item
 * selectors on every resume. onCreateView must assign rootView before those base methods run, and
 * preferenceData comes from the base onCreate, so the handlers rely on it only when tapped.
 */
package net.jallanor.texteditor.screen;

import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;

import net.jallanor.texteditor.R;
import net.jallanor.texteditor.dialog.CustomUtilAlertDialog;
import net.jallanor.texteditor.screen.event.WindowResetEvent;
import net.jallanor.util.dialog.NonOnClickListener;
import net.jallanor.util.view.PreferenceItemView;

public class ResetSettingScreen extends SettingCommonScreen {

  @Override
  protected int getBarId() {
    return R.id.screen_setting_reset_bar;
  }

  @Override
  protected int[] getCategoryIds() {
    // The one category label here; applyColors in the base class gives it the menu category text
    // color.
    return new int[] {
        R.id.screen_setting_reset_category
    };
  }

  @Override
  protected int[] getItemIds() {
    // Every id here must name a PreferenceItemView in screen_reset_setting; the base class logs an
    // error for each id it cannot find and skips it.
    return new int[] {
        R.id.screen_setting_reset_color,
        R.id.screen_setting_reset_short_cut,
        R.id.screen_setting_reset_window,
        R.id.screen_setting_reset_tool,
        R.id.screen_setting_reset_background,
        R.id.screen_setting_reset_char_setting,
    };
  }

  @Override
  public View onCreateView(LayoutInflater inflater) {
    // The return value of the base call is ignored; rootView is then replaced by the reset layout,
    // which is the view the base coloring methods search.
    super.onCreateView(inflater);
    this.rootView = inflater.inflate(R.layout.screen_reset_setting, null);

    // The cast assumes the layout element is a PreferenceItemView; a missing id would give null
    // and fail at setOnClickListener.
    final PreferenceItemView prefColor = (PreferenceItemView) this.rootView
        .findViewById(R.id.screen_setting_reset_color);
    prefColor.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        CustomUtilAlertDialog dialog = new CustomUtilAlertDialog(getActivity());
        // Arguments are title, message, OK label and handler, then cancel label and handler; the
        // cancel button gets a NonOnClickListener.
        dialog.create(R.string.dialog_setting_reset_color_title,
            R.string.dialog_setting_reset_color_msg,
            R.string.common_ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // After the color reset, background and text colors are reapplied at once so the
                // screen shows the defaults without waiting for onResume; selector backgrounds are
                // reapplied only on the next resume.
                preferenceData.resetColorSetting();
                setUpBackColor();
                applyColors();
              }
            },
            R.string.common_cancel, new NonOnClickListener());
        dialog.show();
      }
    });

    PreferenceItemView prefShortCut = (PreferenceItemView) this.rootView
        .findViewById(R.id.screen_setting_reset_short_cut);
    prefShortCut.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        CustomUtilAlertDialog dialog = new CustomUtilAlertDialog(getActivity());
        dialog.create(R.string.dialog_setting_reset_short_cut_title,
            R.string.dialog_setting_reset_short_cut_msg,
            R.string.common_ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // Only stored data changes here; nothing on this screen shows shortcuts, so no
                // redraw follows.
                preferenceData.resetShortCutSetting();
              }
            },
            R.string.common_cancel, new NonOnClickListener());
        dialog.show();
      }
    });

    PreferenceItemView prefWindow = (PreferenceItemView) this.rootView
        .findViewById(R.id.screen_setting_reset_window);
    prefWindow.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        CustomUtilAlertDialog dialog = new CustomUtilAlertDialog(getActivity());
        dialog.create(R.string.dialog_setting_reset_window_title,
            R.string.dialog_setting_reset_window_msg,
            R.string.common_ok, new DialogInterface.OnClickListener() {
              // Unlike the other entries, this handler resets no preference itself; it broadcasts
              // a WindowResetEvent through the activity and leaves the reset to the receivers of
              // that event.
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // ウィンドウリセットイベントを発火
                getActivity().sendBroadCastEvent(new WindowResetEvent());
              }
            },
            R.string.common_cancel, new NonOnClickListener());
        dialog.show();
      }
    });

    PreferenceItemView prefTool = (PreferenceItemView) this.rootView
        .findViewById(R.id.screen_setting_reset_tool);
    prefTool.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        CustomUtilAlertDialog dialog = new CustomUtilAlertDialog(getActivity());
        dialog.create(R.string.dialog_setting_reset_tool_title,
            R.string.dialog_setting_reset_tool_msg,
            R.string.common_ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // Resets the tool file data only; no view on this screen is refreshed.
                preferenceData.resetToolFile();
              }
            },
            R.string.common_cancel, new NonOnClickListener());
        dialog.show();
      }
    });

    PreferenceItemView prefBack = (PreferenceItemView) this.rootView
        .findViewById(R.id.screen_setting_reset_background);
    prefBack.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        CustomUtilAlertDialog dialog = new CustomUtilAlertDialog(getActivity());
        dialog.create(R.string.dialog_setting_reset_background_title,
            R.string.dialog_setting_reset_background_msg,
            R.string.common_ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // The stored background is reset first, so that loadPresetBackgroundImage on the
                // next line shows the preset image right away.
                preferenceData.resetBackGroundImage();
                getActivity().loadPresetBackgroundImage();
              }
            },
            R.string.common_cancel, new NonOnClickListener());
        dialog.show();
      }
    });

    PreferenceItemView prefChar = (PreferenceItemView) this.rootView
        .findViewById(R.id.screen_setting_reset_char_setting);
    prefChar.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        CustomUtilAlertDialog dialog = new CustomUtilAlertDialog(getActivity());
        dialog.create(R.string.dialog_setting_reset_char_setting_title,
            R.string.dialog_setting_reset_char_setting_msg,
            R.string.common_ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // Character settings are reset in storage only; this screen is not redrawn.
                preferenceData.resetCharSetting();
              }
            },
            R.string.common_cancel, new NonOnClickListener());
        dialog.show();
      }
    });
    // This is the same view that setUpBackColor, applyColors and applySelectorBackgrounds later
    // work on.
    return this.rootView;
  }

}
