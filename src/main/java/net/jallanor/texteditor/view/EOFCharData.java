/*
 * Character cell fixed to the end-of-file char, so it is painted with the config's EOF bitmap.
 */
package net.jallanor.texteditor.view;

public class EOFCharData extends HVCharData {
	public EOFCharData(HVTextEditConfig textEditConfig) {
		super(textEditConfig);
		super.setChar(new char[] { CHAR_EOF});
	}

	@Override
	public boolean isEOF() {
		return true;
	}

}
