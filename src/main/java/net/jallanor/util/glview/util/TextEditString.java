/*
 * Keeps multi-line text as one TextLine per newline-separated piece and wraps each piece into
 * display rows of maxCount characters, handing out one row at a time as single-character OneWord
 * entries that carry a cursor flag. The cursor is a global character offset that setCursorPosition
 * spreads over the lines, counting each line break as one character, so at most one line keeps it.
 * Each line takes length / maxCount + 1 rows, the extra slot holding a "\n" marker, and maxCount
 * must be nonzero before getLine or getLineMax run.
 */
package net.jallanor.util.glview.util;

import java.util.ArrayList;

public class TextEditString {

	ArrayList<TextLine> lines = new ArrayList<TextLine>();
	int maxCount = 0;

	public TextEditString(String string, int maxCount) {
		setText(string);
		setMaxCount(maxCount);
	}

	/**
	 * Walks the lines, subtracting each line's row count until the requested row falls inside one;
	 * e.g. with maxCount 4 and lines "abcdef" and "xy", row 2 becomes row 0 of "xy" and yields x,
	 * y and the "\n" marker. A row past the end gives an empty list.
	 */
	public ArrayList<OneWord> getLine(int line) {

		ArrayList<OneWord> array = new ArrayList<TextEditString.OneWord>();

		for (int i = 0; i < lines.size(); i++) {
			if (line < lines.get(i).getLineMax(maxCount)) {

				for (int j = 0; j < maxCount; j++) {
					OneWord word = lines.get(i).getOneWord(maxCount * line + j);
					if (word == null) {
						break;
					}

					array.add(word);
				}
				break;
			}
			line -= lines.get(i).getLineMax(maxCount);
		}
		return array;
	}

	public int getLineMax(int maxCount) {

		int count = 0;
		for (int i = 0; i < lines.size(); i++) {
			count += lines.get(i).getLineMax(maxCount);
		}

		return count;
	}

	public String getText() {
		String string = "";

		for (int i = 0; i < lines.size(); i++) {
			if (i > 0) {
				string += "\n";
			}
			string += lines.get(i).getText();
		}

		return string;
	}

	/**
	 * E.g. lines "abc" and "de" with position 5: the first line is cleared and 5 - 4 = 1 goes to
	 * the second line; once position is -1, every later line is cleared as well.
	 */
	public void setCursorPosition(int position) {
		for (int i = 0; i < lines.size(); i++) {
			TextLine text = lines.get(i);
			if (position <= text.getText().length()) {
				text.setCursorPosition(position);
				position = -1;
			} else {
				text.setCursorPosition(-1);
				position -= text.getText().length() + 1;
			}
		}
	}

	public void setMaxCount(int maxCount) {

		this.maxCount = maxCount;
	}

	public void setText(String string) {
		String[] s = string.split("\n");

		for (int i = 0; i < s.length; i++) {
			TextLine line = new TextLine(s[i]);
			lines.add(line);

			if (i == 0) {
				line.setCursorPosition(0);
			}
		}
	}

	class OneWord {
		public boolean mCursor = false;
		public String mOneWord = "";

		public OneWord(String oneWord, boolean cursor) {
			mOneWord = oneWord;
			mCursor = cursor;
		}
	}

	class TextLine {
		String text;
		int cursorPosition = -1;

		public TextLine(String text) {
			this.text = text;
		}

		public int getLineMax(int maxCount) {

			return (text.length() / maxCount) + 1;
		}

		/**
		 * Positions inside the text give one character, the position equal to the length gives the
		 * "\n" end marker, and anything else gives null, which ends the row in getLine.
		 */
		public OneWord getOneWord(int position) {

			OneWord word = null;

			if (0 <= position && position < text.length()) {

				boolean cursor = false;

				if (cursorPosition == position) {
					cursor = true;
				}

				word = new OneWord(text.substring(position, position + 1),
						cursor);
			}

			if (position == text.length()) {

				boolean cursor = true;
				if (cursorPosition != text.length()) {
					cursor = false;
				}
				word = new OneWord("\n", cursor);
			}

			return word;
		}

		public String getText() {
			return text;
		}

		public boolean setCursorPosition(int position) {

			boolean ret = false;

			if (0 <= position && position <= text.length()) {
				cursorPosition = position;
				ret = true;
			} else {
				cursorPosition = -1;
				ret = false;
			}

			return ret;
		}
	}
}
