/*
 * Holds static app-wide switches and constants; MainActivity copies TEST into the debug
 * force-enable flag.
 */
package net.jallanor.texteditor;

public class MainConfig {
    // 開発時はtrue
    public static boolean TEST = false;
    public static boolean WHATS_NEW = false;
    // 使用者に向けてメッセージを表示させる場合はtrue
    public static boolean USER_MESSAGE_TEST = false;
    // 広告非表示の期間
    public static int ADS_HIDE_DAYS = 7;
    // パッケージ名称
    public static String PACKAGE_NAME = "net.jallanor.texteditor";
}
