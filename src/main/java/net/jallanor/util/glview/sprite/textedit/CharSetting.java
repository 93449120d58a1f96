package net.jallanor.util.glview.sprite.textedit;

/**
 * Typesetting of one character in the char setting file: rotation in degrees about the cell
 * centre, and a shift of that centre by fractions of the cell width (x) and height (y).
 */
public class CharSetting {
	public String character;
	public float angle;
	public float x;
	public float y;

	public CharSetting(String character, float angle, float x, float y) {
		this.character = character;
		this.angle = angle;
		this.x = x;
		this.y = y;
	}
}
