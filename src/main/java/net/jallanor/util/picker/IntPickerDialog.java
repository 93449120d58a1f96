/*
 * Shows an OK/Cancel dialog with a NumberPicker and hands the chosen integer to a registered
 * callback. Title and unit text are resolved from resources into fields, and show reads those
 * fields. One show takes a plain min-to-max range. The other lists offset+i*step labels and maps
 * the picked index back to that number on OK. Both store the picker in a field that the OK
 * handlers read when clicked.
 */
package net.jallanor.util.picker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import net.jallanor.util.R;

/**
 * 数値を入力するダイアログを出力します
 *
 * 
 */
public class IntPickerDialog {
	public interface CallBack {
		void OnClickListener(int value);
	}

	/**
	 * Called only from the OK handlers and only when non-null, so a dialog with no callback just
	 * closes.
	 */
	CallBack callBack;
	Activity activity;
	NumberPicker numberPicker;
	/**
	 * Both default to empty strings, so setUnitString and setTitle must run before show for their
	 * text to appear.
	 */
	String unitText = "";
	String title = "";

	public IntPickerDialog(Activity activity) {
		this.activity = activity;
	}

	public void setOnClickListener(final CallBack callBack) {
		this.callBack = callBack;
	}

	/**
	 * ダイアログに設定するタイトルを設定します
	 *
	 * @param resId
	 *            タイトルとして設定するリソースID
	 */
	public void setTitle(final int resId) {
		title = activity.getString(resId);
	}

	/**
	 * 数字の横に表示するテキストを設定します
	 *
	 * @param resId
	 *            数字の横に表示するテキストのリソースID
	 */
	public void setUnitString(final int resId) {
		unitText = activity.getString(resId);
	}

	/**
	 * ダイアログを表示します。 また、ボタンを押した時のイベントを記述します。
	 *
	 * @param value
	 *            表示するデフォルト値
	 * @param maxValue
	 *            表示する最大値
	 * @param minValue
	 *            表示する最小値
	 */
	public void show(final int value, final int maxValue, final int minValue) {
		LayoutInflater inflater = activity.getLayoutInflater();
		View dialogview = inflater.inflate(R.layout.dialog_int_picker, null,
				false);
		TextView unitTextview = (TextView) dialogview
				.findViewById(R.id.dialog_int_picker_unit_textview);
		unitTextview.setText(unitText);

		numberPicker = (NumberPicker) dialogview
				.findViewById(R.id.dialog_int_picker_numberPicker);
		numberPicker.setMinValue(minValue);
		numberPicker.setMaxValue(maxValue);
		numberPicker.setValue(value);
		// Blocking descendant focus keeps the picker's inner text field from taking focus, so the
		// value changes by scrolling rather than by typing.
		numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

		AlertDialog.Builder myDialog = new AlertDialog.Builder(activity);
		myDialog.setTitle(title);
		myDialog.setPositiveButton(R.string.util_common_ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Read when OK is clicked, from the field that the most recent show call
						// set.
						int value = numberPicker.getValue();
						if (callBack != null) {
							callBack.OnClickListener(value);
						}
					}
				});
		// With a null listener, Cancel only dismisses the dialog and the callback is not called.
		myDialog.setNegativeButton(R.string.util_common_cancel, null);
		myDialog.setView(dialogview);
		myDialog.show();
	}

	/**
	 * ダイアログを表示します。 また、ボタンを押した時のイベントを記述します。
	 *
	 * @param offset
	 *            スタート
	 * @param step
	 *            間隔
	 * @param count
	 *            表示する個数
	 * @param value
	 *            デフォルトの値
	 */
	public void show(final int offset, final int step, final int count,
			final int value) {
		// count must be at least one. Example: offset 10, step 5 and count 4 give the labels "10",
		// "15", "20" and "25".
		String[] disp = new String[count];
		for (int i = 0; i < count; i++) {
			int val = offset + (i * step);
			disp[i] = Integer.toString(val);
		}

		LayoutInflater inflater = activity.getLayoutInflater();
		View dialogview = inflater.inflate(R.layout.dialog_int_picker, null,
				false);
		TextView unitTextview = (TextView) dialogview
				.findViewById(R.id.dialog_int_picker_unit_textview);
		unitTextview.setText(unitText);

		numberPicker = (NumberPicker) dialogview
				.findViewById(R.id.dialog_int_picker_numberPicker);
		numberPicker.setMinValue(0);
		numberPicker.setMaxValue(count - 1);
		numberPicker.setDisplayedValues(disp);
		// Here value is an index into the labels, not the number shown: value 2 shows "20" in the
		// example above.
		numberPicker.setValue(value);

		AlertDialog.Builder myDialog = new AlertDialog.Builder(activity);
		myDialog.setTitle(title);
		myDialog.setPositiveButton(R.string.util_common_ok,
				new OKOnClickListener(offset, step));
		myDialog.setNegativeButton(R.string.util_common_cancel, null);
		myDialog.setView(dialogview);
		myDialog.show();
	}

	/**
	 * Turns the picked index back into its labelled number: index 2 with step 5 and offset 10
	 * gives 2*5+10 = 20.
	 */
	class OKOnClickListener implements DialogInterface.OnClickListener {
		int offset = 0;
		int step = 1;

		OKOnClickListener(final int offset, final int step) {
			this.offset = offset;
			this.step = step;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			int val = numberPicker.getValue();
			val = val * step + offset;
			if (callBack != null) {
				callBack.OnClickListener(val);
			}
		}
	}
}
