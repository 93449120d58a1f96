package net.jallanor.util.uiview;

/**
 * Host of a UiView tree that redraws it on request, from any thread.
 */
public interface UiViewUpdater {
	void invalidateUiView();
}
