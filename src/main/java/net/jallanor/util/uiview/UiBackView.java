package net.jallanor.util.uiview;

/**
 * Root view of a SurfaceBaseView.
 */
public class UiBackView extends UiView {
}
