package net.jallanor.util.uiview;

/**
 * Press, release and cancel of a UiClickableView.
 */
public interface OnClickListener {
	void onUiViewDown(UiView view);

	void onUiViewUp(UiView view);

	void onUiViewCancel(UiView view);
}
