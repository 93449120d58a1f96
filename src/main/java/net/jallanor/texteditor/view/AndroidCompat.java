/*
 * Exposes the running device's Android API level as one constant.
 */
package net.jallanor.texteditor.view;

import android.os.Build;

public class AndroidCompat {

	public static final int SDK = Build.VERSION.SDK_INT;

}
