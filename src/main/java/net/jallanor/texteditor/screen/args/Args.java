package net.jallanor.texteditor.screen.args;

// 参数类
public class Args {
}
