/*
 * Another empty class, whose meaning comes from its type alone.
 */
package net.jallanor.texteditor.screen.event;

public class WindowResetEvent
{

}
