/*
 * Loads a font from a file or, on API 26 (O) and later, from a file descriptor, and returns null
 * when neither source is usable.
 */
package net.jallanor.texteditor.util;

import android.graphics.Typeface;
import android.os.Build;

import java.io.File;
import java.io.FileDescriptor;

public class TypefaceUtil {
	
	public static Typeface getTypeface(File file) {
		return getTypeface(file, null);
	}
	
	public static Typeface getTypeface(FileDescriptor fileDescriptor) {
		return getTypeface(null, fileDescriptor);
	}
	
	
	/**
	 * A non-null file takes precedence and must exist and be a regular file; the descriptor is
	 * used only when file is null.
	 */
	public static Typeface getTypeface(File file, FileDescriptor fileDescriptor) {
		if (file != null) {
			if (!file.exists() || !file.isFile()) {
				return null;
			}
		} else if (fileDescriptor == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
			return null;
		}
		
		if (file != null) {
			return Typeface.createFromFile(file);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			return new Typeface.Builder(fileDescriptor).build();
		}
		
		return null;
	}
	
	
}
