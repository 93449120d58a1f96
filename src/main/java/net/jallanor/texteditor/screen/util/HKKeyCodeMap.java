/*
 * Turns integer key codes into readable key names. A static block fills one shared HashMap once,
 * when the class loads, and nameOf only reads it. Codes without an entry get a generated label
 * that includes the number, so nameOf never returns null.
 */
package net.jallanor.texteditor.screen.util;

import java.util.HashMap;

public class HKKeyCodeMap {
	/**
	 * Written only in the static initializer below. Insertion order does not matter, but adding a
	 * code twice would keep the later name.
	 */
	private static HashMap<Integer, String> mKeyMap;
	
	static {
		mKeyMap = new HashMap<Integer, String>();
		// Code 0 has its own entry, so nameOf(0) returns plain "UNKNOWN", while an unlisted code
		// such as 85 returns "UNKNOWN(85)". A caller comparing against "UNKNOWN" matches only the
		// first.
		mKeyMap.put(0, "UNKNOWN");
		mKeyMap.put(1, "SOFT_LEFT");
		mKeyMap.put(2, "SOFT_RIGHT");
		mKeyMap.put(3, "HOME");
		mKeyMap.put(4, "BACK");
		mKeyMap.put(5, "CALL");
		mKeyMap.put(6, "ENDCALL");
		mKeyMap.put(7, "0");
		mKeyMap.put(8, "1");
		mKeyMap.put(9, "2");
		mKeyMap.put(10, "3");
		mKeyMap.put(11, "4");
		mKeyMap.put(12, "5");
		mKeyMap.put(13, "6");
		mKeyMap.put(14, "7");
		mKeyMap.put(15, "8");
		mKeyMap.put(16, "9");
		mKeyMap.put(17, "STAR");
		mKeyMap.put(18, "POUND");
		mKeyMap.put(19, "DPAD_UP");
		mKeyMap.put(20, "DPAD_DOWN");
		mKeyMap.put(21, "DPAD_LEFT");
		mKeyMap.put(22, "DPAD_RIGHT");
		mKeyMap.put(23, "DPAD_CENTER");
		mKeyMap.put(24, "VOLUME_UP");
		mKeyMap.put(25, "VOLUME_DOWN");
		mKeyMap.put(26, "POWER");
		mKeyMap.put(27, "CAMERA");
		mKeyMap.put(28, "CLEAR");
		mKeyMap.put(29, "A");
		mKeyMap.put(30, "B");
		mKeyMap.put(31, "C");
		mKeyMap.put(32, "D");
		mKeyMap.put(33, "E");
		mKeyMap.put(34, "F");
		mKeyMap.put(35, "G");
		mKeyMap.put(36, "H");
		mKeyMap.put(37, "I");
		mKeyMap.put(38, "J");
		mKeyMap.put(39, "K");
		mKeyMap.put(40, "L");
		mKeyMap.put(41, "M");
		mKeyMap.put(42, "N");
		mKeyMap.put(43, "O");
		mKeyMap.put(44, "P");
		mKeyMap.put(45, "Q");
		mKeyMap.put(46, "R");
		mKeyMap.put(47, "S");
		mKeyMap.put(48, "T");
		mKeyMap.put(49, "U");
		mKeyMap.put(50, "V");
		mKeyMap.put(51, "W");
		mKeyMap.put(52, "X");
		mKeyMap.put(53, "Y");
		mKeyMap.put(54, "Z");
		// Entries are grouped by kind of key, not by number, so these sit between the letters and
		// the punctuation.
		mKeyMap.put(216, "Yen");
		mKeyMap.put(217, "Ro");
		mKeyMap.put(55, "COMMA");
		mKeyMap.put(56, "PERIOD");
		mKeyMap.put(57, "ALT_LEFT");
		mKeyMap.put(58, "ALT_RIGHT");
		mKeyMap.put(59, "SHIFT_LEFT");
		mKeyMap.put(60, "SHIFT_RIGHT");
		mKeyMap.put(61, "TAB");
		mKeyMap.put(62, "SPACE");
		mKeyMap.put(63, "SYM");
		mKeyMap.put(64, "EXPLORER");
		mKeyMap.put(65, "ENVELOPE");
		mKeyMap.put(66, "ENTER");
		mKeyMap.put(67, "DEL");
		mKeyMap.put(124, "Insert");
		mKeyMap.put(68, "GRAVE");
		mKeyMap.put(69, "MINUS");
		mKeyMap.put(70, "EQUALS");
		mKeyMap.put(71, "LEFT_BRACKET");
		mKeyMap.put(72, "RIGHT_BRACKET");
		mKeyMap.put(73, "BACKSLASH");
		mKeyMap.put(74, "SEMICOLON");
		mKeyMap.put(75, "APOSTROPHE");
		mKeyMap.put(76, "SLASH");
		mKeyMap.put(77, "AT");
		mKeyMap.put(79, "HEADSETHOOK");
		mKeyMap.put(80, "FOCUS");
		mKeyMap.put(81, "PLUS");
		mKeyMap.put(82, "MENU");
		mKeyMap.put(83, "NOTIFICATION");
		mKeyMap.put(84, "SEARCH");
		mKeyMap.put(86, "MEDIA_STOP");
		mKeyMap.put(87, "MEDIA_NEXT");
		mKeyMap.put(88, "MEDIA_PREVIOUS");
		mKeyMap.put(89, "MEDIA_REWIND");
		mKeyMap.put(90, "MEDIA_FAST_FORWARD");
		mKeyMap.put(91, "MUTE");
		mKeyMap.put(131, "F1");
		mKeyMap.put(132, "F2");
		mKeyMap.put(133, "F3");
		mKeyMap.put(134, "F4");
		mKeyMap.put(135, "F5");
		mKeyMap.put(136, "F6");
		mKeyMap.put(137, "F7");
		mKeyMap.put(138, "F8");
		mKeyMap.put(139, "F9");
		mKeyMap.put(140, "F10");
		mKeyMap.put(141, "F11");
		mKeyMap.put(142, "F12");
		// From here the codes jump around (92, 93, 112, 122 and so on), so search the whole block
		// for an existing key before adding one.
		mKeyMap.put(92, "PageUp");
		mKeyMap.put(93, "PageDown");
		mKeyMap.put(112, "ForwardDel");
		mKeyMap.put(122, "MoveHome");
		mKeyMap.put(123, "MoveEnd");
		mKeyMap.put(113, "Ctrl_Left");
		mKeyMap.put(114, "Ctrl_Right");
		mKeyMap.put(115, "Caps_Lock");
		mKeyMap.put(215, "Katakana_Hiragana");
		mKeyMap.put(214, "Henkan");
		mKeyMap.put(213, "MuHenkan");
		mKeyMap.put(121, "Break");
		mKeyMap.put(116, "Scroll_Lock");
		// 78 is listed here among the number-pad names, not after 77 above.
		mKeyMap.put(78, "Num");
		mKeyMap.put(144, "Num_0");
		mKeyMap.put(145, "Num_1");
		mKeyMap.put(146, "Num_2");
		mKeyMap.put(147, "Num_3");
		mKeyMap.put(148, "Num_4");
		mKeyMap.put(149, "Num_5");
		mKeyMap.put(150, "Num_6");
		mKeyMap.put(151, "Num_7");
		mKeyMap.put(152, "Num_8");
		mKeyMap.put(153, "Num_9");
		mKeyMap.put(157, "Num_Add");
		mKeyMap.put(159, "Num_Comma");
		mKeyMap.put(154, "Num_Divide");
		mKeyMap.put(158, "Num_Dot");
		mKeyMap.put(160, "Num_Enter");
		mKeyMap.put(161, "Num_Equals");
		mKeyMap.put(162, "Num_Left_Paren");
		mKeyMap.put(155, "Num_Multiply");
		mKeyMap.put(163, "Num_Right_Paren");
		mKeyMap.put(156, "Num_Subtract");
		// The set has gaps; for example 85 and 94 to 111 have no entry and fall through to the
		// generated label.
		mKeyMap.put(143, "Num_Lock");
	}
	
	/**
	 * Looks up the boxed key. For example, nameOf(29) returns "A", nameOf(300) returns
	 * "UNKNOWN(300)", and a negative code gives "UNKNOWN(-1)".
	 */
	public static String nameOf(int keyCode) {
		String name = mKeyMap.get(keyCode);
		return name == null ? "UNKNOWN(" + keyCode + ")" : name;
	}
}
