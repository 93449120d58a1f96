/*
 * An empty class whose instances carry nothing beyond their type.
 */
package net.jallanor.texteditor.screen.event;

public class PauseEvent
{
	
}
