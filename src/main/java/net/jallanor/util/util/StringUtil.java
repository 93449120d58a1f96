/*
 * Holds text as a linked list of single characters that can be read, removed, appended and split
 * on a delimiter. Both loadFile overloads read characters one at a time through a BufferedReader,
 * each append to the current record and start a new one after each delimiter, which stays at the
 * end of its record. A trailing record without a delimiter is kept too. On a read error the stack
 * trace is printed and the records read so far are returned.
 */
package net.jallanor.util.util;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedList;

import net.jallanor.util.develop.Debug;

/**
 * 一文字ずつ保持する文字列クラス。
 */
public class StringUtil {
	/**
	 * Wraps one char per list node; as an inner class, each instance also holds a reference to the
	 * StringUtil that created it.
	 */
	public class StringCharData {
		char character;

		StringCharData(char ch) {
			character = ch;
		}
	}

	private LinkedList<StringCharData> mCharList = new LinkedList<StringCharData>();
	/**
	 * Only stored and returned here; loadFile copies its encode argument, possibly null, into the
	 * records it builds, while pieces made by split keep this default.
	 */
	private String mEncode = "UTF-8";
	/**
	 * テキストを指定の文字コードで読み込み、文字配列にする。
	 * 
	 * @param encode
	 *            UTF-8, JIS, EUC_JP, ASCIIなど。
	 * @param delimiter
	 *            Arraylistのデリミタ(区切り)文字
	 */
	public static ArrayList<StringUtil> loadFile(String filePath, String encode, char delimiter) {
		ArrayList<StringUtil> rtnValue = new ArrayList<StringUtil>();
		int num = 0;
		StringUtil line = new StringUtil();
		line.setEncode(encode);

		BufferedReader buf = null;
		try {
			// A null encode makes InputStreamReader use the platform default charset.
			if (encode == null) {
				buf = new BufferedReader(new InputStreamReader(new FileInputStream(filePath)));
			} else {
				buf = new BufferedReader(new InputStreamReader(new FileInputStream(filePath), encode));
			}

			int i;
			// read() returns one UTF-16 unit in 0 to 65535, or -1 at the end, so the cast keeps
			// every value; a character outside the Basic Multilingual Plane arrives as two
			// surrogate chars.
			while ((i = buf.read()) != -1) {
				char c = (char) i;
				line.add(c);
				num++;
				// With delimiter '\n', "ab\ncd" yields "ab\n" and "cd"; text ending in '\n' adds
				// no empty last record, because num is 0 at the end.
				if (delimiter == c) {
					rtnValue.add(line);
					line = new StringUtil();
					line.setEncode(encode);
					num = 0;
				}
			}
			if (num > 0) {
				rtnValue.add(line);
				line = new StringUtil();
				num = 0;
			}

			buf.close();
		} catch (Exception ex) {
			ex.printStackTrace();
			Debug.Error("ファイル読み込み失敗");
		} finally {
			if (buf != null) {
				try {
					buf.close();
				} catch (IOException e) {
				}
			}
		}
		return rtnValue;
	}

	public StringUtil() {

	}

	public StringUtil(char character) {
		mCharList.add(new StringCharData(character));
	}

	public StringUtil(String characterString) {
		for (int i = 0; i < characterString.length(); i++) {
			char c = characterString.charAt(i);
			mCharList.add(new StringCharData(c));
		}
	}

	public void add(char character) {
		mCharList.add(new StringCharData(character));
	}

	/**
	 * LinkedList.get throws IndexOutOfBoundsException for an index outside 0 to size()-1.
	 */
	public char atChar(int index) {
		return mCharList.get(index).character;
	}

	public void deleteChar(int index) {
		mCharList.remove(index);
	}

	public String getEncode() {
		return mEncode;
	}

	/**
	 * Returns the live list, so changes made through it alter this object.
	 */
	public LinkedList<StringCharData> getStringCharDataList() {
		return mCharList;
	}

	public void setEncode(String encode) {
		this.mEncode = encode;
	}

	public int size() {
		return mCharList.size();
	}

	public ArrayList<StringUtil> split(char delimiter) {
		return split(delimiter, false);
	}

	@Override
	public String toString() {
		String rtnValue = "";
		for (int i = 0; i < mCharList.size(); i++) {
			rtnValue = rtnValue + mCharList.get(i).character;
		}
		return rtnValue;
	}
	/**
	 * 文字区切りで文字列を分割する。
	 * 
	 * @param delimiter
	 *            デリミタ(区切り)文字。
	 * @param addDelimiter
	 *            文字列にデリミタ文字を入れるかどうか。
	 */
	public ArrayList<StringUtil> split(char delimiter, boolean addDelimiter) {
		// Every delimiter closes the current piece, even an empty one, but a trailing piece is
		// kept only if it is non-empty: "a,,b," split on ',' gives "a", "", "b", and with
		// addDelimiter true gives "a,", ",", "b,".
		ArrayList<StringUtil> rtnValue = new ArrayList<StringUtil>();
		StringUtil line = new StringUtil();
		int num = 0;
		for (int i = 0; i < mCharList.size(); i++) {
			StringCharData strCharD = mCharList.get(i);
			char ch = strCharD.character;
			if (ch != delimiter || (ch == delimiter && addDelimiter)) {
				line.add(ch);
				num++;
			}
			if (strCharD.character == delimiter) {
				rtnValue.add(line);
				line = new StringUtil();
				num = 0;
			}
		}
		if (num > 0) {
			rtnValue.add(line);
			line = new StringUtil();
			num = 0;
		}
		return rtnValue;
	}

	/**
	 * テキストを指定の文字コードで読み込み、文字配列にする。
	 * 
	 * @param encode
	 *            UTF-8, JIS, EUC_JP, ASCIIなど。
	 * @param delimiter
	 *            Arraylistのデリミタ(区切り)文字
	 */
	public static ArrayList<StringUtil> loadFile(Context context, Uri uri, String encode, char delimiter) {
		// The stream comes from the ContentResolver, so content URIs work as well as file URIs.
		// FileNotFoundException and IOException are printed by the inner catches and the partial
		// list is returned. Only other exceptions reach the outer catch that logs through
		// Debug.Error.
		ArrayList<StringUtil> rtnValue = new ArrayList<StringUtil>();
		StringUtil line = new StringUtil();
		line.setEncode(encode);
		int num = 0;
		try {
			InputStream inputStream = null;
			try {
				inputStream = context.getContentResolver().openInputStream(uri);
				BufferedReader buf = null;
				if (encode == null) {
					buf = new BufferedReader(new InputStreamReader(inputStream));
				} else {
					buf = new BufferedReader(new InputStreamReader(inputStream, encode));
				}

				int i;
				while ((i = buf.read()) != -1) {
					char c = (char) i;
					line.add(c);
					num++;
					if (delimiter == c) {
						rtnValue.add(line);
						line = new StringUtil();
						line.setEncode(encode);
						num = 0;
					}
				}
				if (num > 0) {
					rtnValue.add(line);
					line = new StringUtil();
					num = 0;
				}

				buf.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e2) {
				e2.printStackTrace();
			} finally {
				// Closing the underlying stream here also covers a read that threw before
				// buf.close() ran.
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e3) {
					}
				}
			}

			new File(uri.getPath());
		} catch (Exception ex) {
			ex.printStackTrace();
			Debug.Error("ファイル読み込み失敗");
		}
		return rtnValue;
	}
}
