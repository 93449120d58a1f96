/*
 * Serves as the base for settings screens: it holds the root view and a preference accessor, and
 * on each resume paints the root background, bar, category labels and item text from stored menu
 * colors, then sets item selector backgrounds. Subclasses supply resource ids through three hooks
 * whose defaults, 0 and null, make the matching steps do nothing. onCreate must run before
 * onResume so preferenceData exists. A subclass must set rootView first as well, because every
 * painting method dereferences it.
 */
package net.jallanor.texteditor.screen;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import net.jallanor.texteditor.util.PreferenceDataUtil;
import net.jallanor.util.develop.Debug;
import net.jallanor.util.view.PreferenceItemView;

public class SettingCommonScreen extends BaseTextEditorScreen {
  /**
   * Set by the subclass in onCreateView; null until then.
   */
  protected View rootView;
  protected PreferenceDataUtil preferenceData;

  /**
   * 各リソースIDに記載の項目のセレクタを有効化する<br>
   */
  protected void applySelectorBackgrounds() {
    // A null array skips the loop; an id that matches no view is logged and the loop goes on to
    // the next id.
    int[] itemIds = this.getItemIds();
    if (itemIds != null) {
      for (int i = 0; i < itemIds.length; i++) {
        // ItemIDのリソースIDからItemViewの参照を取得
        PreferenceItemView item = (PreferenceItemView) this.rootView.findViewById(itemIds[i]);

        // ItemViewに対しセレクタを適用
        if (item != null) {
          item.setBackground(this.preferenceData.getSelectorColorDrawable());
        } else {
          Debug.Error("PreferenceItemViewのリソースIDの設定間違い");
        }
      }
    }
  }

  /**
   * 色変更をかける<br>
   */
  protected void applyColors() {

    // 色値の取得
    int tmpCategoryColor = this.preferenceData
        .getColorData(PreferenceDataUtil.ColorType.MENU_CATEGORY).get();
    // All three text colors are read once, before the loops, so every category and item gets the
    // same value.
    int tmpTitleColor = this.preferenceData
        .getColorData(PreferenceDataUtil.ColorType.MENU_TITLE).get();
    int tmpSummaryColor = this.preferenceData
        .getColorData(PreferenceDataUtil.ColorType.MENU_SUMMARY).get();

    int barId = this.getBarId();
    // 0 is the default meaning "no bar", so the lookup is skipped.
    if (barId != 0) {
      // バー
      TextView bar = (TextView) this.rootView.findViewById(barId);
      if (bar != null) {
        bar.setBackgroundColor(this.preferenceData
            .getColorData(PreferenceDataUtil.ColorType.MENU_BAR_BACKGROUND).get());
        bar.setTextColor(this.preferenceData
            .getColorData(PreferenceDataUtil.ColorType.MENU_BAR_TITLE).get());
      }
    }

    // カテゴリー
    int[] categoryIds = this.getCategoryIds();
    if (categoryIds != null) {
      for (int i = 0; i < categoryIds.length; i++) {
        TextView category = (TextView) this.rootView.findViewById(categoryIds[i]);
        if (category != null) {
          category.setTextColor(tmpCategoryColor);
        } else {
          Debug.Error("カテゴリーのリソースIDの設定間違い");
        }
      }
    }

    // ItemIDを取得
    int[] itemIds = this.getItemIds();
    if (itemIds != null) {
      for (int i = 0; i < itemIds.length; i++) {
        // ItemIDのリソースIDからItemViewの参照を取得
        PreferenceItemView item = (PreferenceItemView) this.rootView.findViewById(itemIds[i]);

        // ItemViewに対し色設定をセット
        if (item != null) {
          item.setTitleColor(tmpTitleColor);
          item.setSummaryColor(tmpSummaryColor);
        } else {
          Debug.Error("PreferenceItemViewのリソースIDの設定間違い");
        }
      }
    }
  }

  @Override
  public void onCreate(Object obj) {
    super.onCreate(obj);
    // Built from the activity after the base onCreate, and needed by every later method in this
    // class.
    this.preferenceData = new PreferenceDataUtil(getActivity());
  }

  @Override
  public void onResume() {
    super.onResume();

    // The background is set first, then text colors, then selectors, all from current preferences,
    // so changes made elsewhere show up on return.
    this.setUpBackColor();
    this.applyColors();
    this.applySelectorBackgrounds();
  }

  /**
   * 背景色を設定します
   */
  protected void setUpBackColor() {
    // アルファ値
    int alpha = this.preferenceData.getAlpha();

    // 背景色
    int color = this.preferenceData.getColorData(PreferenceDataUtil.ColorType.MENU_BACKGROUND)
        .get();
    // The stored alpha replaces the color's own alpha: color 0xFF336699 with alpha 128 gives
    // 0x80336699.
    this.rootView.setBackgroundColor(Color.argb(alpha, Color.red(color), Color.green(color),
        Color.blue(color)));
  }

  /**
   * バーのリソースIDを返却します<br>
   * サブクラスで有効になります
   */
  protected int getBarId() {
    // Default 0 makes applyColors skip the bar.
    return 0;
  }

  /**
   * カテゴリーのリソースIDを返却します<br>
   * サブクラスで有効になります
   */
  protected int[] getCategoryIds() {
    // Default null makes applyColors skip category coloring.
    return null;
  }

  /**
   * アイテムのリソースIDを返却します<br>
   * サブクラスで有効になります
   */
  protected int[] getItemIds() {
    // Default null makes both applyColors and applySelectorBackgrounds skip items.
    return null;
  }
}
